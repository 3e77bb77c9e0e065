/*
 * Stand-in for Google auth's error (com.google.android.gms.auth.GoogleAuthException) from play-services-auth, which is
 * not served. google-api-client-android's GoogleAccountCredential catches it around GoogleAuthUtil.getToken.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
