/*
 * Stand-in for fotoapparat's camera error callback (io.fotoapparat.error.CameraErrorListener), part of the stand-in
 * camera library (see io.fotoapparat.Fotoapparat); it is called on the main thread.
 */
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {
    void onError(CameraException e);
}
