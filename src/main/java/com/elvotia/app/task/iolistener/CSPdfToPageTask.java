/*
 * Turns each page of a PDF, read from a content Uri, into a stored page of the given document,
 * reporting back on the Android main thread. goWithScheduler opens the file descriptor and the
 * Pdfium document on the chosen scheduler and first emits a header result carrying the page count.
 * Then, for each page, it renders a bitmap, prepares a page, persists the image, inserts the
 * database row and emits one result. A failure while storing a page deletes that page and ends the
 * stream with an error, and the document and descriptor are closed in the finally block either
 * way. The observer passes on only results that carry a page, converting them to
 * CSStreamLoadingTask results, and maps completion or an error to onDone.
 */
package com.elvotia.app.task.iolistener;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.PSException;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSPdfToPageTask {
    private PSPdfToPageTaskListenner listener;
    private Context context;
    private Uri uri;
    private DocumentModel document;
    private String password;

    public CSPdfToPageTask(@NonNull Context context, @NonNull DocumentModel document, @NonNull Uri uri, String password, PSPdfToPageTaskListenner listener)
    {
        this.context=context;
        this.document=document;
        this.uri=uri;
        this.password=password;
        this.listener=listener;
    }

    /**
     * Renders one page at twice its size in points into a new ARGB_8888 bitmap that the caller
     * owns. For example, a 612×792-point page becomes a 1224×1584 bitmap, about 7.8 MB at four
     * bytes per pixel. The page is opened before its size is read and before it is rendered.
     */
    private Bitmap loadPageToBitmap(PdfiumCore pdfiumCore ,PdfDocument pdfDocument, int pageIndex)
    {
        pdfiumCore.openPage(pdfDocument, pageIndex);
        int width = pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex);
        int height = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);

        width*=2;
        height*=2;// render at twice the page size in points
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the whole bitmap from origin 0,0; the final true asks Pdfium to render annotations
        // too.
        pdfiumCore.renderPageBitmap(pdfDocument, bmp, pageIndex, 0, 0, width, height,true);
        return bmp;
    }

    // ================================ trigger task =======================================

    /**
     * onProgress gets one result per stored page; onDone gets null on success, else the error.
     */
    public interface PSPdfToPageTaskListenner {
        void onProgress(CSStreamLoadingTask.ProgressResult result);

        void onDone(PSException e);
    }

    public Subscription go()
    {
        return goWithScheduler(Schedulers.io());
    }

    /**
     * The scheduler only decides where rendering and storage run; listener callbacks always arrive
     * on the main thread.
     */
    public Subscription goWithScheduler(Scheduler scheduler)
    {
        return Observable.create(new Observable.OnSubscribe<ProgressResult>() {
            @Override
            public void call(Subscriber subscriber) {
                PdfiumCore pdfiumCore = null;
                PdfDocument pdfDoc = null;
                ParcelFileDescriptor fd = null;
                try {
                    pdfiumCore = new PdfiumCore(context);
                    fd = context.getContentResolver().openFileDescriptor(uri, "r");
                    pdfDoc = pdfiumCore.newDocument(
                            fd,
                            password);
                    int pageCount = pdfiumCore.getPageCount(pdfDoc);

                    // The header uses index -1 and a null page to carry only the page count; the
                    // observer below drops it because Page is null.
                    ProgressResult r0 = new ProgressResult();
                    r0.index = -1;
                    r0.Page = null;
                    r0.count = pageCount;
                    subscriber.onNext(r0);

                    for (int i = 0; i < pageCount; i++)
                    {
                        // Rendering sits outside the inner try, so a render failure goes to the
                        // outer handler with no page to delete.
                        Bitmap bitmap = loadPageToBitmap(pdfiumCore,pdfDoc,i);
                        // The page is created before its image exists; if any step in the inner
                        // try fails, this page is deleted again.
                        Page page = PersistenceService.sharedInstance()
                                .prepareToPersistPage(document);
                        try {
                            page.originalFileName = "none.jpg";
                            PersistenceService.sharedInstance().persistFinalImage(bitmap, page);
                            // The database row is inserted only after the image has been written.
                            PSStorage.defaultStorage().dbService().insertPSPage(page);

                            ProgressResult r = new ProgressResult();
                            r.index = i;
                            r.Page = page;
                            r.count = pageCount;

                            subscriber.onNext(r);
                        }
                        catch (Exception e)
                        {
                            // Keeps the storage error, so a failure in deletePage is only printed
                            // and the listener still gets the original cause.
                            Exception exception = e;
                            try {
                                if (page != null)
                                    PersistenceService.sharedInstance().deletePage(page);
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }
                            subscriber.onError(exception);
                            // Returning skips onCompleted, so pages already emitted stay stored;
                            // the finally block still closes the document and descriptor.
                            return;
                        }
                    }

                    subscriber.onCompleted();
                } catch (PdfPasswordException e) {
                    // Becomes the password-required error code, so callers can tell a locked PDF
                    // apart from other failures.
                    subscriber.onError(new PSException(CSCreatePagesTask.CSCreatePagesTaskError.CSCreatePagesTaskErrorPasswordRequired, e));
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    // pdfiumCore is always set whenever pdfDoc is non-null, since pdfDoc comes
                    // from it.
                    if (pdfDoc != null)
                        pdfiumCore.closeDocument(pdfDoc);
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ProgressResult>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onDone(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            PSException p;
                            // Errors that are already PSException pass through as they are; any
                            // other throwable is wrapped.
                            if (e instanceof PSException == true)
                                p = (PSException) e;
                            else
                                p = new PSException(e);

                            listener.onDone(p);
                        }
                    }

                    @Override
                    public void onNext(ProgressResult result) {
                        // The header (index -1) carries no page.
                        if (listener != null && result.Page != null) {
                            // Converts to the stream-loading result type, which has no count
                            // field, so only the index and page reach the listener.
                            CSStreamLoadingTask.ProgressResult r = new CSStreamLoadingTask.ProgressResult();
                            r.index = result.index;
                            r.Page = result.Page;
                            listener.onProgress(r);
                        }
                    }
                });
    }

    /**
     * index is -1 for the header, which has only count set; otherwise it is the zero-based page
     * index with its stored page.
     */
    public static class ProgressResult
    {
        public int index;
        public int count;
        public Page Page;
    }
}
