/*
 * Rotates a page's saved result image by 90 degrees on a background scheduler and writes it back
 * through PersistenceService. It then evicts the cache entries for the page's thumbnail and result
 * file URIs and adds 90 to the page's recorded user rotation. The listener hears onSucceed or
 * onFailed on the main thread, since nothing is emitted through onNext.
 */
package com.elvotia.app.task.iolistener;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSRotateResultImageTask {

    public enum Rotate {
        LEFT,
        RIGHT
    }

    private Page Page;
    private PSRotateImageResultTaskListenner listener;
    /**
     * Added to the stored user rotation after each run, with modulo 360 keeping the value between
     * 0 and 359.
     */
    private final int rotateDegree= 90;

    public CSRotateResultImageTask(Page Page, PSRotateImageResultTaskListenner listener)
    {
        this.Page=Page;
        this.listener=listener;
    }

    // ================================ trigger task =======================================

    public interface PSRotateImageResultTaskListenner
    {
        void onSucceed();
        void onFailed(PSException e);
    }

    public Subscription go()
    {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler)
    {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                try
                {
                    Bitmap myImg = CSImageUtil.decodeBitmapFile(Page.absoluteResultImagePath().getAbsolutePath(), 100000);
                    Bitmap rotated = CSImageUtil.rotateImage(myImg, 90.0F);

                    // The rotated bitmap replaces the page's final image before any cache entry is
                    // dropped or the angle is recorded.
                    PersistenceService.sharedInstance().persistFinalImage(rotated, Page);

                    PSGlobal.removeCache(Uri.parse("file://" + Page.absoluteThumbnailImagePath().getAbsolutePath()));
                    PSGlobal.removeCache(Uri.parse("file://" + Page.absoluteResultImagePath().getAbsolutePath()));

                    if(Page.getDocumentProcessInfo()!=null) {
                        // For example, a stored 270 becomes (270 + 90) % 360 = 0. Without process
                        // info, the image is still rotated but no angle is recorded.
                        Page.getDocumentProcessInfo().userRotateDegree =((int) Page.getDocumentProcessInfo().userRotateDegree + rotateDegree)%360;
                        Page.writeDocumentProcessInfo();
                    }

                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Any failure, from decoding through writing the process info, ends the task
                    // with an error and no later steps run.
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null)
                            listener.onSucceed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            PSException p;
                            // Errors that are already PSException pass through unchanged; any
                            // other throwable is wrapped before onFailed.
                            if (e instanceof PSException == true)
                                p = (PSException) e;
                            else
                                p = new PSException(e);

                            listener.onFailed(p);
                        }
                    }

                    @Override
                    public void onNext(Void v) {
                        //NOT USE
                    }
                });
    }
}
