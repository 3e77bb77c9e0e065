/*
 * Stand-in for fotoapparat's logger type (io.fotoapparat.log.Logger), part of the stand-in camera library (see
 * io.fotoapparat.Fotoapparat), which logs what the camera does through it.
 */
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
