package com.elvotia.app.sync.exception;

import com.elvotia.app.util.PSException;

/**
 * The remote storage refused access (no sign-in, revoked or missing permission). Thrown by the
 * Drive storage and the storage-info task; the cause is the auth error, or null when there is no
 * signed-in client at all.
 */
public class RemoteSyncPermissionException extends PSException
{
    public RemoteSyncPermissionException(Throwable cause) {
        super(cause);
    }
}
