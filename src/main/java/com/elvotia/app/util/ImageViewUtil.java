package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Maps points between an ImageView's own coordinates and the pixels of the bitmap it shows,
 * through the view's image matrix (which holds the scale type's fit and any user transform) and
 * its padding.
 */
public class ImageViewUtil {

    /**
     * Bitmap pixel (x, y) to view coordinates: {x, y}.
     */
    public static float[] getViewCoordinate(ImageView imageView, float x, float y) {
        float drawableScale = drawableScale(imageView);
        float[] point = new float[]{x * drawableScale, y * drawableScale};
        imageView.getImageMatrix().mapPoints(point);
        point[0] += imageView.getPaddingLeft();
        point[1] += imageView.getPaddingTop();
        return point;
    }

    /**
     * View coordinates (x, y) to bitmap pixels: {x, y}. The inverse of getViewCoordinate. Points
     * outside the image give coordinates outside the bitmap (negative or past its size).
     */
    public static float[] getBitmapCoordinate(ImageView imageView, float x, float y) {
        float[] point = new float[]{x - imageView.getPaddingLeft(), y - imageView.getPaddingTop()};
        Matrix inverse = new Matrix();
        if (imageView.getImageMatrix().invert(inverse)) {
            inverse.mapPoints(point);
        }
        float drawableScale = drawableScale(imageView);
        point[0] /= drawableScale;
        point[1] /= drawableScale;
        return point;
    }

    /**
     * Drawable units per bitmap pixel. A BitmapDrawable may report a size scaled for screen
     * density; for any other drawable, or an unknown size, this is 1.
     */
    private static float drawableScale(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int intrinsicWidth = drawable.getIntrinsicWidth();
            if (bitmap != null && bitmap.getWidth() > 0 && intrinsicWidth > 0) {
                return (float) intrinsicWidth / bitmap.getWidth();
            }
        }
        return 1.0f;
    }
}
