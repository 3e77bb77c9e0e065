/*
 * Stand-in for OpenCV's Android-only Utils (org.opencv.android), which the desktop OpenCV jar lacks: copies pixels
 * between an android.graphics.Bitmap and an OpenCV Mat through Bitmap.getPixels/setPixels and Mat.get/put.
 * bitmapToMat gives an RGBA 8UC4 Mat; matToBitmap takes a gray (8UC1), RGB (8UC3) or RGBA (8UC4) Mat of the
 * bitmap's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Fills mat (reallocated as needed) with the bitmap's pixels as RGBA, 8 bits per channel, not premultiplied.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap == null");
        }
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int argb = pixels[i];
            rgba[j] = (byte) (argb >> 16);
            rgba[j + 1] = (byte) (argb >> 8);
            rgba[j + 2] = (byte) argb;
            rgba[j + 3] = (byte) (argb >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes the Mat into the (mutable) bitmap. Gray Mats become opaque gray pixels, RGB Mats opaque colours, RGBA
     * Mats keep their alpha. The Mat must be 8-bit with 1, 3 or 4 channels and exactly the bitmap's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap == null");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat is " + mat.cols() + "x" + mat.rows() + " but the bitmap is "
                    + width + "x" + height);
        }
        int type = mat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type " + CvType.typeToString(type) + " is not 8UC1, 8UC3 or 8UC4");
        }
        Mat source = mat.isContinuous() ? mat : mat.clone();
        int channels = source.channels();
        byte[] data = new byte[width * height * channels];
        source.get(0, 0, data);

        int[] pixels = new int[width * height];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int r = data[j] & 0xFF;
            int g = channels == 1 ? r : data[j + 1] & 0xFF;
            int b = channels == 1 ? r : data[j + 2] & 0xFF;
            int a = channels == 4 ? data[j + 3] & 0xFF : 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (source != mat) {
            source.release();
        }
    }
}
