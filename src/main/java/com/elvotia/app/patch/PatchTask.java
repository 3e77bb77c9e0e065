/*
 * Runs a list of one-time patches on a background scheduler and reports the result to a listener
 * on the Android main thread. The list holds a PatchStorage, and each patch's done flag is read
 * from the "patchs_pref" SharedPreferences when the singleton is created. goWithScheduler marks
 * the task running, then the background body runs syncGo, saves every flag and clears running,
 * whether it succeeds or fails. The observer then forwards completion, or the error wrapped as a
 * PSException, to whichever listener is set at delivery time.
 */
package com.elvotia.app.patch;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.MainApplication;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PatchTask {

    /**
     * Set true by goWithScheduler and set back to false by the background body after the patches
     * finish or fail.
     */
    private boolean running = false;
    /**
     * Keyed in preferences by each patch's getId, so ids must stay unique and stable across
     * releases.
     */
    private List<IPatch> patchs = new ArrayList<>();
    private PatchTaskListener listener;

    private static PatchTask instance;
    private static String patchsPrefName = "patchs_pref";

    public static PatchTask sharedInstance() {
        // Every call takes the class lock, so only one instance is ever built.
        synchronized (PatchTask.class) {
            if(instance == null) {
                instance = new PatchTask();
                instance.patchs.add(new PatchStorage());
                // Patches must be in the list before load, since load only restores flags for
                // patches already present.
                instance.load();
            }

            return instance;
        }
    }

    /**
     * Returns true for an empty list; once one patch is not done, the && short-circuits and isDone
     * is not called on the rest.
     */
    public boolean allDone() {
        boolean allDone = true;
        for (IPatch patch: patchs) {
            allDone = allDone && patch.isDone();
        }
        return allDone;
    }

    public Subscription go() {
        // The computation scheduler runs the patch work; results still come back on the main
        // thread.
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        // Marked running on the caller's thread, so a check made before the work starts sees it.
        PatchTask.setRunning(PatchTask.this, true);
        return Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    try {
                        // syncGo throws only after it has tried every unfinished patch.
                        syncGo(PatchTask.getPatchs(PatchTask.this));
                        PatchTask.persist(PatchTask.this);
                        PatchTask.setRunning(PatchTask.this, false);

                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        // Flags are saved on failure too, so patches that finished before the
                        // failing one are not run again.
                        PatchTask.persist(PatchTask.this);
                        PatchTask.setRunning(PatchTask.this, false);

                        subscriber.onError(ex);
                    }
                }
            })
            .subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Void>() {
                @Override
                public void onCompleted() {
                    // The listener is read when the result arrives, so one set after go() is still
                    // called; with no listener the result is dropped.
                    if(PatchTask.getListener(PatchTask.this) != null) {
                        PatchTask.getListener(PatchTask.this).onSucceed();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if(PatchTask.getListener(PatchTask.this) != null) {
                        // Exceptions other than PSException, such as a runtime error from a patch,
                        // are wrapped so listeners only see PSException.
                        PSException ex = (e instanceof PSException) ? (PSException) e : new PSException(e);
                        PatchTask.getListener(PatchTask.this).onFailed(ex);
                    }
                }

                @Override
                public void onNext(Void aVoid) {

                }
            });
    }

    public boolean isRunning() {
        return running;
    }

    public void setListener(PatchTaskListener listener) {
        this.listener = listener;
    }

    private void load() {
        SharedPreferences sp = MainApplication.Companion.getAppContext()
                .getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE);
        for (IPatch patch: patchs) {
            // A missing key reads as false, so a newly added patch runs on the next go.
            patch.setDone(sp.getBoolean(patch.getId(), false));
        }
    }

    private void save() {
        SharedPreferences.Editor editor = MainApplication.Companion.getAppContext()
                .getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE).edit();
        for (IPatch patch: patchs) {
            editor.putBoolean(patch.getId(), patch.isDone());
        }
        // commit writes synchronously; in the go flow this happens on the background scheduler
        // thread.
        editor.commit();
    }

    public static PatchTaskListener getListener(PatchTask instance) {
        return instance.listener;
    }

    public static boolean setRunning(PatchTask instance, boolean running) {
        instance.running = running;
        return running;
    }

    public static List getPatchs(PatchTask instance) {
        return instance.patchs;
    }

    public static void persist(PatchTask instance) {
        instance.save();
    }

    /**
     * Example: patches A (done), B (throws) and C. A is skipped, B stays not done, C runs and is
     * marked done, and then B's exception is thrown.
     */
    public static void syncGo(List<IPatch> patchs) throws PSException {
        PSException firstError = null;
        for (IPatch patch: patchs) {
            if(!patch.isDone()) {
                try {
                    patch.main();
                    patch.setDone(true);
                } catch (PSException ex) {
                    // a failed patch stays not done and is tried again next time
                    if (firstError == null) {
                        firstError = ex;
                    }
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
    }

    public interface PatchTaskListener {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
