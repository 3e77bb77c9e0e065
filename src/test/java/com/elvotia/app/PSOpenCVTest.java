/*
 * Checks native page-border detection and perspective flattening against a drawn photo whose page
 * corners are known exactly: a light quadrilateral on a dark background. The detection test
 * expects each of the eight detected coordinates back within three pixels. The transform test
 * crops those same corners and expects a light image of about 300 by 220 pixels. Each test gets
 * its own Mat from photo() and passes native object addresses, not Java objects, into PSOpenCV.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.util.CSImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSOpenCVTest {

    // A light page, top-left, top-right, bottom-left, bottom-right, on a dark desk.
    private static final float[] CORNERS = {70, 40, 330, 60, 50, 260, 350, 250};

    /** A photo of a light page with the given corners (TL, TR, BL, BR) on a dark desk. */
    static Bitmap photo(int width, int height, float[] corners) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 35));
        Path page = new Path();
        // The outline goes TL, TR, BR (indices 6 and 7), then BL (indices 4 and 5), so it runs
        // round the rim; taking the array in order would cross the middle and draw two triangles.
        page.moveTo(corners[0], corners[1]);
        page.lineTo(corners[2], corners[3]);
        page.lineTo(corners[6], corners[7]);
        page.lineTo(corners[4], corners[5]);
        page.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawPath(page, paint);
        return bitmap;
    }

    private static Mat photo() {
        Mat mat = new Mat();
        // The 400 by 300 size here must match the width and height that the tests pass alongside
        // the Mat's address.
        CSImageUtil.bitmapToMat(photo(400, 300, CORNERS), mat);
        return mat;
    }

    @Test
    public void findsTheCornersOfALightPage() {
        PSDetectPageBorderTask.TransformDetectBorderInfo info = PSOpenCV.detectPageBorder(
                RuntimeEnvironment.getApplication(), photo().getNativeObjAddr(), 400, 300, 1f);
        for (int i = 0; i < 8; i++) {
            // The index runs over x,y pairs in CORNERS order, so the detector must report TL, TR,
            // BL, BR in that same order.
            assertEquals("coordinate " + i, CORNERS[i], info.jAutoDetectRects[i], 3f);
        }
    }

    @Test
    public void perspectiveTransformFlattensThePage() {
        Mat flat = new Mat();
        PSOpenCV.perspectiveTransformRect(RuntimeEnvironment.getApplication(), photo().getNativeObjAddr(),
                flat.getNativeObjAddr(), CORNERS[0], CORNERS[1], CORNERS[2], CORNERS[3], CORNERS[4], CORNERS[5],
                CORNERS[6], CORNERS[7], 100000f);
        assertEquals(300, flat.cols(), 2);
        assertEquals(220, flat.rows(), 2);
        // Only the page remains: light everywhere, desk gone.
        assertTrue(Core.mean(flat).val[0] > 200);
        // Pixels five in from the top-left and bottom-right corners are where background would
        // show first if the crop were off.
        assertTrue(flat.get(5, 5)[0] > 200 && flat.get(flat.rows() - 5, flat.cols() - 5)[0] > 200);
    }
}
