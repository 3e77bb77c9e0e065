/*
 * Stand-in for fotoapparat's FocusMode (io.fotoapparat.parameter), part of the stand-in camera library (see
 * io.fotoapparat.Fotoapparat): a focus mode. Each mode is one shared object (INSTANCE), so modes compare with equals or ==.
 */
package io.fotoapparat.parameter;

public abstract class FocusMode {

    private FocusMode() {
    }

    public static final class Fixed extends FocusMode {
        public static final Fixed INSTANCE = new Fixed();

        private Fixed() {
        }

        @Override
        public String toString() {
            return "FocusMode.Fixed";
        }
    }

    public static final class Auto extends FocusMode {
        public static final Auto INSTANCE = new Auto();

        private Auto() {
        }

        @Override
        public String toString() {
            return "FocusMode.Auto";
        }
    }

    public static final class ContinuousFocusPicture extends FocusMode {
        public static final ContinuousFocusPicture INSTANCE = new ContinuousFocusPicture();

        private ContinuousFocusPicture() {
        }

        @Override
        public String toString() {
            return "FocusMode.ContinuousFocusPicture";
        }
    }
}
