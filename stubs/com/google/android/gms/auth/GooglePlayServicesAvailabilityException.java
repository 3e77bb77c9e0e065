/*
 * Stand-in for Google auth's "Play services missing" error
 * (com.google.android.gms.auth.GooglePlayServicesAvailabilityException) from play-services-auth, which is not served.
 * google-api-client-android's GoogleAccountCredential catches it; the stand-in GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
