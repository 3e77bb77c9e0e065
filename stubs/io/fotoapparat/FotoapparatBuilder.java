/*
 * Stand-in for fotoapparat's builder (io.fotoapparat.FotoapparatBuilder), part of the stand-in camera library (see
 * io.fotoapparat.Fotoapparat): collects the views, selectors, logger and error callback for a Fotoapparat. Unset
 * selectors default to the back camera, continuous/auto/fixed focus, flash off and the largest picture size.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;
import kotlin.jvm.functions.Function1;

/**
 * Gathers the camera settings through chained setters that each return the builder, and build()
 * passes the whole builder to Fotoapparat only once into() has set a CameraView. The default
 * picture-size selector keeps the entry with the largest width times height, computed in long. An
 * empty list gives null.
 */
public class FotoapparatBuilder {

    final Context context;
    CameraView cameraView;
    FocusView focusView;
    ScaleType scaleType = ScaleType.CenterCrop;
    Function1<? super Iterable<? extends LensPosition>, ? extends LensPosition> lensPosition =
            LensPositionSelectorsKt.back();
    Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> focusMode = SelectorsKt.firstAvailable(
            FocusModeSelectorsKt.continuousFocusPicture(), FocusModeSelectorsKt.autoFocus(),
            FocusModeSelectorsKt.fixed());
    Function1<? super Iterable<? extends Flash>, ? extends Flash> flash = FlashSelectorsKt.off();
    Function1<? super Iterable<? extends Resolution>, ? extends Resolution> photoResolution =
            new Function1<Iterable<? extends Resolution>, Resolution>() {
                @Override
                public Resolution invoke(Iterable<? extends Resolution> resolutions) {
                    Resolution largest = null;
                    for (Resolution r : resolutions) {
                        if (largest == null || (long) r.width * r.height > (long) largest.width * largest.height) {
                            largest = r;
                        }
                    }
                    return largest;
                }
            };
    Logger logger;
    CameraErrorListener cameraErrorCallback;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView cameraView) {
        this.cameraView = cameraView;
        return this;
    }

    public FotoapparatBuilder focusView(FocusView focusView) {
        this.focusView = focusView;
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public FotoapparatBuilder lensPosition(
            Function1<? super Iterable<? extends LensPosition>, ? extends LensPosition> selector) {
        this.lensPosition = selector;
        return this;
    }

    public FotoapparatBuilder focusMode(Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> selector) {
        this.focusMode = selector;
        return this;
    }

    public FotoapparatBuilder flash(Function1<? super Iterable<? extends Flash>, ? extends Flash> selector) {
        this.flash = selector;
        return this;
    }

    public FotoapparatBuilder photoResolution(
            Function1<? super Iterable<? extends Resolution>, ? extends Resolution> selector) {
        this.photoResolution = selector;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener callback) {
        this.cameraErrorCallback = callback;
        return this;
    }

    public Fotoapparat build() {
        if (cameraView == null) {
            throw new IllegalStateException("A CameraView is required: call into(cameraView)");
        }
        return new Fotoapparat(this);
    }
}
