/*
 * Trashes a list of pages in one persistence call off the main thread. It then reindexes the
 * owning document, updates its modification date and reports to a listener on the main thread. The
 * document id comes from the first page, so only that page's document is reindexed and re-dated.
 * Thrown exceptions reach onFailed as a PSException, and completion reaches onSucceed.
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

public class CSTrashPagesTask {
    public static PSTrashPagesTaskListener getListener(CSTrashPagesTask task) {
        return task.listener;
    }

    public static List getPageList(CSTrashPagesTask task) {
        // Returns the raw List type, so callers cast the elements back to Page.
        return task.PageList;
    }

    private List<Page> PageList;
    private PSTrashPagesTaskListener listener;

    public CSTrashPagesTask(List<Page> PageList, PSTrashPagesTaskListener listener) {
        this.PageList = PageList;
        this.listener = listener;
    }

    public Subscription go() {
        return this.goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        final CSTrashPagesTask self = this;
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // One Date is used both for trashing and for the document's modification date,
                    // so the two match.
                    Date date = new Date();
                    PersistenceService.sharedInstance().trashPageList(getPageList(self), date);

                    // An empty list skips both document updates, which also avoids calling get(0)
                    // on an empty list.
                    if (getPageList(self).size() > 0)
                    {
                        int documentID = ((Page) getPageList(self).get(0)).documentID;
                        // Reindexing runs after the pages are trashed, so the pages still in place
                        // are the ones reindexed.
                        PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, date);
                    }

                    // Nothing is emitted. Completion alone signals success to the observer.
                    subscriber.onCompleted();
                } catch (Exception exception) {
                    subscriber.onError(exception);
                }
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (getListener(self) != null) {
                    getListener(self).onSucceed();
                }
            }

            @Override
            public void onError(Throwable error) {
                if (getListener(self) != null) {
                    // Non-PSException errors are wrapped, so onFailed always receives a
                    // PSException.
                    PSException exception = error instanceof PSException ? (PSException) error : new PSException(error);
                    getListener(self).onFailed(exception);
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    public interface PSTrashPagesTaskListener {
        void onSucceed();

        void onFailed(PSException exception);
    }
}
