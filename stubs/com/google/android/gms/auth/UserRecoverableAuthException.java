/*
 * Stand-in for Google auth's "the user must act" error (com.google.android.gms.auth.UserRecoverableAuthException) from
 * play-services-auth, which is not served: GoogleAuthUtil.getToken throws it when the account is not signed in or has
 * not granted the scope; getIntent() is the sign-in request to start. google-api-client-android wraps it in
 * UserRecoverableAuthIOException.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
