package com.elvotia.app;

import android.content.Context;

import com.elvotia.app.task.PSDetectPageBorderTask;

/**
 * Native image processing in the "imageproc" library, which MainApplication loads after OpenCV.
 * Mats are passed as org.opencv.core.Mat.getNativeObjAddr() addresses. Input Mats are expected to
 * be 8-bit RGBA (as bitmapToMat gives), 1 and 3 channels are accepted too; every output Mat is
 * written as RGBA 8UC4. The Context argument is not used by the native code and may be null.
 * Native failures (null or empty source Mat, OpenCV errors) arrive as RuntimeExceptions.
 */
public class PSOpenCV {

    // MainApplication loads the library with System.loadLibrary; loading it again here through Runtime does
    // nothing on a device and binds the natives on a host that skips System.loadLibrary (Robolectric).
    static {
        Runtime.getRuntime().loadLibrary("imageproc");
    }

    /**
     * Finds the page outline in a detection-sized image. Coordinates in the result are in
     * original-image pixels: a detection pixel divided by scale (detection size / original size
     * on the long side), clamped to 0..originalWidth and 0..originalHeight. Corners come as
     * top-left, top-right, bottom-left, bottom-right. Each edge array starts with the detected
     * side itself, followed by nearby candidate segments; top and bottom segments run left to
     * right, left and right segments run top to bottom. When no page is found the corners are the
     * whole image (0,0 / width,0 / 0,height / width,height) and the edge arrays are empty.
     */
    public static PSDetectPageBorderTask.TransformDetectBorderInfo detectPageBorder(Context context, long srcMatAddr,
                                                                                 int originalWidth, int originalHeight,
                                                                                 float scale) {
        float[][] values = nativeDetectPageBorder(srcMatAddr, originalWidth, originalHeight, scale);
        PSDetectPageBorderTask.TransformDetectBorderInfo info = new PSDetectPageBorderTask.TransformDetectBorderInfo();
        info.jAutoDetectRects = values[0];
        info.jTopPSLines = values[1];
        info.jLeftPSLines = values[2];
        info.jBottomPSLines = values[3];
        info.jRightPSLines = values[4];
        return info;
    }

    /**
     * Returns {corners, top, left, bottom, right} as described for detectPageBorder.
     */
    private static native float[][] nativeDetectPageBorder(long srcMatAddr, int originalWidth, int originalHeight,
                                                           float scale);

    /**
     * Warps the quadrilateral in src onto an upright rectangle in dst. The width is the longer of
     * the top and bottom sides, the height the longer of the left and right sides, both scaled
     * down together when either is over maxSide.
     */
    public static native void perspectiveTransformRect(Context context, long srcMatAddr, long dstMatAddr,
                                                       float topLeftX, float topLeftY,
                                                       float topRightX, float topRightY,
                                                       float bottomLeftX, float bottomLeftY,
                                                       float bottomRightX, float bottomRightY,
                                                       float maxSide);

    /**
     * Evens out the lighting so the paper turns white and stretches the contrast into dst (same
     * size as src). level 2 sharpens and stretches harder than level 1; colorMode 2 is gray, 1 is
     * colour.
     */
    public static native void enhanceDocument(Context context, long srcMatAddr, long dstMatAddr, int level,
                                              int colorMode);

    /**
     * Levels adjustment into dst (same size as src): blackPoint and below become black, whitePoint
     * and above white. colorMode 2 is gray, 1 is colour. Left unchanged when whitePoint is not
     * above blackPoint.
     */
    public static native void enhancePhoto(Context context, long srcMatAddr, long dstMatAddr, int blackPoint,
                                           int whitePoint, int colorMode);
}
