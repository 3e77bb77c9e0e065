package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.app.activity.BackupSyncActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.google.GoogleAuthManager;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.task.iolistener.CSSyncStorageTask;
import com.syrivo.document.scanner.R;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import local.drive.LocalDriveServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final long QUOTA = 15L * 1024 * 1024;

    private LocalDriveServer server;

    @Before
    public void startServer() throws Exception {
        // The device's part: WorkManager's startup provider, which Robolectric does not run (replaces the
        // process-wide instance left by an earlier test).
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        server = new LocalDriveServer(QUOTA);
        PSSettings.sharedInstance().driveRootUrl = server.start();
        PSSettings.sharedInstance().save();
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
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        main.findViewById(R.id.nav_sync).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupSyncActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BackupSyncActivity.class, intent).setup().get();
    }

    /** Taps "Sign in" and answers the sign-in screen with the local account, as the user picks it. */
    private static void signIn(BackupSyncActivity screen) {
        screen.findViewById(R.id.btn_sync_sign_in).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(signIn);
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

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

    @Test
    public void signInShowsAccountAndSignOutClearsIt() {
        MainActivity main = AppStart.startApp();
        BackupSyncActivity screen = openSyncScreen(main);
        assertEquals(screen.getString(R.string.screen_sync_not_signed_in), text(screen, R.id.txt_sync_account));

        signIn(screen);
        assertTrue(text(screen, R.id.txt_sync_account), text(screen, R.id.txt_sync_account).contains("local.tester@example.com"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_sync_now).getVisibility());

        screen.findViewById(R.id.btn_sync_sign_out).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.screen_sync_not_signed_in), text(screen, R.id.txt_sync_account));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_sync_sign_in).getVisibility());
    }

    @Test
    public void syncNowUploadsFoldersDocumentsAndPages() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel folder = PersistenceService.sharedInstance().persistNewFolder("Bills", null);
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", folder);
        Page page = PersistenceTest.addPage(doc, Color.RED);
        BackupSyncActivity screen = openSyncScreen(main);
        signIn(screen);

        screen.findViewById(R.id.btn_sync_now).performClick();
        waitForSync();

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
        String storage = waitForText(screen, R.id.txt_sync_storage, "Storage: 1");
        assertTrue(storage, storage.contains("used of 15"));

        screen.findViewById(R.id.btn_sync_now).performClick();
        waitForSync();
        screen.finish();
        screen = openSyncScreen(main);
        ListView history = screen.findViewById(R.id.list_sync_history);
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(history.getAdapter().getItem(0).toString().contains(screen.getString(R.string.screen_sync_status_success)));
    }
}
