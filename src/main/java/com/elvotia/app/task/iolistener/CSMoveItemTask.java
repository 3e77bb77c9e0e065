/*
 * Moves documents into a target directory by rewriting each document's directory ID in the
 * database on a background scheduler, then reports on the Android main thread. Both the new and
 * the old directory get the current time as their modified date.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.util.FileUtil;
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

public class CSMoveItemTask {

    private PSMoveItemTaskListenner listener;
    private DocumentModel targetDir;
    private List<DocumentModel> documentList;

    public CSMoveItemTask(List<DocumentModel> documentList, DocumentModel targetDir, PSMoveItemTaskListenner listener) {
        this.documentList = documentList;
        this.targetDir = targetDir;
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
                    // This local shadows the field, so the field is reached through
                    // CSMoveItemTask.this; the value is the ID returned by
                    // FileUtil.getDirectoryId.
                    int targetDir = FileUtil.getDirectoryId(CSMoveItemTask.this.targetDir);

                    // Read before the loop overwrites directoryId; only the first document's
                    // directory is treated as the source, and an empty list yields 0.
                    int origDir = documentList.size() > 0 ? documentList.get(0).directoryId : 0;
                    for (DocumentModel it: documentList) {
                        it.directoryId = targetDir;
                        // Documents are saved one at a time, so a failure part-way leaves the
                        // earlier ones already moved.
                        dbService.updatePSDocument(it);
                    }
                    Date currentDate = new Date();
                    dbService.updatePSDocumentDateModify(targetDir, currentDate);
                    // With an empty list, this updates the date for ID 0.
                    dbService.updatePSDocumentDateModify(origDir, currentDate);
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
                    // Errors from the ID lookup or any database call arrive here and are wrapped
                    // unless they already are a PSException.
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

    public interface PSMoveItemTaskListenner {
        void onSucceed();

        void onFailed(PSException ex);
    }
}
