/*
 * Deletes one file or folder on the I/O scheduler and reports success or failure to a listener on
 * the Android main thread. The worker signals only completion or an error, and the observer maps
 * these to onSucceed and onFailed.
 */
package com.elvotia.app.task.iolistener;

import android.os.Build;

import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSDeleteFileTask {

    private PSDeleteFileTaskListenner listener;
    private File fileOrFolder;

    public CSDeleteFileTask(File fileOrFolder, PSDeleteFileTaskListenner listener) {
        this.fileOrFolder = fileOrFolder;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // A missing path is not an error and still reports success. Below API level
                    // 26 (O) a folder is removed only when it is empty.
                    if (fileOrFolder.exists()) {
                        // From API level 26 a folder is removed with its contents; below it a
                        // folder falls through to File.delete, which returns false for a non-empty
                        // folder and so ends in the IOException below.
                        if (fileOrFolder.isDirectory() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            FileUtils.deleteDirectory(fileOrFolder);
                        } else if (!fileOrFolder.delete()) {
                            throw new IOException("Unable to delete file: " + fileOrFolder);
                        }
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Any exception, including the IOException above and errors from FileUtils, is
                    // delivered through onError instead of being thrown on the worker thread.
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
                    // A PSException is passed on as it is and any other throwable is wrapped, so
                    // the listener only ever receives PSException.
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

    public interface PSDeleteFileTaskListenner {
        void onSucceed();

        void onFailed(PSException ex);
    }
}
