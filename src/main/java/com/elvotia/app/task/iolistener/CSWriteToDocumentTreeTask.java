/*
 * Writes every document of a share object into a document tree as PDF, JPG or TXT off the main
 * thread, then reports the outcome to a listener on the Android main thread. goWithScheduler
 * builds a one-shot Observable whose work runs on the given scheduler. That work first runs the
 * expired-folder cleanup, then compares free internal space with the share's actual size, then
 * writes each document according to the share's file type. It never emits items and ends with
 * either onCompleted or a single onError. Out-of-space failures, whether found by the size check
 * or reported as ENOSPC, arrive as NotEnoughStorageSpaceException, and the observer turns the end
 * signal into onSucceed or onFailed.
 */
package com.elvotia.app.task.iolistener;

import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.NotEnoughStorageSpaceException;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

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
 * An object of this class writes the documents in shareObject to a document tree.
 */
public class CSWriteToDocumentTreeTask {

    /**
     * Supplies the document list, the output type, the size setting and the overwrite flag; its
     * list goes through the unique-name step before any write.
     */
    private ShareObject shareObject;

    /**
     * Passed unchanged to every document's write call.
     */
    private DocumentFile documentDir;

    /**
     * May be null; the write still runs and its outcome is then dropped.
     */
    private PSWriteToDocumentTreeTaskListenner listener;

    /**
     * An object of this class writes the documents in shareObject to a document tree.
     *
     * @param shareObject a share object
     * @param documentDir a document dir
     * @param listener    a write to document tree task listener
     */
    public CSWriteToDocumentTreeTask(ShareObject shareObject, DocumentFile documentDir, PSWriteToDocumentTreeTaskListenner listener) {
        this.shareObject = shareObject;
        this.documentDir = documentDir;
        this.listener = listener;
    }

    /**
     * Starts subscription with AndroidSchedulers.mainThread() as callback.
     *
     * @return subscription
     */
    public Subscription go() {
        // Work runs on the computation scheduler, and callbacks still arrive on the main thread
        // through goWithScheduler.
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * Starts subscription with AndroidSchedulers.mainThread() as callback.
     *
     * @param scheduler a scheduler
     * @return subscription
     */
    public Subscription goWithScheduler(Scheduler scheduler) {
        // The subscribe call at the end starts the run at once, so each call of goWithScheduler
        // starts a fresh run over the same share object.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // Runs before free space is read, so the reading reflects whatever this call
                    // changed.
                    FileUtil.deleteExpiredShareFolder(60, null);
                    // check if enough storage space
                    long availableSpace = SystemUtil.getAvailableInternalMemorySize();
                    long actualFileSize = shareObject.getActualFileSize();
                    // With 500 available and 800 needed this gives -1; with 800 and 800 it gives
                    // 0, which passes, because only -1 is refused.
                    int spaceComparison = availableSpace < actualFileSize ? -1 : (availableSpace == actualFileSize ? 0 : 1);
                    // A free space of 0 means it could not be read, so nothing is refused then.
                    if (spaceComparison < 0 && availableSpace > 0) {
                        // Returns before anything is written; this IOException only carries the
                        // message, so the ENOSPC test in the catch block does not apply here.
                        subscriber.onError(new NotEnoughStorageSpaceException(new IOException("Not enough storage space")));
                        return;
                    }

                    ArrayList<ShareDocument> documentList = shareObject.shareDocumentList;
                    // Runs over the whole list before the first write, so names are settled for
                    // all documents before any of them is written.
                    FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(documentList);
                    for (ShareDocument doc : documentList) {
                        // At most one branch applies per share; a file type matching none of the
                        // three writes nothing, and the run still completes successfully.
                        if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
                            doc.writePdfToDocumentTree(documentDir, shareObject.shareFileSize, shareObject.overwriteExistingFile);
                        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
                            doc.writeJpgToDocumentTree(documentDir, shareObject.shareFileSize, shareObject.overwriteExistingFile);
                        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
                            // TXT output takes no size setting, only the overwrite flag.
                            doc.writeTxtToDocumentTree(documentDir, shareObject.overwriteExistingFile);
                        }
                    }
                    // Reached only when every write returned without throwing; a throw partway
                    // leaves the documents already written in place.
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // A PSException counts as out of space only when its direct cause is an
                    // IOException whose message contains ENOSPC; then the cause, not the wrapper,
                    // is wrapped in NotEnoughStorageSpaceException.
                    if (e instanceof PSException) {
                        Throwable cause = e.getCause();
                        if (cause == null || !(cause instanceof IOException)) {
                            subscriber.onError(e);
                            return;
                        }
                        String message = cause.getMessage();
                        if (message == null) {
                            // A null message becomes empty, so the contains test cannot throw and
                            // simply finds no match.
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
                    // Runs on the main thread because of observeOn above.
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {

                            // The listener always receives a PSException: one that already is a
                            // PSException passes as is, and anything else is wrapped.
                            PSException publicException;
                            if (e instanceof PSException) {
                                publicException = (PSException) e;
                            } else {
                                publicException = new PSException(e);
                            }
                            listener.onFailed(publicException);
                        }
                    }

                    // Left empty because the work only signals completion or error.
                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * One of the two methods is called per run, on the main thread, when a listener was given.
     */
    public interface PSWriteToDocumentTreeTaskListenner {

        void onSucceed();

        void onFailed(PSException exception);
    }
}
