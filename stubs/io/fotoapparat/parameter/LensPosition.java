/*
 * Stand-in for fotoapparat's LensPosition (io.fotoapparat.parameter), part of the stand-in camera library (see
 * io.fotoapparat.Fotoapparat): which camera (lens) to use. Each position is one shared object (INSTANCE).
 */
package io.fotoapparat.parameter;

public abstract class LensPosition {

    private LensPosition() {
    }

    public static final class Back extends LensPosition {
        public static final Back INSTANCE = new Back();

        private Back() {
        }

        @Override
        public String toString() {
            return "LensPosition.Back";
        }
    }
}
