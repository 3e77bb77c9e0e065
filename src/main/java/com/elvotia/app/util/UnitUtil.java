package com.elvotia.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class UnitUtil {

    /**
     * Converts density-independent pixels to screen pixels for the context's display. For example,
     * 10 dp is 30 px on a 480 dpi screen.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
