/*
 * Robolectric tests that drive the backup sync screen end to end against a LocalDriveServer
 * created for each test. A test starts the app, opens the sync screen from the main screen, signs
 * in by answering the sign-in activity's result, then taps Sync now and pumps the main looper in
 * bounded polls. The polls end when the shared CSSyncStorageTask goes idle or a new successful
 * sync row appears in the database. Setup re-creates WorkManager, points PSSettings at the server
 * and fakes Wi-Fi; teardown clears the static sign-in manager and stops the server. Checks read
 * the server's file tree by name suffix, the local database through PSStorage, and the screens'
 * views.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.app.activity.BackupSyncActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.google.GoogleAuthManager;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.SyncHistoryModel;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.CSSyncStorageManager;
import com.elvotia.app.task.iolistener.CSSyncStorageTask;
import com.elvotia.app.util.NetworkUtil;
import com.syrivo.document.scanner.R;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import local.drive.LocalDriveServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes; the storage test expects the screen to report "used of
     * 15", which matches this quota.
     */
    private static final long QUOTA = 15L * 1024 * 1024;

    /**
     * Created and started in startServer and stopped in stopServer, so each test sees an empty
     * drive.
     */
    private LocalDriveServer server;

    @Before
    public void startServer() throws Exception {
        // The device's part: WorkManager's startup provider, which Robolectric does not run (replaces the
        // process-wide instance left by an earlier test).
        WorkManagerImpl.setDelegate(null);
        // WorkManager.initialize throws if an instance already exists, so clearing the delegate
        // first lets each test set up its own.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        server = new LocalDriveServer(QUOTA);
        // start returns the server's base URL. Saving it makes the app's sync code talk to this
        // server instead of the real drive.
        PSSettings.sharedInstance().driveRootUrl = server.start();
        PSSettings.sharedInstance().save();
        // Wi-Fi is the default: auto sync waits for Wi-Fi, and mobile data makes Sync now ask
        // first.
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The device's part: the active network goes over the given transport. */
    static void network(int transport) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The fresh capabilities carry only the given transport. Attaching them to the active
        // network replaces whatever an earlier call set.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void stopServer() throws Exception {
        // The sign-in manager lives for the whole process and keeps this test's application: drop it, as a new
        // process would.
        Field instance = GoogleAuthManager.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.stop();
    }

    /** Main screen -> sync button in the header -> BackupSyncActivity. */
    private static BackupSyncActivity openSyncScreen(MainActivity main) {
        return AppStart.openFromMain(main, R.id.nav_sync, BackupSyncActivity.class).get();
    }

    /** Taps "Sign in" and answers the sign-in screen with the local account, as the user picks it. */
    private static void signIn(BackupSyncActivity screen) {
        screen.findViewById(R.id.btn_sync_sign_in).performClick();
        // assertNotNull fails the test if the Sign in tap started no activity for result.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(signIn);
        // The result returns RESULT_OK with the request intent itself as its data. Idling the main
        // looper lets the screen apply the account before any assertion reads it.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 rounds, idling the looper and sleeping 20 ms, until the text starts with
     * prefix. It returns the text either way, so the caller's assertion reports the last value.
     */
    private static String waitForText(Activity activity, int id, String prefix) throws InterruptedException {
        for (int i = 0; i < 500 && !text(activity, id).startsWith(prefix); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return text(activity, id);
    }

    /** Runs queued work until the sync task has started and gone back to idle, bounded. */
    private static void waitForSync() throws InterruptedException {
        CSSyncStorageTask task = CSSyncStorageTask.sharedInstance();
        boolean started = false;
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (task.isInprogress()) started = true;
            else if (started) return;
            Thread.sleep(20);
        }
        throw new AssertionError("the sync did not run to its end (started: " + started + ")");
    }

    /** The names of every file on the server not in the trash, walking down from the top. */
    private List<String> serverNames(String parent) {
        List<String> names = new ArrayList<>();
        for (LocalDriveServer.Entry e : server.children(parent)) {
            names.add(e.name);
            names.addAll(serverNames(e.id));
        }
        return names;
    }

    private static DBService db() {
        return PSStorage.defaultStorage().dbService();
    }

    /** The id of the account's last successful sync, or -1. */
    private static int lastSuccessfulSync() {
        // -1 stands for no recorded sync, so a first successful sync always differs from the value
        // taken before it.
        SyncHistoryModel last = db().getLastSync(GoogleAuthManager.sharedInstance().getAccount());
        return last == null ? -1 : last.syncHistoryId;
    }

    /** Taps "Sync now" and runs queued work until a new successful sync is recorded and the task is idle, bounded. */
    private static void syncNow(BackupSyncActivity screen) throws InterruptedException {
        // The id is taken before the tap, so the wait ends only on a sync row recorded after this
        // call.
        int before = lastSuccessfulSync();
        // Each tap in these tests comes two seconds later on the fake clock than the test's
        // previous step.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        screen.findViewById(R.id.btn_sync_now).performClick();
        // The wait also requires the task to be idle, so the next step never overlaps a sync still
        // running.
        waitFor(() -> lastSuccessfulSync() != before && !CSSyncStorageTask.sharedInstance().isInprogress());
    }

    /**
     * Up to 1000 rounds of idling and 20 ms sleeps. The final assertion checks the condition once
     * more, so a condition met in the last round still passes.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Closes the sync screen and hands its result back to the main screen, which reloads the library. */
    private static void backToLibrary(MainActivity main, BackupSyncActivity screen) {
        screen.finish();
        // The main screen gets RESULT_OK for the sync screen's intent, with no data, after the
        // sync screen has finished.
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** The file on the server (not in the trash) whose name ends so. */
    private LocalDriveServer.Entry serverFile(String parent, String nameEnd) {
        for (LocalDriveServer.Entry e : server.children(parent)) {
            if (e.name.endsWith(nameEnd)) return e;
            LocalDriveServer.Entry found = serverFile(e.id, nameEnd);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A solid 60x80 image at JPEG quality 95. The pixel test later reads its centre, (30, 40).
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    @Test
    public void signInShowsAccountAndSignOutClearsIt() {
        MainActivity main = AppStart.startApp();
        BackupSyncActivity screen = openSyncScreen(main);
        // Before sign-in the account line shows the not-signed-in text.
        assertEquals(screen.getString(R.string.screen_sync_not_signed_in), text(screen, R.id.txt_sync_account));

        signIn(screen);
        // After sign-in the account line carries the local account's address, and Sync now is
        // visible.
        assertTrue(text(screen, R.id.txt_sync_account), text(screen, R.id.txt_sync_account).contains("local.tester@example.com"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_sync_now).getVisibility());

        screen.findViewById(R.id.btn_sync_sign_out).performClick();
        ShadowLooper.idleMainLooper();
        // Sign-out restores the not-signed-in text and the Sign in button.
        assertEquals(screen.getString(R.string.screen_sync_not_signed_in), text(screen, R.id.txt_sync_account));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_sync_sign_in).getVisibility());
    }

    @Test
    public void syncNowUploadsFoldersDocumentsAndPages() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel folder = PersistenceService.sharedInstance().persistNewFolder("Bills", null);
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", folder);
        // A folder holding a document with one page gives four files to look for: the folder's,
        // the document's and the page's JSON, plus the page's JPEG.
        Page page = PersistenceTest.addPage(doc, Color.RED);
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);

        // On mobile data with the data-usage warning on, Sync now asks first: Cancel starts nothing, OK syncs.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        PSSettings.sharedInstance().dataUsageWarning = true;
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // The count of SYNC_WORKER work before the tap. An unchanged count after Cancel shows that
        // Cancel queued nothing.
        int queued = work.getWorkInfosByTag("SYNC_WORKER").get().size();
        screen.findViewById(R.id.btn_sync_now).performClick();
        // The first tap only shows the question; nothing syncs until its positive button is
        // pressed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(queued, work.getWorkInfosByTag("SYNC_WORKER").get().size());
        screen.findViewById(R.id.btn_sync_now).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitForSync, not syncNow, is used here: the tap goes through the dialog, and the test
        // only needs the task to start and finish.
        waitForSync();

        // "root" is the top of the server's tree; the names come back flattened into one string
        // for contains checks.
        List<String> all = serverNames("root");
        String names = all.toString();
        assertTrue(names, names.contains("_sync_folder_" + folder.documentID + ".json"));
        assertTrue(names, names.contains("_sync_doc_" + doc.documentID + ".json"));
        assertTrue(names, names.contains("_sync_page_" + page.pageID + ".json"));
        assertTrue(names, names.contains("_sync_page_" + page.pageID + ".jpg"));
    }

    @Test
    public void syncHistoryAndStorageUseShow() throws Exception {
        MainActivity main = AppStart.startApp();
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);
        // Waits for the storage line to fill in after sign-in, with "Storage: 1" as the expected
        // start.
        String storage = waitForText(screen, R.id.txt_sync_storage, "Storage: 1");
        assertTrue(storage, storage.contains("used of 15"));

        screen.findViewById(R.id.btn_sync_now).performClick();
        waitForSync();
        // Reopening the screen makes it load the history again, so the new sync row is listed.
        screen.finish();
        screen = openSyncScreen(main);
        ListView history = screen.findViewById(R.id.list_sync_history);
        // One sync gives exactly one history row, and it shows the success status.
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(history.getAdapter().getItem(0).toString().contains(screen.getString(R.string.screen_sync_status_success)));
    }

    @Test
    public void changesMadeOnTheServerComeDownToTheLibrary() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", null);
        Page page = PersistenceTest.addPage(doc, Color.RED);
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);
        // The first sync uploads the document and page, so the server has files to edit.
        syncNow(screen);

        // another device renames the document and replaces the page's image
        LocalDriveServer.Entry docFile = serverFile("root", "_sync_doc_" + doc.documentID + ".json");
        // The document's JSON is parsed, its title property rewritten and the bytes stored back
        // under the same file id, as an edit made on another device.
        JsonObject json = JsonParser.parseString(new String(docFile.content, StandardCharsets.UTF_8)).getAsJsonObject();
        json.addProperty("title", "Receipt from the tablet");
        server.putContent(docFile.id, json.toString().getBytes(StandardCharsets.UTF_8));
        // The page's image on the server is replaced by a solid blue JPEG.
        server.putContent(serverFile("root", "_sync_page_" + page.pageID + ".jpg").id, jpeg(Color.BLUE));
        syncNow(screen);

        backToLibrary(main, screen);
        assertTrue(LibraryTest.titles(main).toString(), LibraryTest.titles(main).contains("Receipt from the tablet"));
        // The page's result image is read back from the path the database now holds for it.
        Bitmap result = BitmapFactory.decodeFile(db().selectPageByID(page.pageID).absoluteResultImagePath().getPath());
        int pixel = result.getPixel(30, 40);
        // JPEG is lossy, so the test checks ranges instead of an exact colour: strong blue and
        // little red at the centre.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    @Test
    public void documentTrashedInTheAppIsTrashedOnTheServer() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Old notes", null);
        Page page = PersistenceTest.addPage(doc, Color.GREEN);
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);
        syncNow(screen);
        // The id is captured while the file is untrashed, because serverFile skips trashed entries
        // and could not find it afterwards.
        String docFileId = serverFile("root", "_sync_doc_" + doc.documentID + ".json").id;
        backToLibrary(main, screen);

        // the library's own delete: long tap the row, delete, confirm
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Long tap selects the row, delete opens a confirmation dialog, and its positive button
        // deletes. The clock moves two seconds before each of the three steps.
        LibraryTest.row(main, "Old notes").performLongClick();
        ShadowLooper.idleMainLooper();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        main.findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits until the library's titles no longer include the document before syncing.
        waitFor(() -> !LibraryTest.titles(main).contains("Old notes"));

        syncNow(openSyncScreen(main));
        // server.get looks the file up by id, trash included, so the trashed flag can be read.
        assertTrue(server.get(docFileId).trashed);
        // The page's JSON is no longer among the untrashed files either.
        assertEquals(null, serverFile("root", "_sync_page_" + page.pageID + ".json"));
    }

    @Test
    public void fileTrashedOnTheServerIsTrashedInTheApp() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Draft", null);
        PersistenceTest.addPage(doc, Color.YELLOW);
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);
        syncNow(screen);

        // The document's JSON is trashed directly on the server, as another device would do.
        server.trash(serverFile("root", "_sync_doc_" + doc.documentID + ".json").id);
        syncNow(screen);

        // a document is in the trash when its pages are
        assertEquals(0, db().selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusNormal).size());
        // The document's single page moved from normal to trash status, which is how the app marks
        // the document trashed.
        assertEquals(1, db().selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusTrash).size());
        backToLibrary(main, screen);
        // After the library reloads, the trashed document's title is gone.
        assertFalse(LibraryTest.titles(main).toString(), LibraryTest.titles(main).contains("Draft"));
    }

    @Test
    public void goingToTheBackgroundSyncsAfterTheDelayAndNotifies() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Trip plan", null);
        PersistenceTest.addPage(doc, Color.CYAN);
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);
        screen.finish();
        // The setting's previous value is kept so it can be restored at the end of the test.
        boolean autoSyncBefore = PSSettings.sharedInstance().autoSyncEnabled;
        PSSettings.sharedInstance().autoSyncEnabled = true;
        PSSettings.sharedInstance().save();
        // the device is on Wi-Fi (auto sync waits for Wi-Fi by default)

        // the process lifecycle owner's part when the app comes up and when its last activity stops; the remote
        // config answers a one second delay
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_START, then ON_STOP, plays the app coming to the foreground and then leaving it. The
        // delay is set in between, before the stop.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        ShadowLooper.idleMainLooper();
        RemoteConfig.sharedInstance().sync_delay_seconds = 1;
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        ShadowLooper.idleMainLooper();
        // Right after the stop nothing has been uploaded yet: the sync waits out the delay.
        assertEquals(null, serverFile("root", "_sync_doc_" + doc.documentID + ".json"));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each round moves the main looper 100 ms forward, up to 500 rounds, until a notification
        // appears.
        for (int i = 0; i < 500 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(serverFile("root", "_sync_doc_" + doc.documentID + ".json"));
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The first notification's text is the sync-complete label.
        assertEquals(main.getString(R.string.label_sync_complete), shadowOf(shown).getContentText().toString());
        PSSettings.sharedInstance().autoSyncEnabled = autoSyncBefore;
        PSSettings.sharedInstance().save();
    }

    @Test
    public void syncRetriedAfterADroppedConnectionKeepsWhatTheFirstTryUploaded() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Lease", null);
        Page page = PersistenceTest.addPage(doc, Color.MAGENTA);
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);
        // the network drops while the document goes up, after its page went up; the sync retries on the same storage
        server.dropNextUpload("clearscan_sync_doc_" + doc.documentID + ".json");
        syncNow(screen);

        // The page keeps normal status despite the failed first try.
        assertEquals(PSGlobal.PSItemStatus.kStatusNormal, db().selectPageByID(page.pageID).status);
        assertNotNull(serverFile("root", "_sync_doc_" + doc.documentID + ".json"));
        String names = serverNames("root").toString();
        // indexOf equals lastIndexOf only when the page's JSON appears once, so a retry that
        // uploaded the page again would leave two copies and fail.
        assertEquals(names, names.indexOf("_sync_page_" + page.pageID + ".json"), names.lastIndexOf("_sync_page_" + page.pageID + ".json"));
    }

    @Test
    public void historyRowWithAnUnknownConnectionStatusShowsItsOwnStatusAndError() throws Exception {
        MainActivity main = AppStart.startApp();
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);
        CSSyncAccount account = GoogleAuthManager.sharedInstance().getAccount();
        // A failed history row is built by hand for the signed-in account, with Wi-Fi as its
        // connection status and an error message.
        SyncHistoryModel failed = new SyncHistoryModel();
        failed.syncCloudType = account.syncCloudType;
        failed.accountId = account.accountId;
        failed.dateCreated = failed.dateStart = failed.dateEnd = new Date();
        failed.connectionStatus = NetworkUtil.ConnectionStatus.TYPE_WIFI;
        failed.syncStatus = CSSyncStorageManager.PSSyncStatus.STATUS_SYNC_FAILED;
        failed.errorMessage = "Drive is full";
        db().insertPSSynHistory(failed);
        // a connection status this build does not know (e.g. written by a later version)
        db().getDbHelper().getWritableDatabase().execSQL("update sync_history set i_connection_status = ? where i_sync_history_id = ?",
                new Object[]{99, failed.syncHistoryId});

        screen.finish();
        // Reopening the screen reloads the history from the database.
        screen = openSyncScreen(main);
        String line = ((ListView) screen.findViewById(R.id.list_sync_history)).getAdapter().getItem(0).toString();
        // The row still shows its failed status and ends with its own error text.
        assertTrue(line, line.contains(screen.getString(R.string.screen_sync_status_failed)) && line.endsWith("Drive is full"));

        // an unknown sync status as well reads as success, with the columns after it still in place
        db().getDbHelper().getWritableDatabase().execSQL("update sync_history set i_sync_status = ? where i_sync_history_id = ?",
                new Object[]{99, failed.syncHistoryId});
        screen.finish();
        screen = openSyncScreen(main);
        line = ((ListView) screen.findViewById(R.id.list_sync_history)).getAdapter().getItem(0).toString();
        // The unknown sync status reads as success, and the error text still ends the row.
        assertTrue(line, line.contains(screen.getString(R.string.screen_sync_status_success)) && line.endsWith("Drive is full"));
    }
}
