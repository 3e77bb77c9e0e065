/*
 * Runs storage syncs through a process-wide singleton and reports their lifecycle to one listener.
 * Subscribing to the observable built by goWithScheduler creates a CSSyncStorageManager between
 * app-data storage and the configured syncable storage. Manager callbacks are turned into progress
 * emissions, completion or error. Work runs on the given scheduler and results arrive on the
 * Android main thread, with retries decided by CSSyncStorageRetryFunc. The observer maps emissions
 * to state changes and listener calls. Listener, syncable storage and force flag are read when the
 * subscription runs, so they should be set before go. The static accessors let the retry functions
 * read and change private state.
 */
package com.elvotia.app.task.iolistener;

import android.util.Log;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.notification.Notification;
import com.elvotia.app.sync.CSSyncStorageManager;
import com.elvotia.app.sync.storage.CSAppDataSyncableStorage;
import com.elvotia.app.sync.storage.CSSyncableStorage;
import com.elvotia.app.util.PSException;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSSyncStorageTask {
    public static PSSyncStorageState readState(CSSyncStorageTask task) {
        return task.state;
    }

    public static PSSyncStorageState writeState(CSSyncStorageTask task, PSSyncStorageState value) {
        return task.state = value;
    }

    public static PSSyncStorageTaskListenner readListener(CSSyncStorageTask task) {
        return task.listener;
    }

    public static PSSyncStorageTaskProgress readSyncProgress(CSSyncStorageTask task) {
        return task.syncProgress;
    }

    public static CSSyncStorageManager readManager(CSSyncStorageTask task) {
        return task.manager;
    }

    public static CSSyncStorageManager writeManager(CSSyncStorageTask task, CSSyncStorageManager value) {
        return task.manager = value;
    }

    public static CSSyncableStorage readSyncableStorage(CSSyncStorageTask task) {
        return task.syncableStorage;
    }

    public static void dispatchProgress(CSSyncStorageTask task, Subscriber<? super PSSyncStorageTaskProgress> subscriber, PSSyncStorageTaskProgress progress) {
        task.callbackSubScriberOnNext(subscriber, progress);
    }

    public static boolean isForceSync(CSSyncStorageTask task) {
        return task.forceSync;
    }

    /**
     * volatile together with the double-checked locking in sharedInstance keeps other threads from
     * seeing a partly constructed instance.
     */
    private static volatile CSSyncStorageTask sharedInstance;

    public static CSSyncStorageTask sharedInstance() {
        if (CSSyncStorageTask.sharedInstance == null) {
            synchronized (CSSyncStorageTask.class) {
                if (CSSyncStorageTask.sharedInstance == null) {
                    CSSyncStorageTask.sharedInstance = new CSSyncStorageTask();
                    Log.e("sharedInstance", "sharedInstance: ");
                }
            }
        }
        return CSSyncStorageTask.sharedInstance;
    }

    private PSSyncStorageTaskListenner listener;
    /**
     * The work thread replaces this at each subscription, and cancelSync and isCancel read it from
     * other threads, hence volatile.
     */
    private volatile CSSyncStorageManager manager;
    private CSSyncableStorage syncableStorage;
    /**
     * Only go assigns this field. cancelSync uses it to stop a chain that is waiting for a retry.
     */
    private Subscription subscription;
    /**
     * One object, changed in place and emitted again and again. Listeners get the same instance
     * each time, so they see later changes unless they copy the numbers.
     */
    private PSSyncStorageTaskProgress syncProgress = new PSSyncStorageTaskProgress();
    /**
     * Epoch milliseconds of the last throttled emission. It starts at 0, so the first update
     * always passes.
     */
    private long lastTimeCallProgress;
    private boolean forceSync;

    private PSSyncStorageState state = PSSyncStorageState.StateIdle;

    private CSSyncStorageTask() {
    }

    /**
     * Throttles updates to at most one per 100 ms. For example, updates at 1000, 1050 and 1120 ms
     * emit only the first and the third. Dropped updates are not replayed.
     */
    private void callbackSubScriberOnNext(Subscriber<? super PSSyncStorageTaskProgress> subscriber, PSSyncStorageTaskProgress progress) {
        long now = new Date().getTime();
        if ((now - this.lastTimeCallProgress) > 100) {
            this.lastTimeCallProgress = now;
            subscriber.onNext(progress);
        }
    }

    /**
     * Asks the manager to cancel a running sync, which should end through onSyncCancel. While the
     * task waits between retries, unsubscribing the timer stops the chain so that onCompleted
     * never fires. The task therefore resets itself to Idle, reports success and detaches the
     * manager.
     */
    public void cancelSync() {
        if (this.manager != null) {
            this.manager.cancelSync();
        }

        if (this.state == PSSyncStorageState.StateRetry) {
            if (this.subscription != null && (!this.subscription.isUnsubscribed())) {
                this.subscription.unsubscribe();
            }
            this.state = PSSyncStorageState.StateIdle;
            if (this.listener != null) {
                // Passes true, as onCompleted does when isCancel() reports a cancelled sync.
                this.listener.onSyncSucceed(true);
            }
            if (this.manager != null) {
                this.manager.setListener(null);
            }
            this.manager = null;
        }
    }

    public PSSyncStorageState getState() {
        return this.state;
    }

    public PSSyncStorageTaskProgress getSyncProgress() {
        return this.syncProgress;
    }


    /**
     * A mutable progress/total pair. As a non-static inner class, each instance is tied to a task
     * instance.
     */
    public class PSSyncStorageTaskProgress {

        public int progress;
        public int total;

        public PSSyncStorageTaskProgress() {

        }
    }

    public interface PSSyncStorageTaskListenner {
        void onSyncStart();

        void onSyncProgress(PSSyncStorageTaskProgress progress);

        void onSyncSucceed(boolean hasChange);

        void onSyncFailed(PSException exception);

        void onSyncBackoffRetry();
    }

    /**
     * Idle between runs, Start after the first emission, Progress after later emissions, and Retry
     * while a backoff timer is pending.
     */
    public enum PSSyncStorageState {
        StateIdle,
        StateStart,
        StateProgress,
        StateRetry
    }

    /**
     * Runs on a new thread and keeps the subscription for cancelSync. Calling goWithScheduler
     * directly leaves that field unchanged.
     */
    public Subscription go() {
        return this.subscription = this.goWithScheduler(Schedulers.newThread());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        // Reset before subscribing, so getSyncProgress reads zero until the manager reports a
        // total.
        this.syncProgress.progress = 0;
        this.syncProgress.total = 0;


        final CSSyncStorageTask self = this;
        // Runs on the given scheduler when subscribed. retryWhen below reruns this block after
        // each retried error, and emissions are observed on the main thread.
        return Observable.create(new Observable.OnSubscribe<PSSyncStorageTaskProgress>() {
            @Override
            public void call(Subscriber<? super PSSyncStorageTaskProgress> subscriber) {
                // A fresh manager is created for every subscription, including each retry, and
                // replaces the previous one.
                self.manager = new CSSyncStorageManager(new CSAppDataSyncableStorage(PSStorage.defaultStorage()), self.syncableStorage);
                try {
                    self.manager.sync(new CSSyncStorageManager.PSSyncStorageManagerListener() {
                        @Override
                        public void onSyncStart() {
                            // After a retry the state is StateRetry, so the observer reports this
                            // emission as progress rather than as a new start.
                            subscriber.onNext(self.syncProgress);
                        }

                        @Override
                        public void onSyncProgressStart(int total) {
                            self.syncProgress.progress = 0;
                            self.syncProgress.total = total;
                            // Emitted directly, bypassing the throttle, so the total always
                            // reaches the listener.
                            subscriber.onNext(self.syncProgress);
                        }

                        @Override
                        public void onSyncProgressUpdate(int progress, int total) {
                            self.syncProgress.progress = progress;
                            self.syncProgress.total = total;
                            // Goes through the 100 ms throttle, unlike the start emissions above.
                            self.dispatchProgress(self, subscriber, self.syncProgress);
                        }

                        @Override
                        public void onSyncSucceed(boolean hasChange) {
                            if (!hasChange) {
                                PSAnalytics.logEventParam("sync", "result", "nothing_todo");
                            } else {
                                PSAnalytics.logEventParam("sync", "result", "succeed");
                                // A success notification is shown only when something changed and
                                // the app is not in the foreground.
                                if (!MainApplication.Companion.get().isAppOnForegrounded())
                                    Notification.sharedInstance().notifySyncSuccess();
                            }
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onSyncFailed(Exception exception) {
                            exception.printStackTrace();
                            PSAnalytics.logEventParam("sync", "result", "failed");
                            subscriber.onError(exception);
                        }

                        @Override
                        public void onSyncCancel() {
                            // Completing here makes onCompleted report isCancel() as the flag.
                            self.state = PSSyncStorageState.StateIdle;
                            subscriber.onCompleted();
                        }
                    }, self.forceSync);
                } catch (Exception exception) {
                    // An exception thrown while starting the sync becomes an error, which
                    // retryWhen may retry like a reported failure.
                    subscriber.onError(exception);
                }
            }
        })
        .subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .retryWhen(new CSSyncStorageRetryFunc(this), AndroidSchedulers.mainThread())
        .subscribe(new Observer<PSSyncStorageTaskProgress>() {
            @Override
            public void onCompleted() {
                // Passes isCancel() as the flag: true after a manager cancel, and false otherwise
                // or when there is no manager.
                self.state = PSSyncStorageState.StateIdle;
                if (self.listener != null) {
                    self.listener.onSyncSucceed(self.isCancel());
                }
            }

            @Override
            public void onError(Throwable error) {
                self.state = PSSyncStorageState.StateIdle;
                if (self.listener != null) {
                    // Non-PSException errors are wrapped, so the listener always receives a
                    // PSException.
                    PSException exception = error instanceof PSException ? (PSException) error : new PSException(error);
                    self.listener.onSyncFailed(exception);
                }
            }

            @Override
            public void onNext(PSSyncStorageTaskProgress psSyncStorageTaskProgress) {
                // The first emission while Idle signals the start. Every later emission, including
                // one in StateRetry, is reported as progress.
                if (self.state == PSSyncStorageState.StateIdle) {
                    self.state = PSSyncStorageState.StateStart;
                    if (self.listener != null) {
                        self.listener.onSyncStart();
                    }
                } else {
                    self.state = PSSyncStorageState.StateProgress;
                    if (self.listener != null) {
                        self.listener.onSyncProgress(psSyncStorageTaskProgress);
                    }
                }
            }
        });
    }

    /**
     * Returns false before any manager exists and after cancelSync has cleared it.
     */
    public boolean isCancel() {
        if (this.manager != null) {
            return this.manager.isSyncCanceled();
        }
        return false;
    }

    public boolean isInprogress() {
        // Retry counts as in progress, because a resubscription is still pending.
        return this.state != PSSyncStorageState.StateIdle;
    }

    public void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }

    public void setListener(PSSyncStorageTaskListenner listener) {
        this.listener = listener;
    }

    public void setSyncableStorage(CSSyncableStorage syncableStorage) {
        this.syncableStorage = syncableStorage;
    }
}
