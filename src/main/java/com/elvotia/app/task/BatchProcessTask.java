/*
 * Applies a crop choice, an enhancement filter and a colour mode to a batch of pages and saves
 * each result image. syncGo does the work synchronously. For each page it ensures border detection
 * exists, records the enhancement and colour settings, warps the page, estimates black and white
 * points, runs the matching filter and saves the output. A process-wide shared instance holds the
 * settings and page list given through its setters. go runs syncGo on the computation scheduler
 * and relays per-page progress, success or failure to the listener on the Android main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.ImageEstimationInfoBeanModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.task.filterlistener.DocumentEnhancement;
import com.elvotia.app.task.filterlistener.LightenFilterWork;
import com.elvotia.app.task.filterlistener.OriginalFilterWork;
import com.elvotia.app.task.iolistener.CSSaveResultImageTask;
import com.elvotia.app.util.CSImageUtil;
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

public class BatchProcessTask {

    private PSGlobal.PSColorType colorMode;
    /**
     * Applied only to pages that had no stored process info; its negation becomes that page's
     * fixToFitImage.
     */
    private Boolean crop;
    private PSGlobal.PSEnhanceType filterType;
    private List<Page> Pages;
    private BatchProcessTaskListener listener;
    /**
     * Set true when the background work starts and false once it completes or fails.
     */
    private boolean running;

    public interface ProgressTaskListener {
        void onProgress(Page page);
    }

    public BatchProcessTask() {
        colorMode = PSGlobal.PSColorType.kPSColorTypeColor;
        crop = true;
        filterType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
        Pages = new ArrayList<>();
        running = false;
    }

    private static BatchProcessTask instance;

    /**
     * Lazily creates one shared instance under the class lock. All callers share its pages,
     * settings and listener, so configuring a new batch overwrites the previous one.
     */
    public static BatchProcessTask sharedInstance() {
        synchronized (BatchProcessTask.class) {
            synchronized (BatchProcessTask.class) {
                if (instance == null) {
                    instance = new BatchProcessTask();
                }
                return instance;
            }
        }
    }

    /**
     * Handles pages in order and keeps going after a failure. The first exception is kept, wrapped
     * in PSException if it is another type, and rethrown after the last page; later errors are
     * dropped.
     */
    public static void syncGo(List<Page> Pages, Boolean crop, PSGlobal.PSEnhanceType filterType, PSGlobal.PSColorType colorMode, ProgressTaskListener listener) throws PSException {

        PSException firstError = null;
        for (Page page: Pages) {
            try {
                // Pages with no original image are not reprocessed. They are deleted only when no
                // result image exists either, and left as they are otherwise.
                if (page.isOriginalImageExist()) {

                    DocumentProcessInfoModel documentProcessInfo = page.getDocumentProcessInfo();
                    // Border detection and the crop choice apply only to pages with no stored
                    // process info, so pages processed before keep their earlier crop setting.
                    if (documentProcessInfo == null) {
                        PSDetectPageBorderTask.syncGo(page, null);
                        page.getDocumentProcessInfo().fixToFitImage = !crop;
                    }

                    page.getDocumentProcessInfo().enhanceType = filterType;
                    page.getDocumentProcessInfo().colorType = colorMode;

                    // The new settings are written out before any image work, so they stay stored
                    // even if a later step throws.
                    page.writeDocumentProcessInfo();

                    Bitmap transformImage = TransformPageTask.syncGo(page, null);
                    // The black and white points from this estimate are used only by the lighten
                    // filter.
                    ImageEstimationInfoBeanModel info = EstimateImageTask.syncGo(transformImage);

                    Bitmap resultImage = null;
                    // Document levels 1 and 2 both go to DocumentEnhancement, which is passed
                    // filterType itself.
                    if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal)
                        resultImage = OriginalFilterWork.syncGo(transformImage, colorMode);
                    else if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten)
                        resultImage = LightenFilterWork.syncGo(transformImage, info.whitePoint, info.blackPoint, colorMode);
                    else if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 || page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2)
                        resultImage = DocumentEnhancement.syncGo(transformImage, filterType, colorMode);

                    // A filter may return the same bitmap it was given. Recycling only when the
                    // two differ keeps the image that is about to be saved.
                    if (transformImage != resultImage) {
                        CSImageUtil.safeRecycledBitmap(transformImage);
                    }

                    // The global autoSaveScanToGallery setting is passed through to the save step.
                    CSSaveResultImageTask.syncGo(page, resultImage, PSSettings.sharedInstance().autoSaveScanToGallery);

                    // The result bitmap is freed once saved, so progress listeners get only the
                    // page, not the image.
                    CSImageUtil.safeRecycledBitmap(resultImage);

                    if (listener != null) {
                        listener.onProgress(page);
                    }
                } else {
                    if (!page.isResultImageExist()) {
                        PersistenceService.sharedInstance().deletePage(page);
                    }
                }
            } catch (Exception e) {
                if (firstError == null) {
                    firstError = e instanceof PSException ? (PSException) e : new PSException(e);
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    //  region operations
    //--------------------------------------------------------------------------------------------------------------
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * Reads the instance fields at subscription time, so the setters must be called before this.
     * Pages are emitted as onNext and delivered to the listener on the main thread. Errors are
     * wrapped in PSException before reaching onFailed, and unsubscribing the returned Subscription
     * stops further callbacks.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Page>() {
            @Override
            public void call(final Subscriber subscriber) {
                try {
                    running = true;
                    syncGo(Pages, crop, filterType, colorMode, new ProgressTaskListener() {
                        @Override
                        public void onProgress(Page page) {
                            subscriber.onNext(page);
                        }
                    });
                    running = false;
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    // The flag is cleared on failure too, so isRunning does not stay true after an
                    // error.
                    running = false;
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Page>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            PSException ex = e instanceof PSException ? (PSException) e: new PSException(e);
                            listener.onFailed(ex);
                        }
                    }

                    @Override
                    public void onNext(Page page) {
                        if (listener != null) {
                            listener.onProgress(page);
                        }
                    }
                });
    }
    // endregion

    //--------------------------------------------------------------------------------------------------------------
    //  region callback
    //--------------------------------------------------------------------------------------------------------------
    public interface BatchProcessTaskListener {
        void onProgress(Page page);

        void onFailed(PSException error);

        void onSucceed();
    }
    //endregion

    //--------------------------------------------------------------------------------------------------------------
    //  region properties
    //--------------------------------------------------------------------------------------------------------------
    public boolean isRunning() {
        return running;
    }

    public void setListener(BatchProcessTaskListener listener) {
        this.listener = listener;
    }

    public void setPages(List<Page> Pages) {
        this.Pages = Pages;
    }

    public void setCrop(Boolean crop) {
        this.crop = crop;
    }

    public void setFilterType(PSGlobal.PSEnhanceType filterType) {
        this.filterType = filterType;
    }

    public void setColorMode(PSGlobal.PSColorType colorMode) {
        this.colorMode = colorMode;
    }
    //endregion
}
