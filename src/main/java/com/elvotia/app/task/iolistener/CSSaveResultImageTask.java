/*
 * Stores an edited result image for a page. syncGo writes the page's process info, builds the
 * final image from the page and the given bitmap, persists it, and stamps one modification date on
 * both the page and its document. When asked, it also copies the stored result file into an
 * auto-save gallery folder and registers it. goWithScheduler runs syncGo off the main thread and
 * reports success or failure to the listener on the main thread. Gallery export failures are only
 * printed and never fail the task.
 */
package com.elvotia.app.task.iolistener;

import android.graphics.Bitmap;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSSaveResultImageTask {
    private Page Page;
    private Bitmap result;
    private boolean saveToGallery;
    private PSSaveResultImageTaskListenner listener;

    public CSSaveResultImageTask(Page Page, Bitmap result, boolean saveToGallery, PSSaveResultImageTaskListenner listener)
    {
        this.Page=Page;
        this.result=result;
        this.saveToGallery=saveToGallery;
        this.listener=listener;
    }

    /**
     * Runs on the caller's thread; any failure before the gallery step is thrown to the caller,
     * and steps already done are not undone.
     */
    public static void syncGo(Page page, Bitmap result, boolean saveToGallery  ) throws Exception{

            page.writeDocumentProcessInfo();

            Bitmap finalImg = UIUtil.createFinalImageWithPage(page, result);
            PersistenceService.sharedInstance().persistFinalImage(finalImg, page);

            // A single Date is shared, so the page and its document get identical modification
            // times.
            Date d = new Date();
            PSStorage.defaultStorage().dbService().updatePSPageDateModify(page.pageID, d);
            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(page.documentID, d);


            // createFinalImageWithPage may return the same bitmap it was given; only a newly made
            // bitmap is recycled, so the caller's bitmap stays usable.
            if (finalImg != result)
                CSImageUtil.safeRecycledBitmap(finalImg);


            //SAVE TO GALLERY
            if(saveToGallery) {
                try {

                    File exportDir =  FileUtil.pathForAutoSaveToGallery();
                    if (!exportDir.exists()) {
                        // The result of mkdirs is not checked; if the folder cannot be made, the
                        // copy below throws and the catch only prints the error.
                        exportDir.mkdirs();
                    }
                    // The file is named after pageID, so saving the same page again overwrites its
                    // earlier gallery copy. Passing false to copyFile gives the copy a fresh
                    // modification time rather than the source's.
                    File finalFile = new File(exportDir, page.pageID + ".jpg");
                    // Copies the result file just persisted, not the bitmap passed in.
                    FileUtils.copyFile(page.absoluteResultImagePath(), finalFile, false);
                    ArrayList<File> croppedImages = new ArrayList<>();
                    croppedImages.add(finalFile);

                    ExportUtil.addImagesGallery(MainApplication.Companion.getAppContext(), croppedImages, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
    }

    // ================================ trigger task =======================================

    public interface PSSaveResultImageTaskListenner
    {
        void onSucceed();
        void onFailed(PSException e);
    }

    public Subscription go()
    {
        // Defaults to the computation scheduler, while the other tasks in this package default to
        // io.
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler)
    {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                try
                {
                    syncGo(Page, result,  saveToGallery  );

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

                    }
                });
    }

}
