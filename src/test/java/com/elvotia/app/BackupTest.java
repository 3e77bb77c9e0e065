/*
 * Drives the backup screen end to end under Robolectric. Each test starts the app through
 * AppStart, opens the backup screen from the main screen's drawer row, taps its buttons and
 * answers the file pickers itself with real files. Pages come from PersistenceTest.addPage.
 * Results are checked in the tar entries, the database, decoded page images and the main screen's
 * rows. Backup and restore finish asynchronously, so every check after a tap first goes through
 * waitForStatus.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.MyBackupActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.DocumentInfo;
import com.syrivo.document.scanner.R;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Robolectric supplies the Android framework classes, so the activities, SQLite and bitmap
 * decoding all run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** Main screen -> drawer backup row -> MyBackupActivity, as the user opens it. */
    private static MyBackupActivity openBackupScreen(MainActivity main) {
        // Only the activity is kept. The cancel test needs the controller to recreate the screen,
        // so it calls openFromMain directly.
        return AppStart.openFromMain(main, R.id.ll_backup, MyBackupActivity.class).get();
    }

    /** Runs the queued main-thread work until the screen's status shows the text, bounded. */
    private static String waitForStatus(MyBackupActivity screen, String expected) throws InterruptedException {
        TextView status = screen.findViewById(R.id.txt_backup_status);
        // 500 rounds with a 20 ms sleep cap the wait at about ten seconds plus looper time. On
        // timeout the current text is returned, so the caller's assertEquals shows what the screen
        // says instead of hanging.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            // The create button must also be enabled, so the loop waits until the screen accepts a
            // new backup, not just until the text first appears.
            if (expected.contentEquals(status.getText()) && screen.findViewById(R.id.btn_backup_create).isEnabled()) {
                break;
            }
            Thread.sleep(20);
        }
        return status.getText().toString();
    }

    /** Taps "Create backup", answers the file picker with a file under the suggested name, waits. */
    private static File createBackup(MyBackupActivity screen) throws Exception {
        File file = startBackup(screen);
        // Any other final text, such as cancelled or an error message, fails here and shows that
        // text.
        assertEquals(screen.getString(R.string.screen_backup_saved),
                waitForStatus(screen, screen.getString(R.string.screen_backup_saved)));
        return file;
    }

    private static File startBackup(MyBackupActivity screen) throws Exception {
        // The tap opens an ACTION_CREATE_DOCUMENT picker whose EXTRA_TITLE is the suggested file
        // name. The file is named from it below.
        screen.findViewById(R.id.btn_backup_create).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        // Plays the user's part in the picker: a real file with the suggested name is created
        // under public Documents, and its file URI is returned as the chosen document.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        File file = new File(dir, pick.getStringExtra(Intent.EXTRA_TITLE));
        file.createNewFile();
        // Delivers RESULT_OK with that URI to the activity, after which the backup is written into
        // the file.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** Deletes every page (files and row) and its document for good, through the app's code. */
    private static void deleteAllForGood() throws Exception {
        DBService db = PSStorage.defaultStorage().dbService();
        // Only documents that still have pages are reached. For a document with several pages, the
        // first pass deletes it and later lookups are expected to find nothing.
        for (Page page : db.selectAllPages()) {
            PersistenceService.sharedInstance().deletePage(page);
            DocumentModel doc = db.selectPSDocument(page.documentID);
            if (doc != null) {
                db.deletePSDocument(doc);
            }
        }
        // Only the page table is checked. A document with no pages is never visited by the loop
        // and may remain.
        assertTrue(db.selectAllPages().isEmpty());
    }

    /** Taps "Restore from backup" and answers the file picker with the given file. */
    private static void pickRestoreFile(MyBackupActivity screen, File file) {
        screen.findViewById(R.id.btn_backup_restore).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void createBackupWritesDatabaseAndPageFilesUnderExportName() throws Exception {
        MainActivity main = AppStart.startApp();
        // Starts from no pages, so the entry list and the progress count cover just the two pages
        // added below.
        deleteAllForGood();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", null);
        Page first = PersistenceTest.addPage(doc, Color.RED);
        Page second = PersistenceTest.addPage(doc, Color.BLUE);

        MyBackupActivity screen = openBackupScreen(main);
        File backup = createBackup(screen);

        // The suggested name puts a date and an hour-minute time between the fixed prefix and the
        // .cl-bak extension.
        assertTrue(backup.getName(), backup.getName().matches("CamClearScanner_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.cl-bak"));
        ProgressBar progress = screen.findViewById(R.id.progress_backup);
        // Progress counts pages: with two pages both max and progress are 2, so a finished backup
        // leaves the bar full.
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        Set<String> entries = new HashSet<>();
        // Only entry names are read here. The restore tests check the contents.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(backup))) {
            for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("app_data/app.db"));
        for (Page page : new Page[]{first, second}) {
            // Each page adds result.jpg and thumbnail.jpg under app_data/ plus its storagePath,
            // next to app_data/app.db.
            assertTrue(entries.toString(), entries.contains("app_data/" + page.storagePath + "/result.jpg"));
            assertTrue(entries.toString(), entries.contains("app_data/" + page.storagePath + "/thumbnail.jpg"));
        }
    }

    @Test
    public void cancelStopsBackupAndRemovesTheFile() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", null);
        PersistenceTest.addPage(doc, Color.RED);
        PersistenceTest.addPage(doc, Color.BLUE);
        MyBackupActivity screen = openBackupScreen(main);

        // An open transaction holds the backup at its first query until the user has tapped cancel.
        SQLiteDatabase sql = PSStorage.defaultStorage().dbService().getDbHelper().getWritableDatabase();
        sql.beginTransaction();
        File file;
        try {
            file = startBackup(screen);
            View cancel = screen.findViewById(R.id.btn_backup_cancel);
            // The cancel button must be visible while the backup is held at its query, which shows
            // that it has started.
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
        } finally {
            // No setTransactionSuccessful is called, so this rolls back an empty transaction. Its
            // only effect is to release the lock the backup waits on, and the finally block
            // releases it even if an assertion fails.
            sql.endTransaction();
        }

        String cancelled = screen.getString(R.string.screen_backup_cancelled);
        assertEquals(cancelled, waitForStatus(screen, cancelled));
        // Cancelling must also delete the partly written target file that startBackup created.
        assertFalse(file.exists());

        // The same after the screen is rebuilt (e.g. turned) while the backup runs.
        ActivityController<MyBackupActivity> controller = AppStart.openFromMain(main, R.id.ll_backup, MyBackupActivity.class);
        sql.beginTransaction();
        try {
            file = startBackup(controller.get());
            // The activity is destroyed and rebuilt while the backup is blocked. Cancel is tapped
            // on the new instance, so the running backup must be reachable from it.
            screen = controller.recreate().get();
            screen.findViewById(R.id.btn_backup_cancel).performClick();
        } finally {
            sql.endTransaction();
        }
        assertEquals(cancelled, waitForStatus(screen, cancelled));
        assertFalse(file.exists());
    }

    @Test
    public void restoreBringsBackDeletedDocumentsWithTheirImages() throws Exception {
        MainActivity main = AppStart.startApp();
        deleteAllForGood();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", null);
        PersistenceTest.addPage(doc, Color.RED);
        PersistenceTest.addPage(doc, Color.BLUE);
        MyBackupActivity screen = openBackupScreen(main);
        File backup = createBackup(screen);

        // Removes what was just backed up, so anything found afterwards must come from the
        // archive.
        deleteAllForGood();
        DBService db = PSStorage.defaultStorage().dbService();

        pickRestoreFile(screen, backup);
        assertEquals(screen.getString(R.string.screen_restore_done),
                waitForStatus(screen, screen.getString(R.string.screen_restore_done)));
        // Restore unpacks into the cache directory's backup_restore folder and must remove it once
        // done.
        assertFalse(new File(screen.getCacheDir(), "backup_restore").exists());

        // Back on the main screen, which reloads on the backup screen's result.
        screen.finish();
        // finish alone does not return to the main screen, so the backup screen's result code is
        // handed to the main screen by hand, and it reloads on that.
        shadowOf(main).receiveResult(new Intent(main, MyBackupActivity.class), shadowOf(screen).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        List<String> shown = AppStart.describe(main);
        assertTrue(shown.toString(), shown.contains("Rows: 1"));
        // describe gives the title line, then the Rows line, then one line per visible row, so
        // index 2 is the first row.
        assertTrue(shown.toString(), shown.get(2).contains("Receipt"));

        // Queried with the id of the document deleted earlier, so restore must keep the original
        // documentID.
        List<Page> pages = db.selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(2, pages.size());
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            Bitmap image = BitmapFactory.decodeFile(pages.get(i).absoluteResultImagePath().getPath());
            // Only thresholds above 200 at pixel (30, 40) are compared, so JPEG changes do not
            // matter. The red page gives red true and blue false, the blue page the reverse, in
            // the order selectAllPageInDocument returns them.
            assertEquals(Color.red(colors[i]) > 200, Color.red(image.getPixel(30, 40)) > 200);
            assertEquals(Color.blue(colors[i]) > 200, Color.blue(image.getPixel(30, 40)) > 200);
        }
        List<DocumentInfo> infos = db.selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal,
                PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, "");
        // The first page's thumbnail must decode as well, so restore brings back thumbnail.jpg
        // files, not only the results.
        assertTrue(BitmapFactory.decodeFile(infos.get(0).firstPage.absoluteThumbnailImagePath().getPath()) != null);
    }

    @Test
    public void restoreReplacesAnOlderPageWithTheBackupsImage() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", null);
        Page page = PersistenceTest.addPage(doc, Color.RED);
        MyBackupActivity screen = openBackupScreen(main);
        File backup = createBackup(screen);
        // The copy on the device is now older than the backup's and shows another image.
        Bitmap green = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        PersistenceService.sharedInstance().persistFinalImage(green, page);
        // Sets the stored modify date 60000 ms before the one held in page, so the backup's copy
        // is the newer one and restore should overwrite the green image.
        PSStorage.defaultStorage().dbService().updatePSPageDateModify(page.pageID, new Date(page.dateModify.getTime() - 60000));

        pickRestoreFile(screen, backup);
        assertEquals(screen.getString(R.string.screen_restore_done),
                waitForStatus(screen, screen.getString(R.string.screen_restore_done)));

        Bitmap image = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
        // High red and low green at the sample point show that the backup's red image replaced the
        // green one.
        assertTrue(Color.red(image.getPixel(30, 40)) > 200 && Color.green(image.getPixel(30, 40)) < 60);
    }

    @Test
    public void fileThatIsNoBackupIsRefused() throws Exception {
        MainActivity main = AppStart.startApp();
        // The page count before the attempt: a refused file must leave the database as it was.
        int pagesBefore = PSStorage.defaultStorage().dbService().selectAllPages().size();
        MyBackupActivity screen = openBackupScreen(main);
        File notBackup = new File(screen.getCacheDir(), "notes.txt");
        // Plain text in the cache directory, with no archive structure for restore to find.
        try (FileOutputStream out = new FileOutputStream(notBackup)) {
            out.write("just some text, not an archive".getBytes());
        }

        pickRestoreFile(screen, notBackup);

        String refused = screen.getString(R.string.screen_restore_not_backup);
        assertEquals(refused, waitForStatus(screen, refused));
        assertEquals(pagesBefore, PSStorage.defaultStorage().dbService().selectAllPages().size());
        // Nothing was restored, so the result code stays RESULT_CANCELED, unlike the finished
        // restore whose code is passed on to the main screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
