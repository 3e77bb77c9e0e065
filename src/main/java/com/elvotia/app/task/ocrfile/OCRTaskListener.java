/*
 * Runs on-device Firebase ML text recognition over a list of pages, one page at a time, and stores
 * each page's recognized text. goWithScheduler builds an Rx Observable that creates the recognizer
 * and calls recognizeText on the first page. Each success callback turns the text blocks into
 * plain text with getText, saves the page through PSStorage and then recurses on the next page in
 * PageList. The last page completes the subscriber, and a failure closes the recognizer and ends
 * with onError. The outcome reaches the OCRTaskListenner on the Android main thread.
 */
package com.elvotia.app.task.ocrfile;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import app.util.MiscUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OCRTaskListener {
    /**
     * Holds one recognized line's bounding box and text; the private constructor lets only
     * OCRTaskListener create them, which happens in getText.
     */
    public static class DLine {
        public Rect bounds;
        public String text;

        private DLine() {
        }
    }

    private OCRTaskListenner listener;
    /**
     * Pages are processed in list order, and each finished page's position is looked up here to
     * pick the next one, so the run relies on the list keeping its order.
     */
    private List<Page> PageList;

    public OCRTaskListener(List<Page> PageList, OCRTaskListenner listener) {
        this.PageList = PageList;
        this.listener = listener;
    }

    /**
     * Flattens every line of every block into DLine entries, sorts them top to bottom and emits
     * each line followed by a newline, adding an extra newline where the vertical gap exceeds the
     * average line height. Returns an empty string for a null or empty block list.
     */
    private String getText(List<FirebaseVisionText.TextBlock> textBlock) {
        if (textBlock == null || textBlock.size() == 0)
            return "";

        StringBuilder text = new StringBuilder();
        ArrayList<DLine> linesList = new ArrayList<>();
        for (FirebaseVisionText.TextBlock block : textBlock) {
            for (FirebaseVisionText.Line line : block.getLines()) {
                DLine dline = new DLine();
                dline.bounds = line.getBoundingBox();
                dline.text = line.getText();
                linesList.add(dline);
            }
        }

        // factor ends up equal to the average line height, e.g. heights 20, 30 and 40 give 30. If
        // the blocks hold no lines, the float division 0/0 yields NaN rather than throwing, and
        // the later loops do not run, so the result is empty.
        float avgHeight = 0;
        float factor = 1;
        for(DLine d : linesList)
            avgHeight += (d.bounds.bottom - d.bounds.top);
        avgHeight /= linesList.size();
        factor = avgHeight * factor;

        System.out.println("xxx:" + avgHeight);

        // Ascending by top edge, so output follows the page downward; lines with equal tops keep
        // their input order because Collections.sort is stable.
        Collections.sort(linesList, new Comparator<DLine>() {
            @Override
            public int compare(DLine o1, DLine o2) {
                return o1.bounds.top - o2.bounds.top;
            }
        });

        ArrayList<List<DLine>> arrLine = new ArrayList<List<DLine>>();
        // Each sorted line starts a group holding just that line, so arrLine has one entry per
        // line in sorted order.
        for (int i = 0; i < linesList.size(); i++) {
            List<DLine> ds = new ArrayList<>();
            ds.add(linesList.get(i));
            arrLine.add(ds);

            if ((i + 1) < linesList.size()) {
                Rect nextBound = linesList.get(i + 1).bounds;
                // Stops at the first line that overlaps the next one horizontally
                for (DLine d : ds) {
                    if (nextBound.left < d.bounds.left) {
                        if (nextBound.right > d.bounds.left)
                            break;
                    } else {
                        if (d.bounds.right > nextBound.left)
                            break;
                    }
                }
            }
        }

        for (int i = 0; i < arrLine.size(); i++) {
            List<DLine> d = arrLine.get(i);

            if (i > 0) {
                DLine next = d.get(0);
                DLine prev = arrLine.get(i - 1).get(0);
                // A blank line marks a paragraph break: with the previous line's bottom at 100 and
                // factor 30, a line whose top is 140 gets an extra newline, while one at 125 does
                // not.
                if (next.bounds.top > (prev.bounds.bottom + factor))
                    text.append("\n");
            }
            String str = "";
            // Lines within a group are joined by spaces. Only the last is passed through
            // stripStrayThorn and ends with "\n".
            for (int j = 0; j < d.size(); j++) {
                str = MiscUtils.createBuilder(str).append(d.get(j).text).toString();
                if (j == d.size() - 1)
                    str = MiscUtils.appendTwoStrings(new StringBuilder(), stripStrayThorn(str), "\n");
                else
                    str = MiscUtils.concatTwo(str, " ");
            }

            text.append(str);
        }

        return text.toString();
    }

    // Strips a stray "Þ" at the start or end of a recognized line
    private String stripStrayThorn(String text) {
        if (text.indexOf("Þ") == 0)
            text = text.substring(1);

        if (text != null && text.length() > 0) {
            // indexOf returns the first occurrence, so this check matches only when the first
            // remaining Þ is the last character, as in "abÞ" but not "aÞbÞ".
            if (text.indexOf("Þ") == (text.length() - 1))
                text = MiscUtils.substringTrim(text, 1, 0);
        }

        return text;
    }

    /**
     * Handles one page and chains to the next from its success callback, so pages run strictly one
     * after another on the same recognizer and subscriber.
     */
    private void recognizeText(final Page Page, final FirebaseVisionTextRecognizer detector, final Subscriber<? super Void> subscriber) {
        try {
            final Bitmap bitmap = CSImageUtil.decodeBitmapFile(Page.absoluteResultImagePath().toString(), 4096);
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
            // The success listener runs on AsyncTask's thread pool, so getText, the database
            // update and the next page's bitmap decode all happen off the main thread.
            detector.processImage(image)
                    .addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<FirebaseVisionText>() {
                        @Override
                        public void onSuccess(FirebaseVisionText text) {
                            // Recognition has returned, so the bitmap is no longer needed and is
                            // recycled before the text is processed.
                            CSImageUtil.safeRecycledBitmap(bitmap);
                            
                            Page.ocr = getText(text.getTextBlocks());
                            Page.dateOCR = new Date();

                            PSStorage.defaultStorage().dbService().updatePSPage(Page, true);

                            // indexOf finds the page by equals and gives the first match; the last
                            // page closes the recognizer before completing, and any other page
                            // recurses on its successor.
                            int index = PageList.indexOf(Page);
                            if (index == PageList.size() - 1) {

                                try {
                                    detector.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                subscriber.onCompleted();
                            } else {
                                recognizeText(PageList.get(index + 1), detector, subscriber);
                            }
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // On failure the chain stops: later pages keep their previous
                                    // OCR text, the recognizer is closed and the error goes to the
                                    // subscriber.
                                    CSImageUtil.safeRecycledBitmap(bitmap);

                                    try {
                                        detector.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    subscriber.onError(e);
                                }
                            });

        } catch (Exception e) {
            // Covers synchronous failures such as decoding the bitmap or starting processing; the
            // recognizer is closed here as well, since no callback will run.
            try {
                detector.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            subscriber.onError(e);
        }
    }

    /**
     * Starts the OCR chain on RxJava's computation scheduler.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        // The OnSubscribe body runs on the given scheduler and only starts the chain; the
        // callbacks then arrive on other threads, and observeOn moves completion and errors to the
        // main thread.
        return Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                        .getOnDeviceTextRecognizer();
                // PageList must hold at least one page, since the chain always begins at index 0.
                recognizeText(PageList.get(0), detector, subscriber);
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null)
                    listener.onSucceed();
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    PSException executeError = null;
                    // Errors that are not already a PSException are wrapped, so the listener
                    // receives a PSException in every case.
                    if (e instanceof PSException) {
                        executeError = (PSException) e;
                    } else {
                        executeError = new PSException(e);
                    }
                    listener.onFailed(executeError);
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    /**
     * Reports the outcome of a whole run on the main thread: onSucceed after the last page is
     * saved, or onFailed with the error that ended the chain.
     */
    public interface OCRTaskListenner {
        public void onSucceed();

        public void onFailed(PSException executeError);
    }
}
