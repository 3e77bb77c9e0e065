/*
 * Imports each source path as a new page of the target document on a background scheduler, then
 * reports once on the Android main thread. The worker loop fills newPageList and firstException,
 * and the observer reads those same fields after completion, so no items flow through the stream
 * itself. A PSException on one path is recorded and the loop goes on, so one callback carries both
 * the created pages and the first failure.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PersistenceService;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSCreatePagesTask {

    private PSCreatePagesTaskListenner listener;
    private DocumentModel targetDocument;
    private List<String> paths;
    private ArrayList<Page> newPageList;
    /**
     * Set only by the first PSException from the loop; with three failing paths, only the earliest
     * is reported.
     */
    private PSException firstException;

    public CSCreatePagesTask(DocumentModel targetDocument, List<String> paths, PSCreatePagesTaskListenner listener) {
        this.paths = paths;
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
                newPageList = new ArrayList<Page>();
                for (String srcPath:paths) {
                    try {
                        // Pages are appended in path order, skipping failures: with paths a, b and
                        // c where b fails, the list holds the pages for a and c.
                        newPageList.add(PersistenceService.sharedInstance()._newPersistPage(targetDocument, srcPath));
                    } catch (PSException e) {
                        if (firstException == null){
                            firstException = e;
                        }
                    }
                }
                // An exception other than PSException is not caught here; it leaves call and
                // reaches onError below.
                subscriber.onCompleted();
            }
        }).subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onDone(newPageList, firstException);
                }

            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    // newPageList then holds whatever pages were created before the exception, and
                    // the wrapped exception is passed in place of firstException.
                    listener.onDone(newPageList, new PSException(e));
                }
            }

            @Override
            public void onNext(Void arg) {

            }
        });
    }

    public interface PSCreatePagesTaskListenner {
        public void onDone(ArrayList<Page> newPageList, PSException firstException);
    }

    /**
     * Kind of a page-import failure, read through PSException.getType(). PasswordRequired means
     * the source PDF is encrypted and must be opened again with a password.
     */
    public enum CSCreatePagesTaskError {
        CSCreatePagesTaskErrorUnknown,
        CSCreatePagesTaskErrorPasswordRequired
    }
}
