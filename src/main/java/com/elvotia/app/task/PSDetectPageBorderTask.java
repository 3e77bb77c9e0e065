/*
 * Finds the page border in a page's original image and stores the result on the page. syncGo loads
 * or takes the original bitmap, shrinks a copy to fit 640x640, and hands it to the native detector
 * in PSOpenCV along with the original size and a scale factor. It then turns the returned flat
 * float arrays into a DocumentProcessInfoModel holding corner rects and candidate border lines for
 * each side. goWithScheduler runs syncGo on a background scheduler and reports success or failure
 * to the listener on the Android main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.Line;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.Point;
import com.elvotia.app.model.Rect;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDetectPageBorderTask {

    private DetectPageBorderOperationListenner listener;
    private Page Page;
    private Bitmap optionalOriginalBitmap;

    public interface DetectPageBorderOperationListenner {
        void onSucceed(DocumentProcessInfoModel processInfo);

        void onFailed(PSException exception);
    }

    public PSDetectPageBorderTask(Page page, Bitmap optionalOriginalBitmap, DetectPageBorderOperationListenner listenner) {
        this.Page = page;
        this.listener = listenner;
        this.optionalOriginalBitmap = optionalOriginalBitmap;
    }

    /**
     * Carries the native detector's output as flat float arrays; each side's line array holds
     * segments of four values x1, y1, x2, y2.
     */
    public static class TransformDetectBorderInfo {
        // Four corner points as x, y pairs
        public float[] jAutoDetectRects;

        public float[] jTopPSLines;

        public float[] jLeftPSLines;

        public float[] jBottomPSLines;

        public float[] jRightPSLines;
    }

    /**
     * Blocks the calling thread and throws whatever decoding or detection throws. On success the
     * page holds a new DocumentProcessInfoModel whose user selection starts equal to the detected
     * corners.
     */
    public static void syncGo(Page page, Bitmap optionalOriginalBitmap) throws Exception {
        String tname = Thread.currentThread().getName();

        // A caller-supplied bitmap is never recycled here; only one decoded from the page's file
        // is.
        Bitmap bmOriginal = optionalOriginalBitmap;
        boolean shouldRecycleBmOriginal = false;
        if (null == bmOriginal) {
            bmOriginal = CSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            shouldRecycleBmOriginal = true;
        }

        Bitmap bmOriginal4Detecting = CSImageUtil.resizeImage(bmOriginal, 640, 640);
        // The original dimensions are read before the decoded bitmap is recycled below, because
        // they are still needed afterwards for the scale and the process info.
        int bmOriginalWidth = bmOriginal.getWidth();
        int bmOriginalHeight = bmOriginal.getHeight();
        int bm4DetectingWidth = bmOriginal4Detecting.getWidth();
        int bm4DetectingHeight = bmOriginal4Detecting.getHeight();

        if (shouldRecycleBmOriginal) {
            CSImageUtil.safeRecycledBitmap(bmOriginal);
        }

        // The scale relates the detection copy to the original along the longer side. For example,
        // a 4000x3000 original shrunk to 640x480 gives 640 / 4000 = 0.16. A square image takes the
        // height branch.
        float scale = 0;
        if (bmOriginalWidth > bmOriginalHeight) { //landscape
            scale = 1.0f * bm4DetectingWidth / bmOriginalWidth;
        } else {
            scale = 1.0f * bm4DetectingHeight / bmOriginalHeight;
        }

        org.opencv.core.Mat matMat = new org.opencv.core.Mat();
        TransformDetectBorderInfo transformDetectBorderInfo;
        try {
            CSImageUtil.bitmapToMat(bmOriginal4Detecting, matMat);

            // The Mat is passed by native address, so it must stay alive until this call returns;
            // the finally block frees it afterwards even if detection throws.
            transformDetectBorderInfo = PSOpenCV.detectPageBorder(MainApplication.Companion.getAppContext(),
                    matMat.getNativeObjAddr(), bmOriginalWidth, bmOriginalHeight, scale);
        } finally {
            matMat.release();
            // resizeImage may return its input, so the copy is recycled only when it is a distinct
            // bitmap.
            if (bmOriginal4Detecting != bmOriginal) {
                CSImageUtil.safeRecycledBitmap(bmOriginal4Detecting);
            }
        }

        DocumentProcessInfoModel processInfo = new DocumentProcessInfoModel();

        // The model is attached before its fields are filled; this same object is what onSucceed
        // later reads back from the page.
        page.setDocumentProcessInfo(processInfo);
        processInfo.fixToFitImage = false;
        processInfo.width = bmOriginalWidth;
        processInfo.height = bmOriginalHeight;
        processInfo.colorType = PSSettings.sharedInstance().defaultColorMode;

        Rect autoDetectRect = new Rect();
        // Corners arrive as eight floats in the order top-left, top-right, bottom-left,
        // bottom-right, each given as x then y.
        autoDetectRect.topLeft = new Point(transformDetectBorderInfo.jAutoDetectRects[0], transformDetectBorderInfo.jAutoDetectRects[1]);
        autoDetectRect.topRight = new Point(transformDetectBorderInfo.jAutoDetectRects[2], transformDetectBorderInfo.jAutoDetectRects[3]);
        autoDetectRect.bottomLeft = new Point(transformDetectBorderInfo.jAutoDetectRects[4], transformDetectBorderInfo.jAutoDetectRects[5]);
        autoDetectRect.bottomRight = new Point(transformDetectBorderInfo.jAutoDetectRects[6], transformDetectBorderInfo.jAutoDetectRects[7]);
        processInfo.autoDetectRect = autoDetectRect;

        // The user selection starts as a copy of the detected corners. It is built from new Point
        // objects so that later edits to one rect do not change the other.
        Rect userSelectRect = new Rect();
        userSelectRect.topLeft = new Point(transformDetectBorderInfo.jAutoDetectRects[0], transformDetectBorderInfo.jAutoDetectRects[1]);
        userSelectRect.topRight = new Point(transformDetectBorderInfo.jAutoDetectRects[2], transformDetectBorderInfo.jAutoDetectRects[3]);
        userSelectRect.bottomLeft = new Point(transformDetectBorderInfo.jAutoDetectRects[4], transformDetectBorderInfo.jAutoDetectRects[5]);
        userSelectRect.bottomRight = new Point(transformDetectBorderInfo.jAutoDetectRects[6], transformDetectBorderInfo.jAutoDetectRects[7]);
        processInfo.userSelectRect = userSelectRect;

        processInfo.topLines = new ArrayList<>();
        // Every four floats form one segment, so for example 8 floats give two lines. A length not
        // divisible by four throws ArrayIndexOutOfBoundsException, and an empty array yields an
        // empty list.
        for (int i = 0; i < transformDetectBorderInfo.jTopPSLines.length; i += 4) {
            Line psLine = new Line(
                    new Point(transformDetectBorderInfo.jTopPSLines[i], transformDetectBorderInfo.jTopPSLines[i + 1]),
                    new Point(transformDetectBorderInfo.jTopPSLines[i + 2], transformDetectBorderInfo.jTopPSLines[i + 3]));
            processInfo.topLines.add(psLine);
        }

        processInfo.leftLines = new ArrayList<>();
        for (int i = 0; i < transformDetectBorderInfo.jLeftPSLines.length; i += 4) {
            Line psLine = new Line(
                    new Point(transformDetectBorderInfo.jLeftPSLines[i], transformDetectBorderInfo.jLeftPSLines[i + 1]),
                    new Point(transformDetectBorderInfo.jLeftPSLines[i + 2], transformDetectBorderInfo.jLeftPSLines[i + 3]));
            processInfo.leftLines.add(psLine);
        }

        processInfo.bottomLines = new ArrayList<>();
        for (int i = 0; i < transformDetectBorderInfo.jBottomPSLines.length; i += 4) {
            Line psLine = new Line(
                    new Point(transformDetectBorderInfo.jBottomPSLines[i], transformDetectBorderInfo.jBottomPSLines[i + 1]),
                    new Point(transformDetectBorderInfo.jBottomPSLines[i + 2], transformDetectBorderInfo.jBottomPSLines[i + 3]));
            processInfo.bottomLines.add(psLine);
        }

        processInfo.rightLines = new ArrayList<>();
        for (int i = 0; i < transformDetectBorderInfo.jRightPSLines.length; i += 4) {
            Line psLine = new Line(
                    new Point(transformDetectBorderInfo.jRightPSLines[i], transformDetectBorderInfo.jRightPSLines[i + 1]),
                    new Point(transformDetectBorderInfo.jRightPSLines[i + 2], transformDetectBorderInfo.jRightPSLines[i + 3]));
            processInfo.rightLines.add(psLine);
        }

        // Called only after every field is set, so the written info is complete.
        page.writeDocumentProcessInfo();
    }

    private DetectPageBorderOperationListenner getListener() {
        return listener;
    }

    private Page getPage() {
        return Page;
    }

    private Bitmap getOptionalOriginalBitmap() {
        return optionalOriginalBitmap;
    }

    /**
     * Uses RxJava's computation scheduler.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        // The Observable emits no items and only completes or errors, so onNext is never called.
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {

            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    // Runs on the given scheduler because of subscribeOn; any exception is routed
                    // to onError rather than thrown to the caller.
                    PSDetectPageBorderTask.syncGo(getPage(), getOptionalOriginalBitmap());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }

        }).subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {
                        // Delivered on the main thread via observeOn. With a null listener the
                        // result is only left on the page.
                        if (null != getListener()) {
                            getListener().onSucceed(
                                    getPage().getDocumentProcessInfo()
                            );
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (null != getListener()) {
                            PSException exception = null;
                            // Exceptions that are not a PSException are wrapped, so the listener
                            // only ever receives a PSException.
                            if (e instanceof PSException) {
                                exception = (PSException) e;
                            } else {
                                exception = new PSException(e);
                            }
                            getListener().onFailed(exception);
                        }
                    }

                    @Override
                    public void onNext(Bitmap data) {

                    }
                });
    }
}
