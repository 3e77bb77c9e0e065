/*
 * Shows one document's pages in a draggable grid and handles adding, reordering, selecting,
 * copying, moving, trashing and sharing them. New pages can come from the system camera, the
 * in-app camera, the gallery picker, file import of images or PDFs, or URIs handed over by other
 * apps. Single pages go to ImageProcessingActivity; several pages go either there or to a
 * background batch task, depending on the saved batch-crop setting. Child screens report back
 * through onActivityResult, keyed by the REQUEST_ codes. After that, reloadModel refills PageList
 * from the database and the adapter is rebound. PageList, selectedPageList, editMode and newPage
 * are shared by all of these paths, and checkToDeleteCurrentDocument removes and closes a document
 * left with no pages after a canceled or failed addition.
 */
package com.elvotia.app.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.imagepicker.model.ImageEntryModel;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.imagepicker.ui.SpacesItemDecoration;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.task.BatchProcessTask;
import com.elvotia.app.task.iolistener.CSConfirmPersistPageTask;
import com.elvotia.app.task.iolistener.CSCopyPageTask;
import com.elvotia.app.task.iolistener.CSCreatePagesTask;
import com.elvotia.app.task.iolistener.CSMovePageTask;
import com.elvotia.app.task.iolistener.CSPdfToPageTask;
import com.elvotia.app.task.iolistener.CSStreamLoadingTask;
import com.elvotia.app.task.iolistener.CSTrashPagesTask;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.CSMimeType;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;
import com.syrivo.document.scanner.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the click listener for every toolbar and more-menu view, and receives EasyPermissions
 * results for the camera permission request.
 */
public class DocumentActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private static final String TAG = "DocumentActivity";
    /**
     * Request codes for startActivityForResult, each matched in onActivityResult, so they must
     * stay distinct. REQUEST_CAMERA_APP_SETTING is also given to AppSettingsDialog, so returning
     * from the system settings screen reaches the same dispatch.
     */
    public static final int REQUEST_IMAGE_PROCESSING = 1001;
    public static final int REQUEST_COPY_TO_DOCUMENT = 1002;
    public static final int REQUEST_MOVE_TO_DOCUMENT = 1003;
    public static final int REQUEST_VIEW_PAGER = 1004;
    public static final int REQUEST_PDF_SETTINGS = 1005;
    public static final int REQUEST_PDF_PREVIEW = 1006;
    public static final int REQUEST_IMAGE_CAPTURE = 1007;
    public static final int REQUEST_IMAGE_ALBUMS = 1008;
    public static final int REQUEST_IMAGE_IMPORT = 1009;
    public static final int REQUEST_IMAGE_CAPTURE_INAPP = 1010;
    public static final int REQUEST_CAMERA_APP_SETTING = 1011;
    private static final int RC_CAMERA_PERM = 124;


    /**
     * Browsing versus selecting. In View, a tap opens a page; in Edit, a tap toggles selection and
     * the checkboxes and edit toolbar appear. The ordinal is saved and restored through values(),
     * so reordering the constants changes which mode a recreated screen restores.
     */
    public enum PSDocumentViewControllerMode {
        PSDocumentViewControllerModeView,
        PSDocumentViewControllerModeEdit
    }

    /**
     * Read from the launch bundle under "picker_mode" only on first creation. Any value except
     * None makes onCreate start the matching page source at once.
     */
    public enum PSDocumentPickerControllerMode {
        PSDocumentPickerControllerModeNone,
        PSDocumentPickerControllerModeAutoPickFromCamera,
        PSDocumentPickerControllerModeAutoPickFromPhotoLibrary,
        PSDocumentPickerControllerModeAutoPickFromImport,
        PSDocumentPickerControllerModeAutoPickFromOtherApps
    }

    /**
     * Adds no members; it only inherits the drag state flags from DraggableItemConstants.
     */
    public interface Draggable extends DraggableItemConstants {
    }

    /**
     * Callbacks the adapter raises with adapter positions, after discarding NO_POSITION. The
     * implementation set in onCreate leaves onItemMoreClick empty.
     */
    public interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

        void onItemMoreClick(int position, View v);
    }

    private RecyclerView mRecyclerView;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * Wrapper built by the drag-drop manager around mAdapter. The RecyclerView holds the wrapper,
     * while change notifications are still sent through mAdapter.
     */
    private RecyclerView.Adapter mWrappedAdapter;

    /**
     * Assigned only when the edit-mode menu is inflated in onCreateOptionsMenu; their visibility
     * is recomputed there on every invalidateOptionsMenu.
     */
    private MenuItem mSelectAllMenuItem;
    private MenuItem mDeselectAllMenuItem;

    /**
     * Whose pages are shown. openTargetDocument replaces it after a copy or move, and a PDF
     * settings or preview result replaces it with the returned "updated_document".
     */
    private DocumentModel document;
    /**
     * Pages of the document in normal status, in database order. The adapter holds this same list
     * instance, so reloadModel clears and refills it in place; assigning a new list would leave
     * the grid showing the old one.
     */
    private List<Page> PageList;
    /**
     * Page record reserved before the system camera starts, whose original image path receives the
     * capture. It is saved across recreation so the capture result still finds it, and it becomes
     * null once its reservation is released.
     */
    private Page newPage;
    /**
     * Set from the launch bundle for a document just created. While true, a PDF import retitles
     * the document. An image-processing result with a page, or batch progress, clears it.
     */
    private boolean isNewDocument;
    /**
     * Change it only through setToMode, so that selection, menu, grid and toolbars are updated
     * together.
     */
    private PSDocumentViewControllerMode editMode;
    /**
     * Pages chosen in edit mode, in tap order. contains, remove and indexOf rely on Page.equals,
     * and sortSelectedPageListOrderByPageIndexAccending turns the tap order into grid order.
     */
    private ArrayList<Page> selectedPageList;

    /**
     * Holds the same list object as PageList, so a refill of PageList is seen after
     * notifyDataSetChanged.
     */
    private DraggableGridExampleAdapter mAdapter;

    private Toolbar toolbar, toolbarBottom, toolbarBottomEdit;
    private ImageView imgBack, btnGallery, btnCamera, btnShare1, btnMore1, btnCopy, btnDelete, btnMove, btnShare2, btnMore2, imgConvert;
    private TextView txtTile;

    /**
     * While true, the adapter hides the warning icon of unprocessed pages because the batch task
     * is working on them. The task's onSucceed and onFailed reset it.
     */
    private boolean batchInProgress = false;

    private GridLayoutManager gridLayoutManager;

    /**
     * Horizontal strip of extra actions. Both More buttons and each of its entries toggle it
     * between VISIBLE and GONE.
     */
    public HorizontalScrollView moreMenuScrollView;
    private LinearLayout linearLayout;

    /**
     * Entries of the more-menu strip; each runs a share action inherited from BaseActivity.
     */
    private TextView nav_save_email, nav_print, nav_save_gallery, nav_save_to_storage;

    //==============================================================================================
    // methods
    //==============================================================================================

    @AfterPermissionGranted(RC_CAMERA_PERM)
    private void afterCameraPermissionGranted() {
        // Posting the call instead of calling directly runs it after the current callback has
        // returned. The weak reference skips it if the activity was destroyed in the meantime.
        Handler handler = new Handler();
        final WeakReference<DocumentActivity> activityRef = new WeakReference<>(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DocumentActivity activity = activityRef.get();
                if (activity != null) {
                    activity.pickNewPageFromCamera();
                }
            }
        }, 0);
    }

    /**
     * Builds a dialog with a crop checkbox and filter and color-mode spinners, preset from
     * PSSettings. OK writes all three choices back to settings and saves them before onPositive
     * runs, so a DocumentBatchProcessTask created afterwards reads them as its defaults. Any other
     * button, or a cancel, calls onNegative. With cancelable false there is no Cancel button and
     * the dialog cannot be dismissed by back or an outside touch.
     */
    private void confirmBatchScan(final PSDialogListener callback, boolean cancelable) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.BATCH_PROCESSING)
                .customView(R.layout.fragment_batch_scan, true)
                .positiveText(android.R.string.ok)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {


                        // mLastClickTime is shared with every click handler in the activity, so a
                        // press within one second of any handled click is dropped. Such a press
                        // calls neither callback and leaves the dialog in place.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        if (which != DialogAction.POSITIVE) {
                            if (callback != null) {
                                callback.onNegative();
                            }
                            return;
                        }
                        // Settings are written only when a callback was given; without one, OK
                        // just closes the dialog.
                        if (callback != null) {
                            PSSettings.sharedInstance().defaultBatchCrop = cropCheckBox.isChecked();
                            // Spinner position p maps to PSEnhanceType ordinal p + 1, because the
                            // four entries start at the enum's second constant. For example,
                            // position 0 ("original") stores values()[1] and position 3 stores
                            // values()[4].
                            PSSettings.sharedInstance().defaultBatchFilter = PSGlobal.PSEnhanceType.values()[filterSpinner.getSelectedItemPosition() + 1];
                            // Color-mode spinner positions equal PSColorType ordinals directly: 0
                            // is color, 1 is black and white.
                            PSSettings.sharedInstance().defaultColorMode = PSGlobal.PSColorType.values()[colorModeSpinner.getSelectedItemPosition()];
                            PSSettings.sharedInstance().save();
                            callback.onPositive();
                        }
                    }
                });
        if (cancelable) {
            builder.negativeText(android.R.string.cancel);
        }
        final MaterialDialog dialog = builder.build();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onNegative();
                }
            }
        });
        dialog.setCancelable(cancelable);

        // Kept in fields so the button callback can read them. Each new dialog overwrites them, so
        // the callback reads the views of the most recently built dialog.
        cropCheckBox = (CheckBox) dialog.getCustomView().findViewById(R.id.chkCrop);
        filterSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.spinFilter);
        colorModeSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.spinColorMode);
        cropCheckBox.setChecked(PSSettings.sharedInstance().defaultBatchCrop);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_ORIGINAL),
                        PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_LIGHTEN),
                        PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_DOCUMENT),
                        PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_DOCUMENT_OR_BOARD)});


        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        try {
            // Reverses the +1 offset applied when saving. The try keeps a failing selection, for
            // example from a stored filter at ordinal 0 giving -1, from stopping the dialog from
            // opening.
            filterSpinner.setSelection(PSSettings.sharedInstance().defaultBatchFilter.ordinal() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> colorModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{PSGlobal.PSLocalizedString(R.string.ENHANCE_COLOR_MODE_COLOR),
                        PSGlobal.PSLocalizedString(R.string.ENHANCE_COLOR_MODE_BLACK_AND_WHITE)});


        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorModeSpinner.setAdapter(colorModeAdapter);
        try {
            // The stored color mode's ordinal is used directly as the spinner position, matching
            // the mapping applied on OK.
            colorModeSpinner.setSelection(PSSettings.sharedInstance().defaultColorMode.ordinal());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.show();
    }

    /**
     * Asks MoveCopyActivity for a target document, passing the current one as source.
     * allowSelectSourceAsTargetDocument lets the user copy pages into the same document. The
     * choice returns under REQUEST_COPY_TO_DOCUMENT.
     */
    private void copyClicked(View item) {
        Intent intent = new Intent(this, MoveCopyActivity.class);
        ArrayList<DocumentModel> sourceDocumentList = new ArrayList<DocumentModel>();
        sourceDocumentList.add(document);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("source_documents", sourceDocumentList);
        bundle.putSerializable("pick_mode", MoveCopyActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        bundle.putBoolean("allowSelectSourceAsTargetDocument", true);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_COPY_TO_DOCUMENT);
    }

    /**
     * Asks for confirmation; only the positive button trashes the selected pages, and the negative
     * button leaves everything as it is.
     */
    private void deleteClicked(View item) {
        confirmDialog(PSGlobal.PSLocalizedString(R.string.remove_collection),
                PSGlobal.PSLocalizedString(R.string.ask_confirmation_for_document_deletion),
                R.string.button_confirm_remove, android.R.string.cancel, new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDelete();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    /**
     * An empty list does nothing. Otherwise the task is linked to this activity and stored in the
     * static weak reference so that a recreated activity can rebind to it in onCreate.
     * batchInProgress is set and the grid rebound before go(), so warning icons are already hidden
     * when processing starts.
     */
    private void doBatchProcess(List<Page> inCompletePageList) {
        if (inCompletePageList.size() > 0) {
            DocumentBatchProcessTask pageBatchProcessTask = new DocumentBatchProcessTask(inCompletePageList);
            pageBatchProcessTask.activityRef = new WeakReference<DocumentActivity>(DocumentActivity.this);
            DocumentActivity.mDocumentBatchProcessTask = new WeakReference<DocumentBatchProcessTask>(pageBatchProcessTask);
            batchInProgress = true;
            reloadRecyclerView();
            pageBatchProcessTask.go();
        }
    }

    /**
     * Releases a page reserved by prepareToPersistPage; null is ignored. newPage is cleared only
     * when the release succeeds, and keeps its value if a PSException is thrown.
     */
    private void doCanceledToPersistPage(Page page) {
        if (page == null) {
            return;
        }
        try {
            Log.e("PersistenceService", "doCanceledToPersistPage: PersistenceService");
            PersistenceService.sharedInstance().canceledToPersistPage(page);
            newPage = null;
        } catch (PSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the selected pages, in grid order, into the target document. On success the toast
     * says "copied" when the target is this document or an existing one, and "created" when
     * MoveCopyActivity made a new document. The screen then switches to the target document.
     */
    private void doCopyToDocument(final DocumentModel document, boolean newDocument) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));
        new CSCopyPageTask(this.sortSelectedPageListOrderByPageIndexAccending(true), document, new CSCopyPageTask.PSCopyPageTaskListenner() {
            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSAnalytics.logEventParam("page_copy", "result", "failed");
                PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                PSAnalytics.logEventParam("page_copy", "result", "succeed");
                if (document.equals(DocumentActivity.this.document)) {
                    PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED));
                } else if (newDocument) {
                    PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
                } else {
                    PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED));
                }
                openTargetDocument(document);
            }
        }).go();
    }

    /**
     * Trashes the selected pages in a background task. Both outcomes reload the pages, clear the
     * selection, return to view mode and call checkToDeleteCurrentDocument, which closes the
     * screen when no normal pages remain. A failure first shows an error dialog, because some
     * pages may already be trashed.
     */
    private void doDelete() {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));
        new CSTrashPagesTask(selectedPageList, new CSTrashPagesTask.PSTrashPagesTaskListener() {
            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                reloadModel();
                reloadRecyclerView();
                PSAnalytics.logEventParam("page_trash", "from", "document_viewer");
                DocumentActivity.this.selectedPageList.clear();
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                checkToDeleteCurrentDocument();
                Log.e("del", "onFailed: size ==> " + DocumentActivity.this.selectedPageList.size());
                // The selection was cleared a few steps earlier, so the size is 0 here and
                // updatePresentState runs to refresh the toolbars.
                if (DocumentActivity.this.selectedPageList.size() > 0) {
                    Log.e("del", "onFailed: IF");
                } else {
                    Log.e("del", "onFailed: ELSE");
                    updatePresentState(false);
                }
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                reloadModel();
                reloadRecyclerView();
                PSAnalytics.logEventParam("page_trash", "from", "document_viewer");
                DocumentActivity.this.selectedPageList.clear();
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                checkToDeleteCurrentDocument();
                Log.e("del", "onSucceed: size ==> " + DocumentActivity.this.selectedPageList.size());
                if (DocumentActivity.this.selectedPageList.size() > 0) {
                    Log.e("del", "onSucceed: IF");
                } else {
                    Log.e("del", "onSucceed: ELSE");
                    updatePresentState(false);
                }
            }
        }).go();
    }

    /**
     * Loads one picked image URI into the current document with CSStreamLoadingTask, collecting
     * each page reported through onNext. On failure the error is toasted, and any pages already
     * loaded still go to doProcessPageList. If none loaded, that call removes an empty document.
     */
    private void doImportImageFile(Uri uri) {
        final ArrayList<Page> pageList = new ArrayList<Page>();
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        uriList.add(uri);
        new CSStreamLoadingTask(document, uriList, new CSStreamLoadingTask.PSStreamLoadingTaskListenner() {
            @Override
            public void onNext(CSStreamLoadingTask.ProgressResult result) {
                pageList.add(result.Page);
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                // The analytics source tag depends on how many pages arrived: one page is a single
                // import, more is a batch. With zero pages no source tag is put before the event
                // is logged.
                if (pageList.size() == 1) {
                    PSAnalytics.putEventParam("page_new", "from", "import_file");
                } else if (pageList.size() > 1) {
                    PSAnalytics.putEventParam("page_new", "from", "import_file_batch");
                }
                PSAnalytics.logEvent("page_new");
                DocumentActivity.this.doProcessPageList(pageList);
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                if (pageList.size() == 1) {
                    PSAnalytics.putEventParam("page_new", "from", "import_file_failed");
                } else if (pageList.size() > 1) {
                    PSAnalytics.putEventParam("page_new", "from", "import_file_batch_failed");
                }
                PSAnalytics.logEvent("page_new");
                PSGlobal.toastError(DocumentActivity.this, e.getMessage());
                DocumentActivity.this.doProcessPageList(pageList);
            }
        }).go();
    }

    /**
     * Renders a PDF into pages of the current document; password is null on the first attempt. A
     * password-required error opens a prompt: OK retries this method with the typed text, and
     * Cancel processes any pages already rendered or drops an empty document. Any other error
     * shows a dialog and drops an empty document.
     */
    private void doImportPdfFile(Uri uri, String password) {
        final ArrayList<Page> pageList = new ArrayList<Page>();
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        new CSPdfToPageTask(this, this.document, uri, password, new CSPdfToPageTask.PSPdfToPageTaskListenner() {
            @Override
            public void onProgress(CSStreamLoadingTask.ProgressResult result) {
                pageList.add(result.Page);
            }

            @Override
            public void onDone(PSException e) {
                DocumentActivity.this.dismissProgress();
                if (e == null) {
                    PSAnalytics.putEventParam("page_new", "from", "import_pdf");
                    PSAnalytics.logEvent("page_new");
                    // A PDF page has no original image ("none.jpg"); as for a re-crop in the viewer, its
                    // rendered result becomes the original that the crop step loads.
                    for (Page page : pageList) {
                        // A failed copy for one page is only printed, so the remaining pages are
                        // still converted and processed.
                        try {
                            PersistenceService.sharedInstance().copyResultImageAsOriginalImage(page);
                        } catch (PSException e1) {
                            e1.printStackTrace();
                        }
                    }
                    DocumentActivity.this.doProcessPageList(pageList);
                    return;
                }
                // Only a password-required error falls through to the prompt below; any other
                // error ends the import here.
                if (e.getType() != CSCreatePagesTask.CSCreatePagesTaskError.CSCreatePagesTaskErrorPasswordRequired) {
                    PSAnalytics.putEventParam("page_new", "from", "import_pdf_failed");
                    PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                    DocumentActivity.this.checkToDeleteCurrentDocument();
                    return;
                }
                DocumentActivity.this.getPdfPassword(uri.getPath(), new BaseActivity.PSDialogListener() {
                    @Override
                    public void onNegative() {
                        PSAnalytics.logEventParam("page_new", "from", "pdf_password_failed");
                        if (pageList.size() > 0) {
                            DocumentActivity.this.doProcessPageList(pageList);
                            return;
                        }
                        DocumentActivity.this.checkToDeleteCurrentDocument();
                    }

                    @Override
                    public void onPositive() {
                        // Each retry starts a new task with a new page list, so pages collected by
                        // this failed attempt are not passed on by the retry.
                        EditText edittext = this.inputDialog.getInputEditText();
                        DocumentActivity.this.doImportPdfFile(uri, edittext.getText().toString());
                    }
                });
            }
        }).go();
    }

    /**
     * Moves the selected pages, in grid order, into the target document. On failure only an error
     * dialog is shown and the screen stays on this document. On success a toast reflects whether
     * the target was newly created, and the screen switches to the target.
     */
    private void doMoveToDocument(final DocumentModel document, boolean isNewDocument) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));
        List<Page> arrayList = this.sortSelectedPageListOrderByPageIndexAccending(true);
        new CSMovePageTask(arrayList, document, new CSMovePageTask.PSMovePageTaskListenner() {

            @Override
            public void onFailed(PSException psException) {
                dismissProgress();
                Log.e("moved", "onFailed: exception ===> " + psException);
                PSAnalytics.logEventParam("page_move", "result", "failed");
                PSGlobal.PSExceptionDialog(DocumentActivity.this, psException);
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                PSAnalytics.logEventParam("page_move", "result", "succeed");
                if (isNewDocument) {
                    PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
                } else {
                    PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_MOVED));
                }
                openTargetDocument(document);
            }
        }).go();
    }


    /**
     * Loads URIs shared by other apps into the current document. The progress text is updated per
     * page as index + 1 over the total; for example, the third of five URIs shows "3 / 5".
     * Whatever loaded, even after a failure, goes to doProcessPageList.
     */
    private void doProcessFromOtherApps(ArrayList<Uri> imageUriList) throws PSException {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        final ArrayList<Page> pageList = new ArrayList<Page>();
        new CSStreamLoadingTask(document, imageUriList, new CSStreamLoadingTask.PSStreamLoadingTaskListenner() {
            @Override
            public void onNext(CSStreamLoadingTask.ProgressResult result) {
                pageList.add(result.Page);
                DocumentActivity.this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "..." + (result.index + 1) + " / " + imageUriList.size());
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                DocumentActivity.this.doProcessPageList(pageList);
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.toastError(DocumentActivity.this, e.getMessage());
                DocumentActivity.this.doProcessPageList(pageList);
            }
        }).go();
    }

    /**
     * Turns picker entries into file paths and creates pages from them. An error is toasted, but
     * any pages created still go on. One page opens image processing. Several go to image
     * processing when batch crop is on, otherwise to the batch task. With zero pages the pending
     * analytics event is cleared and the document is left as it is.
     */
    private void doProcessImageFromGallery(ArrayList<ImageEntryModel> entries) {
        final ArrayList<String> paths = new ArrayList<String>();
        for (ImageEntryModel entry : entries) {
            paths.add(entry.path);
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        new CSCreatePagesTask(document, paths, new CSCreatePagesTask.PSCreatePagesTaskListenner() {
            @Override
            public void onDone(ArrayList<Page> pages, PSException e) {
                dismissProgress();
                if (e != null) {
                    PSGlobal.toastError(DocumentActivity.this, e.getMessage());
                }
                if (pages.size() > 0) {
                    if (pages.size() == 1) {
                        PSAnalytics.putEventParam("page_new", "from", "gallery");
                        startImageProcessingActivity(pages);
                    } else {
                        PSAnalytics.putEventParam("page_new", "from", "gallery_batch");
                        if (PSSettings.sharedInstance().defaultBatchCrop) {
                            startImageProcessingActivity(pages);
                        } else {
                            doBatchProcess(pages);
                        }
                    }
                    PSAnalytics.logEvent("page_new");
                } else {
                    PSAnalytics.clearEvent("page_new");
                }
            }
        }).go();
    }

    /**
     * Routes newly added pages. An empty list removes an empty document and closes the screen. A
     * single page goes to image processing. For example, three pages with defaultBatchCrop false
     * are processed by the batch task; with it true they also go to image processing.
     */
    private void doProcessPageList(ArrayList<Page> pages) {
        if (pages.size() == 0) {
            checkToDeleteCurrentDocument();
        } else {
            if (pages.size() == 1) {
                startImageProcessingActivity(pages);
            } else {
                if (PSSettings.sharedInstance().defaultBatchCrop) {
                    startImageProcessingActivity(pages);
                } else {
                    doBatchProcess(pages);
                }
            }
        }
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    /**
     * Same request as copyClicked but without allowSelectSourceAsTargetDocument, and the choice
     * returns under REQUEST_MOVE_TO_DOCUMENT.
     */
    private void moveClicked(View item) {
        Intent intent = new Intent(this, MoveCopyActivity.class);
        ArrayList<DocumentModel> sourceDocumentList = new ArrayList<DocumentModel>();
        sourceDocumentList.add(document);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("source_documents", sourceDocumentList);
        bundle.putSerializable("pick_mode", MoveCopyActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_MOVE_TO_DOCUMENT);
    }

    /**
     * Switches this screen to another document in place. The selection is cleared, view mode is
     * set, and pages are reloaded by the new documentID.
     */
    private void openTargetDocument(DocumentModel document) {
        this.document = document;
        this.selectedPageList.clear();
        setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
        this.refresh();
        updatePresentState(false);
    }

    /**
     * The share object holds every page in view mode, or only the selection in edit mode, as built
     * by createShareObject.
     */
    private void pdfPreviewClicked() {
        ShareObject shareObject = this.createShareObject();
        Intent intent = new Intent(this, PdfPreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("shareObject", shareObject);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_PDF_PREVIEW);
    }

    /**
     * PDF settings are edited on a copy of the document; a changed document comes back under
     * REQUEST_PDF_SETTINGS and replaces the field.
     */
    private void pdfSettingsClicked() {
        Intent intent = new Intent(this, PdfSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", document);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_PDF_SETTINGS);
    }

    private void pickNewPageFromAlbums() {
        final Intent intent = new Intent(this, PickerActivity.class);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUMS);
    }

    /**
     * Without the camera permission, this only requests it; afterCameraPermissionGranted calls
     * back here once it is granted. With the permission, the useInAppCamera setting chooses
     * between CameraActivity, which creates pages itself, and the system camera.
     */
    private void pickNewPageFromCamera() {
        if (!hasCameraPermission()) {
            requestCameraPermission();
        } else {
            if (PSSettings.sharedInstance().useInAppCamera) {
                Log.e("appcamera", "pickNewPageFromCamera: TRUE");
                Intent intent = new Intent(this, CameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("document", document);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_INAPP);
            } else {
                Log.e("appcamera", "pickNewPageFromCamera: FALSE");
                // A page record is reserved before the system camera starts, and its original
                // image path is passed as EXTRA_OUTPUT. If no app handles ACTION_IMAGE_CAPTURE,
                // nothing is launched, the reserved page is released and an empty document is removed.
                newPage = PersistenceService.sharedInstance().prepareToPersistPage(document);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    Uri uri = FileUtil.toUri(newPage.absoluteOriginalImagePath());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                } else {
                    doCanceledToPersistPage(newPage);
                    checkToDeleteCurrentDocument();
                }
            }
        }
    }

    /**
     * Opens the system document picker for any type, narrowed by EXTRA_MIME_TYPES to images and
     * PDFs. The single returned URI is routed by its MIME type in onActivityResult.
     */
    private void pickNewPageFromImport() {
        String[] mimeTypes = {"image/*", "application/pdf"};
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent, "Choose File"), REQUEST_IMAGE_IMPORT);
    }

    /**
     * One URI is loaded at once. Several first ask for batch settings through a cancelable dialog,
     * and canceling it removes an empty document.
     */
    private void pickNewPageFromOtherApps(final ArrayList<Uri> uris) {
        if (uris.size() == 1) {
            try {
                this.doProcessFromOtherApps(uris);
                PSAnalytics.logEventParam("page_new", "from", "other_apps");
            } catch (PSException e) {
                PSGlobal.PSExceptionDialog(this, e);
            }
        } else {
            this.confirmBatchScan(new PSDialogListener() {
                public void onNegative() {
                    checkToDeleteCurrentDocument();
                }

                public void onPositive() {
                    try {
                        doProcessFromOtherApps(uris);
                        PSAnalytics.logEventParam("page_new", "from", "other_apps_batch");
                    } catch (PSException e) {
                        PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                    }
                }
            }, true);
        }
    }

    /**
     * Reload from the database, rebind every cell, then update title and toolbar state, in that
     * order, because the toolbar state reads PageList sizes.
     */
    private void refresh() {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    /**
     * Re-reads normal-status pages and rebuilds the search matches. Each page is added at most
     * once, by checking title, then note, then OCR text, ignoring case. For example, with
     * searchString "inv", a page titled "Invoice" is added for its title and its note is not
     * checked. A null or empty search string leaves no matches.
     */
    private void reloadModel() {
        List<Page> list = PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        PageList.clear();
        PageList.addAll(list);

        searchFoundPageIDList.clear();
        if (!StringUtil.isEmpty(searchString)) {
            for (int i = 0; i < PageList.size(); i++) {
                Page page = PageList.get(i);
                if (StringUtils.containsIgnoreCase(page.title, searchString)) {
                    searchFoundPageIDList.add(page.pageID);
                } else if (StringUtils.containsIgnoreCase(page.note, searchString)) {
                    searchFoundPageIDList.add(page.pageID);
                } else if (StringUtils.containsIgnoreCase(page.ocr, searchString)) {
                    searchFoundPageIDList.add(page.pageID);
                }
            }
        }
    }

    /**
     * Finds the page by equals; a page not in PageList is ignored, and a failing notification is
     * only printed.
     */
    private void reloadPage(Page page) {
        int index = PageList.indexOf(page);
        if (index >= 0) {
            try {
                mAdapter.notifyItemChanged(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reloadRecyclerView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * On success the new title is stored on the document, written to the database, and shown in
     * the title label. Error and cancel clear the pending rename event that the menu may have put.
     */
    private void renameClicked() {
        renameDocument(document, new PSBaseListener() {
            @Override
            public void onSuccess(Object data) {
                document.documentTitle = (String) data;
                PSStorage.defaultStorage().dbService().updatePSDocument(document);
                updatePresentState(false);
                PSAnalytics.logEvent("document_rename");
                txtTile.setText(document.documentTitle);
            }

            @Override
            public void onError(PSException e) {
                PSAnalytics.clearEvent("document_rename");
            }

            @Override
            public void onCancel() {
                PSAnalytics.clearEvent("document_rename");
            }
        });
    }

    private void requestCameraPermission() {
        EasyPermissions.requestPermissions(
                this, PSGlobal.PSLocalizedString(R.string.permission_camera_rationale),
                RC_CAMERA_PERM, Manifest.permission.CAMERA);
    }

    /**
     * Scrolls only when the page is found in PageList by equals.
     */
    private void scrollToPage(Page page) {
        int index = PageList.indexOf(page);
        if (index >= 0) {
            try {
                mRecyclerView.scrollToPosition(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it invalidates the menu, clears the
     * selection, rebinds every cell so checkboxes appear or vanish, and updates the toolbars.
     */
    private void setToMode(PSDocumentViewControllerMode mode, boolean animated) {
        if (editMode != mode) {
            DocumentActivity.this.invalidateOptionsMenu();
            editMode = mode;
            selectedPageList.clear();
            mAdapter.notifyDataSetChanged();
            updatePresentState(animated);
        }
    }

    /**
     * True when at least one page is selected; this also decides whether the PDF preview menu item
     * is enabled.
     */
    private boolean shouldShowDeselectAll() {
        if (PageList != null && selectedPageList != null && selectedPageList.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * True while the selection count differs from the page count; for example, 2 of 5 selected
     * shows "select all", and 5 of 5 hides it.
     */
    private boolean shouldShowselectAll() {
        if (PageList != null && selectedPageList != null && selectedPageList.size() != PageList.size()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the selection in grid order. Each selected page's PageList index is collected, the
     * indexes are sorted ascending, and they are mapped back to pages. For example, pages tapped
     * at positions 4, 0 and 2 come back as positions 0, 2 and 4. Every selected page must still be
     * in PageList, since an index of -1 cannot be looked up.
     */
    private List<Page> sortSelectedPageListOrderByPageIndexAccending(boolean b) {
        List<Page> list1 = new ArrayList<Page>();
        List<Integer> list2 = new ArrayList<Integer>();
        for (Page page: selectedPageList) {
            list2.add(PageList.indexOf(page));
        }
        Collections.sort(list2, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1-o2;
            }
        });

        for (Integer i : list2) {
            Page page = PageList.get(i);
            list1.add(page);
        }
        return list1;
    }

    /**
     * Passes the pages and, as "newCapture", whether they came from an in-app camera batch. A
     * canceled result carrying newCapture true reopens the camera. Flags 0 and the zero transition
     * open the screen without animation.
     */
    private void startImageProcessingActivity(ArrayList<Page> arrayList) {
        Log.e("appcamera", "startImageProcessingActivity: ");
        Intent intent = new Intent(this, ImageProcessingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("PageList", arrayList);
        bundle.putBoolean("newCapture", isCameraBatch);
        intent.putExtra("bundle", bundle);
        intent.setFlags(0);
        startActivityForResult(intent, REQUEST_IMAGE_PROCESSING);
        DocumentActivity.this.overridePendingTransition(0, 0);
    }

    /**
     * The title label is refreshed only in view mode. Delete, copy, move and the edit-mode share
     * and more buttons need a selection, while the view-mode share and more buttons need at least
     * one page. Exactly one of the two bottom toolbars is visible, matching the mode.
     */
    private void updatePresentState(boolean animated) {

        ActionBar actionBar = this.getSupportActionBar();
        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            actionBar.setTitle("");
            txtTile.setText(document.documentTitle);

        } else {
            actionBar.setTitle("");
        }

        boolean hasSelection = selectedPageList.size() > 0;
        boolean hasPages = PageList.size() > 0;
        Log.e("del", "updatePresentState: Z3 ==> " + hasSelection);
        UIUtil.setEnabled(this.btnDelete, hasSelection);
        UIUtil.setEnabled(this.btnCopy, hasSelection);
        UIUtil.setEnabled(this.btnMove, hasSelection);
        UIUtil.setEnabled(this.btnShare1, hasPages);
        UIUtil.setEnabled(this.btnMore1, hasPages);
        UIUtil.setEnabled(this.btnShare2, hasSelection);
        UIUtil.setEnabled(this.btnMore2, hasSelection);

        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            this.toolbarBottom.setVisibility(View.VISIBLE);
        } else {
            this.toolbarBottom.setVisibility(View.GONE);
        }

        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
            this.toolbarBottomEdit.setVisibility(View.VISIBLE);
        } else {
            this.toolbarBottomEdit.setVisibility(View.GONE);
        }
    }

    //==============================================================================================
    // Document public methods
    //==============================================================================================

    public void checkToDeleteCurrentDocument() {
        // When the current document has no pages in normal status, removes it (unless the trash
        // holds its pages, which the trash lists through its row), updates its directory's
        // modified date and closes this screen. It is called after canceled or failed adds so
        // that an empty new document does not remain, and after the last pages are trashed.
        DBService dbService = PSStorage.defaultStorage().dbService();
        int count = dbService.selectPageCountInDocument(document, PSGlobal.PSItemStatus.kStatusNormal);
        if (count == 0) {
            refresh();
            if (dbService.selectPageCountInDocument(document, PSGlobal.PSItemStatus.kStatusTrash) == 0) {
                dbService.deletePSDocument(document);
            }
            dbService.updatePSDocumentDateModify(document.directoryId, new Date());
            // finish does not stop the caller, which keeps running after this returns; for
            // example, onActivityResult still calls updatePresentState afterwards.
            finish();
            DocumentActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    /**
     * Wraps the current document with all its pages in view mode, or with only the selected pages
     * in edit mode. When that list is empty the object holds no documents at all.
     */
    @Override
    public ShareObject createShareObject() {
        ShareObject shareObject = new ShareObject();
        ArrayList<ShareDocument> shareDocumentList = new ArrayList<ShareDocument>();
        ShareDocument shareDocument = new ShareDocument();
        shareDocument.document = this.document;
        ArrayList<Page> pageList = new ArrayList<Page>();
        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            pageList.addAll(this.PageList);
        } else {
            pageList.addAll(this.selectedPageList);
        }
        shareDocument.PageList = pageList;
        if (pageList.size() > 0) {
            shareDocumentList.add(shareDocument);
        }
        shareObject.shareDocumentList = shareDocumentList;
        return shareObject;
    }

    //==============================================================================================
    // Override methods
    //==============================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches every child-screen result by request code. Whatever the branch,
        // updatePresentState runs at the end.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: ==>" + requestCode + "==>" + resultCode + "==>" + data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // The camera app can report OK without writing the file. The reserved original
                // path is accepted only when it decodes as a bitmap; otherwise the page is
                // released, and useInAppCamera is switched on and saved, so later captures use
                // CameraActivity.
                if (CSImageUtil.isBitmap(newPage.absoluteOriginalImagePath())) {
                    Log.e(TAG, "onActivityResult: IN ELSE -- 2" );
                    Log.e("appcamera", "onActivityResult: System Camera" );
                    // User interaction stays off until confirming the reserved page succeeds or
                    // fails; both callbacks switch it back on.
                    PSGlobal.PS_DISABLE_USER_INTERACTION(DocumentActivity.this);
                    this.showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_LOADING));
                    new CSConfirmPersistPageTask(newPage, new CSConfirmPersistPageTask.PSConfirmPersistPageTaskListenner() {
                        @Override
                        public void onSucceed(Page page) {
                            Log.e("appcamera", "onSucceed: System Camera" );
                            DocumentActivity.this.dismissProgress();
                            PSAnalytics.logEventParam("page_new", "from", "camera");
                            PSGlobal.PS_ENABLE_USER_INTERACTION(DocumentActivity.this);
                            ArrayList<Page> pages = new ArrayList<Page>();
                            // The field newPage is sent on rather than the page argument of the
                            // callback.
                            pages.add(DocumentActivity.this.newPage);
                            DocumentActivity.this.startImageProcessingActivity(pages);
                        }

                        @Override
                        public void onFailed(PSException e) {
                            DocumentActivity.this.dismissProgress();
                            PSAnalytics.logEventParam("page_new", "from", "camera_failed");
                            PSGlobal.PS_ENABLE_USER_INTERACTION(DocumentActivity.this);
                            doCanceledToPersistPage(DocumentActivity.this.newPage);
                            DocumentActivity.this.checkToDeleteCurrentDocument();
                            PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                        }
                    }).go();
                } else {
                    Log.e(TAG, "onActivityResult: ========");
                    PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND));
                    doCanceledToPersistPage(newPage);
                    checkToDeleteCurrentDocument();
                    PSSettings.sharedInstance().useInAppCamera = true;
                    PSSettings.sharedInstance().save();
                    PSAnalytics.logEvent("external_camera_not_work");
                }
            } else {
                Log.e(TAG, "onActivityResult: IN ELSE -- 1" );
                // A canceled capture releases the reserved page and removes the document if that
                // leaves it empty.
                doCanceledToPersistPage(newPage);
                this.checkToDeleteCurrentDocument();
            }
        } else {
            Log.e(TAG, "onActivityResult: IN IF -- 1");
            if (requestCode == REQUEST_IMAGE_CAPTURE_INAPP) {
                Log.e(TAG, "onActivityResult: IN IF -- 1 -1");
                if (resultCode == RESULT_OK) {
                    Log.e(TAG, "onActivityResult: IN IF -- 1-1-1");
                    // Pages already created by CameraActivity. An OK result with an empty list
                    // does nothing further.
                    final ArrayList<Page> newPageList = data.getParcelableArrayListExtra("newPageList");
                    if (newPageList.size() > 0) {
                        // Set before image processing starts so "newCapture" is true in its
                        // bundle, which lets a cancel there reopen the camera. The single-page
                        // path resets it right after the launch; the batch path resets it when a
                        // dialog button is pressed.
                        isCameraBatch = true;
                        if (newPageList.size() == 1) {
                            Log.e("appcamera", "onActivityResult: App Camera" );
                            PSAnalytics.logEventParam("page_new", "from", "camera_inapp");
                            this.startImageProcessingActivity(newPageList);
                            isCameraBatch = false;
                        } else {
                            // Not cancelable, because the pages already exist: the user must
                            // choose Cancel, which refreshes and drops an empty document, or OK.
                            this.confirmBatchScan(new PSDialogListener() {
                                public void onNegative() {
                                    refresh();
                                    checkToDeleteCurrentDocument();
                                    isCameraBatch = false;
                                    PSAnalytics.clearEvent("page_new");
                                }

                                public void onPositive() {
                                    PSAnalytics.logEventParam("page_new", "from", "camera_inapp_batch");
                                    if (PSSettings.sharedInstance().defaultBatchCrop) {
                                        startImageProcessingActivity(newPageList);
                                    } else {
                                        doBatchProcess(newPageList);
                                    }
                                    isCameraBatch = false;
                                }
                            }, false);

                        }
                    }
                } else {
                    checkToDeleteCurrentDocument();
                }
            } else if (requestCode == REQUEST_IMAGE_ALBUMS) {
                Log.e(TAG, "onActivityResult: ---2");
                if (resultCode == RESULT_OK) {
                    final ArrayList<ImageEntryModel> imageEntryList = data.getParcelableArrayListExtra("imageEntryList");
                    // One picked image is processed at once; several first ask for batch settings,
                    // and canceling drops an empty document.
                    if (imageEntryList.size() == 1) {
                        doProcessImageFromGallery(imageEntryList);
                    } else {
                        this.confirmBatchScan(new PSDialogListener() {
                            public void onNegative() {
                                checkToDeleteCurrentDocument();
                                PSAnalytics.clearEvent("page_new");
                            }

                            public void onPositive() {
                                doProcessImageFromGallery(imageEntryList);
                            }
                        }, true);
                    }
                } else {
                    checkToDeleteCurrentDocument();
                }
            } else if (requestCode == REQUEST_IMAGE_IMPORT) {
                Log.e(TAG, "onActivityResult: 111111" );
                // RESULT_OK without data or without a URI does nothing, and only RESULT_CANCELED
                // removes an empty document.
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        ContentResolver contentResolver = getContentResolver();
                        String mimeType = contentResolver.getType(uri);
                        String mimeTypeName = CSMimeType.getExtension(mimeType);
                        // Routing uses the extension that CSMimeType gives for the resolver's MIME
                        // type; anything other than pdf is loaded as an image.
                        if (mimeTypeName.equalsIgnoreCase("pdf")) {
                            // A newly created document takes the name that StringUtil derives from
                            // the picked file, when that name is not empty, before the pages are
                            // imported.
                            if (isNewDocument) {
                                String titleFromPdf = StringUtil.getFileNameWithOutExtension(uri, this);
                                if (!StringUtil.isEmpty(titleFromPdf)) {
                                    document.documentTitle = titleFromPdf;
                                    PSStorage.defaultStorage().dbService().updatePSDocument(document);
                                    updatePresentState(false);
                                }
                            }
                            doImportPdfFile(uri, null);
                        } else {
                            doImportImageFile(uri);
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    this.checkToDeleteCurrentDocument();
                }
            } else if (requestCode == REQUEST_IMAGE_PROCESSING) {
                Log.e(TAG, "onActivityResult: ---3");
                // Pages are reloaded first so that scrolling to the returned page can find it in
                // PageList.
                this.refresh();
                if (resultCode == RESULT_OK && data != null) {
                    Bundle bundle = data.getBundleExtra("bundle");
                    final Page resultPage = bundle.getParcelable("Page");
                    if (resultPage != null) {
                        scrollToPage(resultPage);
                        isNewDocument = false;
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancel whose bundle says "newCapture" came from an in-app camera flow and
                    // reopens the camera; any other cancel removes an empty document.
                    boolean newCapture = false;
                    if (data != null) {
                        Bundle cbundle = data.getBundleExtra("bundle");
                        newCapture = cbundle.getBoolean("newCapture", false);
                    }
                    if (newCapture) {
                        this.pickNewPageFromCamera();
                    } else {
                        checkToDeleteCurrentDocument();
                    }
                }
                // Runs for every result code: pages in normal status that are still unprocessed
                // are handed to the batch task. doBatchProcess ignores an empty list.
                List<Page> incompleteProcessList = PSStorage.defaultStorage().dbService().selectAllIncompleteProcessPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
                if (incompleteProcessList.size() > 0) {
                    doBatchProcess(incompleteProcessList);
                }
            } else if (requestCode == REQUEST_COPY_TO_DOCUMENT && resultCode == RESULT_OK) {
                Log.e(TAG, "onActivityResult: ---4");
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    DocumentModel targetDocument = bundle.getParcelable("selected_document");
                    boolean newDocument = bundle.getBoolean("new_document_created", false);
                    doCopyToDocument(targetDocument, newDocument);
                }
            } else if (requestCode == REQUEST_MOVE_TO_DOCUMENT && resultCode == RESULT_OK) {
                Log.e(TAG, "onActivityResult: ---5");
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    DocumentModel targetDocument = bundle.getParcelable("selected_document");
                    boolean newDocument = bundle.getBoolean("new_document_created", false);
                    doMoveToDocument(targetDocument, newDocument);
                }
            } else if ((requestCode == REQUEST_PDF_SETTINGS || requestCode == REQUEST_PDF_PREVIEW) && resultCode == RESULT_OK) {
                Log.e(TAG, "onActivityResult: ---6");
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    DocumentModel updatedDocument = bundle.getParcelable("updated_document");
                    if (updatedDocument != null) {
                        // A null "updated_document" keeps the current document.
                        document = updatedDocument;
                    }
                }
            } else if (requestCode == REQUEST_VIEW_PAGER) {
                Log.e(TAG, "onActivityResult: ---7");
                // Pages may have been edited or trashed in the pager, so they are reloaded before
                // checking whether the document is now empty.
                refresh();
                checkToDeleteCurrentDocument();
            } else if (requestCode == REQUEST_CAMERA_APP_SETTING) {
                // Returning from the system settings screen: if the camera permission was granted
                // there, the camera opens directly.
                if (hasCameraPermission()) {
                    Log.e(TAG, "onActivityResult: ---8");
                    afterCameraPermissionGranted();
                }
            }
        }
        updatePresentState(true);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode. searchString is cleared, so the next
        // reloadModel finds no matches.
        if (DocumentActivity.this.editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
            this.searchString = null;
            setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
        } else {
            // RESULT_OK tells the caller to refresh before this screen closes with a fade and
            // slide.
            this.setResult(RESULT_OK);
            super.onBackPressed();
            DocumentActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    @Override
    public void onClick(View view) {
        // One-second debounce shared with every other click handler of the activity.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (view == toolbar) {
            if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
                toolbar.setTitle("");
            } else {
                toolbar.setTitle("");
            }
        } else if (view == btnCamera) {
            pickNewPageFromCamera();
        } else if (view == btnGallery) {
            pickNewPageFromAlbums();
        } else if (view == btnShare1) {
            shareClicked();
        } else if (view == btnMore1) {
            // Toolbar state is refreshed before the strip is toggled open or closed.
            updatePresentState(false);
            if (moreMenuScrollView.getVisibility() == View.GONE) {
                moreMenuScrollView.setVisibility(View.VISIBLE);
            } else {
                moreMenuScrollView.setVisibility(View.GONE);
            }
        } else if (view == btnDelete) {
            deleteClicked(view);
        } else if (view == btnCopy) {
            updatePresentState(false);
            copyClicked(view);
        } else if (view == btnMove) {
            updatePresentState(false);
            moveClicked(view);
        } else if (view == btnShare2) {
            updatePresentState(false);
            shareClicked();
        } else if (view == btnMore2) {
            updatePresentState(false);
            if (moreMenuScrollView.getVisibility() == View.GONE) {
                moreMenuScrollView.setVisibility(View.VISIBLE);
            } else {
                moreMenuScrollView.setVisibility(View.GONE);
            }
        } else if (view == imgConvert) {
            pdfPreviewClicked();
        } else if (view == nav_print) {
            // Each strip entry toggles the strip, then runs its action.
            if (moreMenuScrollView.getVisibility() == View.GONE) {
                moreMenuScrollView.setVisibility(View.VISIBLE);
            } else {
                moreMenuScrollView.setVisibility(View.GONE);
            }
            printClicked();

        } else if (view == nav_save_email) {
            if (moreMenuScrollView.getVisibility() == View.GONE) {
                moreMenuScrollView.setVisibility(View.VISIBLE);
            } else {
                moreMenuScrollView.setVisibility(View.GONE);
            }
            sendEmailClicked();

        } else if (view == nav_save_gallery) {
            if (moreMenuScrollView.getVisibility() == View.GONE) {
                moreMenuScrollView.setVisibility(View.VISIBLE);
            } else {
                moreMenuScrollView.setVisibility(View.GONE);
            }
            saveToGalleryClicked();
        } else if (view == nav_save_to_storage) {
            if (moreMenuScrollView.getVisibility() == View.GONE) {
                moreMenuScrollView.setVisibility(View.VISIBLE);
            } else {
                moreMenuScrollView.setVisibility(View.GONE);
            }
            saveToStorageClicked();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launch intent must carry a "bundle" extra; the document, the new-document flag and
        // an optional search string are read from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        Log.e(TAG, "onCreate: document");
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");

        document = bundle.getParcelable("document");
        isNewDocument = bundle.getBoolean("is_new_document", false);
        searchString = bundle.getString("search_string");

        // The lists must exist before the adapter is built, because the adapter keeps this exact
        // PageList instance.
        PageList = new ArrayList<Page>();
        selectedPageList = new ArrayList<Page>();
        editMode = PSDocumentViewControllerMode.PSDocumentViewControllerModeView;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setOnClickListener(this);

        toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom);
        btnGallery = (ImageView) findViewById(R.id.btn_gallery_document);
        btnCamera = (ImageView) findViewById(R.id.btn_camera_document);
        btnShare1 = (ImageView) findViewById(R.id.btn_share_document);
        btnMore1 = (ImageView) findViewById(R.id.btn_more_document);
        linearLayout = (LinearLayout) findViewById(R.id.lrAds);
        // When Share.isNeedToAdShow returns false, the lrAds container is hidden; otherwise
        // Share.loadBanner fills it.
        if (!Share.isNeedToAdShow(getApplicationContext())) {
            linearLayout.setVisibility(View.GONE);
        } else {
            Share.loadBanner(this);
        }
        moreMenuScrollView = (HorizontalScrollView) findViewById(R.id.scroll_more_menu);
        nav_save_email = (TextView) findViewById(R.id.nav_save_email);
        nav_save_email.setOnClickListener(this);
        nav_print = (TextView) findViewById(R.id.nav_print);
        nav_print.setOnClickListener(this);
        nav_save_gallery = (TextView) findViewById(R.id.nav_save_gallery);
        nav_save_gallery.setOnClickListener(this);
        nav_save_to_storage = (TextView) findViewById(R.id.nav_save_to_storage);
        nav_save_to_storage.setOnClickListener(this);

        btnGallery.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnShare1.setOnClickListener(this);
        btnMore1.setOnClickListener(this);
        toolbarBottomEdit = (Toolbar) findViewById(R.id.toolbar_bottom_edit);
        btnDelete = (ImageView) findViewById(R.id.btn_delete);
        btnCopy = (ImageView) findViewById(R.id.btn_copy);
        btnMove = (ImageView) findViewById(R.id.btn_move_page);
        btnShare2 = (ImageView) findViewById(R.id.btn_share2);
        btnMore2 = (ImageView) findViewById(R.id.btn_more2);
        imgConvert = (ImageView) findViewById(R.id.btn_convert_document);
        btnDelete.setOnClickListener(this);
        imgConvert.setOnClickListener(this);
        btnCopy.setOnClickListener(this);
        btnMove.setOnClickListener(this);
        btnShare2.setOnClickListener(this);
        btnMore2.setOnClickListener(this);

        Share.isNeedToAdShow(this);
        txtTile = (TextView) findViewById(R.id.txtDocumentTitle);
        txtTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                renameClicked();
            }
        });

        imgBack = (ImageView) findViewById(R.id.img_document_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });

        // RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        Log.e("recycle", "Recycler");

        mRecyclerView.setHasFixedSize(true);
        // The number of columns comes from a resource, so it can differ by configuration.
        gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.grid_pages_num_columns), GridLayoutManager.VERTICAL, false);

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3);
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);
        // A drag starts only after a 750 ms long press, never from a plain move.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(750);


        // mAdapter is wrapped by the drag-drop manager, and an ItemTouchHelper with
        // ItemMoveCallback is attached as well. The adapter implements
        // ItemMoveCallback.ItemTouchHelperAdapter, so its onRowMoved reorders pages and stores
        // their indexes.
        mAdapter = new DraggableGridExampleAdapter(PageList, mRecyclerView);
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);
        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);
        ItemTouchHelper.Callback callback = new ItemMoveCallback(mAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_page_spacing)));

        mAdapter.setOnItemClickListener(new ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                recycleViewOnItemClick(v, position);
            }

            @Override
            public void onItemMoreClick(int position, View v) {


            }

            @Override
            public void onItemLongClick(int position, View v) {
                // A long press in view mode enters edit mode, which clears the selection, and then
                // selects the pressed page. In edit mode a long press changes nothing here.
                if (DocumentActivity.this.editMode != PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
                    setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit, true);
                    recycleViewOnItemClick(v, position);
                    PSAnalytics.logEventParam("page_select_mode", "from", "grid");
                }

            }
        });
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        // The auto-pick source runs only on first creation, so a recreated activity does not start
        // the camera or a picker again.
        if (savedInstanceState == null) {
            PSDocumentPickerControllerMode pickerMode = (PSDocumentPickerControllerMode) bundle.getSerializable("picker_mode");
            if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera ||
                    pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary ||
                    pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport ||
                    pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps) {

                if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera) {
                    this.pickNewPageFromCamera();
                } else if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary) {
                    this.pickNewPageFromAlbums();
                } else if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport) {
                    this.pickNewPageFromImport();
                } else if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps) {
                    ArrayList<Uri> imageUris = bundle.getParcelableArrayList("image_uris");
                    // A null or empty URI list starts nothing.
                    if (imageUris != null && imageUris.size() > 0) {
                        this.pickNewPageFromOtherApps(imageUris);
                    }
                }
            }
        } else {
            // Saved state overrides the values just read from the launch bundle.
            document = savedInstanceState.getParcelable("document");
            newPage = savedInstanceState.getParcelable("newpage");
            // Restored by ordinal, matching the ordinal written in onSaveInstanceState.
            editMode = PSDocumentViewControllerMode.values()[savedInstanceState.getInt("editMode")];
            saveStateSelectedPageIDList = savedInstanceState.getIntegerArrayList("saveStateSelectedPageIDList");
            searchString = savedInstanceState.getString("searchString");
            isCameraBatch = savedInstanceState.getBoolean("newCapture");
            isNewDocument = savedInstanceState.getBoolean("isNewDocument", false);
        }
        Log.e("checkloadAds", "requestAds: PROVERSION ==>  " + PSSettings.sharedInstance().isProVersion());

        // Loads pages for the possibly restored document before the selection is rebuilt from
        // saved IDs.
        reloadModel();

        selectedPageList.clear();
        // Restores the selection by matching saved page IDs against freshly loaded pages. On first
        // creation the ID list is empty and nothing is selected; IDs of pages no longer present
        // are skipped.
        for (int pageID : saveStateSelectedPageIDList) {
            for (Page page : PageList) {
                if (page.pageID == pageID) {
                    selectedPageList.add(page);
                }
            }
        }

        reloadRecyclerView();
        updatePresentState(false);

        // A batch task still reachable through the static reference is pointed at this instance,
        // and, if it is running, its progress dialog is shown again at the last reported index of
        // the total.
        if (DocumentActivity.mDocumentBatchProcessTask != null && DocumentActivity.mDocumentBatchProcessTask.get() != null) {
            DocumentActivity.mDocumentBatchProcessTask.get().activityRef = new WeakReference<DocumentActivity>(DocumentActivity.this);
            if (DocumentActivity.mDocumentBatchProcessTask.get().isRunning) {
                this.showDeterMinateProgress(PSGlobal.PSLocalizedString(R.string.BATCH_PROCESSING),
                        PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...",
                        DocumentActivity.mDocumentBatchProcessTask.get().progressIndex,
                        DocumentActivity.mDocumentBatchProcessTask.get().totalCount);
            }
        }
        Log.e("tester", "onCreate: Hello" );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e(TAG, "onCreateOptionsMenu: " );
        // View mode shows the document menu, whose select item reads as the Edit and Share labels
        // joined by " / ". Edit mode shows the PDF, select-all and deselect-all menus.
        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            toolbar.setTitle("");
            getMenuInflater().inflate(R.menu.menu_document, menu);
            MenuItem item = menu.findItem(R.id.nav_select);
            item.setTitle(String.format("%s / %s", PSGlobal.PSLocalizedString(R.string.EDIT), PSGlobal.PSLocalizedString(R.string.SHARE)));

        } else if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
            boolean showSelectAll = shouldShowselectAll();
            boolean showDeselectAll = shouldShowDeselectAll();
            getMenuInflater().inflate(R.menu.menu_pdf, menu);
            getMenuInflater().inflate(R.menu.menu_select_all, menu);
            getMenuInflater().inflate(R.menu.menu_deselect_all, menu);
            mSelectAllMenuItem = menu.findItem(R.id.action_select_all);
            mDeselectAllMenuItem = menu.findItem(R.id.action_deselect_all);
            mSelectAllMenuItem.setVisible(showSelectAll);
            mDeselectAllMenuItem.setVisible(showDeselectAll);
            // PDF preview is enabled only when something is selected, since in edit mode the share
            // object holds only the selection.
            menu.findItem(R.id.nav_pdf_preview).setEnabled(showDeselectAll);

        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Detaches this instance from a running batch task, so its callbacks do not touch a
        // destroyed activity. A recreated activity reattaches in onCreate.
        if (DocumentActivity.mDocumentBatchProcessTask != null && DocumentActivity.mDocumentBatchProcessTask.get() != null) {
            DocumentActivity.mDocumentBatchProcessTask.get().activityRef = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_deselect_all:
                // Both selection actions rebind all cells, rebuild the menu so select-all and
                // deselect-all visibility follows, and update the toolbars.
                selectedPageList.clear();
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("page_select_item", "action", "deselect_all");
                break;
            case R.id.action_select_all:
                selectedPageList.clear();
                // Selects every page, in grid order.
                selectedPageList.addAll(PageList);
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("page_select_item", "action", "select_all");
                break;
            case R.id.nav_send_email:
                sendEmailClicked();
                break;
            case R.id.nav_print1:
            case R.id.nav_print2:
                printClicked();
                break;
            case R.id.nav_pdf_settings:
                pdfSettingsClicked();
                break;
            case R.id.nav_pdf_preview:
                pdfPreviewClicked();
                break;
            case R.id.nav_save_to_storage1:
            case R.id.nav_save_to_storage2:
                saveToStorageClicked();
                break;
            case R.id.nav_save_gallery1:
            case R.id.nav_save_gallery2:
                saveToGalleryClicked();
                break;
            case R.id.nav_rename:
                // Puts the event's source before renaming. renameClicked logs it on success and
                // clears it on error or cancel.
                PSAnalytics.putEventParam("document_rename", "from", "document_menu");
                renameClicked();
                break;
            case R.id.nav_import:
                pickNewPageFromImport();
                break;
            case R.id.nav_select:
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit, true);
                PSAnalytics.logEventParam("page_select_mode", "from", "action_bar");
                break;
            // Mirrors onBackPressed: edit mode returns to view mode; otherwise the screen
            // navigates up with RESULT_OK.
            case android.R.id.home:
                if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
                    this.setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                } else {
                    setResult(RESULT_OK);
                    NavUtils.navigateUpFromSameTask(this);
                    DocumentActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.e("camera", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Check whether the user denied permissions and checked NEVER ASK AGAIN.
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            Log.e("camera", "onPermissionsDenied: permanent permission");
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(REQUEST_CAMERA_APP_SETTING)
                    .setTitle(R.string.permission_rationale_ask_again_title)
                    .setRationale(R.string.permission_rationale_ask_again)
                    .build().show();

        } else if (EasyPermissions.somePermissionDenied(this, Manifest.permission.CAMERA)) {
            Log.e("camera", "onPermissionsDenied: Some permission");
            requestCameraPermission();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only logs; the camera itself is opened by the @AfterPermissionGranted method.
        Log.e("camera", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Lets menu items show their icons in the overflow menu.
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can invoke the callbacks and the annotated
        // method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Share.requestNewInterstitial(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // newPage and searchString are written only when non-null. Restoring reads both keys
        // without defaults, so a missing key comes back as null.
        if (newPage != null) {
            outState.putParcelable("newpage", newPage);
        }
        outState.putInt("editMode", editMode.ordinal());
        // Pages are saved by ID, not as objects, and are matched again in onCreate against freshly
        // loaded pages.
        saveStateSelectedPageIDList.clear();
        for (Page page: selectedPageList) {
            saveStateSelectedPageIDList.add(page.pageID);
        }
        outState.putIntegerArrayList("saveStateSelectedPageIDList", saveStateSelectedPageIDList);
        if (searchString != null) {
            outState.putString("searchString", searchString);
        }
        outState.putParcelable("document", document);
        outState.putBoolean("newCapture", isCameraBatch);
        outState.putBoolean("isNewDocument", isNewDocument);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    //==============================================================================================
    // Inner declarations
    //==============================================================================================


    public static  class DocumentBatchProcessTask implements BatchProcessTask.BatchProcessTaskListener {
        /**
         * Pages given to the batch, in order; a reported page's position in this list gives the
         * 1-based progress count.
         */
        private List<Page> inCompleteProcessPage;
        /**
         * The task is kept only through a weak reference; go() starts it only while that reference
         * still resolves.
         */
        private WeakReference<BatchProcessTask> mBatch;

        /**
         * Target of progress and refresh calls. Each new activity instance replaces it in
         * onCreate, and onDestroy sets it to null. Callbacks arriving with no activity attached
         * only update the counters below.
         */
        public WeakReference<DocumentActivity> activityRef;

        /**
         * isRunning, progressIndex and totalCount are read by onCreate to restore the progress
         * dialog after recreation.
         */
        public boolean isRunning = false;
        public int progressIndex = 0;
        public int totalCount  = 0;

        public DocumentBatchProcessTask(List<Page> pageList) {
            // Uses the batch defaults saved in PSSettings, which confirmBatchScan writes before
            // its positive callback runs.
            this(pageList, PSSettings.sharedInstance().defaultBatchCrop, PSSettings.sharedInstance().defaultBatchFilter, PSSettings.sharedInstance().defaultColorMode);
        }

        /**
         * Starts the batch, then shows a determinate progress dialog at progressIndex of
         * totalCount, which is 0 of the page count on a fresh task.
         */
        public void go() {
            if (this.mBatch != null && this.mBatch.get() != null) {
                this.isRunning = true;
                this.mBatch.get().go();
            }
            if (activityRef != null && activityRef.get() != null) {
                String title = PSGlobal.PSLocalizedString(R.string.BATCH_PROCESSING);
                this.activityRef.get().showDeterMinateProgress(title, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", this.progressIndex, this.totalCount);
            }
        }

        @Override
        public void onFailed(PSException e) {
            // A failure still refreshes the grid, since some pages may already be processed, and
            // it closes the progress dialog with 0 where onSucceed passes 300.
            isRunning = false;
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().refresh();
                activityRef.get().dismissDeterMinateProgress(0);
                activityRef.get().batchInProgress = false;
            }
        }


        @Override
        public void onProgress(Page page) {
            // Converts to a 1-based count. For example, the third page of the list gives 3; a page
            // not in the list gives 0.
            this.progressIndex = 1 + inCompleteProcessPage.indexOf(page);
            if (this.activityRef != null && this.activityRef.get() != null) {
                this.activityRef.get().updateDeterMinateProgress(PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", this.progressIndex);
                // Pages are reloaded before scrolling and rebinding, so that the processed page's
                // new state is found in PageList.
                this.activityRef.get().reloadModel();
                this.activityRef.get().scrollToPage(page);
                this.activityRef.get().reloadPage(page);
                this.activityRef.get().isNewDocument = false;
            }
        }

        @Override
        public void onSucceed() {
            // Clears batchInProgress after the refresh, and clears isNewDocument because the
            // document now has processed pages.
            isRunning = false;
            if (this.activityRef != null && this.activityRef.get() != null) {
                activityRef.get().refresh();
                activityRef.get().dismissDeterMinateProgress(300);
                activityRef.get().batchInProgress = false;
                activityRef.get().isNewDocument = false;

            }
        }

        /**
         * Captures the pages and settings in a new BatchProcessTask with this object as its
         * listener. The total count is fixed here at the list size.
         */
        public DocumentBatchProcessTask(List<Page> list, boolean crop, PSGlobal.PSEnhanceType filterType, PSGlobal.PSColorType colorMode) {
            this.inCompleteProcessPage = list;
            this.progressIndex  = 0;
            this.totalCount = list.size();
            BatchProcessTask task = new BatchProcessTask();
            task.setPages(list);
            task.setCrop(crop);
            task.setFilterType(filterType);
            task.setColorMode(colorMode);
            task.setListener(this);
            mBatch = new WeakReference<BatchProcessTask>(task);
        }
    }


    /**
     * Binds pages to grid cells, forwards clicks through ClickListener, and applies reorders to
     * the shared page list and the database.
     */
    public class DraggableGridExampleAdapter
            extends RecyclerView.Adapter<DraggableGridExampleAdapter.MyViewHolder>
            implements ItemMoveCallback.ItemTouchHelperAdapter,
            DraggableItemAdapter<DraggableGridExampleAdapter.MyViewHolder> {

        /**
         * The same list object as the activity's PageList, so reloadModel's in-place refill is
         * what this adapter shows.
         */
        private List<Page> mPageList;
        private RecyclerView mRecycler;
        private ClickListener clickListener;

        public void setOnItemClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public Page getItem(int index) {
            return mPageList.get(index);
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public DraggableGridExampleAdapter(List<Page> pageList, RecyclerView recyclerView) {
            mPageList = pageList;
            mRecycler = recyclerView;
            // Stable IDs come from pageID in getItemId, so each page needs a unique ID.
            setHasStableIds(true);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public DraggableGridExampleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.doc_grid_list_item, parent, false);

            final MyViewHolder viewHolder = new MyViewHolder(v);

            viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the activity-wide one-second debounce, so a tap right after a toolbar
                    // click is ignored.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    Log.e("click","onClick: Click" );
                    int adapterPosition = viewHolder.getAdapterPosition();

                    // NO_POSITION appears while a layout is pending or the item was removed; such
                    // taps are dropped.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(adapterPosition, view);
                    }

                }

            });
            viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int adapterPosition = viewHolder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    clickListener.onItemLongClick(adapterPosition, view);
                    // Returns false, so the long press is not reported as consumed.
                    return false;
                }
            });

            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            Page page = mPageList.get(position);
            // The thumbnail is loaded from its absolute file path as a file URI.
            holder.imageViewThumbnail.setImageURI(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
            holder.title.setText(page.title);
            holder.iconNOTE.setVisibility(page.isNoteDone() ? View.VISIBLE : View.GONE);
            holder.iconOCR.setVisibility(page.isOcrDone() ? View.VISIBLE : View.GONE);
            // The warning icon appears only for an unprocessed page while no batch is running.
            holder.iconWarning.setVisibility(page.isProcessCompleted || batchInProgress ? View.GONE : View.VISIBLE);
            // Pads page numbers to the digit count of the total, with at least 2 digits. For
            // example, 9 pages are numbered "01" to "09", and 150 pages "001" to "150".
            int count  =  ("" + PageList.size()).length();
            int pad = count < 2 ? 2: count;
            String pageIndexText = String.format("%0" + pad + "d", position + 1);
            holder.textViewPageIndex.setText(pageIndexText);

            // The size shown is resultFileSize cast to int before formatting.
            holder.mTextView.setText(FormatUtil.formatDate(page.dateCreate) + ", " + FormatUtil.formatPageSize((int) page.resultFileSize));

            final Resources resources = mRecyclerView.getContext().getResources();
            final int checkedBorderPadding = resources.getDimensionPixelSize(R.dimen.grid_page_checked_border_padding);
            boolean isViewMode = editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView ? true : false;

            // Checkboxes show only in edit mode, checked when the page is in selectedPageList by
            // equals.
            holder.checkbox.setVisibility(isViewMode ? View.GONE : View.VISIBLE);
            if (isViewMode) {
                if (!StringUtil.isEmpty(searchString)) {
                    searchFoundPageIDList.contains(page.pageID);
                }
            } else {
                if (selectedPageList.contains(page)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            }

        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mPageList.size();
        }


        @Override
        public void onRowMoved(int fromPosition, int toPosition) {
            // Moves one item by swapping adjacent pairs. For example, moving from 1 to 3 in [A, B,
            // C, D] gives [A, C, D, B], the same as a remove and insert. The page indexes of the
            // whole list and the document's modified date are then written to the database at each
            // move step.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mPageList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mPageList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);

            //Update page index
            PSStorage.defaultStorage().dbService().updatePSPagesIndex(PageList);
            //Update document last modified time
            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(document.documentID, new Date());
        }

        @Override
        public void onRowSelected(MyViewHolder myViewHolder) {

        }

        @Override
        public void onRowClear(MyViewHolder myViewHolder) {
            // A full rebind once the drag ends, because every page's number label depends on its
            // position.
            notifyDataSetChanged();
        }

        @Override
        public boolean onCheckCanStartDrag(DraggableGridExampleAdapter.MyViewHolder holder, int position, int x, int y) {
            // Any cell may be dragged from any touch point.
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(DraggableGridExampleAdapter.MyViewHolder holder, int position) {
            // null sets no range limit, so a page can be dragged to any position.
            return null;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {

        }

        @Override
        public void onItemDragStarted(int position) {
            // Both drag start and drag end rebind every cell, so page numbers and states are
            // redrawn.
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }


        /**
         * Caches the cell views once per holder; the note and OCR icons get their drawables here
         * and are only shown or hidden in onBindViewHolder.
         */
        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            public View mContainer;
            public SimpleDraweeView imageViewThumbnail;
            public TextView textViewPageIndex;
            public TextView mTextView;
            public ImageButton btnMore;
            public AppCompatCheckBox checkbox;
            public View topView;
            public TextView title;
            public ImageView iconNOTE, iconOCR, iconWarning;


            public MyViewHolder(View v) {
                super(v);
                mContainer = v.findViewById(R.id.container);
                imageViewThumbnail = (SimpleDraweeView) v.findViewById(R.id.imageViewThumbnail);
                textViewPageIndex = (TextView) v.findViewById(R.id.textViewPageIndex);
                mTextView = (TextView) v.findViewById(R.id.textViewDesc);
                btnMore = (ImageButton) v.findViewById(R.id.btn_more);
                checkbox = (AppCompatCheckBox) v.findViewById(R.id.checkbox);
                topView = (View) v.findViewById(R.id.top_view);
                title = (TextView) v.findViewById(R.id.title);
                iconNOTE = (ImageView) v.findViewById(R.id.iconNOTE);
                iconOCR = (ImageView) v.findViewById(R.id.iconOCR);
                iconNOTE.setImageDrawable(PSGlobal.DRAWABLE_NOTE_DONE);
                iconOCR.setImageDrawable(PSGlobal.DRAWABLE_OCR_DONE);

                iconWarning = (ImageView) v.findViewById(R.id.iconWarning);

            }

        }

        @Override
        public int getItemViewType(int position) {
            // Every cell uses the same layout, so a single view type is returned.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // A position past the end falls back to the last page's ID instead of throwing.
            return position < this.mPageList.size()
                    ? this.mPageList.get(position).pageID
                    : this.mPageList.get(mPageList.size() - 1).pageID;
        }
    }


    /**
     * In edit mode a tap toggles the page's selection and rebuilds the menu. In view mode a
     * processed page opens ShowDocumentActivity at its position. An unprocessed page instead sends
     * every unprocessed page whose original image exists to image processing; if there are none, a
     * message says the source image is missing.
     */
    public void recycleViewOnItemClick(View v, int position) {

        Page page = mAdapter.getItem(position);
        if (this.editMode != PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            if (selectedPageList.contains(page)) {
                selectedPageList.remove(page);
            } else {
                selectedPageList.add(page);
            }
            mAdapter.notifyItemChanged(position);
            DocumentActivity.this.invalidateOptionsMenu();
        } else if (PageList.get(position).isProcessCompleted) {
            Intent intent = new Intent(DocumentActivity.this, ShowDocumentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("document", document);
            // The pager is given the grid position, which matches the database order of PageList.
            bundle.putInt("page_index", position);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, REQUEST_VIEW_PAGER);
            Share.loadGoogleFullScreen(DocumentActivity.this, null, false,"");
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            ArrayList<Page> searchPageList = new ArrayList<Page>();
            for (Page eachPage : PageList) {
                if (!eachPage.isProcessCompleted && eachPage.isOriginalImageExist()) {
                    searchPageList.add(eachPage);
                }
            }

            if (searchPageList.size() > 0) {
                startImageProcessingActivity(searchPageList);
            } else {
                DocumentActivity.this.messageDialog(null,
                        PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND),
                        android.R.string.ok, null);
            }
        }

        updatePresentState(true);
    }

    //region =============== Class variables ===============
    private static WeakReference<DocumentActivity.DocumentBatchProcessTask> mDocumentBatchProcessTask;

    /**
     * Filled from the selection in onSaveInstanceState and read in onCreate; it starts empty, so a
     * first creation restores nothing.
     */
    private ArrayList<Integer> saveStateSelectedPageIDList = new ArrayList<Integer>();
    /**
     * IDs of pages whose title, note or OCR text contains searchString, rebuilt by each
     * reloadModel.
     */
    private ArrayList<Integer> searchFoundPageIDList = new ArrayList<Integer>();

    /**
     * Taken from the launch bundle or saved state; null or empty means no search.
     */
    private String searchString;

    /**
     * Views of the most recently built batch dialog, read when its button is pressed.
     */
    public CheckBox cropCheckBox = null;
    public Spinner filterSpinner = null;
    public Spinner colorModeSpinner = null;

    // Set while pages taken with the in-app camera are being handed to image processing
    public boolean isCameraBatch = false;
    //endregion

    private long mLastClickTime = 0;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
        }

    };



}
