package com.elvotia.app.util;

import com.elvotia.app.task.iolistener.CSCreatePagesTask;

/**
 * The app's checked exception. Most code wraps a lower-level failure in it, so getCause() holds
 * the original error and getMessage() its text. getType() tells the page-import screen which kind
 * of failure it is; everything that does not say otherwise is CSCreatePagesTaskErrorUnknown.
 */
public class PSException extends Exception {

    private CSCreatePagesTask.CSCreatePagesTaskError type = CSCreatePagesTask.CSCreatePagesTaskError.CSCreatePagesTaskErrorUnknown;

    public PSException() {
        super();
    }

    public PSException(String message) {
        super(message);
    }

    public PSException(Throwable cause) {
        super(cause);
    }

    public PSException(String message, Throwable cause) {
        super(message, cause);
    }

    public PSException(CSCreatePagesTask.CSCreatePagesTaskError type, Throwable cause) {
        super(cause);
        if (type != null) {
            this.type = type;
        }
    }

    public CSCreatePagesTask.CSCreatePagesTaskError getType() {
        return type;
    }
}
