/*
 * Runs native document enhancement on a bitmap. syncGo copies the bitmap into an OpenCV Mat, lets
 * native code write the enhanced image into a second Mat, and converts that Mat back into a new
 * ARGB_8888 Bitmap. goWithScheduler calls syncGo on the given scheduler, keeps the output in the
 * result field and completes the stream. On the main thread, that completion hands result to the
 * listener, while any exception reaches onFailed as a PSException.
 */
package com.elvotia.app.task.filterlistener;

import android.graphics.Bitmap;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSOpenCV;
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

public class DocumentEnhancement extends BaseFilterWork {

    //- Private ----------
    private Bitmap result;
    private Bitmap transformBitmap;
    private PSGlobal.PSEnhanceType enhanceType;
    private PSGlobal.PSColorType colorMode;

    //- Constructor ----------
    public DocumentEnhancement(Bitmap transformBitmap,
                               PSGlobal.PSEnhanceType enhanceType,
                               PSGlobal.PSColorType colorMode,
                               PSFilterListenner listener) {
        this.transformBitmap = transformBitmap;
        this.enhanceType = enhanceType;
        this.colorMode = colorMode;
        this.listener = listener;
    }

    //- Sync ----------
    public static Bitmap syncGo(Bitmap croppedBitmap, PSGlobal.PSEnhanceType enhanceType,
                                PSGlobal.PSColorType colorMode) throws Exception
    {
        //---- Input ----
        Mat image = new Mat();
        // Starts empty, so its size after the native call decides the dimensions of the output
        // bitmap.
        Mat origin = new Mat();
        try {
            CSImageUtil.bitmapToMat(croppedBitmap, image);

            //---- Task ----
            // Native code fills the empty origin Mat. Level 2 maps to 2 and every other enhance type
            // to 1; grayscale maps to 2 and any other color mode to 1.
            PSOpenCV.enhanceDocument(MainApplication.Companion.getAppContext(),
                    image.getNativeObjAddr(),
                    origin.getNativeObjAddr(),
                    enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2 ? 2 : 1,
                    colorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale ? 2 : 1);

            //---- Result ----
            Bitmap originBitmap = Bitmap.createBitmap(origin.cols(), origin.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(origin, originBitmap);

            return originBitmap;
        }
        finally {
            // Runs on both success and failure, so the native memory of both Mats is freed even
            // when the conversion or the native call throws.
            image.release();
            origin.release();
        }
    }

    //- Running ----------
    @Override
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        try {
                            // Written on the scheduler thread; onCompleted reads it only after
                            // observeOn has moved the completion to the main thread.
                            result = syncGo(transformBitmap, enhanceType, colorMode);
                            subscriber.onCompleted();
                        }
                        catch (Exception e) {
                            // The stream never emits through onNext, so success is signalled by
                            // completion alone and failure by this error.
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // With a null listener the result is dropped silently, but the work still
                        // runs.
                        if (listener != null) {
                            listener.onSucceed(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // A PSException passes through unchanged and any other Throwable is
                            // wrapped, so listeners always see one exception type.
                            PSException psException = e instanceof PSException ?
                                    (PSException)e : new PSException(e);
                            listener.onFailed(psException);
                        }
                    }

                    @Override
                    public void onNext(Void object) {
                    }
                });
    }
}
