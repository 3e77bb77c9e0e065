/*
 * Shows the Google Drive sync state and lets the user sign in, sign out and start a sync. onCreate
 * binds the views and buttons, and onResume calls updateUI(true), which redraws the account, last
 * sync and history and starts a storage lookup. Sign-in results pass through onActivityResult into
 * GoogleAuthManager, which reports to authListener, and that listener redraws the screen. Storage
 * figures arrive later through the two CSGetStorageInfoTask callbacks, which only change
 * txtStorage unless the account turns out to be signed out.
 */
package com.elvotia.app.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.google.GoogleAuthManager;
import com.elvotia.app.model.SyncHistoryModel;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.storage.CSSyncableStorage;
import com.elvotia.app.sync.workers.CSWorkerUtils;
import com.elvotia.app.task.iolistener.CSGetStorageInfoTask;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;
import com.syrivo.document.scanner.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Google Drive sync: sign in and out through GoogleAuthManager, the signed-in account, "sync now"
 * (a sync worker started at once and forced), the recent sync history of the account and its
 * Drive storage use. The caller reloads whatever the result.
 */
public class BackupSyncActivity extends AppCompatActivity implements CSGetStorageInfoTask.PSGetStorageInfoTaskListener {

    /**
     * Handed to GoogleAuthManager.signIn. onActivityResult forwards every result without checking
     * the code, so this value is how a sign-in reply is told apart from any other.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 201;
    /**
     * Upper bound on the rows passed to findRecentPSSynHistory, so the list shows at most 20
     * entries.
     */
    private static final int HISTORY_LIMIT = 20;

    private TextView txtAccount;
    private TextView txtStorage;
    private TextView txtLastSync;
    private Button btnSignIn;
    private Button btnSignOut;
    private Button btnSyncNow;
    /**
     * The adapter is built on this same list object. updateUI therefore clears and refills it and
     * then calls notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private final List<String> historyLines = new ArrayList<>();
    private ArrayAdapter<String> historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_sync);

        txtAccount = findViewById(R.id.txt_sync_account);
        txtStorage = findViewById(R.id.txt_sync_storage);
        txtLastSync = findViewById(R.id.txt_sync_last);
        btnSignIn = findViewById(R.id.btn_sync_sign_in);
        btnSignOut = findViewById(R.id.btn_sync_sign_out);
        btnSyncNow = findViewById(R.id.btn_sync_now);
        ListView listHistory = findViewById(R.id.list_sync_history);
        historyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, historyLines);
        listHistory.setAdapter(historyAdapter);
        // Shown while historyLines is empty, for example when signed out or before any sync has
        // run.
        listHistory.setEmptyView(findViewById(R.id.txt_sync_history_empty));

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInClicked();
            }
        });
        btnSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOutClicked();
            }
        });
        btnSyncNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncNowClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen, including after the sign-in screen closes, re-reads the
        // account and asks Drive again for storage use.
        updateUI(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in listener hears the outcome; a cancelled sign-in is not reported, and
        // onResume shows the state either way.
        GoogleAuthManager.sharedInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Serves both sign-in and sign-out. Success redraws and loads storage; failure shows the
     * message and redraws without a storage call.
     */
    private final GoogleAuthManager.PSGoogleAuthListener authListener = new GoogleAuthManager.PSGoogleAuthListener() {
        @Override
        public void onSuccess() {
            updateUI(true);
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            PSGlobal.toastError(BackupSyncActivity.this, exception.getMessage());
            updateUI(false);
        }
    };

    private void signInClicked() {
        GoogleAuthManager.sharedInstance().signIn(this, REQUEST_GOOGLE_SIGN_IN, authListener);
    }

    private void signOutClicked() {
        GoogleAuthManager.sharedInstance().signOut(this, authListener);
        // Redraws at once instead of waiting for the listener, so the buttons switch to the
        // signed-out state immediately.
        updateUI(false);
    }

    private void syncNowClicked() {
        // When no sync account is connected, redrawing hides the sync button if the user is signed
        // out, and nothing is started.
        if (!CSWorkerUtils.isSyncAccountConnect()) {
            updateUI(false);
            return;
        }
        // The sync worker does not start without this permission (all-files access on API 30+).
        if (Build.VERSION.SDK_INT >= 30 ? !Environment.isExternalStorageManager()
                : !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PSGlobal.toastError(this, getString(R.string.screen_sync_needs_storage_permission));
            return;
        }
        // With the data-usage warning on, a sync over mobile data starts only once confirmed.
        if (PSSettings.sharedInstance().dataUsageWarning
                && NetworkUtil.getConnectionType(this) == NetworkUtil.ConnectionStatus.TYPE_MOBILE) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_sync_now)
                    .setMessage(R.string.screen_sync_mobile_data_warning)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSync();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        startSync();
    }

    private void startSync() {
        // Records that this sync was started from this screen rather than from elsewhere.
        PSAnalytics.putEventParam("sync", "from", "activity");
        CSWorkerUtils.startSync(0, true);
        PSGlobal.toastInfo(this, getString(R.string.screen_sync_started));
    }

    /**
     * Shows the account, its last successful sync and its recent history; with loadStorage, also
     * asks Drive for the storage use.
     */
    private void updateUI(boolean loadStorage) {
        CSSyncAccount account = GoogleAuthManager.sharedInstance().getAccount();
        boolean signedIn = account != null;
        btnSignIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        btnSignOut.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        btnSyncNow.setVisibility(signedIn ? View.VISIBLE : View.GONE);

        historyLines.clear();
        if (signedIn) {
            txtAccount.setText(getString(R.string.screen_sync_signed_in_as, account.accountDisplayName, account.accountId));
            DBService dbService = PSStorage.defaultStorage().dbService();
            SyncHistoryModel lastSync = dbService.getLastSync(account);
            // A missing history row and a row without a date both read as never synced.
            txtLastSync.setText(lastSync != null && lastSync.dateCreated != null
                    ? getString(R.string.screen_sync_last, FormatUtil.formatDateTime(lastSync.dateCreated))
                    : getString(R.string.screen_sync_never));
            for (SyncHistoryModel history : dbService.findRecentPSSynHistory(account, HISTORY_LIMIT)) {
                historyLines.add(historyLine(history));
            }
            // Only updateUI(true) queries Drive. The sign-out, auth-failure and storage-failure
            // paths pass false, so onGetStorageInfoFailed calling updateUI cannot start another
            // lookup and loop.
            if (loadStorage) {
                txtStorage.setText(R.string.screen_sync_storage_loading);
                new CSGetStorageInfoTask(this).go();
            }
        } else {
            txtAccount.setText(R.string.screen_sync_not_signed_in);
            txtLastSync.setText("");
            txtStorage.setText("");
        }
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one list row: the date, two spaces, the status text, and any error message on a
     * second line. For example, a failed row with message "quota exceeded" gives "<date>  <failed
     * text>\nquota exceeded". A null date gives an empty date part, and a null or unlisted status
     * reads as unfinished.
     */
    private String historyLine(SyncHistoryModel history) {
        String date = history.dateCreated != null ? FormatUtil.formatDateTime(history.dateCreated) : "";
        int status;
        if (history.syncStatus == null) {
            status = R.string.screen_sync_status_unfinished;
        } else {
            switch (history.syncStatus) {
                case STATUS_SYNC_SUCCESS:
                    status = R.string.screen_sync_status_success;
                    break;
                case STATUS_SYNC_FAILED:
                    status = R.string.screen_sync_status_failed;
                    break;
                case STATUS_SYNC_CANCEL:
                    status = R.string.screen_sync_status_cancelled;
                    break;
                default:
                    status = R.string.screen_sync_status_unfinished;
                    break;
            }
        }
        String line = date + "  " + getString(status);
        if (history.errorMessage != null && !history.errorMessage.isEmpty()) {
            line += "\n" + history.errorMessage;
        }
        return line;
    }

    @Override
    public void onGetStorageInfoSucceed(CSSyncableStorage.PSStorageInfo info) {
        // Used space is the quota minus what is available. For example, a quota of 15 GB with 5 GB
        // available shows 10 GB of 15 GB.
        long used = info.storageQuota - info.storageAvailable;
        txtStorage.setText(getString(R.string.screen_sync_storage, FormatUtil.formatPageSize(used), FormatUtil.formatPageSize(info.storageQuota)));
    }

    @Override
    public void onGetStorageInfoFailed(PSException ex) {
        txtStorage.setText(getString(R.string.screen_sync_storage_failed, ex.getMessage()));
        // A permission failure signs the account out.
        if (!GoogleAuthManager.sharedInstance().isDriveSignedIn()) {
            updateUI(false);
        }
    }
}
