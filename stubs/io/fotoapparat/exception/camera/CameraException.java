/*
 * Stand-in for fotoapparat's camera error (io.fotoapparat.exception.camera.CameraException), part of the stand-in
 * camera library (see io.fotoapparat.Fotoapparat): what the camera error callback receives.
 */
package io.fotoapparat.exception.camera;

public class CameraException extends RuntimeException {

    public CameraException(String message) {
        super(message);
    }
}
