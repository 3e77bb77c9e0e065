/*
 * Runs a two-stage page edit flow: the user adjusts a page's border in a crop fragment, then picks
 * enhancement and color filters in a filter fragment, and the activity finishes with a result for
 * its caller. The pages arrive in the launching intent's "bundle" extra. With more than one page
 * the activity enters batch mode: the user steps through border adjustment page by page and
 * finishes without reaching the filter stage. Only one fragment sits in the content container at a
 * time, found by its tag, and imageProcessingState decides which toolbars updatePresentState
 * shows. Results go back through putIntentExtra: RESULT_OK after a save or batch completion,
 * RESULT_CANCELED when pages are discarded or the user backs out.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.Page;
import com.elvotia.app.task.iolistener.PSDeletePageTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;
import com.elvotia.app.util.UnitUtil;
import com.elvotia.app.util.VersionUtil;
import com.syrivo.document.scanner.R;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

/**
 * Acts as click listener for every toolbar button and as listener for both fragments, so the
 * fragments report crop, filter and save progress back here.
 */
public class ImageProcessingActivity extends BaseActivity implements View.OnClickListener, CropFragment.CropFragmentListener,
EditDocumentFilterFragment.FilterFragmentListener {
    /**
     * Keys for the saved-instance bundle; onSaveInstanceState writes the same string values as
     * literals, so a rename here must be matched there.
     */
    private static final String STATE_IMAGE_PROCESSING_STATE = "imageProcessingState";
    private static final String STATE_PAGE_INDEX = "pageIndex";
    private static final String STATE_PAGE_ARRAY_LIST = "PageList";
    /**
     * Pages being edited. onCreate fills it from the intent and replaces it from saved state on
     * recreation. saveCurrentCrop and setToCropMode update entries in place, and doDiscard removes
     * entries.
     */
    private ArrayList<Page> PageList;
    /**
     * Echoed unchanged into every result bundle; in single mode it also decides whether backing
     * out of an unprocessed page discards at once or asks first.
     */
    private boolean newCapture;
    private Toolbar cropToolbar;
    private Toolbar filterToolbar;
    /**
     * Crop is border adjustment with the crop fragment shown; Filter is enhancement with the
     * filter fragment shown.
     */
    public enum PSImageProcessingState {
        PSImageProcessingStateCrop, PSImageProcessingStateFilter
    }

    /**
     * showCropPage slides the new page in from the right when advancing, from the left when going
     * back, and uses no animation for NONE.
     */
    public enum CropAnimationMode {
        NONE, FROM_LEFT, FROM_RIGHT
    }
    // toolbar filter
    private TextView btnFilterOriginal;
    private TextView btnFilterLighten;
    private TextView btnFilterDocs;
    private TextView btnFilterBoard;
    private TextView btnFilterColorMode;
    // toolbar crop
    private View btnFullscreenExit;
    private View btnFullscreen;
    private View btnRotateLeft;
    private View btnRotateRight;

    private ImageView btnCropCheck;
    // toolbar filter
    private View btnFilterBackToCrop;
    private ImageView btnFilterRotateLeft;

    private ImageView btnFilterRotateRight;

    private ImageView btnFilterCheck;
    private Toolbar toolbarCropBottom;
    private Toolbar toolbarFilterBottom;
    /**
     * Reset to false each time a crop page is shown and set by onBorderDeteced; in the crop stage
     * onBackPressed does nothing until it is true.
     */
    private boolean borderDeteced = false;
    private PSImageProcessingState imageProcessingState;
    /**
     * Set once in onCreate from the initial page count and never recomputed, so batch mode stays
     * on even if discards leave a single page.
     */
    private boolean isInitWithBatchProcess = false;
    /**
     * Index into PageList of the page in the crop fragment; also shown as the batch counter.
     */
    private int pageIndex = 0;
    private ImageView imgBorderBack, imgEditBack;
    private LinearLayout linearLayout;
    /**
     * Kept so the previous page-counter toast can be cancelled before the next one is shown.
     */
    private Toast toastPageIndex;
    /**
     * Shared by onClick and both back-image listeners, so any accepted tap blocks all of them for
     * 1000 ms. Example: with an accepted tap at 5000 ms, a tap at 5800 ms is ignored and one at
     * 6000 ms passes, since 6000 - 5000 is not below 1000.
     */
    private long mLastClickTime=0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the crop view's select mode changes, so the two fullscreen buttons' enabled
     * states are refreshed.
     */
    @Override
    public void onAdjustPageViewDidChangedSelectMode() {
        updatePresentState();
    }

    /**
     * In single mode, saves the border into PageList and starts the crop; the outcome comes back
     * through onCropStart, onCropSuccess or onCropFail. In batch mode, the last page (pageIndex >=
     * size - 1) is saved and the activity finishes through startBatchProcess; any earlier page
     * advances with showNextCropPage, which also saves. Example with 3 pages: at index 1, 1 >= 2
     * fails and the next page shows; at index 2 the batch finishes.
     */
    private void btnCropCheckClicked() {
        if (!this.isBatchProcess()) {
            CropFragment cropFragment = getCropFragment();
            // Returns without saving while the fragment or its adjust view does not exist yet.
            if (cropFragment == null || cropFragment.pageAdjustView == null)
                return;

            // The crop starts only when saveCurrentCrop found the page in PageList.
            if (saveCurrentCrop()) {
                cropFragment.startCrop();
            }
        } else {
            if (this.pageIndex >= this.PageList.size() - 1) {
                CropFragment cropFragment = getCropFragment();
                if (cropFragment == null || cropFragment.pageAdjustView == null)
                    return;

                if (saveCurrentCrop()) {
                    this.startBatchProcess();
                }
            } else {
                this.showNextCropPage();
            }
        }
    }

    /**
     * Asks before discarding and calls doDiscard only on the positive button. When the argument is
     * PageList itself, doDiscard treats it as discard-all.
     */
    private void confirmDiscard(final ArrayList<Page> pages) {
        PSDialogListener psDialogListener = new PSDialogListener() {
            @Override
            public void onPositive() {
                doDiscard(pages);
            }

            @Override
            public void onNegative() {

            }
        };
        // More than one page selects the plural title, message and button text.
        String title = pages.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD);
        String message = pages.size() > 1 ? PSGlobal.PSLocalizedString(R.string.CONFIRM_DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.CONFIRM_DISCARD);
        String positiveText = pages.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD);
        confirmDialog(title,
                message,
                positiveText,
                android.R.string.cancel, psDialogListener);
    }

    private void discardAll() {
        this.confirmDiscard(this.PageList);
    }

    /**
     * Wraps the current page in a new list, so doDiscard takes its removeAll branch even when that
     * page is the only one.
     */
    private void discardPage() {
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(PageList.get(this.pageIndex));
        confirmDiscard(pages);
    }

    /**
     * Shows progress and runs PSDeletePageTask, then removes the pages from PageList on success.
     * If no pages remain, the activity finishes with RESULT_CANCELED and no page; otherwise the
     * crop view is rebuilt by repopulateAfterDiscard. On failure only the progress is dismissed
     * and an error dialog is shown.
     */
    private void doDiscard(final ArrayList<Page> pages) {
        this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        PSDeletePageTask deletePageTask = new PSDeletePageTask(pages, false, new PSDeletePageTask.PSDeletePageTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                ImageProcessingActivity.this.dismissProgress();
                PSGlobal.PSExceptionDialog(ImageProcessingActivity.this, exception);
            }

            @Override
            public void onSucceed() {
                ImageProcessingActivity.this.dismissProgress();
                // Reference identity, not equals: only the PageList object itself clears
                // everything, and any other list, even one with the same pages, goes through
                // removeAll.
                if (PageList == pages) {
                    PageList.clear();
                    PSAnalytics.putEventParam("page_batch_discard", "action", "all");
                } else {
                    PageList.removeAll(pages);
                    PSAnalytics.putEventParam("page_batch_discard", "action", "some");
                }
                PSAnalytics.logEvent("page_batch_discard");

                int n = PageList.size();
                if (n == 0) {
                    Intent intent = new Intent();
                    putIntentExtra(intent, null, newCapture);
                    setResult(RESULT_CANCELED,
                            intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                } else {
                    repopulateAfterDiscard();
                }
            }
        });
        deletePageTask.go();
    }

    /**
     * Finds fragments by the tags used in showCropPage and setToFilterMode. Because each of those
     * replaces the container's fragment, the other stage's lookup typically returns null.
     */
    private CropFragment getCropFragment() {
        CropFragment cropFragment = (CropFragment) this.getSupportFragmentManager().findFragmentByTag("cropFragment");
        return cropFragment;
    }

    private EditDocumentFilterFragment getFilterFragment() {
        EditDocumentFilterFragment filterFragment = (EditDocumentFilterFragment) this.getSupportFragmentManager().findFragmentByTag("filterFragment");
        return filterFragment;
    }

    private boolean isBatchProcess() {
        return this.isInitWithBatchProcess;
    }

    /**
     * In the filter stage, back returns to crop. In the crop stage it acts only after a border was
     * detected and the crop fragment's saveChange returns true. Single mode then discards an
     * unprocessed page or cancels out for a processed one. Batch mode asks to discard all on the
     * first page, otherwise it goes back one page.
     */
    public void onBackPressed() {
        if (this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateFilter) {
            this.setToCropMode();
        } else if (this.borderDeteced) {
            CropFragment cropFragment = this.getCropFragment();
            if (cropFragment != null) {
                if (cropFragment.saveChange()) {
                    if (!this.isBatchProcess()) {
                        // An empty list leaves the back press with no effect.
                        if (PageList.size() != 0) {
                            Page page = PageList.get(0);
                            if (!page.isProcessCompleted){
                                ArrayList<Page> pages = new ArrayList<>();
                                pages.add(page);
                                // A new capture is deleted without asking; an existing page goes
                                // through confirmation, and because the whole PageList is passed,
                                // confirming clears it.
                                if (newCapture) {
                                    this.doDiscard(pages);
                                } else {
                                    this.confirmDiscard(PageList);
                                }
                            } else {
                                Intent intent = new Intent();
                                putIntentExtra(intent, null, newCapture);
                                setResult(RESULT_CANCELED,
                                        intent);
                                this.finish();
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                            }
                        }
                    } else {
                        if (this.pageIndex == 0) {
                            this.confirmDiscard(this.PageList);
                        } else {
                            this.showPreviousCropPage();
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-enables the interaction that showCropPage disabled while the page loaded.
     */
    public void onBorderDeteced() {
        this.borderDeteced = true;
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
    }

    /**
     * Dispatches by comparing the clicked view against the stored fields; crop buttons use the
     * crop fragment and filter buttons use the filter fragment, both fetched once at the start.
     */
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        CropFragment cropFragment = this.getCropFragment();
        EditDocumentFilterFragment filterFragment = this.getFilterFragment();
        // Both fullscreen buttons call toggleSelectMode(true) and differ only in the analytics
        // label; updatePresentState enables exactly one of them according to the current select
        // mode.
        if (view == this.btnFullscreenExit) {
            cropFragment.pageAdjustView.toggleSelectMode(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "adjust");
        } else if (view == this.btnFullscreen) {
            cropFragment.pageAdjustView.toggleSelectMode(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "full");
        } else if (view == this.btnRotateLeft) {
            cropFragment.pageAdjustView.rotateLeft(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "rotate_left");
        } else if (view == this.btnRotateRight) {
            cropFragment.pageAdjustView.rotateRight(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "rotate_right");
        } else if (view == this.btnCropCheck) {
            this.btnCropCheckClicked();
            // Logged after btnCropCheckClicked, using the fragment fetched before the click was
            // handled.
            PSAnalytics.logEventParam("border_adjustment_done", "border", cropFragment.pageAdjustView.selectMode().toString());
        } else if (view == this.btnFilterOriginal) {
            // Each enhancement applies only when it differs from the current one, so repeated taps
            // neither refilter nor log.
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal) {
                filterFragment.originalImage(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "original");
            }
        } else if (view == this.btnFilterLighten) {
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
                filterFragment.lightenFilter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "photo");
            }
        } else if (view == this.btnFilterDocs) {
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
                filterFragment.enhanceDocumentLevel1Filter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "doc");
            }
        } else if (view == this.btnFilterBoard) {
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
                filterFragment.enhanceDocumentLevel2Filter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "clear");
            }
        } else if (view == this.btnFilterColorMode) {
            // Color mode toggles: color becomes gray, and any other color type becomes color.
            if (filterFragment.get_colorType() == PSGlobal.PSColorType.kPSColorTypeColor) {
                filterFragment.grayScaleModeFilter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "gray");
            } else {
                filterFragment.colorModeFilter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "color");
            }

        } else if (view == this.btnFilterBackToCrop) {
            this.setToCropMode();
            PSAnalytics.logEventParam("filter_adjustment", "action", "back_to_border");
        } else if (view == this.btnFilterRotateLeft) {
            filterFragment.rotateLeft(true);
            PSAnalytics.logEventParam("filter_adjustment", "action", "rotate_left");
        } else if (view == this.btnFilterRotateRight) {
            filterFragment.rotateRight(true);
            PSAnalytics.logEventParam("filter_adjustment", "action", "rotate_right");
        } else {
            // toolbarFilterBottom is itself registered as a click target, so taps on it, and any
            // other unmatched view, end here.
            if (view != this.btnFilterCheck)
                return;

            if (filterFragment != null) {
                // The save result arrives through onFilterFragmentEndSave, which finishes the
                // activity on success.
                filterFragment.save();
                PSAnalytics.putEventParam("filter_adjustment_done", "color", filterFragment.get_colorType().toString());
                PSAnalytics.logEventParam("filter_adjustment_done", "enhance", filterFragment.get_enhanceType().toString());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The intent list is read unconditionally; on recreation it is then overwritten by the
        // saved copy further down.
        PageList = bundle.getParcelableArrayList("PageList");
        newCapture = bundle.getBoolean("newCapture", false);
        // Batch mode means more than one page at launch; for example, 3 pages give true and 1 page
        // gives false.
        this.isInitWithBatchProcess = PageList.size() > 1;
        this.setContentView(R.layout.activity_image_processing);
        linearLayout = findViewById(R.id.lrAds);
        // The banner container is hidden when the ad check is false; otherwise a banner is loaded.
        if(!Share.isNeedToAdShow(getApplicationContext())) {
            linearLayout.setVisibility(View.GONE);
        }else{
            Share.loadBanner(this);
        }
        Log.e("border", "onCreate: Border Adjustment");
        this.cropToolbar = (Toolbar) this.findViewById(R.id.cropToolbar);
        this.filterToolbar = (Toolbar) this.findViewById(R.id.filterToolbar);

        // toolbar filter
        this.btnFilterOriginal = (TextView) this.findViewById(R.id.btn_filter_original);
        this.btnFilterLighten = (TextView) this.findViewById(R.id.btn_filter_lighten);
        this.btnFilterDocs = (TextView) this.findViewById(R.id.btn_filter_docs);
        this.btnFilterBoard = (TextView) this.findViewById(R.id.btn_filter_board);
        this.btnFilterColorMode = (TextView) this.findViewById(R.id.btn_filter_color_mode);
        this.btnFilterOriginal.setOnClickListener(this);
        this.btnFilterLighten.setOnClickListener(this);
        this.btnFilterDocs.setOnClickListener(this);
        this.btnFilterBoard.setOnClickListener(this);
        this.btnFilterColorMode.setOnClickListener(this);

        // toolbar crop
        this.toolbarCropBottom = (Toolbar) this.findViewById(R.id.toolbar_crop_bottom);
        this.btnFullscreenExit = this.findViewById(R.id.btn_fullscreen_exit);
        this.btnFullscreen = this.findViewById(R.id.btn_fullscreen);
        this.btnRotateLeft = this.findViewById(R.id.btn_rotate_left);
        this.btnRotateRight = this.findViewById(R.id.btn_rotate_right);
        this.btnCropCheck = (ImageView) this.findViewById(R.id.img_border_done);

        this.btnFullscreenExit.setOnClickListener(this);
        this.btnFullscreen.setOnClickListener(this);
        this.btnRotateLeft.setOnClickListener(this);
        this.btnRotateRight.setOnClickListener(this);
        this.btnCropCheck.setOnClickListener(this);

        // toolbar filter
        this.toolbarFilterBottom = (Toolbar) this.findViewById(R.id.toolbar_filter_bottom);
        this.btnFilterBackToCrop = this.findViewById(R.id.btn_filter_back_to_crop);
        this.btnFilterRotateLeft = (ImageView) this.findViewById(R.id.btn_filter_rotate_left);
        this.btnFilterRotateRight = (ImageView) this.findViewById(R.id.btn_filter_rotate_right);
        this.btnFilterCheck = (ImageView) this.findViewById(R.id.btn_filter_check);
        this.imgBorderBack = (ImageView) this.findViewById(R.id.img_border_back);
        this.imgEditBack = (ImageView) this.findViewById(R.id.img_edit_back);
        // Both back images use the shared click throttle and then follow the same path as the
        // system back button.
        this.imgBorderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });
        this.imgEditBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });
        this.toolbarFilterBottom.setOnClickListener(this);
        this.btnFilterBackToCrop.setOnClickListener(this);
        this.btnFilterRotateLeft.setOnClickListener(this);
        this.btnFilterRotateRight.setOnClickListener(this);
        this.btnFilterCheck.setOnClickListener(this);

        // A fresh start shows page 0 in the crop stage. A recreated activity restores the stage,
        // list and index from the saved bundle and does not replace any fragment here.
        if (savedInstanceState == null) {
            this.setToCropMode();
        } else {
            imageProcessingState = (PSImageProcessingState) savedInstanceState
                    .get(STATE_IMAGE_PROCESSING_STATE);
            PageList = savedInstanceState.getParcelableArrayList(STATE_PAGE_ARRAY_LIST);
            pageIndex = savedInstanceState.getInt(STATE_PAGE_INDEX);
        }
    }

    /**
     * Returns true without inflating anything here, so the menu still counts as shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Undoes onCropStart: hides progress, re-enables input and reports the error.
     */
    public void onCropFail(PSException exception) {
        this.dismissProgress();
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
        PSGlobal.PSExceptionDialog(this, exception);
    }

    public void onCropStart() {
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
    }

    /**
     * Saves the crop fragment's changes, then swaps in the filter fragment with the cropped bitmap
     * and the same Page. Progress and disabled input stay in place here; onFilterFragmentEndFilter
     * is the callback in this class that clears both.
     */
    public void onCropSuccess(Bitmap bitmap) {
        CropFragment cropFragment = getCropFragment();
        cropFragment.saveChange();
        this.setToFilterMode(bitmap, cropFragment.Page);
        this.updatePresentState();
    }

    public void onCropViewCreated() {
        this.updatePresentState();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onFilterFragmentEndEstimate(PSException exception) {
    }

    /**
     * Ends the filter work begun in onFilterFragmentStartFilter: refreshes toolbars, hides
     * progress, re-enables input and shows any error.
     */
    public void onFilterFragmentEndFilter(PSException exception) {
        this.updatePresentState();
        this.dismissProgress();
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
        if (exception != null) {
            PSGlobal.PSExceptionDialog(this, exception);
        }
    }

    /**
     * On success, returns the saved page to the caller with RESULT_OK; on failure the activity
     * stays open with an error dialog.
     */
    public void onFilterFragmentEndSave(Page Page, PSException exception) {
        if (exception == null) {
            Intent intent = new Intent();
            putIntentExtra(intent, Page, newCapture);
            setResult(RESULT_OK,
                    intent);
            this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        } else {
            PSGlobal.PSExceptionDialog(this, exception);
        }
    }

    public void onFilterFragmentStartEstimate() {
    }

    public void onFilterFragmentStartFilter() {
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
    }

    public void onFilterFragmentStartSave() {
    }

    public void onFilterFragmentViewCreated() {
        this.updatePresentState();
    }

    /**
     * nav_process_all finishes at once through startBatchProcess, without calling saveCurrentCrop
     * for the page on screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.nav_discard:
                this.discardPage();
                return true;

            case R.id.nav_discard_all:
                this.discardAll();
                return true;

            case R.id.nav_process_all:
                this.startBatchProcess();
                PSAnalytics.logEvent("page_batch_process_all");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the result in the same shape as the input, a "bundle" extra holding "newCapture" and,
     * when p is not null, the "Page" entry.
     */
    private void putIntentExtra(Intent intent, Page p, boolean newCapture) {
        Bundle bundle = new Bundle();
        if (p != null) {
            bundle.putParcelable("Page", p);
        }
        bundle.putBoolean("newCapture", newCapture);
        intent.putExtra("bundle", bundle);
    }

    /**
     * Clamps pageIndex into 0..n-1 before reshowing; called only when at least one page remains.
     * Example: 3 pages at index 2, discard that one, n becomes 2 and the index is clamped to 1.
     */
    private void repopulateAfterDiscard() {
        int n = this.PageList.size();
        this.pageIndex = this.pageIndex < 0 ? 0 : this.pageIndex;
        this.pageIndex = this.pageIndex > n - 1 ? n - 1 : this.pageIndex;
        this.showCropPage(this.pageIndex, CropAnimationMode.NONE);
    }

    /**
     * Keys match the STATE_ constants that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("imageProcessingState", this.imageProcessingState);
        outState.putParcelableArrayList("PageList", this.PageList);
        outState.putInt("pageIndex", this.pageIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the adjust view's border into the Page and, in batch mode, persists its process info,
     * where a failure is only printed. It then stores the Page back at the position indexOf finds.
     * Returns false when the fragment or view is missing or the page is not in the list, and
     * callers then neither advance nor crop.
     */
    private boolean saveCurrentCrop() {
        CropFragment cropFragment = this.getCropFragment();
        if (cropFragment != null && cropFragment.pageAdjustView != null) {
            cropFragment.pageAdjustView.save();
            Page Page = cropFragment.Page;
            int n;
            if (this.isBatchProcess()) {
                try {
                    Page.writeDocumentProcessInfo();
                } catch (PSException exception) {
                    exception.printStackTrace();
                }
            }

            n = this.PageList.indexOf(Page);
            if (n < 0) {
                return false;
            } else {
                this.PageList.set(n, Page);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the filter fragment's changes back into PageList, then shows page 0. onCreate also
     * calls this with no filter fragment present.
     */
    private void setToCropMode() {
        Log.e("crop", "setToCropMode: SIMPLE CROP");
        this.imageProcessingState = PSImageProcessingState.PSImageProcessingStateCrop;
        EditDocumentFilterFragment filterFragment = getFilterFragment();
        if (filterFragment != null) {
            filterFragment.saveChange();
            Page Page = filterFragment.Page;
            int n = this.PageList.indexOf(Page);
            if (n >= 0) {
                this.PageList.set(n, Page);
            }
        }
        // Always index 0; the filter stage is reached only from single mode, where the list
        // started with one page.
        showCropPage(0, CropAnimationMode.NONE);
    }

    private void setToFilterMode(Bitmap bitmap, Page Page) {
        this.imageProcessingState = PSImageProcessingState.PSImageProcessingStateFilter;
        EditDocumentFilterFragment filterFragment = new EditDocumentFilterFragment();
        filterFragment.setPage(Page, bitmap);
        // Unlike commit, commitAllowingStateLoss does not throw if the activity state has already
        // been saved.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, filterFragment, "filterFragment").commitAllowingStateLoss();
    }

    /**
     * Resets the border flag and disables input until onBorderDeteced, sets pageIndex, and
     * replaces the content with a new crop fragment for that page. In batch mode it also shows a
     * page counter; for example, index 1 of 3 pages gives "2 / 3".
     */
    private void showCropPage(int index_, CropAnimationMode mode) {
        this.borderDeteced = false;

        PSGlobal.PS_DISABLE_USER_INTERACTION(this);

        this.pageIndex = index_;
        CropFragment cropFragment = new CropFragment();
        cropFragment.setPage(PageList.get(this.pageIndex));

        // Zero animation resources mean the NONE mode replaces the fragment without animation.
        int enterAnim = 0;
        int exitAnim = 0;

        if (mode == CropAnimationMode.FROM_LEFT) {
            enterAnim = R.anim.f_enter_from_left;
            exitAnim = R.anim.f_exit_to_right;
        } else if (mode == CropAnimationMode.FROM_RIGHT) {
            enterAnim = R.anim.f_enter_from_right;
            exitAnim = R.anim.f_exit_to_left;
        }

        this.getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnim, exitAnim).replace(
                R.id.fragment_content, cropFragment, "cropFragment").commit();

        if (this.isBatchProcess()) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    final String msg = String.format("%d / %d", pageIndex + 1, PageList.size());

                    // Uses the custom toast where supported, cancelling the previous counter
                    // first; otherwise falls back to ToastCompat, which is not tracked for
                    // cancelling.
                    if(VersionUtil.isSupportToast()){
                        if (toastPageIndex != null){
                            toastPageIndex.cancel();
                        }
                        toastPageIndex=FancyToast.makeText(ImageProcessingActivity.this,
                                msg, Toast.LENGTH_SHORT, FancyToast.DEFAULT,false);
                        toastPageIndex.setGravity(Gravity.BOTTOM | Gravity.CENTER,
                                0,(int) UnitUtil.convertDpToPixel(60, ImageProcessingActivity.this));
                        toastPageIndex.show();
                    }else {
                        ToastCompat.makeText(ImageProcessingActivity.this,
                                msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Advances only after a successful save; btnCropCheckClicked calls this only when pageIndex is
     * below the last index, so index + 1 stays in range.
     */
    private void showNextCropPage() {
        if (this.saveCurrentCrop()) {
            this.showCropPage(this.pageIndex + 1, CropAnimationMode.FROM_RIGHT);
        }
    }

    /**
     * Goes back only after a successful save; onBackPressed calls this only when pageIndex is not
     * 0.
     */
    private void showPreviousCropPage() {
        if (this.saveCurrentCrop()) {
            this.showCropPage(this.pageIndex - 1, CropAnimationMode.FROM_LEFT);
        }
    }

    /**
     * Finishes with RESULT_OK and no page, so the caller receives only newCapture.
     */
    private void startBatchProcess() {
        Intent intent = new Intent();
        putIntentExtra(intent, null, newCapture);
        setResult(RESULT_OK,
                intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    /**
     * Rebuilds the menu, shows the toolbar for the current stage and makes it the support action
     * bar, then sets the enabled states of the bottom toolbar buttons. The crop title in batch
     * mode carries a counter, such as "( 2 / 3 )" at index 1 of 3 pages.
     */
    private void updatePresentState() {
        this.invalidateOptionsMenu();
        if (this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop) {
            this.filterToolbar.setVisibility(View.GONE);
            this.cropToolbar.setVisibility(View.VISIBLE);
            this.setSupportActionBar(this.cropToolbar);
            ActionBar actionbar = this.getSupportActionBar();
            actionbar.setHomeButtonEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);

            if (this.isBatchProcess()) {
                actionbar.setTitle(String.format("%s ( %d / %d )",
                        PSGlobal.PSLocalizedString(R.string.BATCH_BORDER_ADJUSTMENT),
                        this.pageIndex + 1, this.PageList.size()));
            } else {
                actionbar.setTitle(R.string.BATCH_BORDER_ADJUSTMENT);
            }
        } else {
            this.filterToolbar.setVisibility(View.VISIBLE);
            this.cropToolbar.setVisibility(View.GONE);
            this.setSupportActionBar(this.filterToolbar);
            ActionBar actionbar = this.getSupportActionBar();
            actionbar.setHomeButtonEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setTitle("");
        }

        // The crop bottom toolbar shows only in the crop stage, and the filter bottom toolbar
        // below shows only in the filter stage.
        this.toolbarCropBottom.setVisibility(this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop ? View.VISIBLE : View.GONE);
        CropFragment cropFragment = this.getCropFragment();
        EditDocumentFilterFragment filterFragment = this.getFilterFragment();
        if (this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop) {
            boolean isBatch = this.isBatchProcess();
            if (cropFragment != null) {
                CropFragment.PageAdjustView pageAdjustView = cropFragment.pageAdjustView;
                if (pageAdjustView != null) {
                    // In fix-to-fit mode btnFullscreenExit is enabled and btnFullscreen disabled;
                    // in any other mode it is the reverse.
                    boolean mode = pageAdjustView.selectMode() == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage;
                    UIUtil.setEnabled(this.btnFullscreenExit, mode);
                    UIUtil.setEnabled(this.btnFullscreen, !mode);
                }
            }
        }

        this.toolbarFilterBottom.setVisibility(this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateFilter ? View.VISIBLE : View.GONE);
        if (filterFragment != null) {
            Drawable colorNewIcon = ContextCompat.getDrawable(this, R.drawable.ic_color_new);
            Drawable iconColor = ContextCompat.getDrawable(this, R.drawable.ic_color);
            boolean mode = filterFragment.get_enhanceType() == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal;
            mode = filterFragment.get_enhanceType() == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;

            // The color-mode button shows ic_color_new while the color type is color and ic_color
            // otherwise.
            this.btnFilterColorMode.setCompoundDrawablesWithIntrinsicBounds(
                    null, filterFragment.get_colorType() == PSGlobal.PSColorType.kPSColorTypeColor ? colorNewIcon : iconColor, null, null);
        }

    }

}
