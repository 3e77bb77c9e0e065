/*
 * Reads the Drive account's storage quota on a background scheduler and reports it through a
 * weakly held listener on the Android main thread. The worker builds a PSStorageInfo into the
 * storageInfo field and signals completion, and the observer hands that field to the listener.
 * Authorization failures revoke access first and are then reported as a permission error.
 */
package com.elvotia.app.task.iolistener;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.About;
import com.elvotia.app.google.GoogleAuthManager;
import com.elvotia.app.sync.exception.RemoteSyncPermissionException;
import com.elvotia.app.sync.storage.CSSyncableStorage;
import com.elvotia.app.util.PSException;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSGetStorageInfoTask {

    /**
     * Held weakly so a pending request does not keep the listener alive; if it has been collected
     * when the result arrives, the result is dropped without any callback.
     */
    private WeakReference<PSGetStorageInfoTaskListener> wListener;

    public CSGetStorageInfoTask(PSGetStorageInfoTaskListener listener) {
        this.wListener = new WeakReference<>(listener);
    }

    /**
     * Written on the worker thread and read in onCompleted on the main thread; it stays null when
     * the request fails.
     */
    private CSSyncableStorage.PSStorageInfo storageInfo;

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    try {
                        // Requesting only the storageQuota field limits what the About call
                        // returns.
                        About.StorageQuota quota = GoogleAuthManager.sharedInstance().getDriveService()
                                .about()
                                .get()
                                .setFields("storageQuota")
                                .execute()
                                .getStorageQuota();

                        storageInfo = new CSSyncableStorage.PSStorageInfo();
                        storageInfo.storageQuota = quota.getLimit();
                        // Quota values are in bytes: a limit of 15,000,000,000 with 4,000,000,000
                        // used gives 11,000,000,000 available.
                        storageInfo.storageAvailable = quota.getLimit() - quota.getUsage();
                        subscriber.onCompleted();
                    } catch (UserRecoverableAuthIOException | SecurityException e) {
                        // Access is revoked before rethrowing; the RemoteSyncPermissionException
                        // is then caught by the outer catch and delivered through onError like any
                        // other failure.
                        GoogleAuthManager.sharedInstance().revokeAccess();
                        throw new RemoteSyncPermissionException(e);
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (wListener != null && wListener.get() != null) {
                    wListener.get().onGetStorageInfoSucceed(storageInfo);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (wListener != null && wListener.get() != null) {
                    PSException error;
                    // Failures that are not already a PSException are wrapped before they reach
                    // the listener.
                    if (e instanceof PSException) {
                        error = (PSException) e;
                    } else {
                        error = new PSException(e);
                    }
                    wListener.get().onGetStorageInfoFailed(error);
                }
            }

            @Override
            public void onNext(Void arg) {

            }
        });
    }

    public interface PSGetStorageInfoTaskListener {
        void onGetStorageInfoSucceed(CSSyncableStorage.PSStorageInfo info);

        void onGetStorageInfoFailed(PSException ex);
    }
}
