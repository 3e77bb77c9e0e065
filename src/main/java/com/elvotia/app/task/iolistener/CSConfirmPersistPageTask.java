/*
 * Runs PersistenceService's confirmedToPersistPage for one page on a background scheduler,
 * computation by default, and reports the outcome on the Android main thread. On success the
 * listener gets back the same page object it was given. Any exception reaches onFailed as a
 * PSException.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PersistenceService;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSConfirmPersistPageTask {

    public interface PSConfirmPersistPageTaskListenner {
        void onSucceed(Page page);
        void onFailed(PSException exception);
    }

    private Page page;
    /**
     * Held strongly and may be null; in that case the result is dropped.
     */
    private PSConfirmPersistPageTaskListenner listener;

    public CSConfirmPersistPageTask(
            Page                               page,
            PSConfirmPersistPageTaskListenner  listener) {

        this.page = page;
        this.listener = listener;
    }

    public Subscription go() {

        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        // Nothing is emitted through onNext; only completion or error reaches the observer.
        Subscription rxSubscription = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {

                try {
                    PersistenceService.sharedInstance().confirmedToPersistPage(page);

                    subscriber.onCompleted();
                } catch (Exception e) {

                    subscriber.onError(e);
                }
            }
        })
        .subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {

            @Override
            public void onCompleted() {

                if (null != listener) {
                    listener.onSucceed(page);
                }
            }

            @Override
            public void onError(Throwable e) {

                if (null != listener) {
                    // Wraps any other throwable so the listener always receives a PSException.
                    PSException exception = e instanceof PSException ? (PSException) e : new PSException(e);
                    listener.onFailed(exception);
                }
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });

        return rxSubscription;
    }
}
