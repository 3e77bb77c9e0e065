/*
 * Merges every document and its normal-status pages from a source storage into a destination
 * storage on a background scheduler, and reports progress, success or failure to a weakly held
 * listener on the Android main thread. One shared instance holds both storages, the cancel flag
 * holder and a single progress object that every run reuses, so callers must set both storages,
 * and usually the listener, before calling go. Where both sides have a record, the source record
 * is written only when its modification date is newer, and the page's folder is then copied over.
 * A cancel is checked before each document and before each page.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSBackupMergeTask {

    /**
     * The same instance is sent with every onNext, so a listener sees live counts rather than a
     * snapshot. For example, 3 source documents with 10 pages give a total of 13.
     */
    public static class BackupMergeProgress {
        public int progress;
        public int total;
    }

    public interface PSBackupMergeTaskListener {
        void onBackupMergeProgress(BackupMergeProgress value);
        void onBackupMergeSucceed();
        void onBackupMergeFailed(PSException exception);
    }

    /**
     * Set true when a run starts and set false only in the observer's onCompleted or onError, on
     * the main thread.
     */
    private boolean inProgress;
    /**
     * Held weakly so this long-lived singleton does not keep the listener alive; every callback
     * checks get() for null first.
     */
    private WeakReference<PSBackupMergeTaskListener> wListener;
    /**
     * Replaced on each run and null until the first one.
     */
    private WaitingHandler waitingHandler;
    private PSStorage srcPSStorage;
    private PSStorage destPSStorage;
    private BackupMergeProgress mergeProgress = new BackupMergeProgress();
    private long lastTimeCallProgress;

    /**
     * Volatile so that the double-checked locking below publishes a fully built instance to other
     * threads.
     */
    private static volatile CSBackupMergeTask sharedInstance;

    public static CSBackupMergeTask sharedInstance() {
        if (null == sharedInstance) {
            synchronized (CSBackupMergeTask.class) {
                if (null == sharedInstance) {
                    sharedInstance = new CSBackupMergeTask();
                }
            }
        }
        return sharedInstance;
    }

    public boolean isInprogress() {
        return inProgress;
    }

    public void setListener(PSBackupMergeTaskListener listener) {
        this.wListener = new WeakReference<>(listener);
    }

    public void setSrcPSStorage(PSStorage psStorage) {
        srcPSStorage = psStorage;
    }

    public void setDestPSStorage(PSStorage psStorage) {
        destPSStorage = psStorage;
    }

    public PSStorage getSrcPSStorage() {
        return srcPSStorage;
    }

    /**
     * Returns true before any run has started, because there is no handler yet.
     */
    public boolean isCancel() {
        if (null != waitingHandler) {
            return waitingHandler.runCanceled;
        }
        return true;
    }

    /**
     * Only raises the flag. The loops stop at their next check, and onCompleted still follows, so
     * the listener receives onBackupMergeSucceed after a cancel.
     */
    public void cancelMergeBackup() {
        if (null != waitingHandler) {
            waitingHandler.runCanceled = true;
        }
    }

    public BackupMergeProgress getBackupMergeProgresss() {
        return mergeProgress;
    }

    /**
     * Throttles progress to at most one onNext per 100 ms. With the last emit at 1000 ms, a call
     * at 1050 ms is dropped and a call at 1101 ms is emitted. Because the progress object is
     * shared, increments from dropped calls show up in the next emit.
     */
    private void callbackSubScriberOnNext(Subscriber<? super BackupMergeProgress> subscriber) {

        long timeMilis = (new Date()).getTime();
        if ((timeMilis - lastTimeCallProgress) > 100) {
            lastTimeCallProgress = timeMilis;

            subscriber.onNext(mergeProgress);
        }
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    /**
     * The loops check the handler captured in runHandler, not the field, which a later run would
     * replace.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {

        inProgress = true;
        waitingHandler = new WaitingHandler();
        final WaitingHandler runHandler = waitingHandler;

        mergeProgress.progress = 0;
        mergeProgress.total = 0;

        Subscription rxSubscription = Observable
            .create(new Observable.OnSubscribe<BackupMergeProgress>() {
                @Override
                public void call(Subscriber<? super BackupMergeProgress> subscriber) {

                    try {
                        //小まめに状態判定しなくてもいいように、conncetは最初にしてしまう
                        if(!srcPSStorage.isConnect()) {
                            srcPSStorage.connect();
                        }
                        if(!destPSStorage.isConnect()) {
                            destPSStorage.connect();
                        }

                        if (srcPSStorage.needUpdate()) {
                            //更新が必要な場合は更新する
                            srcPSStorage.updateStorageToCurrentVersion();
                        }
                        if (destPSStorage.needUpdate()) {
                            //更新が必要な場合は更新する
                            destPSStorage.updateStorageToCurrentVersion();
                        }

                        // Documents are matched through contains and indexOf, so the match follows
                        // DocumentModel.equals. Both lists are loaded once, so documents written
                        // during the loop are not added to them.
                        List<DocumentModel> srcDocumentList = srcPSStorage.dbService().selectAllDocumentForBackupMerge();
                        List<DocumentModel> destDocumentList = destPSStorage.dbService().selectAllDocumentForBackupMerge();
                        List<Integer> allPageIDList = destPSStorage.dbService().selectAllAppDataPageIDForBackupMerge();

                        // The total counts the source documents plus the source page count, and it
                        // is fixed before the loop starts.
                        mergeProgress.total = srcDocumentList.size() + srcPSStorage.dbService().selectAllPageCountforBackupMerge();
                        // Storage folders of the destination pages. This lets a page whose ID is
                        // new, but whose folder already exists, skip the database write.
                        List<String> allPageStoragePath = destPSStorage.dbService().selectAllPageStorageDirForBackupMerge();

                        for (DocumentModel srcDocument: srcDocumentList) {
                            // Checked before each document, so the current document and its pages
                            // finish first.
                            if (runHandler.runCanceled || subscriber.isUnsubscribed()) {
                                break;
                            }

                            if (destDocumentList.contains(srcDocument)) {

                                DocumentModel destDocument = destDocumentList.get(destDocumentList.indexOf(srcDocument));

                                // If either date is null, the destination document is left as it
                                // is, but it still counts as processed.
                                if (null != srcDocument.dateModify && null != destDocument.dateModify) {

                                    if (srcDocument.dateModify.compareTo(destDocument.dateModify) > 0) {
                                        //更新日時が新しい方を優先
                                        destPSStorage.dbService().updatePSDocument(srcDocument);
                                    }
                                }
                            } else {

                                // No equal document is in the list, so a direct lookup by ID
                                // decides between insert and update.
                                if (null == destPSStorage.dbService().selectPSDocument(srcDocument.documentID)) {
                                    //比較するダッキュメントは無い、Insert
                                    destPSStorage.dbService().insertPSDocument(srcDocument);
                                } else {
                                    //比較するダッキュメントは無いが、IDが見つかった
                                    destPSStorage.dbService().updatePSDocument(srcDocument);
                                }
                            }
                            // Counted once the document record is done, before any of its pages.
                            mergeProgress.progress++;//Doc処理完了
                            callbackSubScriberOnNext(subscriber);

                            List<Page> pageList = srcPSStorage.dbService().selectAllPageInDocument(srcDocument.documentID, PSGlobal.PSItemStatus.kStatusNormal);

                            for (Page srcPage : pageList) {
                                // This break leaves only the page loop; the check at the top of
                                // the document loop then ends the run.
                                if (runHandler.runCanceled || subscriber.isUnsubscribed()) {
                                    break;
                                }

                                // The page ID is already in the destination. Record and files are
                                // replaced only when both dates are set and the source date is
                                // newer.
                                if (allPageIDList.contains(srcPage.pageID)) {

                                    Page destPage = destPSStorage.dbService().selectPageByID(srcPage.pageID);

                                    if (null != srcPage.dateModify
                                            && null != destPage.dateModify) {

                                        if (srcPage.dateModify.compareTo(destPage.dateModify) > 0) {
                                            //更新日時が新しい方を優先
                                            destPSStorage.dbService().updatePSPage(srcPage, false);
                                            copyPageFiles(srcPage);
                                        }
                                    }
                                    mergeProgress.progress++;//Page処理完了
                                } else {

                                    // The ID is unknown but the folder is already used, so only
                                    // the files are copied over that folder. Progress is pushed
                                    // here only if the source folder existed.
                                    if (allPageStoragePath.contains(srcPage.storagePath)) {

                                        mergeProgress.progress++;//Page処理完了
                                        if (copyPageFiles(srcPage)) {
                                            callbackSubScriberOnNext(subscriber);
                                        }
                                    } else {

                                        // The ID list is a snapshot taken before the loop, so the
                                        // ID is looked up again before choosing insert or update.
                                        if (null == destPSStorage.dbService().selectPageByID(srcPage.pageID)) {
                                            //比較するページは無い、Insert
                                            destPSStorage.dbService().insertPSPage(srcPage);
                                        } else {
                                            //比較するページは無いが、IDが見つかった
                                            destPSStorage.dbService().updatePSPage(srcPage, false);
                                        }
                                        mergeProgress.progress++;//Page処理完了
                                        copyPageFiles(srcPage);
                                    }
                                }
                                // Runs after every page, whichever branch was taken, subject to
                                // the 100 ms throttle.
                                callbackSubScriberOnNext(subscriber);
                            }
                        }

                        subscriber.onCompleted();
                    } catch (Exception e) {
                        // Any exception, including an IOException from a folder copy, ends the
                        // whole run through onError.
                        subscriber.onError(e);
                    }
                }
            })
            .subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<BackupMergeProgress>() {
                @Override
                public void onCompleted() {
                    inProgress = false;

                    if (null != wListener
                            && null != wListener.get()) {
                        wListener.get().onBackupMergeSucceed();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    inProgress = false;

                    if (null != wListener && null != wListener.get()) {
                        // Any other throwable is wrapped, so the listener always receives a
                        // PSException.
                        PSException exception = e instanceof PSException ? (PSException) e : new PSException(e);
                        wListener.get().onBackupMergeFailed(exception);
                    }
                }

                @Override
                public void onNext(BackupMergeProgress value) {
                    if (null != wListener && null != wListener.get()) {
                        wListener.get().onBackupMergeProgress(value);
                    }
                }
            });
        return rxSubscription;
    }

    /**
     * Copies a page's folder from the source storage over the destination's, and its kept original
     * image when the destination lacks it. Nothing is copied when the source folder is missing;
     * returns whether it was there.
     */
    private boolean copyPageFiles(Page srcPage) throws java.io.IOException {
        File srcDir = new File(srcPSStorage.getAppStorageDir(), srcPage.storagePath);
        File destDir = new File(destPSStorage.getAppStorageDir(), srcPage.storagePath);
        // Deleting the destination folder first turns the copy into a replacement, so files that
        // exist only in the destination are removed. The original image is copied only when the
        // destination lacks it; an existing one is never overwritten.
        if (srcDir.exists()) {
            if (destDir.exists()) {
                FileUtils.deleteDirectory(destDir);
            }
            FileUtils.copyDirectory(srcDir, destDir);
            if (srcPage.isPrivateKeepOriginalImage()) {
                File srcOriginalFile = new File(srcPSStorage.getOriginalImageDir(), srcPage.originalFileName);
                File destOriginalFile = new File(destPSStorage.getOriginalImageDir(), srcPage.originalFileName);
                if (srcOriginalFile.exists() && !destOriginalFile.exists()) {
                    FileUtils.copyFile(srcOriginalFile, destOriginalFile);
                }
            }
            return true;
        }
        return false;
    }

}
