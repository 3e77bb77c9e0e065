/*
 * Stand-in for fotoapparat's logger factories (io.fotoapparat.log, Kotlin file Loggers.kt), part of the stand-in
 * camera library (see io.fotoapparat.Fotoapparat): logcat() writes to android.util.Log under the tag "Fotoapparat",
 * loggers(...) hands every message to each of the given loggers.
 */
package io.fotoapparat.log;

import android.util.Log;

public final class LoggersKt {

    private LoggersKt() {
    }

    public static Logger logcat() {
        return new Logger() {
            @Override
            public void log(String message) {
                Log.d("Fotoapparat", message);
            }
        };
    }

    public static Logger loggers(final Logger... loggers) {
        return new Logger() {
            @Override
            public void log(String message) {
                for (Logger logger : loggers) {
                    logger.log(message);
                }
            }
        };
    }
}
