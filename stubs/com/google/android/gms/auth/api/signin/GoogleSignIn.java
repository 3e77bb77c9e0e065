/*
 * Stand-in for Google sign-in's entry point (com.google.android.gms.auth.api.signin.GoogleSignIn) from
 * play-services-auth, which is not served. Sign-in is a Google service that is not rebuilt here: the stand-in keeps
 * one local signed-in account in the app's SharedPreferences file "gms_signin_standin" (email, display name, granted
 * scopes). See GoogleSignInClient for how an account gets signed in, out and revoked.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {

    /** Status code of a sign-in that the user cancelled (the sign-in screen returned no account). */
    static final int SIGN_IN_CANCELLED = 12501;

    private static final String PREFS = "gms_signin_standin";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "display_name";
    private static final String KEY_SCOPES = "scopes";

    /** The application context of the last client, where getSignedInAccountFromIntent records the account. */
    private static volatile Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new GoogleSignInClient(appContext, options);
    }

    /** The account signed in on this device, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : prefs.getString(KEY_SCOPES, "").split(" ")) {
            if (!uri.isEmpty()) {
                scopes.add(new Scope(uri));
            }
        }
        return new GoogleSignInAccount(email, prefs.getString(KEY_NAME, email), scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /**
     * Reads the result of the sign-in screen (see GoogleSignInClient.getSignInIntent): the account it names is signed
     * in with the scopes it names. A result without an account fails with ApiException SIGN_IN_CANCELLED (12501).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = (data == null) ? null : data.getStringExtra(GoogleSignInClient.EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
        }
        String name = data.getStringExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME);
        Set<Scope> scopes = new LinkedHashSet<>();
        String[] uris = data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES);
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, name != null ? name : email, scopes);
        Context context = appContext;
        if (context != null) {
            save(context, account);
        }
        return Tasks.forResult(account);
    }

    static void save(Context context, GoogleSignInAccount account) {
        StringBuilder scopes = new StringBuilder();
        for (Scope scope : account.getGrantedScopes()) {
            if (scopes.length() > 0) {
                scopes.append(' ');
            }
            scopes.append(scope.getScopeUri());
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_EMAIL, account.getEmail())
                .putString(KEY_NAME, account.getDisplayName())
                .putString(KEY_SCOPES, scopes.toString())
                .commit();
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
