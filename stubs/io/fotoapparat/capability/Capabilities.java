/*
 * Stand-in for fotoapparat's camera capabilities (io.fotoapparat.capability.Capabilities), part of the stand-in camera
 * library (see io.fotoapparat.Fotoapparat): what the camera offers.
 */
package io.fotoapparat.capability;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.Zoom;

import java.util.Collections;
import java.util.Set;

/**
 * Carries what a camera offers to the getters. Each set is wrapped as a read-only view, so later
 * changes to a set the caller passed in still show through.
 */
public class Capabilities {

    private final Set<LensPosition> lensPositions;
    private final Zoom zoom;
    private final Set<Flash> flashModes;
    private final Set<FocusMode> focusModes;
    private final Set<Resolution> pictureResolutions;

    public Capabilities(Set<LensPosition> lensPositions, Zoom zoom, Set<Flash> flashModes,
                        Set<FocusMode> focusModes, Set<Resolution> pictureResolutions) {
        this.lensPositions = Collections.unmodifiableSet(lensPositions);
        this.zoom = zoom;
        this.flashModes = Collections.unmodifiableSet(flashModes);
        this.focusModes = Collections.unmodifiableSet(focusModes);
        this.pictureResolutions = Collections.unmodifiableSet(pictureResolutions);
    }

    public Set<LensPosition> getLensPositions() {
        return lensPositions;
    }

    public Zoom getZoom() {
        return zoom;
    }

    public Set<Flash> getFlashModes() {
        return flashModes;
    }

    public Set<FocusMode> getFocusModes() {
        return focusModes;
    }

    public Set<Resolution> getPictureResolutions() {
        return pictureResolutions;
    }
}
