/*
 * Checks off the main thread that each page of each document in a share request has a usable
 * result image. It then builds a localized message listing the missing pages of each document. As
 * a side effect, each page whose image is absent or fails the bitmap check is marked incomplete in
 * storage. The message, which is empty when nothing is missing, is stored on the task and passed
 * to onSucceed. Only a thrown exception leads to onFailed, so callers judge the result by whether
 * the message is empty.
 */
package com.elvotia.app.task.iolistener;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CSVerifyShareDocumentTask {
    public static PSVerifyShareDocumentTaskListenner getListener(CSVerifyShareDocumentTask task) {
        return task.listener;
    }

    public static String getErrorMessage(CSVerifyShareDocumentTask task) {
        return task.errorMessage;
    }

    /**
     * Returns the value it stores, so the call can be used inside an expression.
     */
    public static String setErrorMessage(CSVerifyShareDocumentTask task, String value) {
        task.errorMessage = value;
        return value;
    }

    public static ShareObject getShareObject(CSVerifyShareDocumentTask task) {
        return task.shareObject;
    }

    private ShareObject shareObject;
    private PSVerifyShareDocumentTaskListenner listener;
    private String errorMessage;

    public CSVerifyShareDocumentTask(ShareObject shareObject, PSVerifyShareDocumentTaskListenner listener) {
        this.shareObject = shareObject;
        this.listener = listener;
    }

    public Subscription go() {
        // Uses the io scheduler because the work checks files and writes to the database.
        return this.goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        final CSVerifyShareDocumentTask self = this;
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // Holds one entry per document in share order, so the message lists documents
                    // in that order.
                    ArrayList<PSVerifyInfo> verifyList = new ArrayList<>();

                    for (ShareDocument documentShare : getShareObject(self).shareDocumentList)
                    {
                        PSVerifyInfo verifyInfo = new PSVerifyInfo(documentShare.document);
                        verifyList.add(verifyInfo);

                        for (Page Page : documentShare.PageList)
                        {
                            File imageResultFile = Page.absoluteResultImagePath();
                            // A page fails if its file is missing, or if the file exists but
                            // CSImageUtil.isBitmap rejects it.
                            if (!(imageResultFile.exists() && CSImageUtil.isBitmap(imageResultFile)))
                            {
                                Page.isProcessCompleted = false;
                                // Saves the cleared completion flag, so the page is stored as not
                                // processed.
                                PSStorage.defaultStorage().dbService().updatePSPage(Page, false);

                                // pageIndex is zero-based, so indexes 0 and 2 are listed as pages
                                // 1 and 3.
                                verifyInfo.missingPageNumbers.add(Page.pageIndex + 1);
                            }
                        }
                    }

                    StringBuilder errorMessageBuilder = new StringBuilder();
                    for (PSVerifyInfo verifyInfo: verifyList)
                    {
                        if (verifyInfo.missingPageNumbers.size() > 0)
                        {
                            String format = PSGlobal.PSLocalizedString(R.string.result_images_not_found);
                            // The format receives the joined numbers and the quoted title. For
                            // example, [1, 3] and the title Receipt give "1,3" and "\"Receipt\"".
                            String message = String.format(format, StringUtils.join(verifyInfo.missingPageNumbers, ","), "\"" +verifyInfo.document.documentTitle + "\"");
                            // The messages of several documents are appended with no separator
                            // between them.
                            errorMessageBuilder.append(message);
                        }
                    }

                    // Stored before onCompleted, so the observer on the main thread reads the
                    // finished message.
                    setErrorMessage(self, errorMessageBuilder.toString());
                    subscriber.onCompleted();
                } catch (Exception exception) {
                    subscriber.onError(exception);
                }
            }
        })
        .subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (getListener(self) != null) {
                    getListener(self).onSucceed(getErrorMessage(self));
                }
            }

            @Override
            public void onError(Throwable error) {
                if (getListener(self) != null) {
                    // Non-PSException errors are wrapped, so onFailed always receives a
                    // PSException.
                    PSException exception = error instanceof PSException ? (PSException) error : new PSException(error);
                    getListener(self).onFailed(exception);
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    /**
     * Pairs a document with the one-based numbers of its pages whose result image is missing or
     * unusable.
     */
    public class PSVerifyInfo {
        public DocumentModel document;
        public List<Integer> missingPageNumbers = new ArrayList<>();

        public PSVerifyInfo(DocumentModel document) {
            this.document = document;
        }
    }

    public interface PSVerifyShareDocumentTaskListenner {
        void onSucceed(String errorMessage);

        void onFailed(PSException exception);
    }
}
