/*
 * Stand-in for fotoapparat's preview view (io.fotoapparat.view.CameraView), part of the stand-in camera library (see
 * io.fotoapparat.Fotoapparat). There is no camera device, so it shows no preview: a plain dark FrameLayout that
 * inflates from a layout.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }
}
