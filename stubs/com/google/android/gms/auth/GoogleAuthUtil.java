/*
 * Stand-in for Google auth's token source (com.google.android.gms.auth.GoogleAuthUtil) from play-services-auth, which
 * is not served. google-api-client-android's GoogleAccountCredential calls getToken for each Drive request and
 * clearToken after a 401. The stand-in hands out a local token for the account that the stand-in sign-in signed in
 * (see com.google.android.gms.auth.api.signin.GoogleSignInClient), for the scopes that account granted:
 * the Java system property "gms.auth.token" when set, else "local-token:" followed by the account's email. Any other
 * account or scope gets UserRecoverableAuthException, as a real account without the grant would.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;

public final class GoogleAuthUtil {

    /** Setting (Java system property) for the token value. */
    public static final String TOKEN_PROPERTY = "gms.auth.token";

    private GoogleAuthUtil() {
    }

    /** scope is "oauth2:" followed by space-separated scope URIs, as GoogleAccountCredential builds it. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !accountName.equalsIgnoreCase(account.getEmail())) {
            throw new UserRecoverableAuthException("NeedPermission: " + accountName + " is not signed in",
                    signInRequest(context));
        }
        String uris = scope.startsWith("oauth2:") ? scope.substring("oauth2:".length()) : scope;
        for (String uri : uris.trim().split("\\s+")) {
            if (!uri.isEmpty() && !account.getGrantedScopes().contains(new Scope(uri))) {
                throw new UserRecoverableAuthException("NeedPermission: scope " + uri + " is not granted",
                        signInRequest(context));
            }
        }
        String token = System.getProperty(TOKEN_PROPERTY);
        return (token != null && !token.isEmpty()) ? token : "local-token:" + account.getEmail();
    }

    /** The local token does not expire, so there is nothing to forget. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }

    private static Intent signInRequest(Context context) {
        return new Intent(GoogleSignInClient.ACTION_SIGN_IN).setPackage(context.getPackageName());
    }
}
