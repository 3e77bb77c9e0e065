/*
 * Creates a new file with the given MIME type and name inside a DocumentFile folder, then copies a
 * local file into it through ExportUtil. The work runs on a background scheduler, computation by
 * default, and success or failure is reported to an optional listener on the Android main thread.
 */
package com.elvotia.app.task.iolistener;

import android.webkit.URLUtil;

import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.PSException;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSCopyFileToDocumentTreeTask {

    public interface PSCopyFileToDocumentTreeTaskListener {

        void onSucceed();
        void onFailed(PSException exception);
    }

    private File srcFile;
    /**
     * The folder the new file is created in. Its URI scheme decides how the name is passed to
     * createFile.
     */
    private DocumentFile documentDir;
    private String mimeType;
    private String fileName;
    private PSCopyFileToDocumentTreeTaskListener listener;

    public CSCopyFileToDocumentTreeTask(
            File                        srcFile,
            DocumentFile                documentDir,
            String                      fileName,
            String                      mimeType,
            PSCopyFileToDocumentTreeTaskListener      listener) {

        this.srcFile = srcFile;
        this.documentDir = documentDir;
        this.fileName = fileName;
        this.mimeType = mimeType;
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

                    // file URLの場合は拡張子を除いた名前でファイルを作成する
                    DocumentFile docFile = null;
                    if (URLUtil.isFileUrl(documentDir.getUri().toString())) {
                        docFile = documentDir.createFile(mimeType, FilenameUtils.removeExtension(fileName));
                    } else {
                        docFile = documentDir.createFile(mimeType, fileName);
                    }
                    // The file is created before the copy, so a copy failure still leaves the
                    // created file in the folder.
                    ExportUtil.copyFileToDocumentFile(srcFile, docFile);

                    subscriber.onCompleted();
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
                    // Wraps any other throwable so the listener always receives a PSException.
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
