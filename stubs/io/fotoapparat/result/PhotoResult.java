/*
 * Stand-in for fotoapparat's photo result (io.fotoapparat.result.PhotoResult), part of the stand-in camera library
 * (see io.fotoapparat.Fotoapparat): the picture that Fotoapparat.takePicture() took, which saveToFile writes out.
 */
package io.fotoapparat.result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import kotlin.Unit;

public class PhotoResult {

    private final Callable<File> picture;

    /** picture gives the file holding the taken picture; it runs on the camera thread. */
    public PhotoResult(Callable<File> picture) {
        this.picture = picture;
    }

    /** Writes the picture to file; the result is Unit when done, or null when there was no picture to write. */
    public PendingResult<Unit> saveToFile(final File file) {
        return new PendingResult<>(new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                File source = picture.call();
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Can not create " + parent);
                }
                Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return Unit.INSTANCE;
            }
        });
    }
}
