/*
 * Stand-in for fotoapparat's lens position selectors (io.fotoapparat.selector, Kotlin file LensPositionSelectors.kt),
 * part of the stand-in camera library (see io.fotoapparat.Fotoapparat).
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.LensPosition;
import kotlin.jvm.functions.Function1;

public final class LensPositionSelectorsKt {

    private LensPositionSelectorsKt() {
    }

    /** Picks the back camera if there is one. */
    public static Function1<Iterable<? extends LensPosition>, LensPosition> back() {
        return SelectorsKt.<LensPosition>single(LensPosition.Back.INSTANCE);
    }
}
