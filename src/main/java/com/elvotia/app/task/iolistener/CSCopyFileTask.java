/*
 * Copies one file to a destination path on a background scheduler, computation by default, and
 * reports success or failure to an optional listener on the Android main thread. Before the copy,
 * expired share folders are deleted from the source file's parent folder, passing 60 to the
 * cleanup.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSCopyFileTask {

    public interface PSCopyFileTaskListener {

        void onSucceed();
        void onFailed(PSException exception);
    }

    private File srcFile;
    private File dstFile;
    /**
     * May be null; in that case the outcome is dropped.
     */
    private PSCopyFileTaskListener listener;

    public CSCopyFileTask(
            File                        srcFile,
            File                        dstFile,
            PSCopyFileTaskListener      listener) {

        this.srcFile = srcFile;
        this.dstFile = dstFile;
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
                        //コピー元の親フォルダにある期限切れの共有フォルダを削除
                        FileUtil.deleteExpiredShareFolder(60, srcFile.getParentFile());
                        // The cleanup runs before the copy inside the same try block, so if the
                        // cleanup throws, the copy is skipped and onFailed is called.
                        FileUtils.copyFile(srcFile, dstFile);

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
