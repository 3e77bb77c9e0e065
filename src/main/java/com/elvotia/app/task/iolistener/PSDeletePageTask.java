/*
 * Deletes a list of pages through the persistence service on a worker thread, then reports success
 * or failure to a listener on the main thread. Every page is tried, even after an earlier delete
 * returns false. If requested, the page index and modified date of the first page's document are
 * refreshed afterwards. The run fails when any delete returned false or anything threw.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDeletePageTask {

    /**
     * Pages to delete; a null list makes the loop throw, so the run fails before any refresh.
     */
    private List<Page> PageList;
    /**
     * When true, the refresh runs after the loop even if some deletes returned false.
     */
    private boolean updateRelatedObject;

    private PSDeletePageTaskListenner listener;

    public PSDeletePageTask(List<Page> PageList, boolean updateRelatedObject, PSDeletePageTaskListenner listener) {
        this.PageList = PageList;
        this.updateRelatedObject = updateRelatedObject;
        this.listener = listener;
    }

    public Subscription go() {
        // Work runs on the computation scheduler, and the listener is called on the main thread.
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    boolean result = true;
                    // A page whose deletePage returns false does not stop the loop, but the task
                    // then reports failure.
                    for (Page p : PageList) {
                        // The success branch is empty; only a false return changes the result.
                        if (PersistenceService.sharedInstance().deletePage(p)) {

                        } else {
                            result = false;
                        }
                    }
                    // Update PSPagesIndex
                    if (updateRelatedObject) {
                        Date now = new Date();
                        // An empty list skips the refresh and, with nothing failing, completes
                        // successfully.
                        if (PageList.size() > 0) {
                            // Only the first page's documentID is used, so pages of other
                            // documents in the list get no refresh here.
                            int documentID = PageList.get(0).documentID;
                            PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, now);
                        }
                    }

                    if (result) {
                        subscriber.onCompleted();
                    } else {
                        // A plain Exception; the observer below wraps it in PSException before
                        // onFailed sees it.
                        subscriber.onError(new Exception("Failed to delete one or more pages"));
                    }

                } catch (Exception e) {
                    // A throw from a delete or from the database skips every later step, including
                    // the refresh.
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {

                            // Anything that is not already a PSException is wrapped, so onFailed
                            // always gets a PSException.
                            PSException publicException;
                            if (e instanceof PSException) {
                                publicException = (PSException) e;
                            } else {
                                publicException = new PSException(e);
                            }
                            listener.onFailed(publicException);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * One of the two methods is called per run, on the main thread, when a listener was given.
     */
    public interface PSDeletePageTaskListenner {
        void onSucceed();

        void onFailed(PSException exception);
    }
}
