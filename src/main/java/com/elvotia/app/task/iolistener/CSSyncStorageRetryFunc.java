/*
 * Plugs into retryWhen by mapping the stream of sync errors through CSSyncStorageRetryErrorFunc.
 * It also holds the retry count and the task that this function uses.
 */
package com.elvotia.app.task.iolistener;

import rx.Observable;
import rx.functions.Func1;

public class CSSyncStorageRetryFunc implements Func1<Observable<? extends Throwable>, Observable<?>>
{
    public final CSSyncStorageTask task;
    /**
     * Starts at zero, and goWithScheduler creates a new instance for each run.
     */
    private int retryCount;

    public CSSyncStorageRetryFunc(CSSyncStorageTask task) {
        this.task = task;
    }

    public static int getRetryCount(CSSyncStorageRetryFunc func) {
        return func.retryCount;
    }

    static void incrementRetryCount(CSSyncStorageRetryFunc func) {
        func.retryCount++;
    }

    public Observable<?> call(Observable<? extends Throwable> inputObservable) {
        return inputObservable.flatMap(new CSSyncStorageRetryErrorFunc(this));
    }
}
