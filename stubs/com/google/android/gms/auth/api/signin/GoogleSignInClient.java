/*
 * Stand-in for Google sign-in's client (com.google.android.gms.auth.api.signin.GoogleSignInClient) from
 * play-services-auth, which is not served. Sign-in is a Google service that is not rebuilt here; the stand-in signs in
 * one local account:
 * - getSignInIntent() is the "sign-in screen" request. It names the account to sign in: the Java system property
 *   "gms.signin.email" (default local.tester@example.com) and "gms.signin.name" (default: the email's part before
 *   "@"), and the scopes the options ask for. No activity answers it: whoever stands for the user returns it (or any
 *   intent with the same extras) as the RESULT_OK data, and GoogleSignIn.getSignedInAccountFromIntent signs that
 *   account in, granting those scopes.
 * - silentSignIn() answers with the account already signed in when it has the options' scopes, else fails with
 *   ApiException SIGN_IN_REQUIRED (4).
 * - signOut() and revokeAccess() forget the account (and so its scopes).
 * Tasks come back already complete.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** The action of the sign-in request intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extras of the sign-in request and result: the account's email and display name, the scope URIs granted. */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_SCOPES = "scopes";

    /** Settings (Java system properties) naming the local account that signs in. */
    public static final String EMAIL_PROPERTY = "gms.signin.email";
    public static final String NAME_PROPERTY = "gms.signin.name";
    private static final String DEFAULT_EMAIL = "local.tester@example.com";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public GoogleSignInOptions getApiOptions() {
        return options;
    }

    public Intent getSignInIntent() {
        String email = System.getProperty(EMAIL_PROPERTY, DEFAULT_EMAIL);
        String name = System.getProperty(NAME_PROPERTY);
        if (name == null) {
            int at = email.indexOf('@');
            name = at > 0 ? email.substring(0, at) : email;
        }
        Scope[] scopes = options.getScopeArray();
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            uris[i] = scopes[i].getScopeUri();
        }
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_DISPLAY_NAME, name);
        intent.putExtra(EXTRA_SCOPES, uris);
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                "Sign-in required")));
    }

    public Task<Void> signOut() {
        GoogleSignIn.clear(context);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.clear(context);
        return Tasks.forResult(null);
    }
}
