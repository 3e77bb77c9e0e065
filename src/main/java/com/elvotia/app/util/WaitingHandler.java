package com.elvotia.app.util;

/**
 * Cancel flag shared between the thread that asks a long task to stop and the worker that checks
 * it between steps. volatile, so the worker sees the request without extra locking.
 */
public class WaitingHandler {

    public volatile boolean runCanceled = false;

    public boolean isRunCanceled() {
        return runCanceled;
    }
}
