/*
 * Stand-in for fotoapparat's zoom capability (io.fotoapparat.parameter.Zoom), part of the stand-in camera library
 * (see io.fotoapparat.Fotoapparat). A camera either has a fixed zoom or a variable one: zoomRatios are the ratios
 * times 100 for each zoom step (100 = no zoom) and maxZoom is the index of the last step.
 */
package io.fotoapparat.parameter;

import java.util.Collections;
import java.util.List;

public abstract class Zoom {

    private Zoom() {
    }

    public static final class FixedZoom extends Zoom {
        public static final FixedZoom INSTANCE = new FixedZoom();

        private FixedZoom() {
        }

        @Override
        public String toString() {
            return "FixedZoom";
        }
    }

    public static final class VariableZoom extends Zoom {
        private final int maxZoom;
        private final List<Integer> zoomRatios;

        public VariableZoom(int maxZoom, List<Integer> zoomRatios) {
            this.maxZoom = maxZoom;
            this.zoomRatios = Collections.unmodifiableList(zoomRatios);
        }

        public int getMaxZoom() {
            return maxZoom;
        }

        public List<Integer> getZoomRatios() {
            return zoomRatios;
        }

        @Override
        public String toString() {
            return "VariableZoom(maxZoom=" + maxZoom + ", zoomRatios=" + zoomRatios + ")";
        }
    }
}
