/*
 * Stand-in for fotoapparat's focus mode selectors (io.fotoapparat.selector, Kotlin file FocusModeSelectors.kt), part
 * of the stand-in camera library (see io.fotoapparat.Fotoapparat): each picks its focus mode if the camera has it.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;
import kotlin.jvm.functions.Function1;

public final class FocusModeSelectorsKt {

    private FocusModeSelectorsKt() {
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> fixed() {
        return SelectorsKt.<FocusMode>single(FocusMode.Fixed.INSTANCE);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> autoFocus() {
        return SelectorsKt.<FocusMode>single(FocusMode.Auto.INSTANCE);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> continuousFocusPicture() {
        return SelectorsKt.<FocusMode>single(FocusMode.ContinuousFocusPicture.INSTANCE);
    }
}
