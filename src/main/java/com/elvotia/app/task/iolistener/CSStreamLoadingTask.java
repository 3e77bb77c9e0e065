/*
 * Imports picked content Uris as stored pages of a document. syncGo copies one Uri's bytes into a
 * file and rejects the file when CSImageUtil.isBitmap returns false. goWithScheduler runs this for
 * each Uri in list order: it prepares a page, copies into that page's original image path,
 * confirms the page and emits it. The first failure deletes the page being built, stops the loop
 * and reaches onFailed only after the pages already sent, with every error turned into a
 * PSException.
 */
package com.elvotia.app.task.iolistener;

import android.net.Uri;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSStreamLoadingTask {
    private PSStreamLoadingTaskListenner listener;
    private ArrayList<Uri> uriList;

    public ArrayList<File> fileOutList;
    private DocumentModel document;

    public CSStreamLoadingTask(ArrayList<Uri> uriList, ArrayList<File> fileOutList, PSStreamLoadingTaskListenner listener)
    {
        this.uriList=uriList;
        this.fileOutList=fileOutList;
        this.listener=listener;
    }
    /**
     * New pages are attached to this document. With the other constructor it stays null and is
     * passed to prepareToPersistPage as it is.
     */
    public CSStreamLoadingTask(DocumentModel document, ArrayList<Uri> uriList, PSStreamLoadingTaskListenner listener)
    {
        this.document=document;
        this.uriList=uriList;
        this.listener=listener;
    }

    // ================================ trigger task =======================================

    public interface PSStreamLoadingTaskListenner
    {
        void onSucceed();
        void onNext(ProgressResult result);
        void onFailed(PSException e);
    }

    /**
     * index is the zero-based position of the source in uriList; Page is the page stored for it.
     */
    public static class ProgressResult
    {
        public int index;
        public Page Page;
    }

    /**
     * Any failure, including the type check, is thrown as a PSException; other exceptions are
     * wrapped with the localized image-loading-failed message. The output file is left as written.
     */
    public static void syncGo(Uri uri, File fileOut ) throws PSException{

            InputStream is = null;
            FileOutputStream fosOut = null;
            try {
                is = MainApplication.Companion.getAppContext().getContentResolver().openInputStream(uri);
                fosOut = new FileOutputStream(fileOut);

                IOUtils.copy(is, fosOut);

                // The check runs after the copy, so the rejected bytes are already on disk when
                // this throws.
                if(CSImageUtil.isBitmap(fileOut)==false)
                    throw new PSException("Unsupported file type");
            }
            catch (Exception e)
            {
                throw e instanceof PSException==true? (PSException)e: new PSException(PSGlobal.PSLocalizedString(R.string.IMAGE_LOADING_FAILED), e);
            }
            finally {
                // Each stream is closed in its own try, so a failed or null first close does not
                // stop the second, and errors from closing are ignored.
                try {
                    is.close();
                }
                catch (Exception e1)
                {

                }
                try {
                    fosOut.close();
                }
                catch (Exception e1)
                {

                }
            }

    }
    public Subscription go()
    {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler)
    {
        return Observable.create(new Observable.OnSubscribe<ProgressResult>() {
            @Override
            public void call(Subscriber subscriber) {
                Page page = null;
                // Uris are handled one at a time in list order, and the first failure ends the
                // whole run.
                for(int i=0; i< uriList.size(); i++)
                {
                    // Reset on each pass so the catch deletes only a page created in this
                    // iteration.
                    page = null;
                    try
                    {
                        page = PersistenceService.sharedInstance()
                                .prepareToPersistPage(document);

                        // copy the picked content into the page's original image file
                        syncGo(uriList.get(i), page.absoluteOriginalImagePath());

                        // The page is confirmed only after its content has been copied and
                        // checked, and only then is its result emitted.
                        PersistenceService.sharedInstance().confirmedToPersistPage(page);

                        ProgressResult r = new ProgressResult();
                        r.index = i;
                        r.Page = page;
                        subscriber.onNext(r);

                    } catch (Exception e) {
                        if (page != null) {
                            try {
                                PersistenceService.sharedInstance().deletePage(page);
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }
                        }
                        // Pages from earlier iterations stay stored; only the current one is
                        // deleted before the error is sent.
                        subscriber.onError(e);
                        return;
                    }
                }
                subscriber.onCompleted();
            }
        })
                .subscribeOn(scheduler)
                // The error waits behind the pages already sent, so the listener hears of every
                // stored page before the failure.
                .observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(new Observer<ProgressResult>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed();
                        }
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
                    public void onNext(ProgressResult result) {
                        // Each stored page reaches the listener in Uri order, with no total count.
                        if(listener!=null)
                            listener.onNext(result);
                    }
                });
    }
}
