/*
 * Robolectric tests of the page viewer, ShowDocumentActivity. Each test starts the app and stores
 * a document whose pages are generated bitmaps of large black text on white. It opens the viewer
 * with the bundle the document screen sends and drives renaming, notes, OCR, rotation, crop,
 * deletion and exports through its buttons and its popup menu. Results are read back from the
 * database through stored(), from dialogs through ShadowDialog, and from Robolectric's records of
 * started activities, toasts, logs and media scans. Taps first advance the looper clock, and
 * slower work is polled with waitFor.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.activity.ShowDocumentActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.util.FileUtil;
import com.syrivo.document.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 7: the page viewer, opened the way the document screen opens it on a tapped page. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** Stores a page whose images are white with the given text drawn large in black. */
    private static Page addPage(DocumentModel doc, String title, String text, int width) throws Exception {
        PersistenceService service = PersistenceService.sharedInstance();
        // The prepared page already has its paths, so the original is written by hand as a JPEG at
        // quality 95, and the result image goes through persistFinalImage before the page is
        // confirmed.
        Page page = service.prepareToPersistPage(doc);
        // Height is always 400 and width varies per page, so tests tell pages apart by image
        // width: a 500-wide page turned a quarter becomes 400 wide.
        Bitmap bitmap = Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(110);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        new Canvas(bitmap).drawText(text, 40, 250, paint);
        try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        service.persistFinalImage(bitmap, page);
        service.confirmedToPersistPage(page);
        page.title = title;
        PSStorage.defaultStorage().dbService().updatePSPage(page, true);
        return page;
    }

    /** The intent DocumentActivity builds for a tapped page. */
    private static ShowDocumentActivity openViewer(MainActivity main, DocumentModel doc, int position) {
        // Document and page index travel in a nested bundle under the extra named bundle; setup()
        // runs the viewer's lifecycle and idling runs what it posted.
        Intent intent = new Intent(main, ShowDocumentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", doc);
        bundle.putInt("page_index", position);
        intent.putExtra("bundle", bundle);
        ShowDocumentActivity viewer = Robolectric.buildActivity(ShowDocumentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return viewer;
    }

    /** A user's tap: well after the previous one, so the screen's double-tap guard lets it through. */
    private static void tap(View view) {
        // Advancing the clock also runs any work that falls due; performClick returns true only
        // when a click listener is set, so tapping a view without one fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(view.performClick());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of idling plus a 20 ms sleep, about 30 s, before the final check fails
        // the test.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Page stored(Page page) {
        // Reads only normal-status pages of the page's document, so a page that was deleted or is
        // no longer normal gives null.
        for (Page p : PSStorage.defaultStorage().dbService().selectAllPageInDocument(page.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
            if (p.pageID == page.pageID) return p;
        }
        return null;
    }

    private static String title(ShowDocumentActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.file_name)).getText().toString();
    }

    /** Taps "more" and then the popup's entry with the given id. */
    private static void moreMenu(ShowDocumentActivity viewer, int itemId) throws Exception {
        tap(viewer.findViewById(R.id.btn_more_selected));
        // menuHelper is a private field read by reflection; renaming it in ShowDocumentActivity
        // breaks this helper.
        Field field = ShowDocumentActivity.class.getDeclaredField("menuHelper");
        field.setAccessible(true);
        MenuPopupHelper helper = (MenuPopupHelper) field.get(viewer);
        assertTrue(helper.isShowing());
        Object popup = helper.getPopup();
        // getListView is looked up on the popup's runtime class and called reflectively; the
        // list's adapter holds the popup's MenuItems.
        Method getListView = popup.getClass().getMethod("getListView");
        getListView.setAccessible(true);
        ListView list = (ListView) getListView.invoke(popup);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The same 1100 ms gap as tap() precedes the item click, which passes a null view
                // and the adapter's id for that position.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such menu entry");
    }

    /** Print jobs handed to the print service (which this host does not have, so it logs each one). */
    private static long printRequests() {
        return ShadowLog.getLogsForTag("PrintManager").size();
    }

    private static String latestToast() {
        // The toast's whole view is cast to TextView, so this works only for toasts whose view is
        // a bare TextView.
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view).getText().toString();
    }

    @Test
    public void swipeShowsTheNextPagesResultImage() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Letters", null);
        // Widths 500, 600 and 700 mark the three pages, so the image shown after the swipe can be
        // checked by its source width.
        addPage(doc, "First", "ONE", 500);
        addPage(doc, "Second", "TWO", 600);
        addPage(doc, "Third", "THREE", 700);

        ShowDocumentActivity viewer = openViewer(main, doc, 0);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals("First", title(viewer));

        // A zero width would make the drag zero; the drag moves 60 % of a page leftwards, for a
        // 1000 px pager 600 px, more than half a page, so the pager should settle on page 1.
        assertTrue(pager.getWidth() > 0);
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // The frames that settle the pager (the drawing that would run them here does not).
        for (int i = 0; i < 100 && pager.getScrollX() != pager.getWidth(); i++) {
            // At most 100 frames of 16 ms, 1.6 s of looper time, stopping once the scroll reaches
            // exactly one page width.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals(pager.getWidth(), pager.getScrollX());

        assertEquals("Second", title(viewer));
        assertEquals("2 / 3", latestToast());
        // instantiateItem hands back the fragment already made for position 1; its image loads
        // later, and a source width of 600 proves it shows the second page.
        SubsamplingScaleImageView image = (SubsamplingScaleImageView)
                ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.imageView);
        waitFor(() -> image.getSWidth() > 0);
        assertEquals(600, image.getSWidth());
    }

    @Test
    public void renamePageTitle() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Letters", null);
        // The page starts with an empty title; the typed name has spaces on both sides and must be
        // shown and stored trimmed.
        Page page = addPage(doc, "", "ONE", 500);

        ShowDocumentActivity viewer = openViewer(main, doc, 0);
        tap(viewer.findViewById(R.id.file_name));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("  Invoice March ");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Invoice March", title(viewer));
        assertEquals("Invoice March", stored(page).title);
    }

    @Test
    public void noteIsSavedCopiedAndShared() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Letters", null);
        Page page = addPage(doc, "First", "ONE", 500);

        ShowDocumentActivity viewer = openViewer(main, doc, 0);
        tap(viewer.findViewById(R.id.btn_note_selected));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Pay by Friday");

        // Copy puts the note on the clipboard as its first item; share starts a chooser whose
        // wrapped EXTRA_INTENT is an ACTION_SEND carrying the note as EXTRA_TEXT.
        tap(dialog.findViewById(R.id.btn_copy_text));
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Pay by Friday", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(dialog.findViewById(R.id.btn_share_text));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Pay by Friday", send.getStringExtra(Intent.EXTRA_TEXT));

        // Done must close the dialog and store both the note and its date on the page.
        tap(dialog.findViewById(R.id.btn_done));
        assertTrue(!dialog.isShowing());
        Page saved = stored(page);
        assertEquals("Pay by Friday", saved.note);
        assertNotNull(saved.dateNote);
    }

    @Test
    public void ocrAsksTheLanguageOnceAndSavesTheRecognisedText() throws Exception {
        MainActivity main = AppStart.startApp();
        // Clearing the saved OCR language makes the first OCR tap ask for it; choosing index 0
        // stores eng.
        PSSettings.sharedInstance().ocrLanguage = null;
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Letters", null);
        Page page = addPage(doc, "First", "HELLO WORLD", 1000);
        addPage(doc, "Second", "GOOD NIGHT", 1000);

        ShowDocumentActivity viewer = openViewer(main, doc, 0);
        tap(viewer.findViewById(R.id.btn_ocr_selected));
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        choice.setSelectedIndex(0);
        choice.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("eng", PSSettings.sharedInstance().ocrLanguage);

        // The result dialog is the first newer dialog that has editText; the recognised text must
        // also be stored with its date.
        waitFor(() -> ShadowDialog.getLatestDialog() != choice && ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
        Dialog ocr = ShadowDialog.getLatestDialog();
        String text = ((EditText) ocr.findViewById(R.id.editText)).getText().toString();
        assertTrue(text, text.contains("HELLO WORLD"));
        assertTrue(stored(page).ocr.contains("HELLO WORLD"));
        assertNotNull(stored(page).dateOCR);

        tap(ocr.findViewById(R.id.btn_copy_text));
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(ocr.findViewById(R.id.btn_share_text));
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        tap(ocr.findViewById(R.id.btn_done));

        // The second page is read without asking the language again.
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Jumps to page 2 without animation; had the language choice come up again, the newest
        // dialog would have no editText and the wait would time out.
        pager.setCurrentItem(1, false);
        Dialog before = ShadowDialog.getLatestDialog();
        tap(viewer.findViewById(R.id.btn_ocr_selected));
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
        String second = ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).getText().toString();
        assertTrue(second, second.contains("GOOD NIGHT"));
    }

    @Test
    public void rotateCropAgainAndDeletePages() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Letters", null);
        Page first = addPage(doc, "First", "ONE", 500);
        Page second = addPage(doc, "Second", "TWO", 600);
        ShowDocumentActivity viewer = openViewer(main, doc, 0);

        // Rotate: the stored result image turns a quarter, the progress goes away.
        moreMenu(viewer, R.id.nav_rotate);
        // The dialog current just after the menu tap is the progress one, and its closing marks
        // the end of the rotation.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // The first page was 500 by 400, so after a quarter turn its result image is 400 wide.
        assertEquals(400, BitmapFactory.decodeFile(first.absoluteResultImagePath().getPath()).getWidth());

        // Crop again: the crop screen opens on this page.
        tap(viewer.findViewById(R.id.btn_crop_selected));
        Intent crop = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageProcessingActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen receives a PageList inside its bundle extra, and its first page must be
        // the one on screen.
        List<Page> cropped = crop.getBundleExtra("bundle").getParcelableArrayList("PageList");
        assertEquals(first.pageID, cropped.get(0).pageID);

        // Delete: the next page slides in; deleting the last one closes the viewer.
        moreMenu(viewer, R.id.nav_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the first delete the viewer must show Second and the first page drops out of
        // stored(); deleting the only page left must finish the viewer.
        waitFor(() -> "Second".equals(title(viewer)));
        assertNull(stored(first));
        moreMenu(viewer, R.id.nav_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(viewer::isFinishing);
        assertNull(stored(second));
    }

    @Test
    public void menuExportsStartTheirJobs() throws Exception {
        MainActivity main = AppStart.startApp();
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Letters", null);
        addPage(doc, "First", "ONE", 500);
        Page second = addPage(doc, "Second", "TWO", 600);
        // Opened on index 1, so the exports must carry Second, the page on screen.
        ShowDocumentActivity viewer = openViewer(main, doc, 1);

        // Email and save to storage go to the share screen with their kind of export.
        moreMenu(viewer, R.id.nav_send_email);
        // peek waits for a start without consuming it, then get consumes it, so the next wait sees
        // only the start made by the next entry.
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent email = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), email.getComponent().getClassName());
        ShareObject emailObject = email.getBundleExtra("bundle").getParcelable("shareObject");
        assertEquals(PSGlobal.PSShareType.kPSShareTypeEmailToMySelf, emailObject.shareType);
        assertEquals(second.pageID, emailObject.shareDocumentList.get(0).PageList.get(0).pageID);

        moreMenu(viewer, R.id.nav_save_to_storage);
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        ShareObject storageObject = shadowOf(viewer).getNextStartedActivity().getBundleExtra("bundle").getParcelable("shareObject");
        assertEquals(PSGlobal.PSShareType.kPSShareTypeSaveToDisk, storageObject.shareType);

        // Save to gallery: after the confirmation the page is written as a JPEG into the gallery folder.
        moreMenu(viewer, R.id.nav_save_gallery);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Completion is taken as the media scanner being asked for a path; the gallery folder must
        // then hold exactly one .jpg, and it must be the scanned path.
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File[] saved = FileUtil.pathForSaveToGallery().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));

        // Print: the page is written as a PDF and handed to the print service.
        moreMenu(viewer, R.id.nav_print);
        waitFor(() -> printRequests() > 0);
        // The PDF is looked for in the first entry of the root share folder, and its name is the
        // document title plus .pdf.
        File[] pdfs = FileUtil.pathForRootShareFolder().listFiles()[0].listFiles();
        assertEquals("Letters.pdf", pdfs[0].getName());
        assertTrue(pdfs[0].length() > 0);
    }
}
