/*
 * Produces the final page bitmap from a page's original image, using the border stored in its
 * DocumentProcessInfoModel. syncGo either warps the user-selected quadrilateral into a flat image
 * through PSOpenCV or, when fixToFitImage is set, keeps the whole image and shrinks it only past a
 * size limit. goWithScheduler runs syncGo on a background scheduler, keeps the bitmap in result,
 * and hands it to the listener on the Android main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.Point;
import com.elvotia.app.model.Rect;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TransformPageTask {

    public interface TransformPageTaskListenner {
        void onSucceed(Bitmap bmOut);

        void onFailed(PSException exception);
    }

    private TransformPageTaskListenner listener;

    private Page Page;

    private Bitmap optionalOriginalBitmap;

    /**
     * Written by the worker thread in goWithScheduler and read in onCompleted on the main thread;
     * it is null until a run completes.
     */
    private Bitmap result;

    public TransformPageTask(Page page, Bitmap optionalOriginalBitmap, TransformPageTaskListenner listenner) {
        this.Page = page;
        this.listener = listenner;
        this.optionalOriginalBitmap = optionalOriginalBitmap;
    }

    private TransformPageTaskListenner getListener() {
        return listener;
    }

    public Bitmap getResult() {
        return result;
    }

    private Page getPage() {
        return Page;
    }

    private Bitmap getOptionalOriginalBitmap() {
        return optionalOriginalBitmap;
    }

    /**
     * Requires the page to already have process info, for example from
     * PSDetectPageBorderTask.syncGo; without it a NullPointerException follows. The returned
     * bitmap may be the caller's own optionalOriginalBitmap.
     */
    public static Bitmap syncGo(Page page, Bitmap optionalOriginalBitmap) throws Exception {
        Bitmap bmOriginal = optionalOriginalBitmap;
        boolean shouldRecycleBmOriginal = false;
        if (null == bmOriginal) {
            bmOriginal = CSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            shouldRecycleBmOriginal = true;
        }

        DocumentProcessInfoModel processInfo = page.getDocumentProcessInfo();
        Bitmap doneResult = bmOriginal;
        if (!processInfo.fixToFitImage) {

            Mat matOriginal = new Mat();
            Mat matResult = new Mat();
            CSImageUtil.bitmapToMat(bmOriginal, matOriginal);
            Rect userSelectRect = processInfo.userSelectRect;

            // Corners are passed in the order top-left, top-right, bottom-left, bottom-right, the
            // same order the detector's corner array uses.
            PSOpenCV.perspectiveTransformRect(MainApplication.Companion.getAppContext(),
                    matOriginal.getNativeObjAddr(), matResult.getNativeObjAddr(),
                    userSelectRect.topLeft.x, userSelectRect.topLeft.y,
                    userSelectRect.topRight.x, userSelectRect.topRight.y,
                    userSelectRect.bottomLeft.x, userSelectRect.bottomLeft.y,
                    userSelectRect.bottomRight.x, userSelectRect.bottomRight.y,
                    100000.0F);
            // The output bitmap takes its size from the warped Mat, so its dimensions follow the
            // selected region rather than the original.
            doneResult = Bitmap.createBitmap(matResult.cols(),
                    matResult.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(matResult, doneResult);
            // Both Mats are freed once their pixels have been copied into doneResult.
            matOriginal.release();
            matResult.release();
        } else {
            // If either side exceeds the limit, the image is resized to fit within it; otherwise
            // the original bitmap itself is returned.
            if ((bmOriginal.getWidth() > 100000) ||
                    bmOriginal.getHeight() > 100000) {

                doneResult = CSImageUtil.resizeImage(bmOriginal, 100000,
                        100000);
            } else {
                doneResult = bmOriginal;
            }
        }

        // The decoded original is recycled unless it is the bitmap being returned; a
        // caller-supplied bitmap is never recycled here.
        if (shouldRecycleBmOriginal) {
            if (doneResult != bmOriginal) {
                CSImageUtil.safeRecycledBitmap(bmOriginal);
            }
        }
        return doneResult;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // The bitmap is stored before completion is signalled, so getResult is already
                    // set when onSucceed reads it.
                    result = TransformPageTask.syncGo(getPage(), getOptionalOriginalBitmap());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }

        }).subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (null != getListener()) {
                            getListener().onSucceed(getResult());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (null != getListener()) {
                            PSException exception = null;
                            if (e instanceof PSException) {
                                exception = (PSException) e;
                            } else {
                                // Other exceptions are wrapped so the listener receives a
                                // PSException.
                                exception = new PSException(e);
                            }
                            getListener().onFailed(exception);
                        }
                    }

                    @Override
                    public void onNext(Void data) {

                    }
                });
    }
}
