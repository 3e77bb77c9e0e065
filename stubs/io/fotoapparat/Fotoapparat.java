/*
 * Stand-in for the fotoapparat camera library (io.fotoapparat.Fotoapparat), which drives a camera device that is not
 * here. It keeps the configuration the app asks for (the builder's selectors, updateConfiguration, setZoom) and
 * answers with a fixed set of capabilities: the back camera, picture sizes 4000x3000, 3264x2448, 2592x1944,
 * 1920x1080, 1600x1200 and 1280x960, variable zoom 1x..4x, flash off/auto/on/torch, and fixed, auto and
 * continuous-picture focus.
 *
 * Taking a picture: takePicture().saveToFile(file) copies the picture file that the setting names to file, on a
 * background thread, then calls whenDone on the main thread (with null, and no file written, when there is none).
 * The setting is the Java system property "fotoapparat.picture" (a path to a JPEG), or else the environment variable
 * FOTOAPPARAT_PICTURE.
 */
package io.fotoapparat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

public class Fotoapparat {

    /** The Java system property that names the picture file the stand-in camera takes. */
    public static final String PICTURE_PROPERTY = "fotoapparat.picture";
    /** The environment variable read when the system property is not set. */
    public static final String PICTURE_ENV = "FOTOAPPARAT_PICTURE";

    private static final Capabilities CAPABILITIES = new Capabilities(
            new LinkedHashSet<LensPosition>(Arrays.asList(LensPosition.Back.INSTANCE)),
            new Zoom.VariableZoom(6, Arrays.asList(100, 125, 150, 200, 250, 300, 400)),
            new LinkedHashSet<Flash>(Arrays.asList(Flash.Off.INSTANCE, Flash.Auto.INSTANCE, Flash.On.INSTANCE,
                    Flash.Torch.INSTANCE)),
            new LinkedHashSet<FocusMode>(Arrays.asList(FocusMode.Fixed.INSTANCE, FocusMode.Auto.INSTANCE,
                    FocusMode.ContinuousFocusPicture.INSTANCE)),
            new LinkedHashSet<Resolution>(Arrays.asList(new Resolution(4000, 3000), new Resolution(3264, 2448),
                    new Resolution(2592, 1944), new Resolution(1920, 1080), new Resolution(1600, 1200),
                    new Resolution(1280, 960))));

    private final FotoapparatBuilder config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean started;
    private LensPosition lensPosition;
    private FocusMode focusMode;
    private Flash flash;
    private Resolution pictureResolution;
    private float zoomLevel;

    Fotoapparat(FotoapparatBuilder config) {
        this.config = config;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    /** Opens the (stand-in) camera and applies the selectors; a camera error is reported on the main thread. */
    public synchronized void start() {
        if (started) {
            return;
        }
        lensPosition = config.lensPosition.invoke(CAPABILITIES.getLensPositions());
        if (lensPosition == null) {
            reportError(new CameraException("No camera matches the requested lens position"));
            return;
        }
        started = true;
        applySelectors();
        log("Camera started: " + lensPosition);
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            log("Camera stopped");
        }
    }

    public PendingResult<Capabilities> getCapabilities() {
        return PendingResult.fromCallable(new Callable<Capabilities>() {
            @Override
            public Capabilities call() {
                return CAPABILITIES;
            }
        });
    }

    public synchronized void updateConfiguration(UpdateConfiguration update) {
        if (update.flashMode != null) {
            config.flash = update.flashMode;
        }
        if (update.focusMode != null) {
            config.focusMode = update.focusMode;
        }
        if (update.pictureResolution != null) {
            config.photoResolution = update.pictureResolution;
        }
        if (started) {
            applySelectors();
        }
    }

    /** Sets the zoom as a fraction of the zoom range, 0 for none up to 1 for the largest; other values are ignored. */
    public synchronized void setZoom(float level) {
        if (!(level >= 0f && level <= 1f)) {
            log("Zoom level out of range 0..1, ignored: " + level);
            return;
        }
        zoomLevel = level;
        log("Zoom: " + level);
    }

    /** Takes the picture that the setting names (see the top of this file). */
    public PhotoResult takePicture() {
        log("Taking picture at " + pictureResolution + ", flash " + flash + ", zoom " + zoomLevel);
        return new PhotoResult(new Callable<File>() {
            @Override
            public File call() throws Exception {
                String path = System.getProperty(PICTURE_PROPERTY);
                if (path == null || path.isEmpty()) {
                    path = System.getenv(PICTURE_ENV);
                }
                if (path == null || path.isEmpty()) {
                    throw new FileNotFoundException("No picture: set the system property " + PICTURE_PROPERTY
                            + " or the environment variable " + PICTURE_ENV + " to a JPEG file");
                }
                File picture = new File(path);
                if (!picture.isFile()) {
                    throw new FileNotFoundException("No picture at " + picture);
                }
                return picture;
            }
        });
    }

    private void applySelectors() {
        focusMode = config.focusMode.invoke(CAPABILITIES.getFocusModes());
        flash = config.flash.invoke(CAPABILITIES.getFlashModes());
        pictureResolution = config.photoResolution.invoke(CAPABILITIES.getPictureResolutions());
        log("Configuration: focus " + focusMode + ", flash " + flash + ", picture size " + pictureResolution);
    }

    private void reportError(final CameraException e) {
        log("Camera error: " + e.getMessage());
        if (config.cameraErrorCallback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    config.cameraErrorCallback.onError(e);
                }
            });
        }
    }

    private void log(String message) {
        if (config.logger != null) {
            config.logger.log(message);
        }
    }
}
