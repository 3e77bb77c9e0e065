/*
 * Trashes a list of documents or folders off the main thread and reports the outcome to a listener
 * on the main thread. Every item is trashed with one shared timestamp, which is also written as
 * the modification date of the first item's directory. Completion without an exception reaches
 * onSucceed. Any thrown exception reaches onFailed as a PSException.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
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

public class CSTrashDocumentTask {
    public static PSTrashDocumentTaskListenner getListener(CSTrashDocumentTask task) {
        return task.listener;
    }

    /**
     * Returns the raw List type, so callers cast the elements back to DocumentModel.
     */
    public static List getDocumentList(CSTrashDocumentTask task) {
        return task.documentList;
    }

    private List<DocumentModel> documentList;
    private PSTrashDocumentTaskListenner listener;

    public CSTrashDocumentTask(List<DocumentModel> documentList, PSTrashDocumentTaskListenner listener) {
        this.documentList = documentList;
        this.listener = listener;
    }

    public Subscription go() {
        // Uses the computation scheduler by default. goWithScheduler lets tests or callers choose
        // another.
        return this.goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        final CSTrashDocumentTask self = this;
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    boolean isSuccess = true;
                    // One Date serves every item and the directory update, so their times match
                    // exactly.
                    Date date = new Date();
                    for (DocumentModel document : (List<DocumentModel>) getDocumentList(self))
                    {
                        if (!PersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(document, date) || !isSuccess)
                        {
                            isSuccess = false;
                        }
                    }
                    // The guard skips the directory update for an empty list, where get(0) would
                    // throw. Only the first document's directory is updated.
                    if (getDocumentList(self).size() > 0)
                    {
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(((DocumentModel) getDocumentList(self).get(0)).directoryId, date);
                    }
                    // Nothing is emitted, so completion alone tells the observer the work
                    // finished.
                    subscriber.onCompleted();
                } catch (Exception exception) {
                    subscriber.onError(exception);
                }
            }
        })
        .subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {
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

    public interface PSTrashDocumentTaskListenner {
        void onSucceed();

        void onFailed(PSException exception);
    }
}
