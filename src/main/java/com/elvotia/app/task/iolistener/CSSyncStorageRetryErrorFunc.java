/*
 * Decides, for each error reaching the sync's retryWhen, whether to resubscribe after a delay or
 * to give up. It compares the retry count held by CSSyncStorageRetryFunc with the remote retry
 * limit and matches the error against the configured exception class names. On a match it
 * increments the count, puts the task in StateRetry, zeroes its progress and notifies the
 * listener, then emits a timer.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.RemoteConfig;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class CSSyncStorageRetryErrorFunc implements Func1<Throwable, Observable<?>>
{
    private final CSSyncStorageRetryFunc retryFunc;

    public CSSyncStorageRetryErrorFunc(CSSyncStorageRetryFunc retryFunc) {
        this.retryFunc = retryFunc;
    }

    public Observable<?> call(Throwable error) {
        // The count is kept per CSSyncStorageRetryFunc instance, so with a limit of 3 the fourth
        // matching error falls through to Observable.error.
        if (CSSyncStorageRetryFunc.getRetryCount(this.retryFunc) < RemoteConfig.sharedInstance().sync_rx_retry_count)
        {
            for(String exceptionName: RemoteConfig.sharedInstance().sync_rx_retry_exceptions)
            {
                Class<?> exceptionClass = null;
                try {
                    // A name that does not resolve to a class is skipped instead of ending the
                    // check. isInstance also matches subclasses.
                    exceptionClass = Class.forName(exceptionName);
                    if (exceptionClass.isInstance(error))
                    {
                        CSSyncStorageRetryFunc.incrementRetryCount(this.retryFunc);
                        retryFunc.task.writeState(retryFunc.task, CSSyncStorageTask.PSSyncStorageState.StateRetry);
                        retryFunc.task.readSyncProgress(this.retryFunc.task).progress = 0;
                        retryFunc.task.readSyncProgress(this.retryFunc.task).total = 0;
                        if (retryFunc.task.readListener(this.retryFunc.task)  != null) {
                            retryFunc.task.readListener(this.retryFunc.task).onSyncBackoffRetry();
                        }
                        // retryWhen takes the timer's single emission as the signal to
                        // resubscribe, so the sync runs again after the delay.
                        return Observable.timer((long)RemoteConfig.sharedInstance().sync_rx_retry_delay_seconds, TimeUnit.SECONDS);
                    }
                } catch (ClassNotFoundException e) {
                    continue;
                }

            }
        }
        // An error observable ends the retry chain and hands this error to the task's onError.
        return Observable.error(error);
    }
}
