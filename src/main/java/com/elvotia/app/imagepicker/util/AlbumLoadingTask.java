/*
 * Loads the album list on a background scheduler and reports it to a listener on the Android main
 * thread. The background step only stores the result in albumEntries and signals completion; the
 * main-thread completion callback then reads that field. The field is therefore the hand-off
 * between the two threads.
 */
package com.elvotia.app.imagepicker.util;

import com.elvotia.app.MainApplication;
import com.elvotia.app.imagepicker.model.AlbumEntryModel;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumLoadingTask {
    private AlbumLoadingTaskListener listener;

    public AlbumLoadingTask(AlbumLoadingTaskListener listener){
        this.listener = listener;
    }

    /**
     * Runs the load on the RxJava io scheduler; unsubscribing the returned Subscription stops the
     * callbacks.
     */
    public Subscription go(){
        return goWithScheduler(Schedulers.io());
    }

    /**
     * Accepts any scheduler for the load, while callbacks are always observed on the main thread.
     */
    public Subscription goWithScheduler(Scheduler scheduler){
        return Observable
                .create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber subscriber) {
                        try {
                            // Each run overwrites the shared field instead of emitting the list,
                            // so the stream carries no items.
                            albumEntries = Util.getAlbums(MainApplication.Companion.getAppContext());
                            subscriber.onCompleted();
                        }
                        catch (Exception e){
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // With a null listener the result is dropped.
                        if (listener!=null) {
                            listener.onSucceed(albumEntries);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener!=null) {
                            // A PSException passes through unchanged; any other throwable is
                            // wrapped in one.
                            PSException psException = (e instanceof PSException) ? (PSException) e : new PSException(e);
                            listener.onFailed(psException);
                        }
                    }

                    // Never invoked, because the source emits no items.
                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }

    private ArrayList<AlbumEntryModel> albumEntries;

    public interface AlbumLoadingTaskListener {
        public void onSucceed(ArrayList<AlbumEntryModel> list);
        public void onFailed(Exception e);
    }
}
