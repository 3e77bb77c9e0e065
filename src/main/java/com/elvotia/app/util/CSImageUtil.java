package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import java.io.File;

/**
 * Bitmap helpers for decoding, scaling, rotating and handing images to OpenCV. Every method that
 * returns a Bitmap returns a new object, never the one passed in, so callers may recycle their
 * source and the result independently. EXIF orientation is not applied: pixels come out as stored.
 */
public class CSImageUtil {

    /**
     * Decodes an image file so that its longer side is at most maxSide pixels, in ARGB_8888.
     * Decoding first subsamples by a power of two (cheap on memory), then scales down exactly to
     * maxSide if the sampled image is still larger. For example, a 4000x3000 photo with maxSide 480
     * is sampled by 4 to 1000x750, then scaled to 480x360.
     *
     * @throws PSException when the file is missing, is not a decodable image, or memory runs out
     */
    public static Bitmap decodeBitmapFile(String path, int maxSide) throws PSException {
        if (path == null || !new File(path).isFile()) {
            throw new PSException("Image file not found: " + path);
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new PSException("Unsupported file type");
            }

            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            int sampleSize = 1;
            if (maxSide > 0) {
                while (longSide / (sampleSize * 2) >= maxSide) {
                    sampleSize *= 2;
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new PSException("Unsupported file type");
            }

            if (maxSide > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSide) {
                Bitmap scaled = scaleToFit(bitmap, maxSide, maxSide);
                safeRecycledBitmap(bitmap);
                bitmap = scaled;
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            throw new PSException(e);
        }
    }

    /**
     * A new bitmap whose longer side is at most maxSide, keeping the aspect ratio. A source that
     * is already small enough is copied unscaled.
     */
    public static Bitmap thumbnailImage(Bitmap source, int maxSide) {
        return resizeImage(source, maxSide, maxSide);
    }

    /**
     * A new bitmap that fits inside maxWidth x maxHeight with the source's aspect ratio. Images are
     * only made smaller, never larger; a source that already fits is copied unscaled.
     */
    public static Bitmap resizeImage(Bitmap source, int maxWidth, int maxHeight) {
        if (source.getWidth() <= maxWidth && source.getHeight() <= maxHeight) {
            return copyOf(source);
        }
        return scaleToFit(source, maxWidth, maxHeight);
    }

    /**
     * A new bitmap rotated clockwise by degrees around its centre. The result is sized to hold the
     * whole rotated image, so 90 or 270 degrees swaps width and height.
     */
    public static Bitmap rotateImage(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return rotated == source ? copyOf(source) : rotated;
    }

    /**
     * Recycles the bitmap unless it is null or already recycled.
     */
    public static void safeRecycledBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Fills mat with the bitmap's pixels as an 8-bit, 4-channel RGBA Mat of the same size.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        Utils.bitmapToMat(bitmap, mat);
    }

    /**
     * True when the file exists and its header decodes as an image with a positive size. Only the
     * header is read, not the pixels.
     */
    public static boolean isBitmap(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        return bounds.outWidth > 0 && bounds.outHeight > 0;
    }

    private static Bitmap scaleToFit(Bitmap source, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        return scaled == source ? copyOf(source) : scaled;
    }

    private static Bitmap copyOf(Bitmap source) {
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        return source.copy(config, true);
    }
}
