/*
 * Stand-in for fotoapparat's tap-to-focus view (io.fotoapparat.view.FocusView), part of the stand-in camera library
 * (see io.fotoapparat.Fotoapparat). There is no camera device to focus: a plain FrameLayout that inflates from a
 * layout and takes touches like any view.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FocusView extends FrameLayout {

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
