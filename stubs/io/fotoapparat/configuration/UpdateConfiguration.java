/*
 * Stand-in for fotoapparat's configuration change (io.fotoapparat.configuration.UpdateConfiguration), part of the
 * stand-in camera library (see io.fotoapparat.Fotoapparat): the selectors to replace; those left unset stay as they
 * were.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

/**
 * Can be built only through builder(). Each setter stores one selector, and build() copies all
 * three into public final fields, where any selector never set stays null.
 */
public final class UpdateConfiguration {

    public final Function1<? super Iterable<? extends Flash>, ? extends Flash> flashMode;
    public final Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> focusMode;
    public final Function1<? super Iterable<? extends Resolution>, ? extends Resolution> pictureResolution;

    private UpdateConfiguration(Builder builder) {
        this.flashMode = builder.flashMode;
        this.focusMode = builder.focusMode;
        this.pictureResolution = builder.pictureResolution;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Function1<? super Iterable<? extends Flash>, ? extends Flash> flashMode;
        private Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> focusMode;
        private Function1<? super Iterable<? extends Resolution>, ? extends Resolution> pictureResolution;

        private Builder() {
        }

        public Builder flash(Function1<? super Iterable<? extends Flash>, ? extends Flash> selector) {
            this.flashMode = selector;
            return this;
        }

        public Builder focusMode(Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> selector) {
            this.focusMode = selector;
            return this;
        }

        public Builder photoResolution(
                Function1<? super Iterable<? extends Resolution>, ? extends Resolution> selector) {
            this.pictureResolution = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(this);
        }
    }
}
