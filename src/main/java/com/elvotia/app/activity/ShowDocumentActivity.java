/*
 * Shows the pages of one document in a swipeable pager and lets the user rename, rotate, crop,
 * delete or share the current page, and view or edit its note and OCR text. onCreate reads the
 * document and a start index from the "bundle" extra, loads the document's normal-status pages
 * into PageList, and wires the pager, bottom buttons, popup menu, sliding panel and keyboard
 * listener. Every action then finds its page through PageList.get(pager.getCurrentItem()). Note
 * and OCR dialogs copy their text into textValue, which getEditText hands to copy, share and
 * doSaveText. After a delete, rotate or accepted crop the adapter is told its data changed, and
 * because it reports POSITION_NONE the pager rebuilds every page fragment.
 */
package com.elvotia.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.iolistener.CSRotateResultImageTask;
import com.elvotia.app.task.iolistener.CSTrashPagesTask;
import com.elvotia.app.util.CSMimeType;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;
import com.elvotia.app.util.UnitUtil;
import com.elvotia.app.util.VersionUtil;
import com.syrivo.document.scanner.R;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * One onClick serves the toolbar, the title, the "Sel" buttons, btnMore, the text buttons and the
 * save/print views. The back arrow, the e-mail view, the panel fade and the dialog buttons have
 * their own listeners, but all of them share the same one-second guard.
 */
public class ShowDocumentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Selects the field a text edit writes to: doSaveText writes p.note for EditTextModeNote,
     * p.ocr for EditTextModeOCR, and nothing for EditTextModeNone. The ordinal is saved in
     * onSaveInstanceState and read back with values()[...], so reordering the constants changes
     * what a restored state means.
     */
    public enum EditTextMode { EditTextModeNone, EditTextModeNote, EditTextModeOCR };
    /**
     * Request code for the crop screen that doCrop starts; onActivityResult refreshes the pager
     * only for this code with RESULT_OK.
     */
    public static final int REQUEST_IMAGE_PROCESSING = 1;

    private Toolbar toolbar;
    private TextView txtTitle, btnCopyText, btnCropSel, btnNoteSel, btnOcrSel, btnShareSel , btnMoreSel, btnShareText, btnTitle, btnDone, imgprint, imgSendEmail, imgsaveGallery, imgsaveStorage;
    private ImageView btnNote, btnOcr, btnShare, btnMore;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Pages shown by the pager, in the order the storage query returned them. The adapter's
     * getCount and getItem read this list live, so any change to it must be followed by
     * pagerAdapter.notifyDataSetChanged.
     */
    private ArrayList<Page> PageList;
    private DocumentModel document;
    private SlidingUpPanelLayout mLayout;
    private TextView fixDimView;
    private ScrollView scrollView;
    private EditTextMode editTextMode = EditTextMode.EditTextModeNone;
    private EditText editText;
    /**
     * Panel state applied in onCreate. The field changes only when it is restored from saved
     * state, and its ordinal is stored the same way as editTextMode's.
     */
    private SlidingUpPanelLayout.PanelState initSlideState = SlidingUpPanelLayout.PanelState.COLLAPSED;
    private ImageView btnCrop, imgBack;
    /**
     * Last page-counter toast built by the FancyToast path, kept so cancelToastPageIndex can
     * cancel it before the next one shows; the ToastCompat path keeps no reference to its toast.
     */
    private Toast mToast;
    /**
     * Set by editTextDone when the keyboard is open. The keyboard listener clears it and collapses
     * the panel once the keyboard has closed, and the COLLAPSED handler then saves the text.
     */
    private boolean isCollapesPending = false;
    /**
     * When true, collapsing the panel or tapping Done in a text dialog calls doSaveText. openNote,
     * openOCR and editTextDone set it to true, and nothing in this class sets it to false.
     */
    private boolean isSaveTextPending = true;
    /**
     * Snapshot of a note or OCR dialog's text, taken by that dialog's copy, share or Done button.
     * getEditText returns it, so copy, share and save act on the text as of the last button tap,
     * not on the live dialog field.
     */
    private String textValue;
    private PopupMenu popupMenu;
    /**
     * Shows the menu that popupMenu inflated, anchored at btnMore with icons forced visible.
     * Because it wraps popupMenu's own MenuBuilder, item clicks reach the listener set on
     * popupMenu.
     */
    private MenuPopupHelper menuHelper;
    /**
     * elapsedRealtime of the last accepted guarded tap. For example, a tap at 5000 ms is accepted,
     * and a second tap at 5800 ms on any guarded view is dropped because 800 is less than 1000.
     */
    private long mLastClickTime = 0;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        Log.e("dispatchTouchEvent", "onCreate: dispatched event ==> Show Document");

        Intent intent = getIntent();
        // The caller must put a Bundle under "bundle" holding a parcelable "document" and,
        // optionally, an int "page_index".
        Bundle b = intent.getBundleExtra("bundle");
        document = b.getParcelable("document");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = (TextView) findViewById(R.id.file_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbar.setClickable(true);
        toolbar.setOnClickListener(this);
        toolbar.setTitle("");

        btnNote = (ImageView) findViewById(R.id.btn_note);
        btnOcr = (ImageView) findViewById(R.id.btn_ocr);
        btnShare = (ImageView) findViewById(R.id.btn_share);
        btnMore = (ImageView) findViewById(R.id.btn_more);
        btnCrop = (ImageView) findViewById(R.id.nav_crop);

        btnNoteSel = (TextView) findViewById(R.id.btn_note_selected);
        btnOcrSel = (TextView) findViewById(R.id.btn_ocr_selected);
        btnCropSel = (TextView) findViewById(R.id.btn_crop_selected);
        btnShareSel = (TextView) findViewById(R.id.btn_share_selected);
        btnMoreSel = (TextView) findViewById(R.id.btn_more_selected);

        // Starts with each action in its "Sel" text form and each plain icon hidden.
        defaultImage();

        btnNoteSel.setOnClickListener(this);
        btnOcrSel.setOnClickListener(this);
        btnShareSel.setOnClickListener(this);
        btnMoreSel.setOnClickListener(this);
        btnMore.setOnClickListener(this);

        // popupMenu is anchored at btnMoreSel but is only used here as the source of the menu and
        // its click listener; menuHelper does the showing.
        popupMenu = new PopupMenu(this, btnMoreSel);
        popupMenu.inflate(R.menu.menu_view_pager);
        // The cast holds because appcompat's PopupMenu returns its MenuBuilder from getMenu.
        menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMenu.getMenu(), btnMore);
        menuHelper.setForceShowIcon(true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Popup items go through the same switch as options-menu items, so each menu id is
                // handled in one place.
                return onOptionsItemSelected(menuItem);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        // Falls back to the first page when the intent gives no index.
        int initPageIndex = b.getInt("page_index", 0);
        // Only pages with kStatusNormal are loaded. The document needs at least one, because
        // updatePresentState at the end of onCreate reads the current page from this list.
        PageList = (ArrayList<Page>) PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);

        // A restored state overrides the intent's page index and brings back the text mode, the
        // panel state and both pending flags. The enums are rebuilt from their saved ordinals.
        if(savedInstanceState != null){
            PSGlobal.toastDebug(this, "Load from saveed state");
            initPageIndex = savedInstanceState.getInt("page_index");
            editTextMode = EditTextMode.values()[savedInstanceState.getInt("editTextMode")];
            initSlideState = SlidingUpPanelLayout.PanelState.values()[savedInstanceState.getInt("initSlideState")];
            isCollapesPending = savedInstanceState.getBoolean("isCollapesPending");
            isSaveTextPending = savedInstanceState.getBoolean("isSaveTextPending");
        }

        pager.setAdapter(pagerAdapter);
        // The adapter has to be set first; ViewPager ignores setCurrentItem while it has no
        // adapter.
        pager.setCurrentItem(initPageIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Runs on each drag, settle and idle transition, so the page counter is replaced
                // rather than stacked, and the title follows whichever page the pager lands on.
                cancelToastPageIndex();
                showToastToastPageIndex();
                updatePresentState(true);
            }
        });
        btnCopyText = (TextView) findViewById(R.id.btn_copy_text);
        btnShareText = (TextView) findViewById(R.id.btn_share_text);
        btnTitle = (TextView) findViewById(R.id.btn_title);
        btnDone = (TextView) findViewById(R.id.btn_done);
        editText = (EditText) findViewById(R.id.editText);

        imgprint = (TextView) findViewById(R.id.nav_print);
        imgSendEmail = (TextView) findViewById(R.id.nav_save_email);
        imgsaveGallery = (TextView) findViewById(R.id.nav_save_gallery);
        imgsaveStorage = (TextView) findViewById(R.id.nav_save_to_storage);
        imgprint.setOnClickListener(this);
        imgsaveGallery.setOnClickListener(this);
        imgsaveStorage.setOnClickListener(this);
        btnCropSel.setOnClickListener(this);
        imgSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the one-second guard with every other guarded tap before sending the
                // e-mail.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                sendEmailClicked();
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Leaves the scroll view free to intercept touches. Returning false keeps the
                // EditText's own touch handling.
                scrollView.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit re-checks whether copy and share should be enabled.
                updateTextToolbarPresentState();
            }
        });
        btnCopyText.setOnClickListener(this);
        btnShareText.setOnClickListener(this);
        txtTitle.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        fixDimView = (TextView) findViewById(R.id.fixDimView);

        scrollView = (ScrollView) findViewById(R.id.sv);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Collapsing ends a panel edit. Pending text is saved first, while editTextMode
                // still names the field to write; if the mode were reset first, doSaveText would
                // write nothing.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if(isSaveTextPending){
                        doSaveText();
                    }
                    if(KeyboardVisibilityEvent.isKeyboardVisible(ShowDocumentActivity.this)){
                        hideSoftKeyboard();
                    }
                    editTextMode = EditTextMode.EditTextModeNone;
                    editText.clearFocus();
                    updatePresentState(false);

                } else if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    // Anchoring only refreshes the title and the dim overlay.
                    updatePresentState(false);

                }
            }
        });
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the faded area collapses the panel, subject to the same one-second
                // guard.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });
        // The panel's anchored position is 70% of its slide range.
        mLayout.setAnchorPoint(0.7f);
        mLayout.setPanelState(initSlideState);

        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // Second half of editTextDone. When the keyboard closes after a Done tap
                        // made while it was open, the panel collapses here, and the COLLAPSED
                        // branch above saves the text.
                        if (!isOpen && isCollapesPending) {
                            isCollapesPending = false;
                            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                    }
                });



        // Clears any leftover counter and fills in the title for the starting page without showing
        // the counter.
        cancelToastPageIndex();
        updatePresentState(false);

        imgBack = (ImageView) findViewById(R.id.img_file_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the viewer, subject to the shared one-second guard.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                finish();
            }
        });
        
    }

    /**
     * Shows the current page's title, or the platform "untitled" string when StringUtil.isEmpty
     * accepts the title. The action bar title is always blanked so that only txtTitle shows text.
     */
    private void updatePresentState(boolean hideToastPageIndex) {
        ActionBar ab = getSupportActionBar();
        Page p = PageList.get(pager.getCurrentItem());


        if (StringUtil.isEmpty(p.title)) {
            ab.setTitle("");
            txtTitle.setText(PSGlobal.PSLocalizedString(android.R.string.untitled));
        } else {
            ab.setTitle("");
            txtTitle.setText(p.title);
        }

        // The dim overlay is visible only while a note or OCR edit is active.
        boolean isEditTextView = editTextMode != EditTextMode.EditTextModeNone;
        fixDimView.setVisibility(isEditTextView ? View.VISIBLE : View.GONE);

    }

    /**
     * Enables copy and share only when getEditText is non-blank after trimming; whitespace-only
     * text leaves both disabled.
     */
    private void updateTextToolbarPresentState() {
        boolean isSupport = getEditText().trim().length() > 0;
        UIUtil.setEnabled(btnCopyText, isSupport);
        UIUtil.setEnabled(btnShareText, isSupport);
    }


    /**
     * Posted to the UI thread. It cancels only a toast from the FancyToast path, and only when
     * VersionUtil.isSupportToast is true.
     */
    private void cancelToastPageIndex() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VersionUtil.isSupportToast() && mToast != null) {
                    mToast.cancel();
                }
            }

        });
    }

    private void showToastToastPageIndex() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The counter is 1-based: with the pager on item 2 of 5 pages it reads "3 / 5".
                String message = String.format("%d / %d", pager.getCurrentItem() + 1, pagerAdapter.getCount());
                if (VersionUtil.isSupportToast()) {
                    mToast = FancyToast.makeText(ShowDocumentActivity.this, message, Toast.LENGTH_SHORT, FancyToast.DEFAULT, false);
                    // Bottom-centred and lifted 60dp, converted to pixels for this screen's
                    // density.
                    mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) UnitUtil.convertDpToPixel(60, ShowDocumentActivity.this));
                    mToast.show();
                } else {
                    ToastCompat.makeText(ShowDocumentActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the panel is expanded or anchored, back ends the text edit through editTextDone
        // instead of leaving. Otherwise the activity closes with a fade.
        if ((mLayout != null && (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))) {
            editTextDone();
        } else {
            super.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Also receives items picked from the popup menu. It returns true for every id, including
        // ids not listed here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.nav_send_email:
                sendEmailClicked();
                break;
            case R.id.nav_print:
                printClicked();
                break;
            case R.id.nav_save_to_storage:
                saveToStorageClicked();
                break;
            case R.id.nav_save_gallery:
                saveToGalleryClicked();
                break;
            case R.id.nav_rotate:
                // Rotate, rename and delete each show every plain icon and hide every "Sel" view
                // before their action runs.
                btnNote.setVisibility(View.VISIBLE);
                btnNoteSel.setVisibility(View.GONE);
                btnOcr.setVisibility(View.VISIBLE);
                btnOcrSel.setVisibility(View.GONE);
                btnCrop.setVisibility(View.VISIBLE);
                btnCropSel.setVisibility(View.GONE);
                btnShare.setVisibility(View.VISIBLE);
                btnShareSel.setVisibility(View.GONE);
                btnMore.setVisibility(View.VISIBLE);
                btnMoreSel.setVisibility(View.GONE);

                rotateClicked();
                break;
            case R.id.nav_page_title:
                PSAnalytics.putEventParam("page_rename", "from", "page_viewer_menu");

                btnNote.setVisibility(View.VISIBLE);
                btnNoteSel.setVisibility(View.GONE);
                btnOcr.setVisibility(View.VISIBLE);
                btnOcrSel.setVisibility(View.GONE);
                btnCrop.setVisibility(View.VISIBLE);
                btnCropSel.setVisibility(View.GONE);
                btnShare.setVisibility(View.VISIBLE);
                btnShareSel.setVisibility(View.GONE);
                btnMore.setVisibility(View.VISIBLE);
                btnMoreSel.setVisibility(View.GONE);

                changePageTitleClickedInternal();
                break;
            case R.id.nav_delete:
                btnNote.setVisibility(View.VISIBLE);
                btnNoteSel.setVisibility(View.GONE);
                btnOcr.setVisibility(View.VISIBLE);
                btnOcrSel.setVisibility(View.GONE);
                btnCrop.setVisibility(View.VISIBLE);
                btnCropSel.setVisibility(View.GONE);
                btnShare.setVisibility(View.VISIBLE);
                btnShareSel.setVisibility(View.GONE);
                btnMore.setVisibility(View.VISIBLE);
                btnMoreSel.setVisibility(View.GONE);
                deleteClicked();
                break;
            case R.id.nav_crop:
                cropClicked();
                break;
        }
        return true;
    }

    private void changePageTitleClickedInternal() {
        // ADJUST_NOTHING stops the window from resizing under the rename dialog's keyboard. Each
        // of the three outcomes restores ADJUST_RESIZE.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        changePageTitleClicked(new PSBaseListener() {
            @Override
            public void onSuccess(Object o) {
                updatePresentState(false);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Success logs the page_rename event whose "from" parameter the caller put; cancel
                // and error clear it instead.
                PSAnalytics.logEvent("page_rename");
                defaultImage();
            }

            @Override
            public void onCancel() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                PSAnalytics.clearEvent("page_rename");
                defaultImage();
            }

            @Override
            public void onError(PSException e) {
                // Unlike success and cancel, an error leaves the buttons as they are and does not
                // call defaultImage.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                PSAnalytics.clearEvent("page_rename");
            }
        });
    }


    private void changePageTitleClicked(PSBaseListener callback) {
        // The page is fixed before the dialog opens, so the new title goes to the page that was
        // current at the tap.
        final Page p = PageList.get(pager.getCurrentItem());
        changePageTitle(p, new PSBaseListener() {
            @Override
            public void onCancel() {
                if (callback != null){
                    callback.onCancel();
                }

            }

            @Override
            public void onSuccess(Object o) {
                // The dialog's result is taken as the new title String and persisted at once. The
                // caller's callback gets null, not the title.
                p.title = (String) o;
                PSStorage.defaultStorage().dbService().updatePSPage(p, true);
                if (callback != null){
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(PSException e) {
                if (callback != null){
                    callback.onError(e);
                }
            }

        });
    }


    private void deleteClicked() {
        // Deletion runs only from the positive button; the negative button does nothing.
        confirmDialog(PSGlobal.PSLocalizedString(R.string.remove_collection),
                PSGlobal.PSLocalizedString(R.string.ask_confirmation_for_document_deletion),
                R.string.button_confirm_remove,android.R.string.cancel,new PSDialogListener(){
                    @Override
                    public void onPositive() {
                        Log.e("delete", "onPositive: POSITIVE");
                        doDelete();
                        defaultImage();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    private void doDelete() {
        Log.e("delete", "doDelete: ");
        // The trash task takes a list; here the list holds only the current page.
        final ArrayList<Page> PageListtemp = new ArrayList<Page>();
        final Page p = PageList.get(pager.getCurrentItem());
        Log.e("delete", "doDelete: Index ==> "+p.pageID);
        PageListtemp.add(p);

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        Log.e("delete", "doDelete: Array size ==> "+PageListtemp.size());
        new CSTrashPagesTask(PageListtemp, new CSTrashPagesTask.PSTrashPagesTaskListener() {
            @Override
            public void onSucceed() {
                ShowDocumentActivity.this.dismissProgress();

                // Removes the same Page instance that was trashed.
                PageList.remove(p);
                PSAnalytics.logEventParam("page_trash", "from", "page_viewer");

                // Once the last page is gone, the viewer hands off to onBackPressed instead of
                // showing an empty pager.
                if (PageList.size() == 0) {
                    onBackPressed();
                } else {
                    // The index stays put unless it fell off the end. With 3 pages and index 2
                    // deleted, the size becomes 2 and 2 > 1 moves the index to 1. Deleting index 0
                    // keeps 0, which now shows the old second page.
                    int next_position = pager.getCurrentItem();
                    if (next_position > PageList.size() - 1) {
                        next_position--;
                    }

                    // Notifies before moving, so the pager knows the new count. POSITION_NONE
                    // makes it rebuild all the fragments.
                    pagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(next_position);
                    updatePresentState(false);
                }
            }

            @Override
            public void onFailed(PSException e) {
                ShowDocumentActivity.this.dismissProgress();

                // On failure the page stays in the list and the error is shown.
                PSGlobal.PSExceptionDialog(ShowDocumentActivity.this, e);
            }
        }).go();

    }

    private void rotateClicked() {

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        // Rotates the current page's result image behind a progress HUD.
        CSRotateResultImageTask task = new CSRotateResultImageTask(PageList.get(pager.getCurrentItem()), new CSRotateResultImageTask.PSRotateImageResultTaskListenner() {
            @Override
            public void onSucceed() {
                ShowDocumentActivity.this.dismissProgress();

                // Rebuilding the fragments makes the pager show the rotated image.
                pagerAdapter.notifyDataSetChanged();
                PSAnalytics.logEvent("page_view_rotate_image");
                defaultImage();
            }

            @Override
            public void onFailed(PSException e) {
                ShowDocumentActivity.this.dismissProgress();
                PSGlobal.PSExceptionDialog(ShowDocumentActivity.this, e);
            }
        });
        task.go();
    }

    /**
     * There are three paths. If the page's original image exists, the crop screen opens at once. A
     * page whose originalFileName is "none.jpg" first gets one made from its result image. Any
     * other page only gets a not-found message.
     */
    private void cropClicked() {
        final Page p = PageList.get(pager.getCurrentItem());
        if (p.isOriginalImageExist()) {
            doCrop(p);
        } else {
            if (p.originalFileName != null && p.originalFileName.equals("none.jpg")) {
                try {
                    // Copies the result image into the original's place. This can throw
                    // PSException, which is shown in a dialog.
                    PersistenceService.sharedInstance().copyResultImageAsOriginalImage(p);
                    showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
                    new PSDetectPageBorderTask(p, null, new PSDetectPageBorderTask.DetectPageBorderOperationListenner() {

                        @Override
                        public void onSucceed(DocumentProcessInfoModel p2) {
                            dismissProgress();
                            // Reads the process info from p, not from p2. If it is null, the HUD
                            // closes and the crop screen does not open. Otherwise the page is set
                            // to fit the image with the original enhance type before cropping.
                            DocumentProcessInfoModel proc = p.getDocumentProcessInfo();
                            if(proc != null){
                                proc.fixToFitImage = true;
                                proc.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal;
                                doCrop(p);
                            }
                        }

                        @Override
                        public void onFailed(PSException e) {
                            dismissProgress();
                            PSGlobal.PSExceptionDialog(ShowDocumentActivity.this, e);
                        }
                    }).go();

                } catch (PSException e) {
                    dismissProgress();
                    PSGlobal.PSExceptionDialog(ShowDocumentActivity.this, e);
                }
            } else {
                messageDialog(null, PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND), android.R.string.ok, null);
            }
        }
    }

    private void doCrop(final Page p){

        // Sends a one-page list under "PageList" inside a "bundle" extra. The result comes back
        // through onActivityResult with REQUEST_IMAGE_PROCESSING.
        ArrayList<Page> PageListtemp = new ArrayList<Page>();
        PageListtemp.add(p);
        Intent intent = new Intent(ShowDocumentActivity.this, ImageProcessingActivity.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList("PageList", PageListtemp);
        intent.putExtra("bundle", b);
        startActivityForResult(intent, REQUEST_IMAGE_PROCESSING);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // Each "Sel" tap puts its own action into plain-icon form and every other action into
        // "Sel" form, then runs the action.
        if (v == txtTitle) {
            PSAnalytics.putEventParam("page_rename", "from", "page_viewer_title");

            changePageTitleClickedInternal();
        } else if (v == btnNoteSel) {
            btnNote.setVisibility(View.VISIBLE);
            btnNoteSel.setVisibility(View.GONE);
            btnOcr.setVisibility(View.GONE);
            btnOcrSel.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.GONE);
            btnCropSel.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.GONE);
            btnShareSel.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
            btnMoreSel.setVisibility(View.VISIBLE);

            noteClicked();
        } else if (v == btnOcrSel) {
            btnNote.setVisibility(View.GONE);
            btnNoteSel.setVisibility(View.VISIBLE);
            btnOcr.setVisibility(View.VISIBLE);
            btnOcrSel.setVisibility(View.GONE);
            btnCrop.setVisibility(View.GONE);
            btnCropSel.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.GONE);
            btnShareSel.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
            btnMoreSel.setVisibility(View.VISIBLE);

            ocrClicked();

        } else if (v == btnShareSel){
            btnNote.setVisibility(View.GONE);
            btnNoteSel.setVisibility(View.VISIBLE);
            btnOcr.setVisibility(View.GONE);
            btnOcrSel.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.GONE);
            btnCropSel.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.VISIBLE);
            btnShareSel.setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
            btnMoreSel.setVisibility(View.VISIBLE);

            shareClicked();

        } else if (v == btnMoreSel){
            Log.e("more", "onClick: MORE CLICK");
            btnNote.setVisibility(View.GONE);
            btnNoteSel.setVisibility(View.VISIBLE);
            btnOcr.setVisibility(View.GONE);
            btnOcrSel.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.GONE);
            btnCropSel.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.GONE);
            btnShareSel.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.VISIBLE);
            btnMoreSel.setVisibility(View.GONE);
            // btnMoreSel shows the menu unconditionally, while btnMore shows it only when it is
            // not already showing.
            menuHelper.show();
        } else if (v == btnMore){
            Log.e("more", "onClick: MORE CLICK");
            btnNote.setVisibility(View.GONE);
            btnNoteSel.setVisibility(View.VISIBLE);
            btnOcr.setVisibility(View.GONE);
            btnOcrSel.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.GONE);
            btnCropSel.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.GONE);
            btnShareSel.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.VISIBLE);
            btnMoreSel.setVisibility(View.GONE);
            if(!menuHelper.isShowing()){
                menuHelper.show();
            }

        }
        else if (v == btnCopyText) {
            editTextCopyText();
        } else if (v == btnShareText) {
            editTextShareText();
        } else if (v == btnDone) {
            editTextDone();
        } else if (v == imgprint) {
            printClicked();
        } else if (v == imgsaveGallery) {
            saveToGalleryClicked();
        } else if (v == imgsaveStorage) {
            saveToStorageClicked();
        } else if (v == btnCropSel) {
            btnNote.setVisibility(View.GONE);
            btnNoteSel.setVisibility(View.VISIBLE);
            btnOcr.setVisibility(View.GONE);
            btnOcrSel.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.VISIBLE);
            btnCropSel.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            btnShareSel.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
            btnMoreSel.setVisibility(View.VISIBLE);

            cropClicked();
        }
    }

    private void noteClicked() {
        // Sets the panel's heading to the note title, then opens the note dialog with the stored
        // note.
        btnTitle.setText(PSGlobal.PSLocalizedString(R.string.NOTE));
        final Page p = PageList.get(pager.getCurrentItem());
        Log.e("note", "noteClicked: Note ==> "+p.note);
        openNote(p.note);
        PSAnalytics.logEventParam("page_viewer", "action", "note_view");
    }

    /**
     * Existing OCR text opens at once. Otherwise OCR is run on the current page, and when no
     * language is set the user picks one first.
     */
    private void ocrClicked() {
        final Page p = PageList.get(pager.getCurrentItem());
        final ArrayList<Page> PageListtemp = new ArrayList<Page>();
        PageListtemp.add(p);
        if (p.isOcrDone()) {
            openOCR(p.ocr);
            PSAnalytics.logEventParam("page_viewer", "action", "ocr_view_done");
        }
        else {
            if (StringUtil.isEmpty(PSSettings.sharedInstance().ocrLanguage)) {
                // Offers latinlangtitle with index 3 preselected. The picked index is looked up in
                // latinlangcode, so the two arrays must keep the same length and order.
                choiceDialog(PSGlobal.PSLocalizedString(R.string.SETTINGS_OCR_LANGUAGE), getResources().getStringArray(R.array.latinlangtitle), 3, android.R.string.ok, new PSChoiceDialogListener() {

                    @Override
                    public void onPositive(int index) {
                        String[] OcrLanguageValues = getResources().getStringArray(R.array.latinlangcode);
                        PSSettings.sharedInstance().ocrLanguage = OcrLanguageValues[index];
                        // The language is saved before OCR runs, so later runs skip this dialog.
                        PSSettings.sharedInstance().save();

                        performOCR(PageListtemp);
                        PSAnalytics.logEventParam("page_viewer", "action", "ocr_view_choice_lang");
                    }

                    @Override
                    public void onNegative() {
                    }
                });
            } else {
                performOCR(PageListtemp);
                PSAnalytics.logEventParam("page_viewer", "action", "ocr_view_perform");
            }
        }
    }


    /**
     * Edits the note in a dialog inflated from layout_note. Its EditText is separate from the
     * activity's editText, and its text is copied into textValue before each button's action.
     */
    private void openNote(String str) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = ShowDocumentActivity.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_note, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back or an outside tap dismisses the dialog without running Done, so edits made since
        // the last Done are not saved.
        dialog.setCancelable(true);

        final EditText dialogEditText = (EditText) dialogView.findViewById(R.id.editText);
        ImageView btnCopy = (ImageView) dialogView.findViewById(R.id.btn_copy_text);
        Button btnDone = (Button) dialogView.findViewById(R.id.btn_done);
        ImageView btnShare = (ImageView) dialogView.findViewById(R.id.btn_share_text);

        // The mode is set before any button can reach doSaveText, so saves go to p.note.
        editTextMode = EditTextMode.EditTextModeNote;
        isSaveTextPending = true;
        final Page p = PageList.get(pager.getCurrentItem());
        Log.e("str", "openNote: " + p.note);
        dialogEditText.setText(str);

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // textValue is refreshed first because editTextCopyText reads only textValue,
                // through getEditText.
                textValue = dialogEditText.getText().toString();
                editTextCopyText();
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                textValue = dialogEditText.getText().toString();
                editTextShareText();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                textValue = dialogEditText.getText().toString();
                Log.e("note", "openNote: string-----> "+textValue );
                // editTextDone saves now when the keyboard is hidden; otherwise it hides the
                // keyboard and marks a pending collapse. The doSaveText below writes only if the
                // text differs from what is stored, so calling save twice stores it once.
                editTextDone();
                if(isSaveTextPending){
                    doSaveText();
                }
                if(KeyboardVisibilityEvent.isKeyboardVisible(ShowDocumentActivity.this)){
                    hideSoftKeyboard();
                }
                // The mode is reset only after saving, because doSaveText picks its field from the
                // mode.
                editTextMode = EditTextMode.EditTextModeNone;
                dialogEditText.clearFocus();
                updatePresentState(false);
                dialog.dismiss();
                defaultImage();
            }
        });
        // Enables copy and share from textValue as it stands when the dialog opens.
        updateTextToolbarPresentState();
        dialog.show();

    }

    /**
     * Same dialog as openNote, but it is titled OCR and sets EditTextModeOCR, so its saves go to
     * p.ocr.
     */
    private void openOCR(String str) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = ShowDocumentActivity.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_note, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        final EditText dialogEditText = (EditText) dialogView.findViewById(R.id.editText);
        ImageView btnCopy = (ImageView) dialogView.findViewById(R.id.btn_copy_text);
        Button btnDone = (Button) dialogView.findViewById(R.id.btn_done);
        ImageView btnShare = (ImageView) dialogView.findViewById(R.id.btn_share_text);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        btnDone.setText("Done");


        // The mode is set before any button can reach doSaveText, so saves go to p.ocr.
        editTextMode = EditTextMode.EditTextModeOCR;
        isSaveTextPending = true;
        txtTitle.setText(getString(R.string.OCR));
        final Page p = PageList.get(pager.getCurrentItem());
        Log.e("str", "openNote: " + p.note);
        dialogEditText.setText(str);

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                textValue = dialogEditText.getText().toString();
                editTextCopyText();
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                textValue = dialogEditText.getText().toString();
                editTextShareText();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                textValue = dialogEditText.getText().toString();
                Log.e("note", "openNote: string-----> "+textValue );
                editTextDone();
                if(isSaveTextPending){
                    doSaveText();
                }
                if(KeyboardVisibilityEvent.isKeyboardVisible(ShowDocumentActivity.this)){
                    hideSoftKeyboard();
                }
                editTextMode = EditTextMode.EditTextModeNone;
                dialogEditText.clearFocus();
                updatePresentState(false);
                dialog.dismiss();
                defaultImage();
            }
        });
        updateTextToolbarPresentState();
        dialog.show();
    }

    /**
     * Runs OCR on the given list. On success it opens the result of its first entry, which
     * ocrClicked always makes the only one.
     */
    private void performOCR(final List<Page> PageList) {
        doOCR(PageList, new PSBaseListener() {

            @Override
            public void onSuccess(Object o) {
                openOCR(PageList.get(0).ocr);
            }

            @Override
            public void onError(PSException e) {
                // An OCR failure shows only a toast with the exception's message.
                PSGlobal.toastError(ShowDocumentActivity.this, e.getMessage());
            }

            @Override
            public void onCancel() {
            }
        });
    }



    private void hideSoftKeyboard() {
        // The keyboard is hidden only when some view has focus, since the window token comes from
        // that view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Returns textValue, or "" whenever StringUtil.isEmpty accepts it.
     */
    private String getEditText() {
        Log.e("note", "getEditText: String =========> "+textValue );
        String str = textValue;
        return StringUtil.isEmpty(str) ? "" : str;
    }

    private void doSaveText() {
        Log.e("note", "doSaveText: ");
        // Saves to the page the pager shows now, so it must run before the pager moves away from
        // the edited page.
        final Page p = PageList.get(pager.getCurrentItem());
        final String str = this.getEditText();
        if (editTextMode == EditTextMode.EditTextModeNote) {
            Log.e("str", "doSaveText: ");
            // Writes only on change. A note edit also stamps dateNote, while an OCR edit does not.
            // EditTextModeNone writes nothing.
            if (!str.equals(p.note)) {
                p.note = str;
                p.dateNote = new Date();
                PSStorage.defaultStorage().dbService().updatePSPage(p, true);
                Log.e("str", "doSaveText: ");
            }
        } else if (editTextMode == EditTextMode.EditTextModeOCR) {
            if (!str.equals(p.ocr)) {
                p.ocr = str;
                PSStorage.defaultStorage().dbService().updatePSPage(p, true);
            }
        }
    }

    /**
     * With the keyboard open, saving waits: the flag lets the keyboard listener collapse the
     * panel, and the collapse handler saves. With the keyboard closed, it saves at once.
     */
    private void editTextDone() {
        isSaveTextPending = true;
        if(KeyboardVisibilityEvent.isKeyboardVisible(this)){
            isCollapesPending = true;
            hideSoftKeyboard();
        } else{
            Log.e("note", "editTextDone: ");
            doSaveText();
        }
    }

    private void editTextCopyText() {
        if(KeyboardVisibilityEvent.isKeyboardVisible(ShowDocumentActivity.this)){
            hideSoftKeyboard();
        }

        // The analytics action is "copy_text_ocr" in OCR mode and "copy_text_note" in any other
        // mode.
        String what = (editTextMode == EditTextMode.EditTextModeOCR) ? "ocr" : "note";
        PSAnalytics.logEventParam("page_viewer", "action", new StringBuilder("copy_text_").append(what).toString());

        // Prefer a send-to-clipboard activity when one is installed.
        Intent sendIntent = new Intent();
        sendIntent.setType(CSMimeType.TEXT);
        sendIntent.setAction(Intent.ACTION_SEND);
        ResolveInfo resolveInfo = null;
        PackageManager pm = getPackageManager();
        // Lists activities that take ACTION_SEND for CSMimeType.TEXT and picks a clipboard
        // activity by class-name suffix. If several match, the last one in the list is used.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfos != null) {
            for (ResolveInfo info : resInfos) {
                if (info.activityInfo.name.endsWith("com.google.android.apps.docs.app.SendTextToClipboardActivity")
                    || info.activityInfo.name.endsWith("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                    resolveInfo = info;
                }
            }
        }

        String text = getEditText();
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Targets the matched activity explicitly and passes the text as EXTRA_TEXT.
            sendIntent.setClassName(activityInfo.applicationInfo.packageName, activityInfo.name);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        } else {
            // With no such activity, the text goes straight to the system clipboard and a success
            // toast is shown.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", getEditText()));
            PSGlobal.toastSuccess(this, "Copied to clipboard.");
        }
    }

    /**
     * Shares the current text through the system chooser, hiding the keyboard first and logging
     * whether it came from OCR or note mode.
     */
    private void editTextShareText() {

        if(KeyboardVisibilityEvent.isKeyboardVisible(ShowDocumentActivity.this)){
            hideSoftKeyboard();
        }

        String what = (editTextMode == EditTextMode.EditTextModeOCR) ? "ocr" : "note";
        PSAnalytics.logEventParam("share_text", "what", what);

        String text = getEditText();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(CSMimeType.TEXT);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // BaseActivity.onActivityResult takes the chooser's result as it does for other text
        // shares.
        startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.INVITE_FRIENDS_VIA)), REQUEST_SHARE_TEXT);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys are the ones onCreate reads back; the enums are stored as ordinals.
        outState.putInt("page_index", pager.getCurrentItem());
        outState.putInt("editTextMode", editTextMode.ordinal());
        outState.putInt("initSlideState", initSlideState.ordinal());
        outState.putBoolean("isCollapesPending", isCollapesPending);
        outState.putBoolean("isSaveTextPending", isSaveTextPending);
        super.onSaveInstanceState(outState);
    }

    @Override
    public ShareObject createShareObject() {
        // Builds a share object holding one ShareDocument with this document and only the page the
        // pager shows.
        ShareObject shareObject = new ShareObject();

        ArrayList<ShareDocument> shareDocumentList = new ArrayList<ShareDocument>();
        ShareDocument shareDocument = new ShareDocument();
        shareDocument.document = document;
        ArrayList<Page> PageList = new ArrayList<Page>();
        PageList.add(this.PageList.get(pager.getCurrentItem()));
        shareDocument.PageList = PageList;
        shareDocumentList.add(shareDocument);
        shareObject.shareDocumentList = shareDocumentList;

        return shareObject;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_PROCESSING) {
            if (resultCode == RESULT_OK) {
                // Only an accepted crop refreshes the pager; any other result leaves the pages as
                // they are.
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Add icon
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Builds a fragment for each page from the live PageList.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a new fragment bound to the Page at that index.
            ShowDocumentFragment f = new ShowDocumentFragment();
            f.setPage(PageList.get(position));
            return f;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every fragment as gone forces notifyDataSetChanged to recreate all pages,
            // which delete, rotate and crop rely on to show their changes.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return PageList.size();
        }
    }

    /**
     * Resets the bottom bar: every plain icon hidden and every "Sel" view shown.
     */
    private void defaultImage() {
        btnNote.setVisibility(View.GONE);
        btnNoteSel.setVisibility(View.VISIBLE);
        btnOcr.setVisibility(View.GONE);
        btnOcrSel.setVisibility(View.VISIBLE);
        btnCrop.setVisibility(View.GONE);
        btnCropSel.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.GONE);
        btnShareSel.setVisibility(View.VISIBLE);
        btnMore.setVisibility(View.GONE);
        btnMoreSel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, such as a return from the crop screen, restores the default button forms.
        defaultImage();
    }
}
