/*
 * Stand-in for fotoapparat's completion listener (io.fotoapparat.result.WhenDoneListener), part of the stand-in camera
 * library (see io.fotoapparat.Fotoapparat). It is called on the main thread with the result, or null when the
 * operation failed.
 */
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T it);
}
