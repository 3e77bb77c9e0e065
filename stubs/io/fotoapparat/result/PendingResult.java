/*
 * Stand-in for fotoapparat's pending result (io.fotoapparat.result.PendingResult), part of the stand-in camera library
 * (see io.fotoapparat.Fotoapparat): work that runs on the camera's background thread and whose result is handed to
 * the callbacks on the main thread, or null when the work failed.
 */
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PendingResult<T> {

    private static final ExecutorService CAMERA_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fotoapparat-camera");
        thread.setDaemon(true);
        return thread;
    });

    private final Future<T> future;

    PendingResult(Callable<T> work) {
        this.future = CAMERA_THREAD.submit(work);
    }

    /** Runs the work on the camera thread; the callbacks get its result. */
    public static <T> PendingResult<T> fromCallable(Callable<T> work) {
        return new PendingResult<>(work);
    }

    public void whenAvailable(final Function1<? super T, Unit> callback) {
        deliver(new Function1<T, Unit>() {
            @Override
            public Unit invoke(T result) {
                return callback.invoke(result);
            }
        });
    }

    public void whenDone(final WhenDoneListener<? super T> listener) {
        deliver(new Function1<T, Unit>() {
            @Override
            public Unit invoke(T result) {
                listener.whenDone(result);
                return Unit.INSTANCE;
            }
        });
    }

    private void deliver(final Function1<T, Unit> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        CAMERA_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = future.get();
                } catch (Exception e) {
                    Log.e("Fotoapparat", "Camera operation failed", e);
                }
                final T delivered = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(delivered);
                    }
                });
            }
        });
    }
}
