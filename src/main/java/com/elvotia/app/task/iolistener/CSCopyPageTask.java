/*
 * Copies a list of pages into a target document on a background scheduler, computation by default.
 * Each page is cloned, given a new random ID and passed to PersistenceService.copyPSPage.
 * Afterwards the target document's modification date is set in the default storage, and the
 * outcome is reported to an optional listener on the Android main thread. The source pages keep
 * their IDs, because only the clones are changed.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSCopyPageTask {

    public interface PSCopyPageTaskListenner {
        void onSucceed();
        void onFailed(PSException exception);
    }

    private List<Page> pageList;
    private DocumentModel targetDocument;
    private PSCopyPageTaskListenner listener;

    public CSCopyPageTask(
            List<Page>                          pageList,
            DocumentModel                       targetDocument,
            PSCopyPageTaskListenner             listener) {

        this.pageList = pageList;
        this.targetDocument = targetDocument;
        this.listener = listener;
    }

    public Subscription go() {

        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        Subscription rxSubscription = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {

                try {
                    // Turns false at the first null result from copyPSPage. Later pages are still
                    // cloned but are not copied.
                    boolean success = true;

                    Page newPage;
                    // An empty list copies nothing, yet the date is still updated and success is
                    // reported.
                    for (Page page : pageList) {

                        newPage = page.clone();
                        // Each random ID comes from SystemUtil; uniqueness is not checked here.
                        newPage.pageID = SystemUtil.getRandomIntId();

                        // 一度失敗したら以降のページはコピーしない
                        if (success) {
                            success = null != PersistenceService.sharedInstance().copyPSPage(newPage, targetDocument);
                        }
                    }

                    //コピー先のドキュメントの更新日時を更新する
                    PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(targetDocument.documentID, new Date());

                    // The date is updated even after a failure, since earlier pages may already be
                    // in the document. With 3 pages where the second fails, the first is copied,
                    // the third is skipped, the date is updated and onError is signalled.
                    if (success) {
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new Exception("Failed to copy page"));
                    }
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
                    listener.onSucceed();
                }
            }

            @Override
            public void onError(Throwable e) {

                if (null != listener) {
                    // Wraps any other throwable, including the failure exception above, so the
                    // listener always receives a PSException.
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
