/*
 * Runs one page through border detection, perspective transform and optional estimation plus
 * enhancement, then renders, saves and broadcasts the final image. addPageToProcess builds the
 * transform task first and starts it only from the detection task's success callback. The
 * transform's success callback either starts estimation, whose success starts enhancement, or goes
 * straight to pageProcessCompleted. Every stage is scheduled on the RxJava computation scheduler.
 * If any stage reports failure, the chain stops there and no completion broadcast is sent for that
 * page.
 */
package com.elvotia.app.backend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.ImageEstimationInfoBeanModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.task.EstimateImageTask;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.TransformPageTask;
import com.elvotia.app.task.filterlistener.BaseFilterWork;
import com.elvotia.app.task.filterlistener.DocumentEnhancement;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class AutoProcessDocumentController {

    /**
     * Created on the first sharedInstance call and returned on later calls.
     */
    static private AutoProcessDocumentController sharedAutoProcessDocumentController = null;
    /**
     * Action of the local broadcast sent per finished page; the page travels in a Bundle stored
     * under the extra "bundle", keyed by Page's simple class name.
     */
    static public String AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED = "AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED";

    static public AutoProcessDocumentController sharedInstance()
    {
        if (sharedAutoProcessDocumentController == null)
        {
            sharedAutoProcessDocumentController = new AutoProcessDocumentController();
        }
        return sharedAutoProcessDocumentController;
    }
    
    /**
     * Schedulers.computation() is RxJava's shared pool sized to the CPU cores, so pages queued
     * together may run their stages in parallel.
     */
    private Scheduler sharedProcessOperationQueue()
    {
        return Schedulers.computation();
    }

    public AutoProcessDocumentController() {}

    /**
     * Combines the page with the processed bitmap, saves the result and only then broadcasts; any
     * exception from rendering or saving is printed, so listeners never hear about that page.
     */
    private void pageProcessCompleted(Page page, Bitmap bitmap)
    {
        try {
            Bitmap finalImage = UIUtil.createFinalImageWithPage(page, bitmap);
            PersistenceService.sharedInstance().persistFinalImage(finalImage, page);
            Intent i = new Intent(AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED);
            Bundle b = new Bundle();
            b.putParcelable(Page.class.getSimpleName(), page);
            i.putExtra("bundle", b);
            LocalBroadcastManager.getInstance(MainApplication.Companion.getAppContext()).sendBroadcast(i);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    public void addPageToProcess(final Page page)
    {
            
        // Built but not started here; it runs only after border detection succeeds.
        final TransformPageTask transformTask = new TransformPageTask(page, null, new TransformPageTask.TransformPageTaskListenner() {

            @Override
            public void onFailed(PSException ex) {

            }

            @Override
            public void onSucceed(final Bitmap bitmap) {
                // enhance if need and persit image
                if (PSSettings.sharedInstance().enhanceInAutoProcessDocument)
                {
                    EstimateImageTask.EstimateImageTaskListenner listener = new EstimateImageTask.EstimateImageTaskListenner() {

                        @Override
                        public void onSucceed(ImageEstimationInfoBeanModel estInfo) {
                            // Enhances the transformed bitmap with the default enhance type and
                            // colour mode from settings; it starts only after estimation succeeds.
                            DocumentEnhancement enhancementOp =  new DocumentEnhancement(bitmap, PSSettings.sharedInstance().defaultDocumentEnhanceType, PSSettings.sharedInstance().defaultColorMode, new BaseFilterWork.PSFilterListenner() {

                                @Override
                                public void onFailed(PSException ex) {

                                }

                                @Override
                                public void onSucceed(Bitmap bitmap) {
                                    // This bitmap is the enhanced image and shadows the
                                    // transformed one from the outer callback.
                                    dispatchPageProcessCompleted(AutoProcessDocumentController.this,page, bitmap);

                                }
                            });
                            enhancementOp.goWithScheduler(processScheduler(AutoProcessDocumentController.this));
                        }

                        @Override
                        public void onFailed(PSException ex) {
                        }
                    };
                    new EstimateImageTask(bitmap, listener).goWithScheduler(processScheduler(AutoProcessDocumentController.this));
                } else  {
                    dispatchPageProcessCompleted(AutoProcessDocumentController.this,page, bitmap);
                }
            }
            });
        PSDetectPageBorderTask detectPageBorderTask = new PSDetectPageBorderTask(page, null, new PSDetectPageBorderTask.DetectPageBorderOperationListenner()
        {
            @Override
            public void onFailed(PSException ex) {
                ex.printStackTrace();

            }

            @Override
            public void onSucceed(DocumentProcessInfoModel documentInfoBeanModel) {
                PSGlobal.PSLog(documentInfoBeanModel + "");
                transformTask.goWithScheduler(processScheduler(AutoProcessDocumentController.this));
            }
        });
        // Starting detection starts the whole chain; the method returns at once, and results
        // arrive only through the broadcast.
        detectPageBorderTask.goWithScheduler(sharedProcessOperationQueue());
    }

    /**
     * Static helpers that the anonymous listeners call with an explicit instance to reach this
     * controller's private methods.
     */
    public static void dispatchPageProcessCompleted(AutoProcessDocumentController autoProcessDocumentController, Page page, Bitmap bitmap) {
        autoProcessDocumentController.pageProcessCompleted(page,bitmap);
    }

    public static Scheduler processScheduler(AutoProcessDocumentController autoProcessDocumentController) {
        return autoProcessDocumentController.sharedProcessOperationQueue();
    }

}
