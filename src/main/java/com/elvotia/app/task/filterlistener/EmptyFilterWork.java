/*
 * Hands the given bitmap back unchanged. The stream emits it once on the chosen scheduler, and the
 * listener receives it on the main thread through onNext.
 */
package com.elvotia.app.task.filterlistener;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class EmptyFilterWork extends BaseFilterWork {

    //- Private ----------
    private Bitmap source;

    //- Constructor ----------
    public EmptyFilterWork(Bitmap croppedBitmap,
                           PSFilterListenner listenner) {
        this.source = croppedBitmap;
        this.listener = listenner;
    }

    //- Running ----------
    @Override
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber<? super Bitmap> subscriber) {
                        // Emits the same Bitmap instance that was passed in, not a copy; no
                        // completion follows, so success is reported from onNext and never from
                        // onCompleted.
                        subscriber.onNext(source);
                    }
                })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {
                        // IGNORE
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is wrapped in a PSException unless it already is one; with a
                        // null listener it is dropped.
                        if (listener != null) {
                            PSException psException = e instanceof PSException ?
                                    (PSException)e : new PSException(e);
                            listener.onFailed(psException);
                        }
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // With a null listener the bitmap is delivered nowhere.
                        if (listener != null) {
                            listener.onSucceed(bitmap);
                        }
                    }
                });
    }
}
