/*
 * Returns a bitmap in the requested color mode. syncGo leaves the bitmap untouched in color mode
 * and otherwise turns it into a gray image stored back in four channels. goWithScheduler runs
 * syncGo on the given scheduler, emits the bitmap through onNext and delivers it to the listener
 * on the main thread, while errors reach onFailed as a PSException.
 */
package com.elvotia.app.task.filterlistener;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class OriginalFilterWork extends BaseFilterWork {

    //- Private ----------
    private Bitmap result;
    private Bitmap source;
    private PSGlobal.PSColorType colorMode;

    //- Constructor ----------
    public OriginalFilterWork(Bitmap source,
                              PSGlobal.PSColorType colorMode,
                              PSFilterListenner listenner) {
        this.source = source;
        this.colorMode = colorMode;
        this.listener = listenner;
    }

    //- Sync ----------
    public static Bitmap syncGo(Bitmap image,
                                PSGlobal.PSColorType colorMode) {

        //---- Convert Color type ----
        Bitmap retBitmap = image;
        // Any value other than color, including null, takes the gray path.
        if (colorMode != PSGlobal.PSColorType.kPSColorTypeColor) {
            Mat originMat = new Mat();
            CSImageUtil.bitmapToMat(image, originMat);
            // Converts RGB to single-channel gray, then back to four channels with equal color
            // values, so the result looks gray yet still fits an ARGB_8888 bitmap of the same
            // size.
            Imgproc.cvtColor(originMat, originMat, Imgproc.COLOR_RGB2GRAY);
            Imgproc.cvtColor(originMat, originMat, Imgproc.COLOR_GRAY2BGRA, 4);

            retBitmap = Bitmap.createBitmap(originMat.cols(), originMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(originMat, retBitmap);
            originMat.release();
        }

        return retBitmap;
    }

    //- Running ----------
    @Override
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber<? super Bitmap> subscriber) {
                        // result is stored on the instance, but the listener receives the emitted
                        // bitmap from onNext; no completion is emitted.
                        result = syncGo(source, colorMode);
                        subscriber.onNext(result);
                    }
                })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            PSException psException = e instanceof PSException ?
                                    (PSException)e : new PSException(e);
                            listener.onFailed(psException);
                        }
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        if (listener != null) {
                            listener.onSucceed(bitmap);
                        }
                    }
                });
    }
}
