/*
 * Robolectric tests that drive the trash screen as a user would. Each test stores documents and
 * pages through PersistenceService and trashes them, either with backdated deletion dates or from
 * the main list. It then opens the trash screen from the main screen's drawer and reads or acts on
 * its list. The helpers idle the main looper around each action so posted work runs, and they
 * force a layout so row views exist. Destructive actions stop at a MaterialDialog that confirm()
 * accepts, and waitFor polls for results that land later.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.trash.MainTrashActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.syrivo.document.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    /**
     * One hour in milliseconds; tests subtract whole multiples of it from now so each trashed item
     * gets a distinct deletion date and the expected list order is fixed.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void trashListsDocumentsAndPagesNewestDeletionFirst() throws Exception {
        PersistenceService service = PersistenceService.sharedInstance();
        long now = System.currentTimeMillis();
        DocumentModel old = service.persistNewDocument("Old receipt", null);
        PersistenceTest.addPage(old, Color.RED);
        DocumentModel contract = service.persistNewDocument("Contract", null);
        PersistenceTest.addPage(contract, Color.GRAY);
        // Only this one of Contract's three pages is trashed, which is why its row expects a page
        // count of 1, while Invoice, trashed whole, shows 2.
        Page second = PersistenceTest.addPage(contract, Color.GREEN);
        PersistenceTest.addPage(contract, Color.BLUE);
        DocumentModel invoice = service.persistNewDocument("Invoice", null);
        PersistenceTest.addPage(invoice, Color.GRAY);
        PersistenceTest.addPage(invoice, Color.GRAY);
        // Deletion dates are now minus 3 h for Old receipt, minus 2 h for Contract's page and
        // minus 1 h for Invoice, so newest first reads Invoice, Contract, Old receipt.
        service.recursiveTrashDocumentOrFolder(old, new Date(now - 3 * HOUR));
        service.trashPage(second, new Date(now - 2 * HOUR));
        service.recursiveTrashDocumentOrFolder(invoice, new Date(now - HOUR));

        MainTrashActivity trash = openTrash(AppStart.startApp());

        assertEquals("[Invoice 2, Contract 1, Old receipt 1]", rows(trash, "Invoice", "Contract", "Old receipt").toString());
        assertEquals(View.VISIBLE, trash.findViewById(R.id.delete_all).getVisibility());
        assertFalse(trash.findViewById(R.id.guideTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void restoreBringsTheSelectionBackWithItsFolder() throws Exception {
        PersistenceService service = PersistenceService.sharedInstance();
        DocumentModel folder = service.persistNewFolder("Bills", null);
        // The receipt sits inside Bills, so trashing the folder from the main list also takes the
        // receipt, which the trash then lists with its two pages.
        DocumentModel receipt = service.persistNewDocument("Receipt", folder);
        PersistenceTest.addPage(receipt, Color.RED);
        PersistenceTest.addPage(receipt, Color.BLUE);

        MainActivity main = AppStart.startApp();
        trashFromMainList(main, "Bills");
        assertFalse(AppStart.describe(main).toString().contains("Bills"));

        MainTrashActivity trash = openTrash(main);
        assertEquals("[Receipt 2]", rows(trash, "Receipt").toString());
        click(trash, R.id.action_select);
        tapRow(trash, "Receipt");
        click(trash, R.id.action_restore);
        confirm();
        waitFor(() -> rows(trash, "Receipt").isEmpty());

        // Once the main screen gets the trash screen's result, Bills must be listed again, with
        // the folder and both pages back in normal status.
        closeTrash(main, trash);
        List<String> screen = AppStart.describe(main);
        assertTrue(screen.toString(), screen.toString().contains("Bills"));
        DBService db = PSStorage.defaultStorage().dbService();
        assertEquals(PSGlobal.PSItemStatus.kStatusNormal, db.selectPSDocument(folder.documentID).status);
        assertEquals(2, db.selectAllPageInDocument(receipt.documentID, PSGlobal.PSItemStatus.kStatusNormal).size());
    }

    @Test
    public void deleteSelectionForGoodEmptyTrashSelectAndDeselectAll() throws Exception {
        PersistenceService service = PersistenceService.sharedInstance();
        long now = System.currentTimeMillis();
        List<Page> firstPages = new ArrayList<>();
        String[] titles = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < titles.length; i++) {
            DocumentModel doc = service.persistNewDocument(titles[i], null);
            firstPages.add(PersistenceTest.addPage(doc, Color.GRAY));
            // For i = 0, 1, 2 the deletion dates are 3 h, 2 h and 1 h ago, so the list reads
            // Gamma, Beta, Alpha.
            service.recursiveTrashDocumentOrFolder(doc, new Date(now - (3 - i) * HOUR));
        }
        MainTrashActivity trash = openTrash(AppStart.startApp());
        assertEquals("[Gamma 1, Beta 1, Alpha 1]", rows(trash, titles).toString());

        click(trash, R.id.action_select);
        // Select all swaps itself for deselect all; rows(trash) with no titles counts every row,
        // leftovers from earlier tests included.
        click(trash, R.id.action_select_all);
        Menu menu = ((Toolbar) trash.findViewById(R.id.trash_toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_select_all).isVisible());
        assertTrue(menu.findItem(R.id.action_deselect_all).isVisible());
        assertEquals(rows(trash).size(), checkedRows(trash));
        click(trash, R.id.action_deselect_all);
        menu = ((Toolbar) trash.findViewById(R.id.trash_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_select_all).isVisible());
        assertFalse(menu.findItem(R.id.action_delete).isEnabled());
        assertEquals(0, checkedRows(trash));

        // Only Beta is checked, so only it is deleted for good: row, database record and image
        // file all go.
        tapRow(trash, "Beta");
        click(trash, R.id.action_delete);
        confirm();
        waitFor(() -> rows(trash, titles).size() == 2);
        assertEquals("[Gamma 1, Alpha 1]", rows(trash, titles).toString());
        DBService db = PSStorage.defaultStorage().dbService();
        assertNull(db.selectPageByID(firstPages.get(1).pageID));
        assertFalse(firstPages.get(1).absoluteStoragePath().exists());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        trash.findViewById(R.id.delete_all).performClick();
        confirm();
        // delete_all empties the whole trash, other tests' rows included, so the wait uses the
        // unfiltered list.
        waitFor(() -> rows(trash).isEmpty());
        assertEquals(View.VISIBLE, trash.findViewById(R.id.guideTextView).getVisibility());
        assertEquals(View.GONE, trash.findViewById(R.id.delete_all).getVisibility());
        assertNull(db.selectPageByID(firstPages.get(0).pageID));
        assertFalse(firstPages.get(2).absoluteStoragePath().exists());
    }

    /** Main screen: long-press the named row to select it, then the bottom bar's delete, then confirm. */
    private static void trashFromMainList(MainActivity main, String title) {
        RecyclerView list = layout(main.findViewById(R.id.my_recycler_view));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textViewTitle);
            if (t != null && title.contentEquals(t.getText())) row = list.getChildAt(i);
        }
        assertNotNull(title, row);
        row.performLongClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor(() -> !AppStart.describe(main).toString().contains(title));
    }

    /** Drawer row "Trash": the app shows its interstitial, then starts the trash screen for a result. */
    static MainTrashActivity openTrash(MainActivity main) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.ll_trash).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started;
        // Drains the activities started for a result until the trash screen's intent turns up; the
        // empty body is deliberate, and null means none matched.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null
                && !MainTrashActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
        }
        assertNotNull("the trash screen was not started", started);
        assertEquals(MainActivity.REQUEST_TRASH, started.requestCode);
        // Robolectric records but does not launch started activities, so the trash screen is built
        // from the captured intent and taken through its lifecycle by setup().
        MainTrashActivity trash = Robolectric.buildActivity(MainTrashActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return trash;
    }

    /** Back on the trash screen, and the main screen gets its result. */
    static void closeTrash(MainActivity main, MainTrashActivity trash) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        trash.findViewById(R.id.img_trash_back).performClick();
        assertTrue(trash.isFinishing());
        // Robolectric does not pass a finished screen's result back by itself, so the main screen
        // is handed RESULT_CANCELED with no data here.
        shadowOf(main).receiveResult(new Intent(main, MainTrashActivity.class), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a toolbar menu item, which must show and be enabled. */
    static void click(MainTrashActivity trash, int id) {
        // Idling first lets pending menu updates land before lookup; the item goes straight to
        // onOptionsItemSelected rather than being clicked as a view.
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) trash.findViewById(R.id.trash_toolbar)).getMenu().findItem(id);
        assertTrue(String.valueOf(item), item != null && item.isVisible() && item.isEnabled());
        trash.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps every row with this title, not only the last one as trashFromMainList picks; in
     * selection mode the tests rely on a tap checking the row.
     */
    static void tapRow(MainTrashActivity trash, String title) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView list = layout(trash.findViewById(R.id.my_recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText())) {
                list.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        // The newest dialog must be a MaterialDialog, or the cast throws, and must be showing
        // before its positive button is pressed.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 250 rounds of idling plus a real 20 ms sleep, about 5 s, so work finished off the
        // main thread can land; a final check fails on timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static RecyclerView layout(RecyclerView list) {
        // RecyclerView makes row views only during layout; rows that would fall below 8000 px are
        // never made and the helpers do not see them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /**
     * Each row as the user sees it, title and page count, in screen order; only the given titles when some are
     * given (the store outlives one test).
     */
    static List<String> rows(MainTrashActivity trash, String... titles) {
        RecyclerView list = layout(trash.findViewById(R.id.my_recycler_view));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString();
            if (titles.length == 0 || Arrays.asList(titles).contains(title)) {
                rows.add(title + " " + ((TextView) row.findViewById(R.id.textViewPageCount)).getText());
            }
        }
        return rows;
    }

    private static int checkedRows(MainTrashActivity trash) {
        RecyclerView list = layout(trash.findViewById(R.id.my_recycler_view));
        int checked = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must have a checkbox; a hidden box counts as unchecked whatever its state.
            android.widget.CheckBox box = list.getChildAt(i).findViewById(R.id.checkbox);
            if (box.getVisibility() == View.VISIBLE && box.isChecked()) checked++;
        }
        return checked;
    }
}
