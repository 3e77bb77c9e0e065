/*
 * Stand-in for fotoapparat's selector combinators (io.fotoapparat.selector, Kotlin file Selectors.kt), part of the
 * stand-in camera library (see io.fotoapparat.Fotoapparat). A selector picks one value out of what the camera offers,
 * or null when none fits.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SelectorsKt {

    private SelectorsKt() {
    }

    /** A selector that answers with the first of the given selectors that picks something. */
    @SafeVarargs
    public static <Input, Output> Function1<Iterable<? extends Input>, Output> firstAvailable(
            final Function1<? super Iterable<? extends Input>, ? extends Output>... functions) {
        return new Function1<Iterable<? extends Input>, Output>() {
            @Override
            public Output invoke(Iterable<? extends Input> available) {
                for (Function1<? super Iterable<? extends Input>, ? extends Output> function : functions) {
                    Output picked = function.invoke(available);
                    if (picked != null) {
                        return picked;
                    }
                }
                return null;
            }
        };
    }

    /** A selector that picks the given value when the camera offers it. */
    static <T> Function1<Iterable<? extends T>, T> single(final T value) {
        return new Function1<Iterable<? extends T>, T>() {
            @Override
            public T invoke(Iterable<? extends T> available) {
                for (T item : available) {
                    if (item.equals(value)) {
                        return item;
                    }
                }
                return null;
            }
        };
    }
}
