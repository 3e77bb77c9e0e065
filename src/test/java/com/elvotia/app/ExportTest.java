/*
 * Robolectric tests for every export path a user can start: sharing PDFs, the share screen with
 * its file type, size and name, email, saving to a storage folder and to the gallery, printing,
 * the PDF preview and the PDF settings. Each test seeds documents through the persistence layer,
 * starts the app, drives its screens, and captures the activities they start instead of launching
 * them, feeding results back by hand. PDFBox parses the produced files to check page count, media
 * box, image placement and embedded image size. The settings and storage singletons are replaced
 * before each test and restored after, and a proxy replaces the print service so that print jobs
 * can be captured and rendered.
 */
package com.elvotia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.PdfPreviewActivity;
import com.elvotia.app.activity.PdfSettingsActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.syrivo.document.scanner.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Export and share jobs, each driven from the app's start: PDF, share screen, email, storage, gallery, print, preview, PDF settings. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Matched against component class names by nextStarted.
     */
    private static final String SHARE_SCREEN = ShareActivity.class.getName();
    /**
     * A mail app registered only in the shadow package manager; intents addressed to it are
     * recorded, never run.
     */
    private static final ComponentName MAIL_APP = new ComponentName("org.example.mail", "org.example.mail.Compose");

    /**
     * Holds the previous singletons so restoreStorage can put them back after the test.
     */
    private Object settingsBefore;
    private Object storageBefore;

    /**
     * Robolectric gives each test new data folders, but the app's settings and storage singletons outlive a
     * test. Each test here starts with ones made in its own folders, as a newly installed app has (the
     * FileProvider, whose cache of folders is emptied too, hands out only files under the current folders); the
     * previous ones are put back after.
     */
    @Before
    public void freshStorage() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The old instances are saved before the fields are set to null, because nulling them
        // first would lose what restoreStorage puts back.
        settingsBefore = ReflectionHelpers.getStaticField(PSSettings.class, "sharedInstance");
        storageBefore = ReflectionHelpers.getStaticField(PSStorage.class, "defaultPSStorage");
        ReflectionHelpers.setStaticField(PSSettings.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(PSStorage.class, "defaultPSStorage", null);
    }

    /**
     * Runs even when the test fails, so a failure does not pass this test's storage on to the
     * tests that follow.
     */
    @After
    public void restoreStorage() {
        ReflectionHelpers.setStaticField(PSSettings.class, "sharedInstance", settingsBefore);
        ReflectionHelpers.setStaticField(PSStorage.class, "defaultPSStorage", storageBefore);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void pdfHasOnePagePerPageWithTheDocumentsPaperSizeOrientationAndMargins() throws Exception {
        // Sets up the share through one document with explicit paper settings, then shares two
        // documents together.
        DocumentModel doc = seed("Invoice", 2);
        doc.paperSizeID = 6; // A5
        doc.pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape;
        doc.pageContentMode = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeScaleToFill;
        doc.pageMarginLeft = 20;
        // A5 landscape is 595.28 x 419.53 pt. With 20 left and 10 right the drawable width is
        // 595.28 - 30 = 565.28, and with 72 top and 10 bottom the height is 419.53 - 82 = 337.53;
        // scale-to-fill uses that whole area.
        doc.pageMarginRight = doc.pageMarginBottom = 10;
        doc.pageMarginTop = 72;
        db().updatePSDocument(doc);
        // Actual size avoids re-encoding, which the byte search below relies on.
        PSSettings.sharedInstance().defaultShareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        // A second document, with 3 pages, so the multi-select share has two PDFs whose page
        // counts differ.
        seed("Beta", 3);
        MainActivity main = AppStart.startApp();

        rowMenu(main, "Invoice", R.id.nav_share);

        // The share goes out through a chooser; the real SEND intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = nextStarted(main, Intent.ACTION_CHOOSER).intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        byte[] bytes = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        try (PDDocument pdf = Loader.loadPDF(bytes)) {
            assertEquals(2, pdf.getNumberOfPages());
            // Page index 1 is the second page, showing that the paper settings apply to every page
            // and not just the first.
            PDRectangle box = pdf.getPage(1).getMediaBox();
            assertEquals(595.28f, box.getWidth(), 0.01f);
            assertEquals(419.53f, box.getHeight(), 0.01f);
            // stretched to fill the page inside the margins; a PDF's y runs up from the bottom edge
            assertArrayEquals(new float[]{20, 10, 565.28f, 337.53f}, imageBoxes(pdf.getPage(1)).get(0), 0.01f);
        }
        // At the actual size the stored page image is embedded as it is.
        Page first = db().selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        // The stored JPEG's exact bytes appear inside the PDF, so the image was embedded without
        // being decoded and re-compressed.
        assertTrue(contains(bytes, Files.readAllBytes(first.absoluteResultImagePath().toPath())));

        // Two documents selected: both PDFs go out together.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_select));
        // Select mode, then select all, selects both seeded documents.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        click(main, R.id.btn_share);
        send = nextStarted(main, Intent.ACTION_CHOOSER).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Integer> pageCounts = new ArrayList<>();
        for (Uri stream : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            try (PDDocument pdf = Loader.loadPDF(read(stream))) {
                pageCounts.add(pdf.getNumberOfPages());
            }
        }
        // The order of the streams is not fixed, so the page counts are sorted before comparison.
        pageCounts.sort(null);
        assertEquals(Arrays.asList(2, 3), pageCounts);
    }

    @Test
    public void shareScreenWritesTheChosenTypeSizeAndNameForTheChosenApp() throws Exception {
        DocumentModel doc = seed("Trip", 2);
        installMailApp();
        MainActivity main = AppStart.startApp();

        rowMenu(main, "Trip", R.id.nav_send_email);
        ShadowActivity.IntentForResult toScreen = nextStarted(main, SHARE_SCREEN);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, toScreen.intent).setup().get();
        // Position 1 of the file-type spinner is .jpg and position 3 of the size spinner is the
        // smallest size, as the inline comments mark.
        select(screen.findViewById(R.id.spinFileType), 1); // .jpg
        select(screen.findViewById(R.id.spinFileSize), 3); // smallest
        ((EditText) screen.findViewById(R.id.txtFilename)).setText("Holiday");
        tapFirstApp(screen);
        // Only after the share screen's result reaches MainActivity does the main screen build the
        // files and start the mail app.
        returnResult(main, toScreen, screen);

        ShadowActivity.IntentForResult sent = nextStarted(main, MAIL_APP.getClassName());
        assertEquals(MAIL_APP, sent.intent.getComponent());
        ArrayList<Uri> streams = sent.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Numbering starts at 1, giving name_1 and name_2 for the two pages.
        assertTrue(streams.get(0).getPath(), streams.get(0).getPath().endsWith("/Holiday_1.jpg"));
        assertTrue(streams.get(1).getPath(), streams.get(1).getPath().endsWith("/Holiday_2.jpg"));
        // smallest re-encodes the page image at a lower quality
        Page first = db().selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        // Compares the shared image's length with the stored page file's length.
        assertTrue(read(streams.get(0)).length < first.absoluteResultImagePath().length());
    }

    @Test
    public void emailToMyselfCarriesTheSettingsToAndSubject() throws Exception {
        seed("Letter", 1);
        installMailApp();
        PSSettings.sharedInstance().emailTo = "me@example.org;desk@example.org";
        PSSettings.sharedInstance().emailSubject = "Scans";
        MainActivity main = AppStart.startApp();

        rowMenu(main, "Letter", R.id.nav_send_email);
        ShadowActivity.IntentForResult toScreen = nextStarted(main, SHARE_SCREEN);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, toScreen.intent).setup().get();
        select(screen.findViewById(R.id.spinFileType), 0); // .pdf
        tapFirstApp(screen);
        returnResult(main, toScreen, screen);

        Intent mail = nextStarted(main, MAIL_APP.getClassName()).intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The settings hold recipients separated by ";", and the intent carries them split into an
        // array.
        assertArrayEquals(new String[]{"me@example.org", "desk@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Scans", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is named after the document's title.
        assertTrue(pdf.getPath(), pdf.getPath().endsWith("/Letter.pdf"));
    }

    @Test
    public void saveToStorageNumbersNewNamesOrOverwrites() throws Exception {
        seed("Receipt", 1);
        // A folder under the app's external data, so the test can list it without any storage
        // permission.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(), "Exports");
        folder.mkdirs();
        MainActivity main = AppStart.startApp();

        saveToStorage(main, "Receipt", folder, false);
        saveToStorage(main, "Receipt", folder, false);
        assertEquals(Arrays.asList("Receipt.pdf", "Receipt_2.pdf"), sortedNames(folder));
        saveToStorage(main, "Receipt", folder, true);
        assertEquals(Arrays.asList("Receipt.pdf", "Receipt_2.pdf"), sortedNames(folder));
    }

    @Test
    public void saveToGalleryWritesAndScansThePageImages() throws Exception {
        seed("Whiteboard", 2);
        MainActivity main = AppStart.startApp();

        rowMenu(main, "Whiteboard", R.id.nav_save_gallery);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Each page is saved as title_N.jpg in the gallery folder and handed to the media scanner,
        // which the shadow records by path.
        File gallery = FileUtil.pathForSaveToGallery();
        // The writes happen off the main thread, so the test waits until both paths reach the
        // scanner.
        waitUntil("the images are scanned", () -> ShadowMediaScannerConnection.getSavedPaths().size() >= 2);
        File one = new File(gallery, "Whiteboard_1.jpg");
        File two = new File(gallery, "Whiteboard_2.jpg");
        assertTrue(one.length() > 0 && two.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
                Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath())));
    }

    @Test
    public void printHandsThePdfToThePrintManager() throws Exception {
        seed("Form", 3);
        MainActivity main = AppStart.startApp();
        // The fake has to be in place before the print item is chosen, so the job reaches the
        // recording proxy.
        List<Object> printed = fakePrintService(main);

        rowMenu(main, "Form", R.id.nav_print);

        // The job may be submitted after background work, so the test waits for the adapter to be
        // recorded.
        waitUntil("a print job", () -> !printed.isEmpty());
        try (PDDocument pdf = Loader.loadPDF(printedBytes(printed.get(0)))) {
            assertEquals(3, pdf.getNumberOfPages());
        }
    }

    @Test
    public void pdfPreviewRegeneratesBySizeAndItsButtonsWork() throws Exception {
        seed("Report", 2);
        installMailApp();
        PSSettings.sharedInstance().defaultShareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        PSSettings.sharedInstance().emailTo = "me@example.org";
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(), "Exports");
        folder.mkdirs();
        // A storage folder already chosen, so save to storage needs no folder chooser.
        PSSettings.sharedInstance().pathForSaveToStorageFolder = folder.getAbsolutePath(); // chosen earlier
        MainActivity main = AppStart.startApp();
        PdfPreviewActivity preview = openPreview(main, "Report");
        File actual = shownPdf(preview);
        // The first page's image stream length is the measure of size, since the two sizes differ
        // mainly in image quality.
        long actualImage = firstImageLength(actual);

        // the size chips: the last one is the smallest size
        RecyclerView chips = preview.findViewById(R.id.recycler_pdf_size);
        // The chips are laid out first so they exist as child views.
        PagesTest.layout(chips);
        chips.getChildAt(3).performClick();
        // A new size deletes the previous file and writes a new one, so the test waits for both.
        waitUntil("a new PDF", () -> !actual.exists() && shownPdf(preview) != null);
        File smallest = shownPdf(preview);
        // the smallest size re-encodes the page images at a lower quality
        assertTrue(firstImageLength(smallest) < actualImage);
        // its chip shows the size of the PDF made for it
        String measured = "Smallest (" + FormatUtil.formatPageSize(smallest.length()) + ")";
        // The label is updated after the PDF is measured, so layout is repeated on each poll to
        // bind the newest text.
        waitUntil("the measured size", () -> {
            PagesTest.layout(chips);
            return measured.equals(((TextView) chips.getChildAt(3).findViewById(R.id.txtSize)).getText().toString());
        });
        // The chosen chip also becomes the default share size in the settings.
        assertEquals(PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest, PSSettings.sharedInstance().defaultShareFileSize);

        click(preview, R.id.send_share_pdf);
        // Both share and email go through a chooser; their inner intents are checked.
        Intent share = ((Intent) nextStarted(preview, Intent.ACTION_CHOOSER).intent.getParcelableExtra(Intent.EXTRA_INTENT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(preview, R.id.send_emil_pdf);
        Intent email = ((Intent) nextStarted(preview, Intent.ACTION_CHOOSER).intent.getParcelableExtra(Intent.EXTRA_INTENT));
        assertArrayEquals(new String[]{"me@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        List<Object> printed = fakePrintService(preview);
        click(preview, R.id.send_print_pdf);
        // The print fake was installed right before the click, so the first recorded adapter is
        // this job's.
        try (PDDocument pdf = Loader.loadPDF(printedBytes(printed.get(0)))) {
            assertEquals(2, pdf.getNumberOfPages());
        }

        click(preview, R.id.send_storage_pdf);
        ShadowActivity.IntentForResult toScreen = nextStarted(preview, SHARE_SCREEN);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, toScreen.intent).setup().get();
        ((CheckBox) screen.findViewById(R.id.chkOverwrite)).setChecked(true);
        // With overwrite checked, the save replaces any earlier Report.pdf.
        click(screen, R.id.buttonConfirmSaveToStorage);
        returnResult(preview, toScreen, screen);
        File saved = new File(folder, "Report.pdf");
        waitUntil("the PDF in the storage folder", saved::exists);
        // Posted work runs first, so the progress dialog the save opens is shown before the test
        // waits for it to close.
        ShadowLooper.idleMainLooper();
        waitUntil("the save finishes", () -> !hasProgress());
        // The stored file has the smallest PDF's length, so saving reuses the previewed size.
        assertEquals(smallest.length(), saved.length());
    }

    @Test
    public void pdfSettingsAreSavedAndThePreviewRegenerates() throws Exception {
        DocumentModel doc = seed("Plan", 1);
        MainActivity main = AppStart.startApp();
        PdfPreviewActivity preview = openPreview(main, "Plan");
        File before = shownPdf(preview);

        click(preview, R.id.btn_pdf_setting);
        ShadowActivity.IntentForResult toSettings = nextStarted(preview, PdfSettingsActivity.class.getName());
        PdfSettingsActivity settings = Robolectric.buildActivity(PdfSettingsActivity.class, toSettings.intent).setup().get();
        Spinner paper = settings.findViewById(R.id.spinner_pdf_paper_size);
        for (int i = 0; i < paper.getCount(); i++) {
            // The paper is chosen by its shown name, so the test does not depend on the spinner's
            // item order.
            if ("Letter".equals(paper.getItemAtPosition(i))) paper.setSelection(i);
        }
        ((Spinner) settings.findViewById(R.id.spinner_pdf_orientation)).setSelection(1); // landscape
        ((Spinner) settings.findViewById(R.id.spinner_pdf_content_mode)).setSelection(0); // aspect fit
        ((EditText) settings.findViewById(R.id.edit_pdf_margin_left)).setText("36");
        ((EditText) settings.findViewById(R.id.edit_pdf_margin_right)).setText("36");
        ((EditText) settings.findViewById(R.id.edit_pdf_margin_top)).setText("36");
        ((EditText) settings.findViewById(R.id.edit_pdf_margin_bottom)).setText("36");
        // Saving finishes the settings screen with a result, which returnResult passes to the
        // preview.
        settings.findViewById(R.id.btn_pdf_settings_save).performClick();
        returnResult(preview, toSettings, settings);

        DocumentModel stored = db().selectPSDocument(doc.documentID);
        // 35 is the stored paperSizeID for the paper listed as Letter.
        assertEquals(35, stored.paperSizeID);
        assertEquals(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape, stored.pageOrientation);
        assertEquals(36, stored.pageMarginLeft);
        // Regeneration deletes the shown file, so the test waits until it is gone and a new one is
        // shown.
        waitUntil("a new PDF", () -> !before.exists() && shownPdf(preview) != null);
        try (PDDocument pdf = Loader.loadPDF(Files.readAllBytes(shownPdf(preview).toPath()))) {
            PDPage page = pdf.getPage(0);
            assertEquals(792f, page.getMediaBox().getWidth(), 0.01f);
            assertEquals(612f, page.getMediaBox().getHeight(), 0.01f);
            // the 60 x 80 page fits the 540 pt high area, centred across the width
            float[] box = imageBoxes(page).get(0);
            // Letter landscape is 792 x 612 pt; 36 pt margins leave 720 x 540. A 60 x 80 page
            // limited by the height is 540 high and 540 x 60 / 80 = 405 wide, centred at (792 -
            // 405) / 2 = 193.5.
            assertEquals(540f, box[3], 0.01f);
            assertEquals(405f, box[2], 0.01f);
            assertEquals((792f - 405f) / 2, box[0], 0.01f);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static DBService db() {
        // Looked up on each call, because freshStorage replaces the storage singleton for every
        // test.
        return PSStorage.defaultStorage().dbService();
    }

    /**
     * Colours cycle red, blue and green, so pages 1 to 3 all differ.
     */
    private static DocumentModel seed(String title, int pages) throws Exception {
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument(title, null);
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        for (int i = 0; i < pages; i++) {
            PersistenceTest.addPage(doc, colors[i % colors.length]);
        }
        return doc;
    }

    /** Runs queued work, letting time pass beyond the screens' one-second double-tap guards. */
    private static void idle() {
        // The 1100 ms step puts the next click or menu item beyond the previous one's one-second
        // guard.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    /**
     * At most 500 rounds of 20 ms (about ten seconds), idling the main looper each round so posted
     * work and results are delivered.
     */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The next activity the given one starts whose class or action is the given one (others are passed over). */
    private static ShadowActivity.IntentForResult nextStarted(Activity activity, String classOrAction) throws InterruptedException {
        // A one-element array, because the lambda cannot assign to a local variable.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitUntil("started: " + classOrAction, () -> {
            ShadowActivity.IntentForResult next;
            // Every started activity taken from the queue is removed from it, including skipped
            // ones. The loop stops as soon as one matches, so later ones stay queued for the next
            // call.
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                Intent i = next.intent;
                // An intent matches either on its action (for example a chooser) or on its
                // component's class name.
                if (classOrAction.equals(i.getAction())
                        || (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity callee) {
        // The callee must have finished, or its result code and intent would not be final.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    private static void click(Activity activity, int id) {
        // Idling first clears the guard left by the last tap and runs any pending work before the
        // click.
        idle();
        activity.findViewById(id).performClick();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Laying out the spinner makes it report the new selection to its listener; setSelection
        // alone does not.
        PagesTest.layout(spinner);
        ShadowLooper.idleMainLooper();
    }

    /** The row's more button (which selects the row), then an item of its popup or of the more menu. */
    private static void rowMenu(MainActivity main, String title, int itemId) {
        idle();
        // The rows' more button selects the row; the menu item is then sent straight to
        // onOptionsItemSelected, which acts on that selected row.
        findRow(main, title).findViewById(R.id.btn_more).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
    }

    private static View findRow(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // Without layout the RecyclerView has no child views to search.
        PagesTest.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        // Only rows currently laid out are searched, so a title with no visible row fails here.
        throw new AssertionError("no row " + title);
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the title; contentEquals also
        // accepts styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A mail app: takes mailto: for one item and SEND / SEND_MULTIPLE of any type. */
    private static void installMailApp() {
        // Without a matching activity the app has nothing to send to; registering it in the shadow
        // package manager lets intent resolution find it.
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(MAIL_APP);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        pm.addIntentFilterForActivity(MAIL_APP, mailto);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addAction(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(MAIL_APP, send);
    }

    /** Taps the first app of the share screen's list. */
    private static void tapFirstApp(ShareActivity screen) {
        // The list of apps uses the same view id as the main screen's list, but it is looked up in
        // the share screen.
        RecyclerView apps = screen.findViewById(R.id.my_recycler_view);
        PagesTest.layout(apps);
        View first = apps.getChildAt(0);
        assertNotNull("no app offered", first);
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Touch events with 50 ms between down and up give a tap at the centre of the first row
        // through the list's touch handling.
        apps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        apps.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The save-to-storage screen from the row popup: chooses the folder, sets overwrite, confirms. */
    private static void saveToStorage(MainActivity main, String title, File folder, boolean overwrite) throws Exception {
        // The folder cannot be picked through the chooser dialog here, so the test checks that the
        // dialog appeared and then reports the folder the way it would.
        rowMenu(main, title, R.id.nav_save_to_storage);
        ShadowActivity.IntentForResult toScreen = nextStarted(main, SHARE_SCREEN);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, toScreen.intent).setup().get();
        click(screen, R.id.btnStorageFolder);
        ShadowLooper.idleMainLooper();
        FolderChooserDialog chooser = null;
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderChooserDialog) chooser = (FolderChooserDialog) f;
        }
        assertNotNull("the folder chooser is shown", chooser);
        screen.onFolderSelection(chooser, folder); // what the chooser reports for the chosen folder
        ((CheckBox) screen.findViewById(R.id.chkOverwrite)).setChecked(overwrite);
        // Counted before confirming, so the wait below can tell a new file (count grows) from an
        // overwrite (count unchanged).
        int before = folder.list().length;
        assertTrue("the confirm button is enabled", screen.findViewById(R.id.buttonConfirmSaveToStorage).isEnabled());
        click(screen, R.id.buttonConfirmSaveToStorage);
        // The share screen hands the save back to the main screen, which writes the file after
        // receiving the result.
        returnResult(main, toScreen, screen);
        waitUntil("a file is written", () -> overwrite ? folder.list().length == before : folder.list().length > before);
        ShadowLooper.idleMainLooper();
        // After the file appears the progress dialog may still be open; waiting for it to close
        // lets the next step start from an idle screen.
        waitUntil("the save finishes", () -> !hasProgress());
    }

    private static boolean hasProgress() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing MaterialDialog with a progress bar counts, so plain dialogs left over
        // from earlier steps do not.
        return d != null && d.isShowing() && d instanceof MaterialDialog && ((MaterialDialog) d).getProgressBar() != null;
    }

    private static List<String> sortedNames(File folder) {
        // folder.list() has no defined order, so names are sorted before comparison.
        List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
        java.util.Collections.sort(names);
        return names;
    }

    /** Opens the document from its row, then its PDF preview, and waits for the first PDF. */
    static PdfPreviewActivity openPreview(MainActivity main, String title) throws Exception {
        // Opening the document and then its PDF preview each start an activity that the test
        // builds itself from the recorded intent.
        idle();
        findRow(main, title).performClick();
        ShadowActivity.IntentForResult toDocument = nextStarted(main, DocumentActivity.class.getName());
        DocumentActivity document = Robolectric.buildActivity(DocumentActivity.class, toDocument.intent).setup().get();
        click(document, R.id.btn_convert_document);
        ShadowActivity.IntentForResult toPreview = nextStarted(document, PdfPreviewActivity.class.getName());
        PdfPreviewActivity preview = Robolectric.buildActivity(PdfPreviewActivity.class, toPreview.intent).setup().get();
        // The first PDF is written in the background, so the method returns only after the titled
        // file exists with content.
        waitUntil("the PDF is shown", () -> shownPdf(preview) != null);
        return preview;
    }

    /** The PDF the preview shows: the file named by its title, in the share folders. */
    private static File shownPdf(PdfPreviewActivity preview) {
        // The title is the file name. Before it ends in .pdf, or while the share root has no
        // subfolders, null means no PDF is shown yet.
        String name = ((TextView) preview.findViewById(R.id.txtPdfTitle)).getText().toString();
        File[] folders = FileUtil.pathForRootShareFolder().listFiles();
        if (folders == null || !name.endsWith(".pdf")) return null;
        for (File f : folders) {
            File pdf = new File(f, name);
            // The first non-empty file with that name in any subfolder counts; an empty file is
            // still being written.
            if (pdf.exists() && pdf.length() > 0) return pdf;
        }
        return null;
    }

    private static byte[] read(Uri uri) throws IOException {
        // Opening through the content resolver reads FileProvider URIs the way a receiving app
        // would.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static long firstImageLength(File pdfFile) throws IOException {
        try (PDDocument pdf = Loader.loadPDF(pdfFile)) {
            PDResources resources = pdf.getPage(0).getResources();
            // The first XObject of the first page is taken as its image.
            COSName name = resources.getXObjectNames().iterator().next();
            // getLength is the stored, encoded stream length, so it reflects the image's
            // compression quality.
            return ((PDImageXObject) resources.getXObject(name)).getCOSObject().getLength();
        }
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** x, y, width and height of each image drawn on the page, in points. */
    private static List<float[]> imageBoxes(PDPage page) throws IOException {
        // Each image drawn is recorded as x, y, width and height in page points, with y measured
        // up from the bottom edge.
        List<float[]> boxes = new ArrayList<>();
        // Only the operators that change the transformation matrix are registered; all others are
        // ignored, which is enough to follow where images are placed.
        PDFStreamEngine engine = new PDFStreamEngine() {
            {
                // cm concatenates onto the current matrix, q and Q save and restore it, and Tm
                // sets the text matrix.
                addOperator(new Concatenate(this));
                addOperator(new Save(this));
                addOperator(new Restore(this));
                addOperator(new SetMatrix(this));
            }

            @Override
            protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                // Do draws an XObject into the unit square, so the current matrix's translation is
                // its lower-left corner and its scale is its width and height, provided it is not
                // rotated.
                if ("Do".equals(operator.getName())) {
                    Matrix m = getGraphicsState().getCurrentTransformationMatrix();
                    boxes.add(new float[]{m.getTranslateX(), m.getTranslateY(), m.getScalingFactorX(), m.getScalingFactorY()});
                } else {
                    super.processOperator(operator, operands);
                }
            }
        };
        engine.processPage(page);
        return boxes;
    }

    /**
     * The device's print service: records the document adapters handed to this activity's PrintManager, and
     * turns on a network (the app prints only with one).
     */
    private static List<Object> fakePrintService(Activity activity) throws Exception {
        // Turning on Wi-Fi in the shadow connectivity state lets the app go ahead with printing.
        SyncTest.network(NetworkCapabilities.TRANSPORT_WIFI);
        List<Object> adapters = new ArrayList<>();
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // IPrintManager is not part of the public SDK, so it is loaded by name through
        // PrintManager's class loader.
        Class<?> service = Class.forName("android.print.IPrintManager", true, PrintManager.class.getClassLoader());
        // The proxy stands in for the system print service and records the adapter of each print
        // call. Every other method returns false, 0 or null according to its return type, so no
        // call throws.
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (p, method, args) -> {
            if (method.getName().equals("print")) {
                // The second argument of print wraps the document adapter; mDocumentAdapter is the
                // app's own PrintDocumentAdapter inside it.
                adapters.add(ReflectionHelpers.getField(args[1], "mDocumentAdapter"));
            }
            Class<?> r = method.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
        });
        // Replacing mService routes this manager's print call to the proxy.
        ReflectionHelpers.setField(printManager, "mService", proxy);
        // On a device the manager an activity gets belongs to that activity; the host's does not.
        ReflectionHelpers.setField(printManager, "mContext", activity);
        return adapters;
    }

    /** Lays out and writes the print document as the print system does, and returns the written bytes. */
    private static byte[] printedBytes(Object adapterObject) throws Exception {
        // Calls onLayout and then onWrite, as the print system does.
        PrintDocumentAdapter adapter = (PrintDocumentAdapter) adapterObject;
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Null old attributes mark a first layout; default attributes and an empty bundle are
        // passed as the remaining arguments.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                        info[0] = i;
                    }
                }, new Bundle());
        // The layout callback must have run before onLayout returned, or this check fails.
        assertNotNull(info[0]);
        File out = File.createTempFile("print", ".pdf");
        boolean[] done = new boolean[1];
        // The descriptor is closed by the try block before the file is read, so all written bytes
        // are on disk.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            done[0] = true;
                        }
                    });
        }
        // Like layout, the write must report completion before onWrite returns.
        assertTrue(done[0]);
        return Files.readAllBytes(out.toPath());
    }
}
