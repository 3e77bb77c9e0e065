/*
 * Moves pages into a target document on a background scheduler, placing each one after the
 * target's highest page index, and reports on the Android main thread. Once any page has moved,
 * page indexes are updated in both the target and the source document, and both get the current
 * time as their modified date. The source is taken from the first page, so all pages are expected
 * to come from one document.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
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

public class CSMovePageTask {

    private PSMovePageTaskListenner listener;
    private DocumentModel targetDocument;
    private List<Page> PageList;

    public CSMovePageTask(List<Page> PageList, DocumentModel targetDocument, PSMovePageTaskListenner listener) {
        this.PageList = PageList;
        this.targetDocument = targetDocument;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    DBService dbService = PSStorage.defaultStorage().dbService();
                    // remember the source document before the pages are reassigned
                    int sourceDocumentId = PageList.size() > 0 ? PageList.get(0).documentID : 0;
                    for (Page page:PageList) {
                        page.documentID = targetDocument.documentID;
                        // The maximum is read again for each page after the previous one was
                        // saved, so indexes keep rising: with a target maximum of 4, two pages
                        // become 5 and 6.
                        int max = dbService.selectMaxPageIndexInDocument(targetDocument);
                        page.pageIndex = ++max;
                        // Pages are saved one at a time, so an exception part-way leaves the
                        // earlier pages already in the target.
                        dbService.updatePSPage(page, false);
                    }
                    // An empty list skips the index and date updates, so the source ID of 0 is
                    // never used.
                    if (PageList.size() > 0) {
                        Date currentDate = new Date();
                        dbService.updatePSPagesIndex(targetDocument.documentID);
                        // The source is updated too, after its pages have left it.
                        dbService.updatePSPagesIndex(sourceDocumentId);
                        dbService.updatePSDocumentDateModify(targetDocument.documentID, currentDate);
                        dbService.updatePSDocumentDateModify(sourceDocumentId, currentDate);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler)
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
                    PSException error;
                    if (e instanceof PSException) {
                        error = (PSException) e;
                    } else {
                        error = new PSException(e);
                    }
                    listener.onFailed(error);
                }
            }

            @Override
            public void onNext(Void arg) {

            }
        });
    }

    public interface PSMovePageTaskListenner {
        void onSucceed();

        void onFailed(PSException ex);
    }
}
