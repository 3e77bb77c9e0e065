/*
 * Merges the pages of several documents into one target document through the database service on a
 * background scheduler, and reports on the Android main thread. Pages of every other listed
 * document are given the target's ID and numbered after its highest page index; the target's
 * indexes are then updated, and the target and its directory get a new modified date. Any
 * exception stops the remaining work and reaches the listener as a PSException.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PSGlobal;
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

public class CSMergeDocumentTask {

    private PSMergeDocumentTaskListenner listener;
    private DocumentModel targetDocument;
    private List<DocumentModel> documentList;

    public CSMergeDocumentTask(List<DocumentModel> documentList, DocumentModel targetDocument, PSMergeDocumentTaskListenner listener) {
        this.documentList = documentList;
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
                    int targetDocumentId = targetDocument.documentID;
                    // One counter runs across all source documents: with a target maximum of 5, a
                    // first document of 3 pages takes 6, 7 and 8, and a second of 2 pages takes 9
                    // and 10.
                    int currentMaxId = dbService.selectMaxPageIndexInDocument(targetDocument);
                    for (DocumentModel doc: documentList) {
                        // The target may itself be in the list; it is skipped so its own pages are
                        // not renumbered.
                        if (!doc.equals(targetDocument)) {
                            // Only pages in normal status are moved.
                            List<Page> movingPages = dbService.selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusNormal);
                            for (Page page:movingPages) {
                                page.documentID = targetDocumentId;
                                page.pageIndex = ++currentMaxId;
                            }
                            // Each source document's pages are written in one call, once all of
                            // them carry their new document ID and index.
                            dbService.updatePSPagesForMerge(movingPages);
                        }
                    }
                    Date currentDate = new Date();
                    // Called once after every source document is merged, so it covers all pages
                    // now in the target.
                    dbService.updatePSPagesIndex(targetDocumentId);
                    dbService.updatePSDocumentDateModify(targetDocumentId, currentDate);
                    // The target's directory ID goes to the same date update, so the containing
                    // folder gets the same modified time.
                    dbService.updatePSDocumentDateModify(targetDocument.directoryId, currentDate);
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

    public interface PSMergeDocumentTaskListenner {
        void onSucceed();

        void onFailed(PSException ex);
    }
}
