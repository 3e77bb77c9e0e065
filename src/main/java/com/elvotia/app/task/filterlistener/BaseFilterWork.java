/*
 * Base for filter jobs that each produce a Bitmap away from the caller's thread and report it
 * through the listener; go() runs a job on the computation scheduler.
 */
package com.elvotia.app.task.filterlistener;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

public abstract class BaseFilterWork {

    //- Callbacks ----------
    public interface PSFilterListenner {
        void onSucceed(Bitmap bitmap);
        void onFailed(PSException e);
    }

    public PSFilterListenner listener;

    //- Running ----------
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public abstract Subscription goWithScheduler(Scheduler scheduler);
}
