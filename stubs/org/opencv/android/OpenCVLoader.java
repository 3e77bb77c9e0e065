/*
 * Stand-in for OpenCV's Android-only OpenCVLoader (org.opencv.android), which the desktop OpenCV jar lacks.
 * initDebug() makes sure the OpenCV Java bindings' native library is loaded (the app's own "opencv_java3",
 * falling back to the desktop build's name) and answers whether a native OpenCV call works. It loads through
 * Runtime, as a host that turns System.loadLibrary into a no-op (Robolectric) would leave OpenCV unbound.
 */
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    /**
     * Returns true when OpenCV's native code can be called from this class loader.
     */
    public static boolean initDebug() {
        try {
            Runtime.getRuntime().loadLibrary("opencv_java3");
        } catch (UnsatisfiedLinkError e) {
            try {
                Runtime.getRuntime().loadLibrary(Core.NATIVE_LIBRARY_NAME);
            } catch (UnsatisfiedLinkError e2) {
                return false;
            }
        }
        try {
            return Core.getVersionString() != null;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
