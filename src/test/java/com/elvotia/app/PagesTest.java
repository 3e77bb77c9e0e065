/*
 * Drives the app's ways of adding pages end to end under Robolectric: in-app and system camera,
 * gallery picker, images shared from another app, PDF and image import, and the batch dialog, then
 * the page grid's reorder, rename, copy, move, delete and trash restore. Each test starts from the
 * main screen, builds each next activity from the intent the previous one started, and hands
 * results back by hand with receiveResult, in the order the screens run. Outcomes are checked in
 * the database through pages() and docOf(), not only on screen. Static singletons are reset before
 * each test, and changed settings are put back after it.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.trash.MainTrashActivity;
import com.elvotia.app.activity.MoveCopyActivity;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.syrivo.document.scanner.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Issue 5: adding pages (camera, gallery, import, batch) and the page grid, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Reflection is needed because these are private static fields; a renamed field makes
     * getDeclaredField throw and every test fail in setup.
     */
    @Before
    public void newDevice() throws Exception {
        // Each test is a new device with new folders, but the settings, the storage and FileProvider keep the folders
        // of the test that first used them: let them start afresh, as in a new app process.
        forget(PSSettings.class, "sharedInstance");
        forget(PSStorage.class, "defaultPSStorage");
        // sCache is a static map that is emptied in place; the field itself is not replaced.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void forget(Class<?> singleton, String field) throws Exception {
        // set(null, null) works because the field is static: the first null is the missing
        // receiver, the second is the new value.
        Field f = singleton.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void restoreSettings() {
        // the settings object outlives a test: put back the defaults these tests change
        System.clearProperty("fotoapparat.picture");
        PSSettings settings = PSSettings.sharedInstance();
        // Each value here is one that a test below changes: the camera choice, the flash, the
        // picture size, and the three batch choices.
        settings.useInAppCamera = true;
        settings.defaultCameraFlashType = PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff;
        settings.selectCustomCameraPictureResWidth = 1800;
        settings.selectCustomCameraPictureResHeight = 1800;
        settings.defaultBatchCrop = true;
        settings.defaultBatchFilter = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
        settings.defaultColorMode = PSGlobal.PSColorType.kPSColorTypeColor;
        // newDevice drops this instance before the next test, so the defaults are saved as well as
        // set.
        settings.save();
    }

    // ---------------------------------------------------------------------------------------------- jobs

    /** Job 1: in-app camera, single shot with the flash, zoom and picture-size controls; the page goes to crop. */
    @Test
    public void inAppCameraSingleShotBecomesPageAndGoesToCrop() throws Exception {
        // a PDF size chosen in the preview first ("Smallest", the fourth chip)
        DocumentModel letter = PersistenceService.sharedInstance().persistNewDocument("Letter", null);
        // The preview is opened on a document that has a page; its only job here is to pick a PDF
        // size before the camera flow starts.
        PersistenceTest.addPage(letter, Color.GRAY);
        RecyclerView chips = ExportTest.openPreview(AppStart.startApp(), "Letter").findViewById(R.id.recycler_pdf_size);
        layout(chips);
        // Child 3 is the fourth chip; the marked-rows check below then shows that this choice does
        // not mark a camera picture size.
        click(chips.getChildAt(3));
        DocumentActivity doc = newDocumentFromCamera();
        CameraActivity cam = openCamera(doc);

        View torch = cam.findViewById(R.id.btnTorch);
        assertEquals(View.VISIBLE, torch.getVisibility());
        click(torch);
        // The flash starts at Off, the default restoreSettings saves, so a single tap is expected
        // to give Auto.
        assertEquals(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeAuto, PSSettings.sharedInstance().defaultCameraFlashType);

        SeekBar zoom = cam.findViewById(R.id.zoomSeekBar);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // The listener is called directly, as a drag would call it; a progress of 50 is expected
        // to show as zoom 0.5 in the camera log.
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 50, true);
        assertTrue(logged("Zoom: 0.5"));

        RecyclerView sizes = cam.findViewById(R.id.recycler_resolusion);
        layout(sizes);
        // Child 1 is the second row of the list; row 0 holds some other size.
        assertEquals("3264 X 2448", ((TextView) sizes.getChildAt(1).findViewById(R.id.txtResolution)).getText().toString());
        // only the saved picture size is marked: 1800 x 1800 is none of the camera's, and the PDF size moves nothing
        assertEquals("[]", markedRows(sizes).toString());
        // Picking row 1 saves its width as the default and moves the mark to that row only.
        click(sizes.getChildAt(1));
        assertEquals(3264, PSSettings.sharedInstance().selectCustomCameraPictureResWidth);
        assertEquals("[1]", markedRows(sizes).toString());
        assertTrue(logged("picture size Resolution(width=3264, height=2448)"));

        click(cam.findViewById(R.id.capture));
        waitFor(() -> cam.isFinishing());
        // The camera's result must be passed on by hand, because activities built separately do
        // not send results to each other.
        Intent result = shadowOf(cam).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        shadowOf(doc).receiveResult(cam.getIntent(), Activity.RESULT_OK, result);

        // A single shot gives one page that goes straight to the crop screen, with its original
        // and a thumbnail that decodes.
        ArrayList<Page> toCrop = startedProcessing(doc);
        assertEquals(1, toCrop.size());
        Page page = toCrop.get(0);
        assertTrue(page.absoluteOriginalImagePath().length() > 0);
        assertNotNull(BitmapFactory.decodeFile(page.absoluteThumbnailImagePath().getPath()));
        assertEquals(1, pages(docOf(doc)).size());
    }

    /** Job 2: the system camera gets a FileProvider uri; a file that is not an image cancels the page. */
    @Test
    public void systemCameraWritesThroughFileProviderAndNonImageCancels() throws Exception {
        // Saved so that the document screen, which reads the settings when it opens, takes the
        // system-camera path.
        PSSettings.sharedInstance().useInAppCamera = false;
        PSSettings.sharedInstance().save();
        // With no camera app on the device, nothing starts and the empty new document goes away.
        DocumentActivity none = newDocumentFromCamera();
        assertTrue(none.isFinishing());
        assertNull(docOf(none));

        // Registers an activity named camera.app.Capture for ACTION_IMAGE_CAPTURE, so the package
        // manager now resolves the intent that had no taker above.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, cameraApp);

        DocumentActivity doc = newDocumentFromCamera();
        DocumentModel document = docOf(doc);
        // The capture intent must carry an EXTRA_OUTPUT uri from the app's FileProvider, which the
        // camera app writes into.
        ShadowActivity.IntentForResult started = nextForResult(doc, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.syrivo.document.scanner.provider.new1", output.getAuthority());

        // The camera app writes something that is not a picture
        try (java.io.OutputStream out = doc.getContentResolver().openOutputStream(output)) {
            out.write("not a picture".getBytes());
        }
        // The data intent is null because, with EXTRA_OUTPUT set, the picture is read from the
        // given uri and not from the result.
        shadowOf(doc).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // After a failed system-camera shot the setting is expected to be back on the in-app
        // camera.
        assertTrue(PSSettings.sharedInstance().useInAppCamera);
        assertTrue(doc.isFinishing());
        // The new document must be gone from the database, not just hidden.
        assertNull(PSStorage.defaultStorage().dbService().selectPSDocument(document.documentID));
    }

    /** Job 3: the gallery picker lists the media store's albums and images; the picked images become pages. */
    @Test
    public void galleryPickerImagesBecomePages() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        dir.mkdirs();
        File a = writeJpeg(new File(dir, "a.jpg"), Color.RED);
        File b = writeJpeg(new File(dir, "b.jpg"), Color.BLUE);
        // Registers MediaStoreProvider under the media authority, so the app's queries and the
        // insertImage calls below reach its rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        insertImage(a, "Camera");
        insertImage(b, "Camera");

        MainActivity main = AppStart.startApp();
        click(main.findViewById(R.id.btn_gallery));
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult toPicker = nextForResult(doc, PickerActivity.class.getName());

        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, toPicker.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.picker_recycler_view);
        // Both images share the Camera bucket, so the album list has one row; waitFor is used
        // because the list fills in later.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        assertEquals("Camera", ((TextView) list.getChildAt(0).findViewById(R.id.album_name)).getText().toString());
        // A tap on the album replaces the list with its two images; both are tapped to select
        // them.
        list.getChildAt(0).performClick();
        layout(list);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        picker.findViewById(R.id.btn_picker_done).performClick();
        shadowOf(doc).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Choosing more than one image shows the batch dialog; confirming it starts processing.
        MaterialDialog batch = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(batch.getActionButton(DialogAction.POSITIVE));
        ArrayList<Page> toCrop = startedProcessing(doc);
        assertEquals(2, toCrop.size());
        List<Page> stored = pages(docOf(doc));
        assertEquals(2, stored.size());
        // Pages keep the pick order: red first, then blue.
        assertEquals(Color.RED, dominant(stored.get(0).absoluteOriginalImagePath()));
        assertEquals(Color.BLUE, dominant(stored.get(1).absoluteOriginalImagePath()));
    }

    /** Images shared from another app: the system hands them to the main screen, which makes a new document of them. */
    @Test
    public void imagesSharedFromAnotherAppBecomeANewDocument() throws Exception {
        AppStart.startApp(); // opened once before: the device and its all-files access are set up
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(com.elvotia.app.util.FileUtil.toUri(writeJpeg(new File(dir, "a.jpg"), Color.RED)));
        uris.add(com.elvotia.app.util.FileUtil.toUri(writeJpeg(new File(dir, "b.jpg"), Color.BLUE)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Checks that exactly one activity in the manifest takes multi-image JPEG shares; its
        // class name then makes the intent explicit.
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, receivers.size());
        send.setClassName(RuntimeEnvironment.getApplication(), receivers.get(0).activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        // The main screen is expected to start the document screen for a result, carrying the
        // shared images.
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, nextForResult(main, DocumentActivity.class.getName()).intent).setup().get();
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertEquals(2, startedProcessing(doc).size());
        List<Page> stored = pages(docOf(doc));
        assertEquals(2, stored.size());
        assertEquals(Color.BLUE, dominant(stored.get(1).absoluteOriginalImagePath()));

        // A shared file that cannot be read stops the loading: only the pages before it are kept and processed.
        uris.add(1, com.elvotia.app.util.FileUtil.toUri(new File(dir, "gone.jpg")));
        // Putting the extra again replaces the old list on the same intent.
        main = Robolectric.buildActivity(MainActivity.class, send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
        doc = Robolectric.buildActivity(DocumentActivity.class, nextForResult(main, DocumentActivity.class.getName()).intent).setup().get();
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertEquals(1, startedProcessing(doc).size());
        assertEquals(1, pages(docOf(doc)).size());
    }

    /** Job 4: import a password-protected PDF (one page per PDF page) and then an image file. */
    @Test
    public void importPdfAsksPasswordThenImportImage() throws Exception {
        MainActivity main = AppStart.startApp();
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_import));
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Import goes through a system chooser, answered below with a file uri as its data.
        ShadowActivity.IntentForResult chooser = nextForResult(doc, Intent.ACTION_CHOOSER);

        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Invoice.pdf");
        try (PDDocument pd = new PDDocument()) {
            pd.addPage(new PDPage(PDRectangle.A6));
            pd.addPage(new PDPage(PDRectangle.A6));
            // PDFBox's policy takes the owner password first and the user password second, so
            // "secret" opens the file.
            pd.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            pd.save(pdf);
        }
        shadowOf(doc).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(com.elvotia.app.util.FileUtil.toUri(pdf)));
        // The password prompt is the MaterialDialog that has an input box; waitFor covers the time
        // before the PDF is read.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText() != null);
        MaterialDialog password = (MaterialDialog) ShadowDialog.getLatestDialog();
        password.getInputEditText().setText("secret");
        password.getActionButton(DialogAction.POSITIVE).performClick();
        ArrayList<Page> fromPdf = startedProcessing(doc);
        assertEquals(2, fromPdf.size());
        // The document title comes from the file name, without the .pdf ending.
        assertEquals("Invoice", docOf(doc).documentTitle);
        // A6 is about 297.6 points wide; the expected width is twice its whole points, 2 × 297 =
        // 594 pixels, for both the result and the original image.
        assertEquals(2 * 297, BitmapFactory.decodeFile(fromPdf.get(0).absoluteResultImagePath().getPath()).getWidth());
        assertEquals(2 * 297, BitmapFactory.decodeFile(fromPdf.get(1).absoluteOriginalImagePath().getPath()).getWidth());

        doc.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_import));
        chooser = nextForResult(doc, Intent.ACTION_CHOOSER);
        File image = writeJpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg"), Color.GREEN);
        shadowOf(doc).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(com.elvotia.app.util.FileUtil.toUri(image)));
        ArrayList<Page> fromImage = startedProcessing(doc);
        assertEquals(1, fromImage.size());
        // The image is added to the same document: two PDF pages plus one image make three.
        assertEquals(3, pages(docOf(doc)).size());
        assertEquals(Color.GREEN, dominant(fromImage.get(0).absoluteOriginalImagePath()));
    }

    /** Jobs 1 and 5: multi-page capture opens the batch dialog; its choices are saved and the batch writes each page. */
    @Test
    public void multiShotBatchDialogSavesChoicesAndBatchWritesPages() throws Exception {
        DocumentActivity doc = newDocumentFromCamera();
        CameraActivity cam = openCamera(doc);
        // captureMode switches to multi-shot, so each capture raises the counter and the camera
        // stays open.
        click(cam.findViewById(R.id.captureMode));
        TextView counter = cam.findViewById(R.id.captureCounter);
        click(cam.findViewById(R.id.capture));
        waitFor(() -> "1".contentEquals(counter.getText()));
        click(cam.findViewById(R.id.capture));
        waitFor(() -> "2".contentEquals(counter.getText()));
        click(cam.findViewById(R.id.captureDone));
        // The camera's own result code is passed on here, not a fixed RESULT_OK.
        shadowOf(doc).receiveResult(cam.getIntent(), shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());

        MaterialDialog batch = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(batch.isShowing());
        ((CheckBox) batch.getCustomView().findViewById(R.id.chkCrop)).setChecked(false);
        ((Spinner) batch.getCustomView().findViewById(R.id.spinFilter)).setSelection(0);
        ((Spinner) batch.getCustomView().findViewById(R.id.spinColorMode)).setSelection(1);
        click(batch.getActionButton(DialogAction.POSITIVE));
        assertFalse(PSSettings.sharedInstance().defaultBatchCrop);
        // Filter row 0 is expected to map to kPSEnhanceTypeOriginal.
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal, PSSettings.sharedInstance().defaultBatchFilter);
        assertEquals(PSGlobal.PSColorType.values()[1], PSSettings.sharedInstance().defaultColorMode);

        DocumentModel document = docOf(doc);
        // The batch runs after the dialog closes, so both pages are polled until each reports
        // isProcessCompleted.
        waitFor(() -> {
            List<Page> p = pages(document);
            return p.size() == 2 && p.get(0).isProcessCompleted && p.get(1).isProcessCompleted;
        });
        for (Page page : pages(document)) {
            Bitmap result = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
            int c = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
            // The check expects equal red, green and blue at the centre of each written result.
            assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
            assertNotNull(BitmapFactory.decodeFile(page.absoluteThumbnailImagePath().getPath()));
        }
    }

    /** Job 6: the grid shows the pages in order; a drag reorders them for good; the title renames the document. */
    @Test
    public void pageGridShowsPagesReorderByDragAndRename() throws Exception {
        DocumentModel document = PersistenceService.sharedInstance().persistNewDocument("Letters", null);
        Page first = PersistenceTest.addPage(document, Color.RED);
        Page second = PersistenceTest.addPage(document, Color.GREEN);
        Page third = PersistenceTest.addPage(document, Color.BLUE);
        DocumentActivity doc = openDocumentFromRow("Letters");

        RecyclerView grid = doc.findViewById(R.id.my_recycler_view);
        layout(grid);
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Labels are zero-padded two-digit numbers: 01, 02, 03.
            assertEquals(String.format("%02d", i + 1), ((TextView) grid.getChildAt(i).findViewById(R.id.textViewPageIndex)).getText().toString());
        }

        // Dragging the first tile past the third gives second, third, first, and the test reads
        // this new order back from the database.
        drag(grid, grid.getChildAt(0), grid.getChildAt(2));
        List<Page> order = pages(document);
        assertEquals(second.pageID, order.get(0).pageID);
        assertEquals(third.pageID, order.get(1).pageID);
        assertEquals(first.pageID, order.get(2).pageID);

        doc.onBackPressed(); // leave the selection the long press opened
        click(doc.findViewById(R.id.txtDocumentTitle));
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("Old letters");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // Checked in both the database and the title view, so the rename must reach both.
        assertEquals("Old letters", PSStorage.defaultStorage().dbService().selectPSDocument(document.documentID).documentTitle);
        assertEquals("Old letters", ((TextView) doc.findViewById(R.id.txtDocumentTitle)).getText().toString());
    }

    /** Job 6: select pages, copy and move them to another document, delete the rest to the trash; the empty document closes. */
    @Test
    public void selectCopyMoveAndDeletePages() throws Exception {
        DocumentModel target = PersistenceService.sharedInstance().persistNewDocument("Archive", null);
        PersistenceTest.addPage(target, Color.WHITE); // the lists show documents that have pages
        DocumentModel document = PersistenceService.sharedInstance().persistNewDocument("Bills", null);
        Page red = PersistenceTest.addPage(document, Color.RED);
        Page green = PersistenceTest.addPage(document, Color.GREEN);
        DocumentActivity doc = openDocumentFromRow("Bills");
        RecyclerView grid = doc.findViewById(R.id.my_recycler_view);

        // copy the first page into Archive: the screen then shows Archive
        doc.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_select));
        layout(grid);
        click(grid.getChildAt(0).findViewById(R.id.container));
        click(doc.findViewById(R.id.btn_copy));
        pickTarget(doc, "Archive");
        // A copy leaves Bills at two pages while Archive goes from one page to two.
        waitFor(() -> pages(target).size() == 2);
        assertEquals(2, pages(document).size());
        waitFor(() -> "Archive".contentEquals(((TextView) doc.findViewById(R.id.txtDocumentTitle)).getText()));

        // back in Bills, move the green page to Archive
        DocumentActivity bills = openDocumentFromRow("Bills");
        grid = bills.findViewById(R.id.my_recycler_view);
        bills.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_select));
        layout(grid);
        click(grid.getChildAt(1).findViewById(R.id.container));
        click(bills.findViewById(R.id.btn_move_page));
        pickTarget(bills, "Archive");
        waitFor(() -> pages(target).size() == 3);
        // Moved pages are added at the end: the green page is third in Archive, and Bills keeps
        // one page.
        assertEquals(green.pageID, pages(target).get(2).pageID);
        assertEquals(1, pages(document).size());

        // delete the last page of Bills: it goes to the trash and the emptied document closes
        DocumentActivity last = openDocumentFromRow("Bills");
        grid = last.findViewById(R.id.my_recycler_view);
        last.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_select));
        layout(grid);
        click(grid.getChildAt(0).findViewById(R.id.container));
        click(last.findViewById(R.id.btn_delete));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // Deleting the only page empties Bills, so its screen is expected to close.
        waitFor(last::isFinishing);
        // The page is kept with trash status, not removed.
        assertEquals(1, PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusTrash).size());
        assertEquals(red.pageID, PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusTrash).get(0).pageID);

        // the trash lists the document's page, and restoring brings the document back with it
        MainActivity main = AppStart.startApp();
        // A document with no normal pages drops out of the main list.
        assertFalse(AppStart.describe(main).toString().contains("Bills"));
        MainTrashActivity trash = TrashTest.openTrash(main);
        assertEquals("[Bills 1]", TrashTest.rows(trash, "Bills").toString());
        TrashTest.click(trash, R.id.action_select);
        TrashTest.tapRow(trash, "Bills");
        TrashTest.click(trash, R.id.action_restore);
        TrashTest.confirm();
        waitFor(() -> TrashTest.rows(trash, "Bills").isEmpty());
        TrashTest.closeTrash(main, trash);
        assertTrue(AppStart.describe(main).toString().contains("Bills"));
        // After the restore, the red page is again the document's first normal page.
        assertEquals(red.pageID, pages(document).get(0).pageID);
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** A stand-in media store ("media" authority): rows inserted by the test, answered to any image query. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insert order; a row's position plus one becomes its _ID.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is taken before the add, so the first insert gets id 1 and its uri ends in 1,
            // the same number as the new size.
            values.put(MediaStore.Images.Media._ID, rows.size() + 1);
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as image/jpeg.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * BUCKET_ID is the bucket name's hash, so images given the same album name share an album.
     */
    private static void insertImage(File file, String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        // DATE_MODIFIED is in seconds, so the file's millisecond time is divided by 1000.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Main screen, camera button: a new document whose screen starts the camera. */
    private static DocumentActivity newDocumentFromCamera() throws Exception {
        MainActivity main = AppStart.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // The camera permission is granted first, so the camera screen opens without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("fotoapparat.picture", writeJpeg(new File(app.getCacheDir(), "shot.jpg"), Color.WHITE).getPath());
        click(main.findViewById(R.id.btn_camera));
        Intent next = shadowOf(main).getNextStartedActivity();
        // The camera button must open the document screen first; that screen starts the camera
        // itself.
        assertEquals(DocumentActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DocumentActivity.class, next).setup().get();
    }

    private static CameraActivity openCamera(DocumentActivity doc) {
        Intent intent = nextForResult(doc, CameraActivity.class.getName()).intent;
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The 200 ms idle lets the camera start; the torch button becoming visible is then taken
        // as the sign it is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> cam.findViewById(R.id.btnTorch).getVisibility() == View.VISIBLE);
        return cam;
    }

    /** Main screen, tap on the document's row. */
    private static DocumentActivity openDocumentFromRow(String title) {
        MainActivity main = AppStart.startApp();
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by a substring of their visible text, and the first match wins.
            if (AppStartTexts.of(list.getChildAt(i)).contains(title)) {
                click(list.getChildAt(i));
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(DocumentActivity.class.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(DocumentActivity.class, next).setup().get();
            }
        }
        // Throws when no laid-out row holds the title, which includes rows below the 1920-pixel
        // layout.
        throw new AssertionError("no row " + title);
    }

    private static void pickTarget(DocumentActivity doc, String title) {
        ShadowActivity.IntentForResult started = nextForResult(doc, MoveCopyActivity.class.getName());
        MoveCopyActivity picker = Robolectric.buildActivity(MoveCopyActivity.class, started.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.my_recycler_view);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // With no matching row nothing is clicked, and the finishing check below then decides.
            if (AppStartTexts.of(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are passed back, so a cancelled pick reaches the
        // document screen as a cancel.
        shadowOf(doc).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The next activity the screen started for a result with this class name or action (earlier starts are skipped). */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity, String classOrAction) {
        ShadowActivity.IntentForResult next;
        // Each start is taken off the queue as it is read, so skipped starts are lost for any
        // later search.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Matches on the intent's action or on its component's class name, so one helper
            // serves both system intents and the app's own screens.
            if (classOrAction.equals(next.intent.getAction()) || (next.intent.getComponent() != null
                    && classOrAction.equals(next.intent.getComponent().getClassName()))) {
                return next;
            }
        }
        // Reached when the queue runs out with no match.
        throw new AssertionError("not started: " + classOrAction);
    }

    /** The pages the processing (crop) screen was started with, once the work before it is done. */
    private static ArrayList<Page> startedProcessing(DocumentActivity doc) {
        // A one-element array holds the result, because a lambda can only use effectively final
        // locals.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Each poll takes one start off the queue; starts of other screens are dropped.
            ShadowActivity.IntentForResult next = shadowOf(doc).getNextStartedActivityForResult();
            if (next != null && ImageProcessingActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Bundle bundle = started[0].intent.getBundleExtra("bundle");
        // The pages travel in a bundle extra named bundle, under the key PageList.
        return bundle.getParcelableArrayList("PageList");
    }

    /** Long press on from, then move the finger over to. */
    private static void drag(RecyclerView grid, View from, View to) {
        long down = SystemClock.uptimeMillis();
        // The finger starts at the centre of the from tile.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        // a little past the middle of the target, as a finger does to push it aside
        float tx = x + 1.25f * (to.getLeft() - from.getLeft()), ty = y + 1.25f * (to.getTop() - from.getTop());
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for 600 ms is meant to turn the touch into a long press before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int i = 1; i <= 10; i++) {
            long t = SystemClock.uptimeMillis();
            // Ten equal steps along a straight line, each followed by a layout and 20 ms of looper
            // time.
            grid.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            layout(grid);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        long t = SystemClock.uptimeMillis();
        // The finger lifts at the end point; the 500 ms idle and the layout let the grid settle
        // before the order is read.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, tx, ty, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layout(grid);
    }

    private static List<Page> pages(DocumentModel document) {
        // Only pages with normal status are returned; trashed pages are left out.
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    private static DocumentModel docOf(DocumentActivity doc) {
        // The document id comes from the screen's launch intent, and the database is then read
        // again, so a deleted document gives null.
        Bundle bundle = doc.getIntent().getBundleExtra("bundle");
        DocumentModel document = bundle.getParcelable("document");
        return PSStorage.defaultStorage().dbService().selectPSDocument(document.documentID);
    }

    /** A tap, a little after the last one (the screens ignore taps within a second of each other). */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        // Idling after the tap runs the work the click posted.
        ShadowLooper.idleMainLooper();
    }

    /** The rows of the camera's picture-size list shown as the chosen one (green). */
    private static List<Integer> markedRows(RecyclerView sizes) {
        layout(sizes);
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < sizes.getChildCount(); i++) {
            TextView row = sizes.getChildAt(i).findViewById(R.id.txtResolution);
            // A row counts as marked when its text colour equals the app's green.
            if (row.getCurrentTextColor() == sizes.getContext().getColor(R.color.green)) marked.add(i);
        }
        return marked;
    }

    static void layout(View view) {
        // The fixed 1080 by 1920 size decides which rows a RecyclerView creates, so child counts
        // cover only rows that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static boolean logged(String text) {
        // Only messages under the Fotoapparat tag are searched, matching by substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fotoapparat")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 500 rounds of 20 ms, about ten seconds of real time, idling the main looper
            // each round so posted work runs while background threads go on.
            for (int i = 0; i < 500; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition becomes an AssertionError with that exception as
            // its cause.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /** A page-like picture: a light sheet on a dark table, with a colour band when color is not white. */
    private static File writeJpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The sheet covers 60..340 by 40..260, so the centre (200, 150) that dominant() reads
        // always lies on the chosen colour.
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(60, 40, 340, 260, paint);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 shifts colours a little, which is why dominant() snaps each
            // channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The colour at the middle of the picture, snapped to pure red, green, blue or white. */
    private static int dominant(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel above 128 becomes 255, and any other value 0; for example (250, 8, 3) reads
        // as pure red.
        return Color.rgb(Color.red(c) > 128 ? 255 : 0, Color.green(c) > 128 ? 255 : 0, Color.blue(c) > 128 ? 255 : 0);
    }

    /** The visible text of a row, joined. */
    private static class AppStartTexts {
        static String of(View view) {
            // Hidden views add nothing, so hidden text can never match a title.
            if (view.getVisibility() != View.VISIBLE) {
                return "";
            }
            if (view instanceof TextView) {
                // Each text ends with "|", so texts from neighbouring views do not run together.
                return ((TextView) view).getText() + "|";
            }
            StringBuilder sb = new StringBuilder();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    // Children are visited depth-first in order, so the joined string follows the
                    // layout order.
                    sb.append(of(((android.view.ViewGroup) view).getChildAt(i)));
                }
            }
            return sb.toString();
        }
    }
}
