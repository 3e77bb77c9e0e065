/*
 * Writes every document of a share object as PDF, JPG or TXT files into a File directory on a
 * worker thread, then hands the list of written files to a listener on the Android main thread.
 * The run first calls the expired-folder cleanup with the target directory, then refuses the job
 * when known free internal space is below the share's actual size. It then writes each document by
 * file type, gathering the resulting file paths into a field. Completion delivers that list, and
 * every failure reaches onFailed as a PSException, with ENOSPC errors turned into
 * NotEnoughStorageSpaceException.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.NotEnoughStorageSpaceException;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * An object of this class writes the documents in shareObject to a storage internal.
 */
public class CSWriteToStorageTask {

    /**
     * Supplies the document list, the output type, the size setting and the overwrite flag.
     */
    private ShareObject shareObject;

    /**
     * Target of every write, and also handed to the cleanup step at the start of each run.
     */
    private File dir;

    /**
     * Files from the latest run. It is null until a run passes the space check, and each later run
     * replaces it with a new list rather than clearing it.
     */
    private ArrayList<File> fileList;

    /**
     * May be null; files are still written, but the list is then dropped.
     */
    private PSWriteToStorageTaskListenner listener;

    /**
     * An object of this class writes the documents in shareObject to a storage internal.
     *
     * @param shareObject a share object
     * @param dir         a dir
     * @param listener    a write to storage task listener
     */
    public CSWriteToStorageTask(ShareObject shareObject, File dir, PSWriteToStorageTaskListenner listener) {
        this.shareObject = shareObject;
        this.dir = dir;
        this.listener = listener;
    }

    /**
     * Starts subscription with AndroidSchedulers.mainThread() as callback.
     *
     * @return subscription
     */
    public Subscription go() {
        // Work runs on the computation scheduler, while callbacks are still delivered on the main
        // thread.
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * Starts subscription.
     *
     * @param scheduler a scheduler
     * @return subscription
     */
    public Subscription goWithScheduler(Scheduler scheduler) {

        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // Unlike the document-tree task, this passes the target directory, and it runs
                    // before free space is read.
                    FileUtil.deleteExpiredShareFolder(60, dir);
                    // check if enough storage space
                    long availableSpace = SystemUtil.getAvailableInternalMemorySize();
                    long actualFileSize = shareObject.getActualFileSize();
                    // With 500 available and 800 needed this gives -1 and the job is refused;
                    // equal sizes give 0 and the job goes ahead.
                    int spaceComparison = availableSpace < actualFileSize ? -1 : (availableSpace == actualFileSize ? 0 : 1);
                    // A free space of 0 means it could not be read, so nothing is refused then.
                    if (spaceComparison < 0 && availableSpace > 0) {
                        // Returns before fileList is replaced, so the field keeps the previous
                        // run's value.
                        subscriber.onError(new NotEnoughStorageSpaceException(new IOException("Not enough storage space")));
                        return;
                    }

                    ArrayList<ShareDocument> documentList = shareObject.shareDocumentList;
                    // Runs once over the whole list before any file is written.
                    FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(documentList);

                    // Created only after the space check passes; onCompleted later hands this same
                    // list to the listener.
                    fileList = new ArrayList<File>();
                    for (ShareDocument doc : documentList) {
                        if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
                            doc.writePdfToDir(dir, shareObject.shareFileSize, shareObject.overwriteExistingFile);
                            // Read after the write call, so it relies on that call having set the
                            // path; PDF adds one file per document.
                            fileList.add(doc.pdfFilePath);
                        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
                            doc.writeJpgToDir(dir, shareObject.shareFileSize, shareObject.overwriteExistingFile);
                            // JPG can add several files per document, so the list may be longer
                            // than the document list.
                            fileList.addAll(doc.jpgFilePathList);
                        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
                            doc.writeTxtToDir(dir, shareObject.overwriteExistingFile);
                            // TXT ignores the size setting and adds one file per document.
                            fileList.add(doc.txtFilePath);
                        }
                    }
                    // Reached only if no write threw; on a throw, files already written stay on
                    // disk but are never reported.
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Out of space is recognised only when the PSException's direct cause is an
                    // IOException whose message contains ENOSPC.
                    if (e instanceof PSException) {
                        Throwable cause = e.getCause();
                        if (cause == null || !(cause instanceof IOException)) {
                            subscriber.onError(e);
                            return;
                        }
                        String message = cause.getMessage();
                        // A null message is treated as empty, so it never matches ENOSPC.
                        if (message == null) {
                            message = "";
                        }

                        if (message.contains("ENOSPC")) {
                            subscriber.onError(new NotEnoughStorageSpaceException(cause));
                        } else {
                            subscriber.onError(e);
                        }
                    } else if (!(e instanceof IOException)) {
                        subscriber.onError(e);
                    } else {
                        String message = e.getMessage();
                        if (message == null) {
                            message = "";
                        }

                        if (message.contains("ENOSPC")) {
                            subscriber.onError(new NotEnoughStorageSpaceException(e));
                        } else {
                            subscriber.onError(e);
                        }
                    }
                }
            }

        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // Runs on the main thread, after the worker has filled fileList.
                        if (listener != null) {
                            listener.onSucceed(fileList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {

                            PSException publicException;
                            // A non-PSException, such as the plain IOException from this run's
                            // ENOSPC test, is wrapped so that the listener only sees PSException.
                            if (e instanceof PSException) {
                                publicException = (PSException) e;
                            } else {
                                publicException = new PSException(e);
                            }
                            listener.onFailed(publicException);
                        }
                    }

                    // Left empty because the work never emits items.
                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * onSucceed receives the files written in that run, in document order.
     */
    public interface PSWriteToStorageTaskListenner {

        void onSucceed(ArrayList<File> fileList);

        void onFailed(PSException exception);
    }
}
