/*
 * Restores a list of pages from trash on a worker thread, then refreshes the page index and
 * modified date of each document those pages belong to. Afterwards it reports onSucceed or
 * onFailed to a listener on the main thread. The restore is a single call for the whole list, and
 * the per-document refresh runs only after it returns. Errors are wrapped in PSException already
 * inside the work.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSUnTrashPagesTask {
    /**
     * Pages to restore; each page's documentID decides which documents get refreshed.
     */
    private List<Page> PageList;

    private PSUnTrashPagesTaskListener listener;

    public PSUnTrashPagesTask(List<Page> PageList, PSUnTrashPagesTaskListener listener) {
        this.PageList = PageList;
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
                    // If this throws, no index or date is refreshed.
                    PersistenceService.sharedInstance().untrashPageList(PageList);
                    // Update PSPagesIndex
                    Date now = new Date();
                    // Distinct documentIDs in first-seen order: pages of documents 3, 5 and 3 give
                    // [3, 5], so each document is refreshed once.
                    ArrayList<Integer> updatedDocumentIDList = new ArrayList<>();
                    for (Page Page : PageList) {
                        int documentID = Page.documentID;

                        // contains compares boxed Integers by value, so a repeated ID is detected.
                        if (!updatedDocumentIDList.contains(documentID))
                            updatedDocumentIDList.add(documentID);
                    }

                    for (int documentID : updatedDocumentIDList) {

                        PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                        // Every document gets the same timestamp, taken once before the loops.
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, now);
                    }
                    // An empty list refreshes nothing and still completes successfully.
                    subscriber.onCompleted();

                } catch (Exception e) {
                    // Errors are wrapped here already, so the observer's own wrapping finds a
                    // PSException and passes it on.
                    if (e instanceof PSException) {
                        subscriber.onError(e);
                    } else {
                        subscriber.onError(new PSException(e));
                    }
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
    public interface PSUnTrashPagesTaskListener {
        void onSucceed();

        void onFailed(PSException exception);
    }
}
