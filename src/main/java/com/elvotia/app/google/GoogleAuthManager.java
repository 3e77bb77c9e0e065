/*
 * Keeps one process-wide Google sign-in session that asks for email, profile and the Drive
 * per-file scope, and builds a Drive client once an account holding that scope connects.
 * Construction restores any previous session without UI. Interactive sign-in starts the Google
 * sign-in intent from an Activity or Fragment, and the host must pass the result back through
 * onActivityResult with the same request code. Only onConnected sets signInAccount and
 * driveService, and onDisconnected clears both, so isDriveSignedIn reflects both fields. isSigning
 * and signInlistener hold the pending request, and the listener is taken and cleared before it is
 * called.
 */
package com.elvotia.app.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.util.PSException;

import java.util.Collection;
import java.util.Collections;

import org.opencv.R;

public class GoogleAuthManager {
	private String LOGGING_TAG = "PSAuthManager:";

	public interface PSGoogleAuthListener {
		void onSuccess();
		void onFailure(@NonNull Exception exception);
	}

	// values
	private boolean isSigning;
	/**
	 * Non-null only after onConnected has also built driveService; cleared with it in
	 * onDisconnected.
	 */
	private GoogleSignInAccount signInAccount;
	/**
	 * Request code of the pending interactive sign-in; onActivityResult ignores results carrying
	 * any other code.
	 */
	private int signInRequestCode;
	/**
	 * The no-argument constructor binds this to the looper of the thread that first calls
	 * sharedInstance, so posted success callbacks run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Listener for the pending request; a later signIn call while one is pending overwrites it, so
	 * only the newest listener is told.
	 */
	private PSGoogleAuthListener signInlistener;
	private GoogleSignInClient signInClient;
	private Drive driveService;

	// singleton pattern
	private static volatile GoogleAuthManager sharedInstance;

	/**
	 * The scopes requested here are read back by hasPermissions, so the permission check always
	 * matches what the client asks for.
	 */
	private GoogleAuthManager() {
		Context applicationContext = MainApplication.Companion.getAppContext();
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.requestScopes(new Scope(DriveScopes.DRIVE_FILE))
				.build();
		signInClient = GoogleSignIn.getClient(applicationContext, signInOptions);
		alreadySignedIn(applicationContext);
	}

	/**
	 * getLastSignedInAccount may return null, or an account without the Drive scope; onConnected
	 * throws in both cases and the catch leaves the manager signed out.
	 */
	private void alreadySignedIn(@NonNull Context context) {
		if (isDriveSignedIn()) return;

		PSGlobal.PSLog(LOGGING_TAG + "alreadySignedIn");
		try {
			onConnected(context, GoogleSignIn.getLastSignedInAccount(context));
		}
		catch (Exception e) {
			onDisconnected();
		}
	}

	/**
	 * A null account counts as not permitted.
	 */
	private boolean hasPermissions(GoogleSignInAccount account) {
		Scope[] scopes = signInClient.getApiOptions().getScopeArray();
		boolean isPermitted = account != null && GoogleSignIn.hasPermissions(account, scopes);
		return isPermitted;
	}

	private void onConnected(
			Context context, GoogleSignInAccount signedInAccount) throws Exception {
		if (signedInAccount == null) {
			throw new PSException("Failed from signing in to Google Drive");
		}

		PSGlobal.PSLog(LOGGING_TAG + "Signed in as " + signedInAccount.getEmail());
		// Without the Drive scope, access is revoked and an exception is thrown, so callers run
		// onDisconnected and report the failure.
		if (hasPermissions(signedInAccount)) {
			Collection<String> scopes = Collections.singleton(DriveScopes.DRIVE_FILE);
			GoogleAccountCredential credential =
					GoogleAccountCredential.usingOAuth2(context, scopes);
			credential.setSelectedAccount(signedInAccount.getAccount());
			Drive.Builder builder = new Drive.Builder(
					AndroidHttp.newCompatibleTransport(),
					new GsonFactory(), credential)
					.setApplicationName(PSGlobal.PSLocalizedString(R.string.app_name));
			// An optional Drive API root URL from settings; null or empty keeps the library
			// default.
			String rootUrl = PSSettings.sharedInstance().driveRootUrl;
			if (rootUrl != null && !rootUrl.isEmpty()) builder.setRootUrl(rootUrl);
			driveService = builder.build();
			// Assigned after the build, so if building the client throws, the manager does not
			// look signed in.
			signInAccount = signedInAccount;
		}
		else {
			signInClient.revokeAccess();
			throw new PSException("Your account is unable to manage Google Drive.");
		}
	}

	private void onDisconnected() {
		signInAccount = null;
		driveService = null;
	}

	/**
	 * Double-checked locking on the volatile field lets only one instance be constructed even when
	 * several threads race on the first call.
	 */
	public static GoogleAuthManager sharedInstance() {
		// double check
		if (sharedInstance == null) {
			synchronized (GoogleAuthManager.class) {
				if (sharedInstance == null) {
					sharedInstance = new GoogleAuthManager();
				}
			}
		}
		return sharedInstance;
	}

	/**
	 * Returns null when not signed in; the photo URL stays unset when the account has none.
	 */
	public CSSyncAccount getAccount() {
		if (!isDriveSignedIn()) {
			return null;
		}

		CSSyncAccount syncAccount = new CSSyncAccount();
		syncAccount.syncCloudType = CSSyncAccount.SyncCloudType.GoogleDrive;
		syncAccount.accountId = this.getEmail();
		syncAccount.accountDisplayName = this.getDisplayName();
		Uri photoUri = this.getPhotoUrl();
		if (photoUri != null) {
			syncAccount.accountPhotoUrl = photoUri.toString();
		}
		return syncAccount;
	}

	/**
	 * Gives an empty string rather than null when no account is connected; getEmail does the same.
	 */
	public String getDisplayName() {
		if (this.signInAccount == null) {
			return "";
		}
		return this.signInAccount.getDisplayName();
	}

	public Drive getDriveService() {
		return driveService;
	}

	public String getEmail() {
		if (this.signInAccount == null) {
			return "";
		}
		return this.signInAccount.getEmail();
	}

	public Uri getPhotoUrl() {
		if (this.signInAccount == null) {
			return null;
		}
		return this.signInAccount.getPhotoUrl();
	}

	public boolean isDriveSignedIn() {
		return this.signInAccount != null && this.driveService != null;
	}

	public boolean isSigning() {
		return isSigning;
	}

	/**
	 * Returns false when no interactive sign-in is pending or the code differs, so the host can
	 * route the result elsewhere; true means it was consumed.
	 */
	public boolean onActivityResult(
			@NonNull Activity activity, int requestCode, int resultCode, Intent data) {
		if (!isSigning || requestCode != this.signInRequestCode) {
			return false;
		}

		// The listener and flags are cleared before any callback, so a callback that calls signIn
		// again starts a fresh request.
		PSGoogleAuthListener listener = this.signInlistener;
		this.isSigning = false;
		this.signInlistener = null;

		// On a cancelled or empty result, neither listener callback runs and the result still
		// counts as handled.
		if (resultCode == Activity.RESULT_OK && data != null) {
			try {
				Task<GoogleSignInAccount> task =
						GoogleSignIn.getSignedInAccountFromIntent(data);
				// getResult(ApiException.class) throws ApiException when the sign-in failed; the
				// catch clears state and passes the exception to the listener.
				onConnected(activity, task.getResult(ApiException.class));
				if (listener != null) {
					listener.onSuccess();
				}
				return true;
			} catch (Exception e) {
				onDisconnected();
				if (listener != null) {
					listener.onFailure(e);
				}
				return true;
			}
		}

		PSGlobal.PSLog(LOGGING_TAG + "signIn: user cancel or console settings not correct");
		return true; // tried to signIn already.
	}

	/**
	 * Local state is cleared first, so isDriveSignedIn is false at once, before the asynchronous
	 * revoke finishes.
	 */
	public void revokeAccess() {
		onDisconnected();
		signInClient.revokeAccess();
	}

	/**
	 * When not signed in, only Activity and androidx Fragment callers launch the intent. While a
	 * request is pending, a second call just swaps the listener. When already signed in, success
	 * is posted to the handler, so the listener runs after signIn returns.
	 */
	public void signIn(@NonNull final Object caller,
	                   final int code, final PSGoogleAuthListener listener) {
		if (!isDriveSignedIn()) {
			this.signInlistener = listener;
			if (isSigning) return;

			PSGlobal.PSLog(LOGGING_TAG + "signIn");
			isSigning = true;
			signInRequestCode = code;
			Intent signInIntent = signInClient.getSignInIntent();
			if (caller instanceof Activity) {
				((Activity)caller).startActivityForResult(signInIntent, code);
			}
			else if (caller instanceof Fragment) {
				((Fragment)caller).startActivityForResult(signInIntent, code);
			}
		}
		else if (listener != null) {
			isSigning = true;
			this.signInlistener = listener;
			// The runnable reads signInlistener when it runs, not the argument, so a listener set
			// in between is the one that receives onSuccess.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final PSGoogleAuthListener listener = signInlistener;
					isSigning = false;
					signInlistener = null;
					if (listener != null) {
						listener.onSuccess();
					}
				}
			});
		}
	}

	/**
	 * A task that is already complete is handled at once with no listener. Otherwise isSigning
	 * stays true until completion, so a signIn call meanwhile only attaches its listener to this
	 * result.
	 */
	private void silentSignIn(@NonNull final Activity activity) {
		if (isSigning || isDriveSignedIn()) return;

		PSGlobal.PSLog(LOGGING_TAG + "silentSignIn");
		Task<GoogleSignInAccount> task = signInClient.silentSignIn();
		if (task.isSuccessful()) {
			try {
				onConnected(activity, task.getResult(ApiException.class));
			}
			catch (Exception e) {
				onDisconnected();
			}
		}
		else {
			isSigning = true;
			// Binding the listener to the activity ties the callback to that activity's lifecycle.
			task.addOnCompleteListener(activity,
					new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
					final PSGoogleAuthListener listener = signInlistener;
					isSigning = false;
					signInlistener = null;

					boolean isSuccessful = task.isSuccessful();
					if (isSuccessful) {
						PSGlobal.PSLog(LOGGING_TAG + "silentSignIn: success");
						try {
							onConnected(activity, task.getResult(ApiException.class));
							if (listener != null) {
								listener.onSuccess();
							}
						}
						catch (Exception e) {
							onDisconnected();
							if (listener != null) {
								listener.onFailure(e);
							}
						}
					}
					else {
						// Failure is only logged; the pending listener has already been cleared
						// and gets no callback.
						PSGlobal.PSLog(LOGGING_TAG + "silentSignIn: failure");
					}
				}
			});
		}
	}

	public void signOut(@NonNull Activity activity,
						final PSGoogleAuthListener authListener) {
		// Local state is cleared before the asynchronous Google sign-out starts, so
		// isDriveSignedIn is false immediately.
		onDisconnected();
		signInClient.signOut()
				.addOnCompleteListener(activity,
						new OnCompleteListener<Void>() {
							@Override
							public void onComplete(@NonNull Task<Void> task) {
								if (authListener != null) {
									authListener.onSuccess();
								}
							}
						})
				.addOnFailureListener(activity, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						if (authListener != null) {
							authListener.onFailure(e);
						}
					}
				});
	}
}
