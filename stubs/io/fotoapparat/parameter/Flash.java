/*
 * Stand-in for fotoapparat's Flash (io.fotoapparat.parameter), part of the stand-in camera library (see
 * io.fotoapparat.Fotoapparat): a flash mode. Each mode is one shared object (INSTANCE), so modes compare with equals or ==.
 */
package io.fotoapparat.parameter;

public abstract class Flash {

    private Flash() {
    }

    public static final class Off extends Flash {
        public static final Off INSTANCE = new Off();

        private Off() {
        }

        @Override
        public String toString() {
            return "Flash.Off";
        }
    }

    public static final class Auto extends Flash {
        public static final Auto INSTANCE = new Auto();

        private Auto() {
        }

        @Override
        public String toString() {
            return "Flash.Auto";
        }
    }

    public static final class On extends Flash {
        public static final On INSTANCE = new On();

        private On() {
        }

        @Override
        public String toString() {
            return "Flash.On";
        }
    }

    public static final class Torch extends Flash {
        public static final Torch INSTANCE = new Torch();

        private Torch() {
        }

        @Override
        public String toString() {
            return "Flash.Torch";
        }
    }
}
