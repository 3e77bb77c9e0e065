/*
 * Stand-in for fotoapparat's preview scale type (io.fotoapparat.parameter.ScaleType), part of the stand-in camera
 * library (see io.fotoapparat.Fotoapparat): how the preview fills the CameraView.
 */
package io.fotoapparat.parameter;

public enum ScaleType {
    CenterCrop, CenterInside
}
