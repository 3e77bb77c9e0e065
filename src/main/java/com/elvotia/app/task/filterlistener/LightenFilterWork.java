/*
 * Applies native photo enhancement using black and white points. syncGo converts the bitmap to a
 * Mat, allocates an output Mat of the same size and type, passes both to native code, and copies
 * the output into a new ARGB_8888 Bitmap. goWithScheduler runs syncGo on the given scheduler,
 * stores the bitmap in result and signals completion, which on the main thread delivers result to
 * the listener; thrown exceptions reach onFailed as a PSException.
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

public class LightenFilterWork extends BaseFilterWork {

    //- Private ----------
    private Bitmap result;
    private Bitmap croppedBitmap;
    private float whitePoint;
    private float blackPoint;
    private PSGlobal.PSColorType colorMode;

    //- Constructor ----------
    public LightenFilterWork(Bitmap croppedBitmap,
                             float whitePoint,
                             float blackPoint,
                             PSGlobal.PSColorType colorMode,
                             PSFilterListenner listenner) {
        this.croppedBitmap = croppedBitmap;
        this.whitePoint = whitePoint;
        this.blackPoint = blackPoint;
        this.colorMode = colorMode;
        this.listener = listenner;
    }

    //- Sync ----------
    public static Bitmap syncGo(Bitmap croppedBitmap,
                                float whitePoint,
                                float blackPoint,
                                PSGlobal.PSColorType colorMode) throws Exception
    {
        //---- Input ----
        Mat image = new Mat();
        CSImageUtil.bitmapToMat(croppedBitmap, image);
        // The second Mat passed to native code starts with the input's rows, columns and type;
        // after the call, the output bitmap takes its size from it.
        Mat origin = new Mat(image.rows(), image.cols(), image.type());

        //---- Task ----
        PSOpenCV.enhancePhoto(MainApplication.Companion.getAppContext(),
                image.getNativeObjAddr(),
                origin.getNativeObjAddr(),
                (int)blackPoint,
                (int)whitePoint,
                colorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale ? 2 : 1);

        //---- Result ----
        Bitmap enhanceBitmap = Bitmap.createBitmap(origin.cols(), origin.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(origin, enhanceBitmap);
        // Frees the native memory of both Mats; the Bitmap already holds its own copy of the
        // pixels after matToBitmap.
        image.release();
        origin.release();

        return enhanceBitmap;
    }

    //- Running ----------
    @Override
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        try {
                            // Arguments are passed white point then black point, matching syncGo's
                            // signature.
                            result = syncGo(croppedBitmap, whitePoint, blackPoint, colorMode);
                            subscriber.onCompleted();
                        }
                        catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // result is set before onCompleted is emitted, so the listener gets the
                        // bitmap from this run.
                        if (listener != null) {
                            listener.onSucceed(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // Listeners always receive a PSException: an existing one is passed on
                            // and anything else is wrapped.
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
