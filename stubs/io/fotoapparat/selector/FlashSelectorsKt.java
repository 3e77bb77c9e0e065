/*
 * Stand-in for fotoapparat's flash selectors (io.fotoapparat.selector, Kotlin file FlashSelectors.kt), part of the
 * stand-in camera library (see io.fotoapparat.Fotoapparat): each picks its flash mode if the camera has it.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

public final class FlashSelectorsKt {

    private FlashSelectorsKt() {
    }

    public static Function1<Iterable<? extends Flash>, Flash> off() {
        return SelectorsKt.<Flash>single(Flash.Off.INSTANCE);
    }

    public static Function1<Iterable<? extends Flash>, Flash> autoFlash() {
        return SelectorsKt.<Flash>single(Flash.Auto.INSTANCE);
    }

    public static Function1<Iterable<? extends Flash>, Flash> on() {
        return SelectorsKt.<Flash>single(Flash.On.INSTANCE);
    }

    public static Function1<Iterable<? extends Flash>, Flash> torch() {
        return SelectorsKt.<Flash>single(Flash.Torch.INSTANCE);
    }
}
