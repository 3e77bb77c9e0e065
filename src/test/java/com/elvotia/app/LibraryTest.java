/*
 * Robolectric tests that drive the library screen (MainActivity) and the folder picker
 * (MoveCopyActivity) through taps, menu selections and dialogs after a full app start, then check
 * both the views and the database. Each test first seeds storage through PersistenceService, then
 * calls AppStart.startApp so the seeded rows are there on the first load. remember() records the
 * document ids and three settings fields before each test. cleanUp() then deletes every document
 * added since, with its pages in every status, and writes those settings back. The input helpers
 * advance the fake clock 1.5 s before each input and idle the main looper afterwards. rows()
 * forces a fixed layout so the RecyclerView children exist to inspect.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.MoveCopyActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.patch.PatchTask;
import com.syrivo.document.scanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The library screen's jobs (MainActivity and the folder picker), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Ids in the document table before the test; cleanUp deletes only ids missing from this list,
     * so rows that existed earlier are kept.
     */
    private final List<Integer> documentsBefore = new ArrayList<>();
    /**
     * Sort order, layout and name template as they were before the test, since several tests
     * change them through the UI or directly.
     */
    private PSGlobal.PSDocumentSortBy sortBefore;
    private PSGlobal.PSLayoutType layoutBefore;
    private String templateBefore;

    /**
     * Reads i_document_id straight from the document table with a query that has no filter, so
     * folders and documents of any status are included.
     */
    private static List<Integer> allDocumentIds() {
        List<Integer> ids = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = db().getDbHelper().getReadableDatabase().rawQuery("select i_document_id from document", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    @Before
    public void remember() {
        // JUnit 4 creates a new instance for each test, so this list starts empty every time.
        documentsBefore.addAll(allDocumentIds());
        PSSettings settings = PSSettings.sharedInstance();
        sortBefore = settings.documentSortBy;
        layoutBefore = settings.layoutType;
        templateBefore = settings.defaultDocumentNameTemplate;
    }

    /** Leaves the shared storage and settings as the test found them. */
    @After
    public void cleanUp() {
        for (int id : allDocumentIds()) {
            if (!documentsBefore.contains(id)) {
                // Pages are looked up under every PSItemStatus value because a page can sit in a
                // non-normal status such as kStatusTrash after a delete, and the document is
                // removed only after its pages.
                for (PSGlobal.PSItemStatus status : PSGlobal.PSItemStatus.values()) {
                    for (Page page : db().selectAllPageInDocument(id, status)) {
                        db().deletePSPage(page);
                    }
                }
                db().deletePSDocument(db().selectPSDocument(id));
            }
        }
        PSSettings settings = PSSettings.sharedInstance();
        settings.documentSortBy = sortBefore;
        settings.layoutType = layoutBefore;
        settings.defaultDocumentNameTemplate = templateBefore;
    }

    /**
     * All database access in these tests goes through the default storage's DB service.
     */
    private static DBService db() {
        return PSStorage.defaultStorage().dbService();
    }

    /**
     * Creates a document in the given folder, or at the top level for null, and adds the requested
     * number of pages; page i gets the colour rgb(40*i, 90, 200), so three pages get red values 0,
     * 40 and 80 and their images differ.
     */
    private static DocumentModel document(String title, DocumentModel folder, int pages) throws Exception {
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument(title, folder);
        for (int i = 0; i < pages; i++) {
            PersistenceTest.addPage(doc, Color.rgb(40 * i, 90, 200));
        }
        return doc;
    }

    /**
     * A null parent puts the folder at the top level, next to the root documents.
     */
    private static DocumentModel folder(String title, DocumentModel parent) throws Exception {
        return PersistenceService.sharedInstance().persistNewFolder(title, parent);
    }

    /** Taps a view past the screens' 1 s double-tap guard and runs what the tap queued. */
    private static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls onOptionsItemSelected directly with a RoboMenuItem that carries only the id, so no
     * menu needs to be inflated or shown; the tests also use it for android.R.id.home and for row
     * actions.
     */
    private static void menu(Activity activity, int id) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls up to 200 times with a 20 ms sleep, about 4 s in all, and idles the main looper each
     * round so background work that posts its result to the main thread can finish; it fails with
     * "timed out" if the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The list rows as laid out on a phone screen. */
    private static List<View> rows(Activity activity) {
        // Measures at exactly 1080 by 4000 px and then lays out so the RecyclerView creates child
        // views; only rows that fit in that height are returned.
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Titles in on-screen order, read from each laid-out row's textViewTitle.
     */
    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first row whose title matches exactly; otherwise fails and lists the titles that
     * are visible.
     */
    static View row(Activity activity, String title) {
        for (View row : rows(activity)) {
            if (title.equals(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(activity));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the toolbar title from the decor view; tests use it to check the current folder and
     * the selection count.
     */
    private static String title(MainActivity main) {
        return text(main.getWindow().getDecorView(), R.id.txtTitle);
    }

    /**
     * Fails unless the most recent dialog is a MaterialDialog that is showing; the message is the
     * dialog's string form, or "null" when no dialog exists.
     */
    private static MaterialDialog latestMaterialDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    /**
     * Tests follow a long press with taps on selection actions such as btn_delete, btn_move_item
     * and btn_merge.
     */
    private static void longTap(View row) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        row.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browseShowsFoldersAndDocumentsAndOpensFolders() throws Exception {
        // Seeds a folder with one document, an empty folder and a two-page document at the top
        // level.
        DocumentModel trips = folder("Trips", null);
        document("Ticket", trips, 1);
        folder("Empty box", null);
        DocumentModel invoiceDoc = document("Invoice", null, 2);

        MainActivity main = AppStart.startApp();
        assertEquals("My Documents", title(main));
        View invoice = row(main, "Invoice");
        assertEquals("2", text(invoice, R.id.textViewPageCount));
        assertFalse(text(invoice, R.id.textViewDateTime).isEmpty());
        View thumbnail = invoice.findViewById(R.id.imageViewDocument);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        Page first = db().selectAllPageInDocument(invoiceDoc.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        assertTrue(first.absoluteThumbnailImagePath().isFile());
        // The drawee controller's string form must include the first page's thumbnail path, which
        // ties the row image to that page's file.
        assertTrue(String.valueOf(((SimpleDraweeView) thumbnail).getController()).contains(first.absoluteThumbnailImagePath().getPath()));
        // A folder row shows how many documents it holds, here "1 document" for the single Ticket.
        assertEquals("1 document", text(row(main, "Trips"), R.id.textViewDocCount));

        tap(row(main, "Trips"));
        // Inside a folder the title adds its document count in parentheses.
        assertEquals("Trips (1)", title(main));
        assertEquals(List.of("Ticket"), titles(main));

        // Back from a folder returns to the top level rather than leaving the app.
        main.onBackPressed();
        assertEquals("My Documents", title(main));
        tap(row(main, "Empty box"));
        assertEquals("Empty box", title(main));
        // An empty folder shows the guide text in place of rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.guideTextView).getVisibility());
        assertEquals("This folder is empty.", text(main.getWindow().getDecorView(), R.id.guideTextView));
    }

    @Test
    public void tappingADocumentOpensItsPages() throws Exception {
        document("Lease", null, 3);
        MainActivity main = AppStart.startApp();

        tap(row(main, "Lease"));
        // The document screen is started for a result; Robolectric only records the intent, so the
        // test builds that activity from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DocumentActivity.class.getName(), intent.getComponent().getClassName());
        DocumentActivity documentScreen = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The document screen's list uses the same view id, so rows() counts one child for each of
        // the three pages.
        assertEquals(3, rows(documentScreen).size());
    }

    @Test
    public void scanButtonsCreateANamedDocumentAndOpenThePicker() throws Exception {
        // The title is expected to start with "Scan " and today's date as yyyyMMdd; assertPicked
        // checks only the prefix, so any suffix is accepted.
        PSSettings.sharedInstance().defaultDocumentNameTemplate = "Scan %063";
        String expected = "Scan " + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        MainActivity main = AppStart.startApp();

        // Camera, gallery and the import menu item each create a new document and open the picker
        // in their own mode.
        tap(main.findViewById(R.id.btn_camera));
        assertPicked(main, expected, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera);
        tap(main.findViewById(R.id.btn_gallery));
        assertPicked(main, expected, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary);
        menu(main, R.id.nav_import);
        assertPicked(main, expected, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport);
    }

    /**
     * The started intent carries a "bundle" extra holding picker_mode, is_new_document and the
     * parcelable document; the document is read again from the database by id, which proves it was
     * stored with that title.
     */
    private static void assertPicked(MainActivity main, String title, DocumentActivity.PSDocumentPickerControllerMode mode) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DocumentActivity.class.getName(), intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra("bundle");
        assertEquals(mode, bundle.getSerializable("picker_mode"));
        assertTrue(bundle.getBoolean("is_new_document"));
        DocumentModel created = db().selectPSDocument(((DocumentModel) bundle.getParcelable("document")).documentID);
        assertTrue(created.documentTitle, created.documentTitle.startsWith(title));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        document("Water bill", null, 1);
        document("Gas bill", null, 1);
        document("Passport", null, 1);
        MainActivity main = AppStart.startApp();

        SearchView search = main.findViewById(R.id.text_query);
        // Submit is false, so the list is expected to narrow as the text changes, without a
        // submit.
        search.setQuery("bill", false);
        ShadowLooper.idleMainLooper();
        List<String> shown = titles(main);
        assertTrue(shown.toString(), shown.contains("Water bill") && shown.contains("Gas bill"));
        assertFalse(shown.contains("Passport"));
    }

    @Test
    public void sortChoiceOrdersTheListAndIsKept() throws Exception {
        // The documents live in their own folder so rows from other tests cannot mix into the
        // order; they are created in the order Beta, Alpha, Gamma.
        DocumentModel box = folder("Sorting", null);
        document("Beta", box, 1);
        document("Alpha", box, 1);
        document("Gamma", box, 1);
        MainActivity main = AppStart.startApp();
        tap(row(main, "Sorting"));

        menu(main, R.id.nav_sort);
        MaterialDialog dialog = latestMaterialDialog();
        // the choices in order: created asc/desc, updated asc/desc, name asc/desc
        dialog.getRecyclerView().measure(0, 0);
        dialog.getRecyclerView().layout(0, 0, 1000, 2000);
        // Index 5 is name descending, giving Gamma, Beta, Alpha.
        tap(dialog.getRecyclerView().getChildAt(5));
        assertEquals(List.of("Gamma", "Beta", "Alpha"), titles(main));
        // The choice is stored as the enum ordinal under the sort key; the default of -1 makes a
        // missing key fail.
        assertEquals(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC.ordinal(),
                main.getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, 0).getInt(PSSettings.KEY_PS_SETTINGS_DOCUMENT_SORT_BY, -1));

        menu(main, R.id.nav_sort);
        dialog = latestMaterialDialog();
        dialog.getRecyclerView().measure(0, 0);
        dialog.getRecyclerView().layout(0, 0, 1000, 2000);
        // Index 0 is created ascending, which brings back the creation order Beta, Alpha, Gamma.
        tap(dialog.getRecyclerView().getChildAt(0));
        assertEquals(List.of("Beta", "Alpha", "Gamma"), titles(main));
    }

    @Test
    public void layoutToggleSwitchesListAndGridAndIsKept() throws Exception {
        document("Card", null, 1);
        MainActivity main = AppStart.startApp();
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // A span count of 1 means list layout and 2 means grid.
        int before = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();

        tap(main.findViewById(R.id.img_file_more));
        int after = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        // Each tap flips between the two, whichever the test started with.
        assertEquals(before == 1 ? 2 : 1, after);
        // The new layout is stored as the PSLayoutType ordinal, so grid maps to kGridView and list
        // maps to kListView.
        assertEquals(after == 2 ? PSGlobal.PSLayoutType.kGridView.ordinal() : PSGlobal.PSLayoutType.kListView.ordinal(),
                main.getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, 0).getInt(PSSettings.KEY_LAYOUT_TYPE, -1));
        // A fresh start must read the stored layout and show the same span count.
        MainActivity again = AppStart.startApp();
        assertEquals(after, ((GridLayoutManager) ((RecyclerView) again.findViewById(R.id.my_recycler_view)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void newFolderAndRename() throws Exception {
        document("Draft", null, 1);
        MainActivity main = AppStart.startApp();

        menu(main, R.id.nav_new_folder);
        MaterialDialog dialog = latestMaterialDialog();
        dialog.getInputEditText().setText("Projects");
        // After the folder is created the screen opens it, so the title becomes the new folder's
        // name.
        tap(dialog.getActionButton(DialogAction.POSITIVE));
        assertEquals("Projects", title(main));
        main.onBackPressed();
        assertTrue(titles(main).contains("Projects"));

        // rename the document from its row menu
        longTap(row(main, "Draft"));
        tap(main.findViewById(R.id.btn_more));
        menu(main, R.id.nav_rename);
        dialog = latestMaterialDialog();
        // With empty text the positive button is disabled, so a blank title cannot be confirmed.
        dialog.getInputEditText().setText("");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("Final");
        tap(dialog.getActionButton(DialogAction.POSITIVE));
        List<String> shown = titles(main);
        assertTrue(shown.toString(), shown.contains("Final") && !shown.contains("Draft"));
    }

    @Test
    public void selectModeSelectAllAndDeselectAll() throws Exception {
        DocumentModel box = folder("Selecting", null);
        document("One", box, 1);
        document("Two", box, 1);
        MainActivity main = AppStart.startApp();
        tap(row(main, "Selecting"));

        // Select mode shows the bottom edit toolbar.
        menu(main, R.id.nav_select);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_bottom_edit).getVisibility());
        menu(main, R.id.action_select_all);
        // In select mode the title shows how many items are checked.
        assertEquals("2 selected", title(main));
        for (View row : rows(main)) {
            assertTrue(((android.widget.CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        }
        menu(main, R.id.action_deselect_all);
        assertEquals("0 selected", title(main));
        // In select mode a tap on a row toggles its check instead of opening the document.
        tap(row(main, "Two"));
        assertEquals("1 selected", title(main));
    }

    @Test
    public void deleteMovesTheSelectionToTrashAfterConfirming() throws Exception {
        DocumentModel doc = document("Old notes", null, 1);
        MainActivity main = AppStart.startApp();

        longTap(row(main, "Old notes"));
        tap(main.findViewById(R.id.btn_delete));
        tap(latestMaterialDialog().getActionButton(DialogAction.POSITIVE));
        // The delete finishes in the background, so the test waits until the row is gone.
        waitFor(() -> !titles(main).contains("Old notes"));
        // The page is moved to trash status, not erased: none are left as normal and one is in
        // trash.
        assertEquals(0, db().selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusNormal).size());
        assertEquals(1, db().selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusTrash).size());
    }

    @Test
    public void moveSelectionIntoAFolderThroughThePicker() throws Exception {
        DocumentModel target = folder("Archive", null);
        DocumentModel doc = document("Statement", null, 1);
        MainActivity main = AppStart.startApp();

        longTap(row(main, "Statement"));
        tap(main.findViewById(R.id.btn_move_item));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // The picker is started for a result and built by hand from the recorded intent.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        MoveCopyActivity picker = Robolectric.buildActivity(MoveCopyActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();

        // open Archive, make a folder there, and pick it
        tap(row(picker, "Archive"));
        menu(picker, R.id.nav_new_folder);
        MaterialDialog dialog = latestMaterialDialog();
        dialog.getInputEditText().setText("2024");
        // Confirming creates the new folder inside Archive, the folder the picker currently shows.
        tap(dialog.getActionButton(DialogAction.POSITIVE));
        tap(picker.findViewById(R.id.btn_pick_ok));
        // OK finishes the picker, and its result intent is handed back to MainActivity as the
        // system would do.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // After the move the library opens the destination, and the title shows the path from
        // Archive plus the count of one document.
        waitFor(() -> title(main).equals("Archive/2024 (1)"));
        DocumentModel moved = db().selectPSDocument(doc.documentID);
        // The moved document's directoryId points to the new folder, whose own directoryId is
        // Archive.
        DocumentModel year = db().selectPSDocument(moved.directoryId);
        assertEquals("2024", year.documentTitle);
        assertEquals(target.documentID, year.directoryId);
        assertEquals(List.of("Statement"), titles(main));
    }

    @Test
    public void pickerSearchAndCancel() throws Exception {
        folder("Receipts 2023", null);
        folder("Letters", null);
        DocumentModel doc = document("Contract", null, 1);
        MainActivity main = AppStart.startApp();

        longTap(row(main, "Contract"));
        tap(main.findViewById(R.id.btn_move_item));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        MoveCopyActivity picker = Robolectric.buildActivity(MoveCopyActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.widget.Toolbar toolbar = picker.findViewById(R.id.toolbar);
        android.view.MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The search item must be expanded before its SearchView can take a query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Receipts", false);
        ShadowLooper.idleMainLooper();
        List<String> shown = titles(picker);
        assertTrue(shown.toString(), shown.contains("Receipts 2023") && !shown.contains("Letters"));

        // Cancel finishes with RESULT_CANCELED, and the document keeps directoryId 0, the value
        // for the top level.
        tap(picker.findViewById(R.id.btn_pick_cancel));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(0, db().selectPSDocument(doc.documentID).directoryId);
    }

    @Test
    public void mergeJoinsThePagesIntoTheFirstDocument() throws Exception {
        DocumentModel box = folder("Merging", null);
        DocumentModel first = document("Part A", box, 2);
        DocumentModel second = document("Part B", box, 1);
        MainActivity main = AppStart.startApp();
        tap(row(main, "Merging"));

        // Rows are picked by position, not title, because the order depends on the current sort
        // setting.
        longTap(row(main, titles(main).get(0)));
        tap(row(main, titles(main).get(1)));
        tap(main.findViewById(R.id.btn_merge));
        tap(latestMaterialDialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> titles(main).size() == 1);
        String kept = titles(main).get(0);
        // Whichever document survives decides which id to check, and it must hold 2 + 1 = 3 pages.
        DocumentModel target = kept.equals("Part A") ? first : second;
        List<Page> pages = db().selectAllPageInDocument(target.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(3, pages.size());
        assertEquals("3", text(row(main, kept), R.id.textViewPageCount));
    }

    @Test
    public void drawerRowsOpenTheirScreensAndBackAtRootAsksToExit() throws Exception {
        MainActivity main = AppStart.startApp();
        // The home item opens the drawer so its rows can be tapped.
        menu(main, android.R.id.home);

        // Each drawer row is paired by index with the class-name suffix of the screen it should
        // start.
        int[] rows = {R.id.ll_trash, R.id.ll_setting, R.id.ll_backup, R.id.ll_proVersion};
        String[] targets = {"trash.MainTrashActivity", "SettingActivity", "MyBackupActivity", "PremiumActivity"};
        for (int i = 0; i < rows.length; i++) {
            tap(main.findViewById(rows[i]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(targets[i], next);
            assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith(targets[i]));
        }
        // The rate and more rows open ACTION_VIEW intents instead of app screens.
        tap(main.findViewById(R.id.ll_rate_app));
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        tap(main.findViewById(R.id.ll_more));
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());

        main.onBackPressed();
        // After the second back press at the top level, an exit dialog is expected to be showing.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Confirming exit raises the stored backcount by exactly one.
        int before = SharedPrefsUtil.getInt(main, "backcount");
        tap(exit.findViewById(R.id.btn_yes));
        assertEquals(before + 1, SharedPrefsUtil.getInt(main, "backcount"));
        Intent exitNext = shadowOf(main).getNextStartedActivity();
        // Either the activity finishes or it starts a screen whose class name ends with
        // ExitActivity; both pass.
        assertTrue(main.isFinishing() || (exitNext != null && exitNext.getComponent().getClassName().endsWith("ExitActivity")));
    }

    @Test
    public void storageUpdateRunsOnceAtTheFirstStartAfterAnUpdate() throws Exception {
        document("Old scan", null, 1);
        // storage last written by an app version before the current storage format
        PSStorage.defaultStorage().getStorageVersion().versionNumber = 0;
        // Clearing the log makes the UPGRADED count reflect only this test's starts.
        ShadowLog.clear();

        MainActivity main = AppStart.startApp();
        // The patch task must be idle and done; the sleep and idle then let its posted main-thread
        // work finish.
        waitFor(() -> !PatchTask.sharedInstance().isRunning() && PatchTask.sharedInstance().allDone());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("UPGRADED").size());
        // After the update the .version file in the storage directory holds exactly this fixed
        // JSON text.
        assertEquals("{\"a\":1}", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(PSStorage.defaultStorage().getAppStorageDir(), ".version").toPath())));
        // No dialog may be left showing once the update has finished.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(titles(main).contains("Old scan"));

        // A second start with the stored version already current must not log UPGRADED again.
        AppStart.startApp();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("UPGRADED").size());

        // an empty .version (a write cut short) counts as storage before the current format too
        java.nio.file.Files.write(new java.io.File(PSStorage.defaultStorage().getAppStorageDir(), ".version").toPath(), new byte[0]);
        // connect() makes storage read the emptied .version file again before the next start.
        PSStorage.defaultStorage().connect();
        AppStart.startApp();
        waitFor(() -> !PatchTask.sharedInstance().isRunning() && PatchTask.sharedInstance().allDone());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The emptied file triggers one more update, so the total becomes two.
        assertEquals(2, ShadowLog.getLogsForTag("UPGRADED").size());
    }

    @Test
    public void withoutAllFilesAccessTheStartAsksForIt() throws Exception {
        // The app is started first so storage exists before the document is seeded.
        AppStart.startApp();
        document("Bills", null, 1);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowAppOpsManager appOps = shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE));
        // MODE_IGNORED denies all-files access for this app's uid and package.
        appOps.setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        // The controller is kept so the same activity can later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();

        Intent ask = shadowOf(main).getNextStartedActivity();
        assertNotNull(ask);
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        // The request opens the system all-files access screen for this package through a
        // "package:" URI.
        assertEquals("package:" + app.getPackageName(), String.valueOf(ask.getData()));

        // The gallery asks for access too, and opens no document screen.
        shadowOf(main).clearNextStartedActivities();
        tap(main.findViewById(R.id.btn_gallery));
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        // Null means the gallery tap started nothing besides the access request.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Coming back with access granted shows the library.
        appOps.setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // Resuming makes the activity check access again, and with access now allowed it loads the
        // library.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Bills"), titles(main));
    }
}
