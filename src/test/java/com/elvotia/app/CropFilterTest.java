/*
 * Robolectric tests that drive the image-processing screen from a capture to a saved page. Each
 * test first calls AppStart.startApp, then stores a synthetic 800 x 600 photo as a new page and
 * opens ImageProcessingActivity with the intent a capture produces. The tests wait for the
 * screen's background work (border detection, filtering, saving) before they tap buttons, drag
 * handles and check both the views and what reached the database and disk. The helpers poll the
 * main looper until a condition holds and advance its clock past the one-second tap guards. They
 * also map original-photo pixels to crop-view coordinates, so every expectation can be written in
 * photo pixels.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.activity.CropFragment;
import com.elvotia.app.activity.EditDocumentFilterFragment;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.ShowDocumentActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.Point;
import com.elvotia.app.model.Rect;
import com.elvotia.app.util.ImageViewUtil;
import com.syrivo.document.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CropFilterTest {

    // A light page, top-left, top-right, bottom-left, bottom-right, on a dark desk (800 x 600 photo).
    private static final float[] CORNERS = {140, 80, 660, 120, 100, 520, 700, 500};

    /** A captured page as DocumentActivity gets it: original image and row, not processed yet. */
    private static Page capturePage() throws Exception {
        // Creates the page the same way a capture does: a document row, then a page whose paths
        // are known, then the JPEG written to the page's original path, and only then the confirm
        // step.
        PersistenceService service = PersistenceService.sharedInstance();
        DocumentModel doc = service.persistNewDocument("Scan", null);
        Page page = service.prepareToPersistPage(doc);
        try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
            // Quality 95 keeps JPEG artefacts small, so border detection lands within the
            // few-pixel tolerances the tests allow.
            photo().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        service.confirmedToPersistPage(page);
        return page;
    }

    private static Bitmap photo() {
        // Every test uses the same photo, so CORNERS can serve as the expected border throughout.
        return PSOpenCVTest.photo(800, 600, CORNERS);
    }

    /** The intent DocumentActivity.startImageProcessingActivity builds after a capture. */
    private static ImageProcessingActivity openProcessing(Page page, boolean newCapture) {
        // The extras mirror the capture path: a one-page "PageList" and the "newCapture" flag,
        // both inside a Bundle under "bundle".
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(page);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageProcessingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("PageList", pages);
        bundle.putBoolean("newCapture", newCapture);
        intent.putExtra("bundle", bundle);
        // setup() takes the activity through create, start, resume and visible, so fragments are
        // attached and detection has started by the time this returns.
        return Robolectric.buildActivity(ImageProcessingActivity.class, intent).setup().get();
    }

    /**
     * Polls for at most 300 rounds of 20 ms (about six seconds). Each round idles the main looper
     * so that results posted from worker threads are delivered. A final idle after the loop runs
     * anything posted in the last round before the assertion.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(what, done.getAsBoolean());
    }

    /** A user's tap: taps closer than a second apart are dropped by the screens. */
    private static void tap(Activity activity, int id) {
        // Advancing the looper clock by 1.1 s puts every tap outside the previous tap's one-second
        // window, so the screen does not drop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View button = activity.findViewById(id);
        // A hidden or disabled button still accepts performClick, so this check keeps a test from
        // passing on a control the user could not reach.
        assertTrue("button shown and enabled", button.isShown() && button.isEnabled());
        // performClick returns true only when a click listener actually ran.
        assertTrue(button.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static CropFragment cropFragment(ImageProcessingActivity activity) {
        // The two steps are fragments found by tag, so either lookup returns null while that step
        // is not attached.
        return (CropFragment) activity.getSupportFragmentManager().findFragmentByTag("cropFragment");
    }

    private static EditDocumentFilterFragment filterFragment(ImageProcessingActivity activity) {
        return (EditDocumentFilterFragment) activity.getSupportFragmentManager().findFragmentByTag("filterFragment");
    }

    /** Crop step with the detected border shown. */
    private static CropFragment.PageAdjustView detected(ImageProcessingActivity activity) throws InterruptedException {
        // hasDetectedInfo alone is not enough: the window also has to accept touches again, or the
        // taps and drags that follow would reach a screen that is still busy.
        waitFor("border detected", () -> cropFragment(activity) != null && cropFragment(activity).pageAdjustView != null
                && cropFragment(activity).pageAdjustView.hasDetectedInfo && touchable(activity));
        return cropFragment(activity).pageAdjustView;
    }

    /** The screen takes touches again once its work is done. */
    private static boolean touchable(Activity activity) {
        // The screen sets FLAG_NOT_TOUCHABLE while it works; a zero bit means input is accepted
        // again.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** Filter step with the estimated filter applied. */
    private static EditDocumentFilterFragment filtered(ImageProcessingActivity activity) throws InterruptedException {
        // The bottom filter toolbar must be visible and the window touchable as well as have a
        // result bitmap; the bitmap alone could be set before the step is ready for the next tap.
        waitFor("filter applied", () -> filterFragment(activity) != null && filterFragment(activity).resultImage != null
                && activity.findViewById(R.id.toolbar_filter_bottom).getVisibility() == View.VISIBLE && touchable(activity));
        return filterFragment(activity);
    }

    /** Where a point of the original image shows in the crop view. */
    private static float[] onScreen(CropFragment.PageAdjustView view, float x, float y) {
        // Scales a photo pixel into the view's image coordinates with imageScale, then lets
        // ImageViewUtil place it in view coordinates. For example, with imageScale 0.5, photo x
        // 140 becomes image x 70 before that mapping.
        return ImageViewUtil.getViewCoordinate(view, x * view.imageScale, y * view.imageScale);
    }

    private static Point[] storedCorners(CropFragment.PageAdjustView view) {
        // Same order as CORNERS and as the stored rectangle (top-left, top-right, bottom-left,
        // bottom-right), so indices can be compared directly.
        return new Point[]{view.cornerTopLeft, view.cornerTopRight, view.cornerBottomLeft, view.cornerBottomRight};
    }

    /** Stored corners (original pixels) from index `from` on stay where they were. */
    private static void assertCornersKept(String what, Point[] before, CropFragment.PageAdjustView view, int from) {
        // Compares in original pixels with a tolerance of 0.05, so any recomputation of an unmoved
        // corner counts as a change. Passing from = 1 skips index 0, the top-left corner, after
        // that corner was dragged.
        Point[] now = storedCorners(view);
        for (int i = from; i < 4; i++) {
            assertNear(what + " corner " + i + " x", before[i].x, now[i].x, 0.05f);
            assertNear(what + " corner " + i + " y", before[i].y, now[i].y, 0.05f);
        }
    }

    /** Drags with one finger; returns the last frame drawn while the finger was down. */
    private static Bitmap drag(View view, float x, float y, float dx, float dy) {
        // All events share one down time, with event times 10 ms apart. The move reaches the
        // target in two halves, so the view sees intermediate movement rather than a jump.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        // Frames drawn while the finger is down (the first one captures the magnifier's picture).
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing before ACTION_UP is what captures the frame with the finger still down; the
        // magnifier only appears during a drag.
        view.draw(new Canvas(frame));
        view.draw(new Canvas(frame));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Work posted by the view on release (such as converting the handles back to original
        // pixels) runs here, before the caller asserts.
        ShadowLooper.idleMainLooper();
        return frame;
    }

    private static void assertNear(String what, float expected, float actual, float delta) {
        assertEquals(what, expected, actual, delta);
    }

    /**
     * Checks the border found on entry in two places: the process info stored for the page, and
     * the handles and outline drawn in the crop view.
     */
    @Test
    public void borderDetectionOnEntryStoresAndShowsTheQuadrilateral() throws Exception {
        AppStart.startApp();
        Page page = capturePage();
        ImageProcessingActivity activity = openProcessing(page, true);
        CropFragment.PageAdjustView view = detected(activity);

        // process.info on disk holds the corners (original pixels) and the edge lines.
        DocumentProcessInfoModel info = PSStorage.defaultStorage().dbService().selectPageByID(page.pageID).getDocumentProcessInfo();
        // Each stored coordinate must lie within 6 photo pixels of the corner drawn into the
        // photo. The x and y values are interleaved in the same order as CORNERS.
        Rect r = info.userSelectRect;
        float[] found = {r.topLeft.x, r.topLeft.y, r.topRight.x, r.topRight.y, r.bottomLeft.x, r.bottomLeft.y, r.bottomRight.x, r.bottomRight.y};
        for (int i = 0; i < 8; i++) {
            assertNear("corner coordinate " + i, CORNERS[i], found[i], 6f);
        }
        // A detected border is stored as a user rectangle, not as the whole image, and the stored
        // width is the full 800-pixel photo width.
        assertFalse(info.fixToFitImage);
        assertEquals(800f, info.width, 0f);
        // Passes unless all four edge-line lists are empty, so at least one edge line must have
        // been kept.
        assertFalse(info.topLines.isEmpty() && info.leftLines.isEmpty() && info.bottomLines.isEmpty() && info.rightLines.isEmpty());

        // The handles sit on the page's corners on screen, and the outline is drawn.
        float[] tl = onScreen(view, CORNERS[0], CORNERS[1]);
        // Only the two diagonal corners are checked on screen; together they pin down both scale
        // and offset of the mapping.
        float[] br = onScreen(view, CORNERS[6], CORNERS[7]);
        assertNear("top-left handle x", tl[0], view.cornerTopLeftLayer.position.x, 4f);
        assertNear("top-left handle y", tl[1], view.cornerTopLeftLayer.position.y, 4f);
        assertNear("bottom-right handle x", br[0], view.cornerBottomRightLayer.position.x, 4f);
        assertNear("bottom-right handle y", br[1], view.cornerBottomRightLayer.position.y, 4f);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // The midpoint handle of the top edge lies on the outline itself, so its pixel must show
        // the outline's green, not the photo beneath it.
        int outline = shown.getPixel((int) view.midTopLayer.position.x, (int) view.midTopLayer.position.y);
        assertTrue("outline colour " + Integer.toHexString(outline), Color.green(outline) > 150 && Color.red(outline) < 150);
    }

    /**
     * Exercises the crop-step controls one after another on a single screen, with each check
     * reading the state the previous step left.
     */
    @Test
    public void cornersAndEdgesDragFullImageToggleAndRotateInCropStep() throws Exception {
        AppStart.startApp();
        ImageProcessingActivity activity = openProcessing(capturePage(), true);
        CropFragment.PageAdjustView view = detected(activity);
        // Screen pixels per photo pixel, measured across the full photo width. For example, if the
        // 800-pixel photo spans 400 screen pixels, perPixel is 0.5 and a 30-pixel drag equals 60
        // photo pixels.
        float perPixel = (onScreen(view, 800, 0)[0] - onScreen(view, 0, 0)[0]) / 800f;

        // Drag the top-left corner 30 px right and 20 px down: it lands there, in original pixels too.
        Point tl = view.cornerTopLeftLayer.position.clone();
        // Saved before the drag so that the three corners not dragged can be shown to stay put.
        Point[] beforeDrag = storedCorners(view);
        Bitmap frame = drag(view, tl.x, tl.y, 30, 20);
        // While a corner is dragged a magnifier ring shows at the top, on the side away from the finger.
        float ringCentre = 1.5f * view.getResources().getDisplayMetrics().density + view.magnifierRadius + 5;
        // ringCentre is the ring's centre distance from the top and right edges. Subtracting the
        // radius from the y value samples the top of the ring, where its green border is drawn.
        int ring = frame.getPixel((int) (view.getWidth() - ringCentre), (int) (ringCentre - view.magnifierRadius));
        assertTrue("magnifier ring " + Integer.toHexString(ring), Color.green(ring) > 150 && Color.red(ring) < 150);
        assertNear("dragged corner x", tl.x + 30, view.cornerTopLeftLayer.position.x, 1f);
        // The screen offset is converted back to photo pixels; the 8-pixel tolerance allows for
        // detection error in the starting corner.
        assertNear("stored corner x", CORNERS[0] + 30 / perPixel, view.cornerTopLeft.x, 8f);
        assertNear("stored corner y", CORNERS[1] + 20 / perPixel, view.cornerTopLeft.y, 8f);
        assertCornersKept("untouched", beforeDrag, view, 1);

        // Drag the bottom edge 20 px up: both bottom corners follow, sliding along the side edges.
        float bl = view.cornerBottomLeftLayer.position.y;
        // The y values are read before the edge drag so that each bottom corner's movement can be
        // measured on its own.
        float br = view.cornerBottomRightLayer.position.y;
        drag(view, view.midBottomLayer.position.x, view.midBottomLayer.position.y, 0, -20);
        assertNear("bottom-left corner", bl - 20, view.cornerBottomLeftLayer.position.y, 2f);
        assertNear("bottom-right corner", br - 20, view.cornerBottomRightLayer.position.y, 2f);
        Point adjusted = view.cornerTopLeftLayer.position.clone();
        // Both the on-screen and the stored positions are kept, so the test can show that toggling
        // full image and back loses neither.
        Point[] beforeToggle = storedCorners(view);

        // Full image: the handles go to the image's corners; back: the adjusted rectangle returns.
        tap(activity, R.id.btn_fullscreen);
        // In full-image mode the handles are placed on the photo's corners (0,0) and (800,600),
        // regardless of the detected border.
        assertEquals(PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage, view.selectMode());
        assertNear("full image left", onScreen(view, 0, 0)[0], view.cornerTopLeftLayer.position.x, 2f);
        assertNear("full image bottom", onScreen(view, 800, 600)[1], view.cornerBottomRightLayer.position.y, 2f);
        tap(activity, R.id.btn_fullscreen_exit);
        assertEquals(PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect, view.selectMode());
        assertNear("adjusted rect back x", adjusted.x, view.cornerTopLeftLayer.position.x, 2f);
        assertNear("adjusted rect back y", adjusted.y, view.cornerTopLeftLayer.position.y, 2f);
        // From index 0: all four stored corners, including the dragged one, must survive the round
        // trip.
        assertCornersKept("after full image on/off", beforeToggle, view, 0);

        // Rotate right turns the page a quarter to the right, rotate left back and on to 270.
        tap(activity, R.id.btn_rotate_right);
        // Both the stored angle and the view's own rotation are checked, so a turn that is
        // recorded but not shown would fail.
        assertEquals(90f, view.userRotateDegree, 0f);
        assertEquals(90f, view.getRotation(), 0f);
        tap(activity, R.id.btn_rotate_left);
        tap(activity, R.id.btn_rotate_left);
        // 90 minus two quarter turns is -90; the expected 270 means the angle is kept within 0 to
        // 360.
        assertEquals(270f, view.userRotateDegree, 0f);
        assertEquals(270f, view.getRotation(), 0f);
    }

    /**
     * Confirms the detected border and checks that the filter step shows the flattened page with
     * no desk left around it.
     */
    @Test
    public void applyCropFlattensTheChosenQuadrilateral() throws Exception {
        AppStart.startApp();
        ImageProcessingActivity activity = openProcessing(capturePage(), true);
        detected(activity);
        tap(activity, R.id.img_border_done);

        EditDocumentFilterFragment filter = filtered(activity);
        SubsamplingScaleImageView shown = activity.findViewById(R.id.filterImageView);
        // The expected 600 x 440 matches the longer side of each opposite pair in CORNERS: the
        // bottom edge is 700 - 100 = 600 and the left edge is 520 - 80 = 440.
        assertNear("flat width", 600, shown.getSWidth(), 6);
        assertNear("flat height", 440, shown.getSHeight(), 6);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_crop_bottom).getVisibility());
        // Only the page remains: no desk at the corners.
        Bitmap flat = filter.resultImage;
        // Samples 5 pixels in from each corner of the result; any of the dark desk left in the
        // crop would show up there.
        for (int[] at : new int[][]{{5, 5}, {flat.getWidth() - 5, 5}, {5, flat.getHeight() - 5}, {flat.getWidth() - 5, flat.getHeight() - 5}}) {
            int c = flat.getPixel(at[0], at[1]);
            assertTrue("light at " + at[0] + "," + at[1], Color.red(c) > 200 && Color.green(c) > 200);
        }
    }

    /**
     * Each filter tap starts new work, so the returned fragment is the one with the new result in
     * place.
     */
    private static EditDocumentFilterFragment tapFilter(ImageProcessingActivity activity, int id) throws InterruptedException {
        tap(activity, id);
        return filtered(activity);
    }

    /**
     * Walks the filter step through its automatic choice, every filter button, both colour modes,
     * rotation and the way back to crop.
     */
    @Test
    public void filterStepEstimatesFiltersRecoloursRotatesAndGoesBack() throws Exception {
        AppStart.startApp();
        ImageProcessingActivity activity = openProcessing(capturePage(), true);
        detected(activity);
        tap(activity, R.id.img_border_done);

        // A light page is estimated as a document and gets the default document filter.
        EditDocumentFilterFragment filter = filtered(activity);
        // Without any user choice, the estimate for the light page selects DocumentLevel2.
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2, filter.get_enhanceType());

        filter = tapFilter(activity, R.id.btn_filter_original);
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal, filter.get_enhanceType());
        // (300, 220) is near the centre of the flattened page, about 600 x 440, so the sample
        // falls on the page and not on an edge.
        int c = filter.resultImage.getPixel(300, 220);
        // The check needs red to exceed blue by at least 5, so an Original result that had dropped
        // its colour would fail it.
        assertTrue("page colour kept " + Integer.toHexString(c), Color.red(c) - Color.blue(c) >= 5);
        filter = tapFilter(activity, R.id.btn_filter_color_mode);
        assertEquals(PSGlobal.PSColorType.kPSColorTypeGrayScale, filter.get_colorType());
        c = filter.resultImage.getPixel(300, 220);
        // Greyscale means all three channels are equal at the sample point.
        assertTrue("grey " + Integer.toHexString(c), Color.red(c) == Color.blue(c) && Color.green(c) == Color.blue(c));
        filter = tapFilter(activity, R.id.btn_filter_lighten);
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten, filter.get_enhanceType());
        filter = tapFilter(activity, R.id.btn_filter_docs);
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1, filter.get_enhanceType());
        filter = tapFilter(activity, R.id.btn_filter_board);
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2, filter.get_enhanceType());
        // The colour-mode button toggles: the second tap returns from greyscale to colour.
        filter = tapFilter(activity, R.id.btn_filter_color_mode);
        assertEquals(PSGlobal.PSColorType.kPSColorTypeColor, filter.get_colorType());
        // The width is still that of the flattened page, so changing filters never redoes the
        // crop.
        assertNear("filtered width", 600, filter.resultImage.getWidth(), 6);

        SubsamplingScaleImageView shown = activity.findViewById(R.id.filterImageView);
        tap(activity, R.id.btn_filter_rotate_right);
        // Rotation in this step turns the displayed image through SubsamplingScaleImageView's
        // orientation, not through the view's rotation.
        assertEquals(90, shown.getOrientation());
        tap(activity, R.id.btn_filter_rotate_left);
        tap(activity, R.id.btn_filter_rotate_left);
        assertEquals(270, shown.getOrientation());
        // 90 - 90 - 90 wraps to 270. The turn is also written into the page's process info, which
        // is what the crop step reads when it returns.
        assertEquals(270f, filter.Page.getDocumentProcessInfo().userRotateDegree, 0f);

        // Back to crop: the crop step shows the page again with its border.
        tap(activity, R.id.btn_filter_back_to_crop);
        // Going back shows the crop step again; detected waits until the border is drawn and the
        // screen accepts touches.
        CropFragment.PageAdjustView view = detected(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_crop_bottom).getVisibility());
        assertEquals(270f, view.userRotateDegree, 0f);
        // The border is still at the photo's top-left corner, so returning to crop keeps the
        // stored rectangle rather than resetting it.
        assertNear("border kept", onScreen(view, CORNERS[0], CORNERS[1])[0], view.cornerTopLeftLayer.position.x, 4f);
    }

    /**
     * Saves with one quarter-turn and checks the result returned to the caller, the database row,
     * the result image, the thumbnail and the stored process info.
     */
    @Test
    public void saveStoresResultThumbnailProcessInfoAndRow() throws Exception {
        AppStart.startApp();
        Page page = capturePage();
        ImageProcessingActivity activity = openProcessing(page, true);
        detected(activity);
        tap(activity, R.id.img_border_done);
        filtered(activity);
        tap(activity, R.id.btn_filter_rotate_right);
        tap(activity, R.id.btn_filter_check);
        // Saving runs off the main thread; the screen finishes only once it is done, so
        // isFinishing marks completion.
        waitFor("screen closed", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Page returned = shadowOf(activity).getResultIntent().getBundleExtra("bundle").getParcelable("Page");
        // The caller gets the same page back, identified by pageID, inside the "bundle" extra.
        assertEquals(page.pageID, returned.pageID);

        Page stored = PSStorage.defaultStorage().dbService().selectPageByID(page.pageID);
        assertTrue(stored.isProcessCompleted);
        Bitmap result = BitmapFactory.decodeFile(stored.absoluteResultImagePath().getPath());
        // Saved turned a quarter to the right, as the filter step showed it.
        assertNear("result width", 440, result.getWidth(), 6);
        // The flat 600 x 440 page turned a quarter becomes 440 x 600.
        assertNear("result height", 600, result.getHeight(), 6);
        assertEquals(result.getWidth(), stored.resultImageWidth);
        Bitmap thumbnail = BitmapFactory.decodeFile(stored.absoluteThumbnailImagePath().getPath());
        // The thumbnail is smaller than the result, so only the aspect ratios are compared, within
        // 0.02.
        assertNear("thumbnail is the result's", (float) result.getHeight() / result.getWidth(),
                (float) thumbnail.getHeight() / thumbnail.getWidth(), 0.02f);
        DocumentProcessInfoModel info = stored.getDocumentProcessInfo();
        // No filter was tapped, so the stored filter is still the estimated DocumentLevel2.
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2, info.enhanceType);
        assertEquals(90f, info.userRotateDegree, 0f);
        // CORNERS[2] is the top-right x (660); the stored rectangle stays in photo pixels whatever
        // the rotation.
        assertNear("stored corner", CORNERS[2], info.userSelectRect.topRight.x, 6f);
    }

    /**
     * Backing out of a fresh capture must remove every trace of the page, both its row and its
     * original image file.
     */
    @Test
    public void backOnAFreshCaptureDiscardsTheNewPage() throws Exception {
        AppStart.startApp();
        Page page = capturePage();
        ImageProcessingActivity activity = openProcessing(page, true);
        detected(activity);
        tap(activity, R.id.img_border_back);
        waitFor("screen closed", activity::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // newCapture is handed back so the caller can tell a discarded capture from a cancelled
        // edit.
        assertTrue(shadowOf(activity).getResultIntent().getBundleExtra("bundle").getBoolean("newCapture"));
        assertNull(PSStorage.defaultStorage().dbService().selectPageByID(page.pageID));
        assertFalse(page.absoluteOriginalImagePath().exists());
    }

    @Test
    public void recropAStoredPageFromTheViewer() throws Exception {
        AppStart.startApp();
        Page page = capturePage();
        // Storing the uncropped photo as the final image gives the page a full 800 x 600 result
        // for the viewer to show before the re-crop.
        PersistenceService.sharedInstance().persistFinalImage(photo(), page);
        DBService db = PSStorage.defaultStorage().dbService();

        // The viewer as DocumentActivity opens it on a processed tile.
        Intent viewer = new Intent(RuntimeEnvironment.getApplication(), ShowDocumentActivity.class);
        // The viewer is opened on the stored document at page index 0, as the document screen
        // does.
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", db.selectPSDocument(page.documentID));
        bundle.putInt("page_index", 0);
        viewer.putExtra("bundle", bundle);
        ShowDocumentActivity show = Robolectric.buildActivity(ShowDocumentActivity.class, viewer).setup().get();
        ShadowLooper.idleMainLooper();
        tap(show, R.id.btn_crop_selected);
        // The viewer starts the crop screen for a result; that intent is reused to build the
        // activity, because Robolectric does not launch it.
        Intent crop = shadowOf(show).getNextStartedActivityForResult().intent;
        assertEquals(ImageProcessingActivity.class.getName(), crop.getComponent().getClassName());

        ImageProcessingActivity activity = Robolectric.buildActivity(ImageProcessingActivity.class, crop).setup().get();
        detected(activity);
        tap(activity, R.id.img_border_done);
        filtered(activity);
        tap(activity, R.id.btn_filter_check);
        waitFor("screen closed", activity::isFinishing);
        // Passing the crop screen's result back to the viewer runs the viewer's handling of a
        // finished re-crop.
        shadowOf(show).receiveResult(crop, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();

        Bitmap result = BitmapFactory.decodeFile(db.selectPageByID(page.pageID).absoluteResultImagePath().getPath());
        assertNear("re-cropped width", 600, result.getWidth(), 6);
        // The stored result has changed from the full 800 x 600 photo to the flattened 600 x 440
        // page.
        assertNear("re-cropped height", 440, result.getHeight(), 6);
    }
}
