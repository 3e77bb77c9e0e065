/*
 * Runs backup creation and restore through three shared single-instance tasks, each reporting back
 * through this activity's listener methods. A button opens a document picker, onActivityResult
 * passes the chosen URI to startCreateBackup or startRestore, and the task's callbacks finish the
 * job. A restore chains extract, then merge, then cleanUpRestore. The busy flag, set through
 * setBusy, disables both buttons and blocks Back from the start of a task until its last callback.
 * When the screen is recreated, onCreate reattaches to whichever task is still running.
 */
package com.elvotia.app.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.task.iolistener.CSBackupCreateTask;
import com.elvotia.app.task.iolistener.CSBackupExtractTask;
import com.elvotia.app.task.iolistener.CSBackupMergeTask;
import com.elvotia.app.task.iolistener.CSDeleteFileTask;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.PSException;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveException;

/**
 * Backup and restore. Create writes a backup file (CSBackupCreateTask) to a place the user picks
 * with ACTION_CREATE_DOCUMENT, with progress and cancel. Restore reads a file the user picks with
 * ACTION_OPEN_DOCUMENT: CSBackupExtractTask unpacks it into a cache folder, a file without the
 * backup's database is refused, CSBackupMergeTask merges it into the app's storage, and the
 * folder is deleted. After a restore the screen's result is RESULT_OK, so the caller reloads.
 */
public class MyBackupActivity extends AppCompatActivity implements
        CSBackupCreateTask.PSBackupCreateTaskListenner,
        CSBackupExtractTask.PSBackupExtractTaskListener,
        CSBackupMergeTask.PSBackupMergeTaskListener {

    /**
     * Request codes that onActivityResult uses to choose between starting a backup and starting a
     * restore.
     */
    public static final int REQUEST_CREATE_BACKUP_FILE = 101;
    public static final int REQUEST_OPEN_BACKUP_FILE = 102;

    private Button btnCreate;
    private Button btnRestore;
    private Button btnCancel;
    private ProgressBar progressBar;
    private TextView txtStatus;

    /**
     * Set only through setBusy. For a restore it stays true across extract and merge, until the
     * cache folder has been deleted.
     */
    private boolean busy;
    // Kept across instances of this screen, like the shared task that uses them.
    private static Uri backupUri;
    private static OutputStream backupOutputStream;
    /**
     * Storage opened over the unpacked backup. closeRestoreStorage closes its database before
     * cleanUpRestore deletes the folder beneath it.
     */
    private PSStorage restoreStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_backup);

        btnCreate = findViewById(R.id.btn_backup_create);
        btnRestore = findViewById(R.id.btn_backup_restore);
        btnCancel = findViewById(R.id.btn_backup_cancel);
        progressBar = findViewById(R.id.progress_backup);
        txtStatus = findViewById(R.id.txt_backup_status);

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBackupClicked();
            }
        });
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreBackupClicked();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancelled run ends in onBackupCreateSucceed with cancelled set, which deletes
                // the partial file.
                CSBackupCreateTask.sharedInstance().cancelCreateBackup();
            }
        });

        // The tasks are shared and may still run for an earlier instance of this screen; their
        // results then come here.
        if (CSBackupCreateTask.sharedInstance().isInprogress()) {
            CSBackupCreateTask.sharedInstance().setListener(this);
            setBusy(true, true);
        } else if (CSBackupExtractTask.sharedInstance().isInprogress()) {
            CSBackupExtractTask.sharedInstance().setListener(this);
            setBusy(true, false);
        } else if (CSBackupMergeTask.sharedInstance().isInprogress()) {
            // Taken back from the running merge so that this instance can close it when the merge
            // ends.
            restoreStorage = CSBackupMergeTask.sharedInstance().getSrcPSStorage();
            CSBackupMergeTask.sharedInstance().setListener(this);
            setBusy(true, false);
        } else {
            setBusy(false, false);
        }
    }

    @Override
    public void onBackPressed() {
        if (busy) {
            PSGlobal.toastInfo(this, getString(R.string.screen_backup_busy));
            return;
        }
        super.onBackPressed();
    }

    /**
     * Only backup creation passes cancellable as true, so the cancel button never appears during a
     * restore.
     */
    private void setBusy(boolean busy, boolean cancellable) {
        this.busy = busy;
        btnCreate.setEnabled(!busy);
        btnRestore.setEnabled(!busy);
        btnCancel.setVisibility(busy && cancellable ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void showStatus(String message) {
        txtStatus.setText(message);
    }

    private File restoreFolder() {
        // The same fixed path for every restore. onBackupExtractFailed and the merge callbacks get
        // no folder argument, so they rebuild it here to clean up.
        return new File(getCacheDir(), "backup_restore");
    }

    private void createBackupClicked() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // The file name is only a suggestion; the user can change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, ExportUtil.generateDatedExportFileName());
        startForFile(intent, REQUEST_CREATE_BACKUP_FILE);
    }

    private void restoreBackupClicked() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; whether it really is a backup is checked only after
        // unpacking.
        intent.setType("*/*");
        startForFile(intent, REQUEST_OPEN_BACKUP_FILE);
    }

    private void startForFile(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            showStatus(getString(R.string.screen_backup_no_file_app));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one with no URI, does nothing and the screen stays idle.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == REQUEST_CREATE_BACKUP_FILE) {
            startCreateBackup(data.getData());
        } else if (requestCode == REQUEST_OPEN_BACKUP_FILE) {
            startRestore(data.getData());
        }
    }

    // ---- Create a backup

    private void startCreateBackup(Uri uri) {
        // openOutputStream can throw or return null; both end in the same failure message that
        // shows the URI.
        OutputStream outputStream = null;
        try {
            outputStream = getContentResolver().openOutputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (outputStream == null) {
            showStatus(getString(R.string.screen_backup_failed, String.valueOf(uri)));
            return;
        }
        // Kept statically so the failure and cancel callbacks, even on a recreated screen, can
        // close the stream and delete the file.
        backupUri = uri;
        backupOutputStream = outputStream;
        CSBackupCreateTask task = CSBackupCreateTask.sharedInstance();
        task.setOutputStream(outputStream);
        task.setPSStorage(PSStorage.defaultStorage());
        task.setListener(this);
        progressBar.setIndeterminate(false);
        // Resets the bar and shows 0 of 0 until the first progress callback arrives.
        progressBar.setProgress(0);
        showStatus(getString(R.string.screen_backup_creating, 0, 0));
        setBusy(true, true);
        task.go();
    }

    /**
     * A cancelled or failed backup leaves an incomplete file, which is removed.
     */
    private void deleteIncompleteBackup() {
        if (backupUri == null) {
            return;
        }
        try {
            if (ContentResolver.SCHEME_FILE.equals(backupUri.getScheme())) {
                new File(backupUri.getPath()).delete();
            } else {
                DocumentsContract.deleteDocument(getContentResolver(), backupUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared in every case, so a second call does nothing.
        backupUri = null;
    }

    @Override
    public void onBackupCreateProgress(CSBackupCreateTask.BackupCreateProgress backupCreateProgress) {
        progressBar.setIndeterminate(false);
        // The max is at least 1, so a total of 0 never gives the bar a zero maximum.
        progressBar.setMax(Math.max(backupCreateProgress.total, 1));
        progressBar.setProgress(backupCreateProgress.progress);
        showStatus(getString(R.string.screen_backup_creating, backupCreateProgress.progress, backupCreateProgress.total));
    }

    @Override
    public void onBackupCreateSucceed(boolean cancelled) {
        setBusy(false, false);
        // The reference is dropped here without closing the stream.
        backupOutputStream = null;
        if (cancelled) {
            deleteIncompleteBackup();
            showStatus(getString(R.string.screen_backup_cancelled));
        } else {
            // Cleared on success so that no later failure path can delete the saved file.
            backupUri = null;
            showStatus(getString(R.string.screen_backup_saved));
            PSGlobal.toastSuccess(this, getString(R.string.screen_backup_saved));
        }
    }

    @Override
    public void onBackupCreateFailed(PSException error) {
        setBusy(false, false);
        // The task closes the stream only when it finishes normally.
        if (backupOutputStream != null) {
            try {
                backupOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            backupOutputStream = null;
        }
        // Runs after the stream is closed, so the document is no longer open for writing when it
        // is removed.
        deleteIncompleteBackup();
        showStatus(getString(R.string.screen_backup_failed, error.getMessage()));
    }

    // ---- Restore a backup

    private void startRestore(Uri uri) {
        CSBackupExtractTask task = CSBackupExtractTask.sharedInstance();
        task.setUri(uri);
        task.setDestinationFolder(restoreFolder());
        task.setListener(this);
        // Indeterminate because extract progress is ignored, as the empty onBackupExtractProgress
        // shows.
        progressBar.setIndeterminate(true);
        showStatus(getString(R.string.screen_restore_reading));
        // The cancel button drives only the create task, so a restore cannot be cancelled.
        setBusy(true, false);
        task.go();
    }

    @Override
    public void onBackupExtractProgress(CSBackupExtractTask.PSBackupExtractProgress progress) {
    }

    @Override
    public void onBackupExtractSucceed(File extractDestinationFolder) {
        // A backup holds its storage folder under "app_data", with the database app.db in it.
        File appData = new File(extractDestinationFolder, "app_data");
        if (!new File(appData, "app.db").isFile()) {
            refuseNotBackup(extractDestinationFolder);
            return;
        }
        // From this point restoreStorage must be closed on every merge outcome, which
        // closeRestoreStorage does.
        restoreStorage = new PSStorage(appData);
        CSBackupMergeTask task = CSBackupMergeTask.sharedInstance();
        task.setSrcPSStorage(restoreStorage);
        task.setDestPSStorage(PSStorage.defaultStorage());
        task.setListener(this);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        showStatus(getString(R.string.screen_restore_merging, 0, 0));
        // busy is left true, so the screen moves from extract to merge without unlocking.
        task.go();
    }

    @Override
    public void onBackupExtractFailed(PSException error) {
        // A file that is no archive at all is not a backup.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof ArchiveException) {
                refuseNotBackup(restoreFolder());
                return;
            }
        }
        showStatus(getString(R.string.screen_restore_failed, error.getMessage()));
        cleanUpRestore(restoreFolder());
    }

    private void refuseNotBackup(File extractFolder) {
        showStatus(getString(R.string.screen_restore_not_backup));
        PSGlobal.toastError(this, getString(R.string.screen_restore_not_backup));
        cleanUpRestore(extractFolder);
    }

    @Override
    public void onBackupMergeProgress(CSBackupMergeTask.BackupMergeProgress value) {
        progressBar.setMax(Math.max(value.total, 1));
        // Progress is clamped to total. For example, a report of 12 of 10 shows 10 of 10.
        progressBar.setProgress(Math.min(value.progress, value.total));
        showStatus(getString(R.string.screen_restore_merging, Math.min(value.progress, value.total), value.total));
    }

    @Override
    public void onBackupMergeSucceed() {
        closeRestoreStorage();
        // RESULT_OK is set only after a successful merge, so a failed restore leaves the caller's
        // result unchanged.
        setResult(RESULT_OK);
        showStatus(getString(R.string.screen_restore_done));
        PSGlobal.toastSuccess(this, getString(R.string.screen_restore_done));
        cleanUpRestore(restoreFolder());
    }

    @Override
    public void onBackupMergeFailed(PSException exception) {
        closeRestoreStorage();
        showStatus(getString(R.string.screen_restore_failed, exception.getMessage()));
        cleanUpRestore(restoreFolder());
    }

    private void closeRestoreStorage() {
        // Closes the database only if it is connected, and clears the field either way, so a
        // second call does nothing.
        if (restoreStorage != null && restoreStorage.isConnect()) {
            restoreStorage.dbService().getDbHelper().close();
        }
        restoreStorage = null;
    }

    /**
     * The screen stays busy until the unpacked folder is gone.
     */
    private void cleanUpRestore(File extractFolder) {
        // Both outcomes clear busy, so a failed deletion still leaves the screen usable again.
        new CSDeleteFileTask(extractFolder, new CSDeleteFileTask.PSDeleteFileTaskListenner() {
            @Override
            public void onSucceed() {
                setBusy(false, false);
            }

            @Override
            public void onFailed(PSException ex) {
                ex.printStackTrace();
                setBusy(false, false);
            }
        }).go();
    }
}
