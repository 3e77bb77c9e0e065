/*
 * Estimates tone statistics for an image. syncGo shrinks it to 100x100 and builds a brightness
 * histogram. The black and white points are the levels at which about 200 of the 10,000 pixels
 * have been passed from the dark and bright ends. It also classes the image as a document or a
 * photo by how many pixels fall into two whiteboard-like colour ranges. go and goWithScheduler run
 * the same estimate on a background scheduler and report the result, or a PSException, to the
 * listener on the main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.ImageEstimationInfoBeanModel;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EstimateImageTask {

    private EstimateImageTaskListenner listener;
    private Bitmap trasformImage;
    /**
     * Filled by syncGo on the worker thread and read in onCompleted on the main thread.
     */
    private ImageEstimationInfoBeanModel info;

    public EstimateImageTask(Bitmap trasformImage, EstimateImageTaskListenner listener) {
        this.trasformImage = trasformImage;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber subscriber) {
                try {
                    info = syncGo(trasformImage);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed(info);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            PSException ex = e instanceof PSException ? (PSException) e : new PSException(e);
                            listener.onFailed(ex);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }

    // create info:
    public static ImageEstimationInfoBeanModel syncGo(Bitmap trasformImage) throws Exception {

        // Scaling to a fixed 100x100 ignores the aspect ratio and fixes total at 10,000, so each
        // 200-pixel cutoff below is 2% of the image.
        Bitmap smallImage = Bitmap.createScaledBitmap(trasformImage, 100, 100, true);
        
        int[] rAry = new int[256];
        int[] gAry = new int[256];
        int[] bAry = new int[256];
        int[] yAry = new int[256];
        int imageWidth = 100;
        int imageHeight = 100;

        int countWhiteBoard = 0;
        int countBlueWhiteBoard = 0;
        int total = 0;
        for (int x = 0; x < imageWidth; x++)
            for (int y = 0; y < imageHeight; y++) {
                int c = smallImage.getPixel(x, y);

                int r = Color.red(c);
                int b = Color.blue(c);
                int g = Color.green(c);

                // A pixel counts as whiteboard when every channel meets its minimum and the colour
                // stays near neutral. Red may be at most 110 above blue, and green must lie no
                // more than 20 below blue and no more than 20 above red.
                int whiteBoard = (r >= PSGlobal.WHITE_BOARD_MIN_RED &&
                        g >= PSGlobal.WHITE_BOARD_MIN_GREEN &&
                        b >= PSGlobal.WHITE_BOARD_MIN_BLUE &&
                        r - b <= 110 &&
                        g >= b - 20 &&
                        g <= r + 20) ? 1 : 0;
                countWhiteBoard += whiteBoard;

                // The blue-tone range also needs the channels ordered red <= green <= blue.
                int blueWhiteBoard = (r >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_RED &&
                        g >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_GREEN &&
                        b >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_BLUE &&
                        r <= g &&
                        g <= b) ? 1 : 0;
                countBlueWhiteBoard += blueWhiteBoard;

                // Brightness is the plain channel average, from 0 to 255, so it can index the
                // 256-entry histogram directly.
                int y1 = (r + g + b) / 3;

                rAry[r]++;
                gAry[g]++;
                bAry[b]++;
                yAry[y1]++;

                total++;
            }

        CSImageUtil.safeRecycledBitmap(smallImage);

        float whiteBoardPercent = (float)(countWhiteBoard * 100) / (float)total;
        float blueWhiteBoardPercent = (float)(countBlueWhiteBoard * 100) / (float)total;

        int blackPoint = 0;
        int temp = 0;
        // Example: if levels 0 to 9 hold 50 pixels each, the sum reaches 200 after adding level 3,
        // so blackPoint ends at 4, one past the last level added.
        while (temp < 200 && blackPoint < 256) {
            temp += yAry[blackPoint];
            blackPoint++;
        }

        int whitePoint = 255;
        temp = 0;
        // Walks down from 255 the same way, ending one below the last level added and never going
        // below 0. Example: if level 255 alone holds 300 pixels, whitePoint ends at 254.
        while (temp < 200 && whitePoint > 0) {
            temp += yAry[whitePoint];
            whitePoint--;
        }

        // More than 60% of pixels in either range, that is over 6,000 of 10,000, marks the image
        // as a document.
        boolean isDocument = (whiteBoardPercent > 60.0F ||
                blueWhiteBoardPercent > 60.0F);
        PSGlobal.PSImageType imageType = isDocument ? PSGlobal.PSImageType.PSImageTypeDocumentImage : PSGlobal.PSImageType.PSImageTypePhotoImage;

        ImageEstimationInfoBeanModel info = new ImageEstimationInfoBeanModel();
        info.blackPoint = blackPoint;
        info.whitePoint = whitePoint;
        info.imageType = imageType;

        return info;
    }

    //--------------------------------------------------------------------------------------------------------------
    //  region callback
    //--------------------------------------------------------------------------------------------------------------
    public interface EstimateImageTaskListenner {
        void onFailed(PSException error);

        void onSucceed(ImageEstimationInfoBeanModel testInfo);
    }
    //endregion
}
