/*
 * Runs a picker screen that lets the user choose a target folder or document for a move or copy,
 * and returns the choice to the calling activity. The caller passes a bundle under "bundle" with a
 * pick mode, the source documents and an optional flag that lets sources themselves be picked.
 * currentFolder is the browsing position, with null meaning the root. Every navigation step calls
 * refresh, which runs reloadModel, then reloadRecyclerView, then updatePresentState. reloadModel
 * refills the list the adapter shares, narrowed to the current folder and any search query. The
 * result comes back in a "bundle" extra with "selected_document" and "new_document_created".
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSGlobal.PSDocumentSortBy;
import com.elvotia.app.PSGlobal.PSItemStatus;
import com.elvotia.app.PSGlobal.PSLayoutType;
import com.elvotia.app.PSSettings;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecycleItemClick;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.bean.DocumentInfo;
import com.elvotia.app.model.bean.FolderInfo;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;
import com.syrivo.document.scanner.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MoveCopyActivity
        extends BaseActivity
        implements SearchView.OnQueryTextListener
{

    /**
     * Decides the screen's behaviour: in document mode, tapping a document returns it; in folder
     * mode, the bottom bar's OK button returns the folder being browsed.
     */
    public enum DocumentPickerActivityMode {
        PSDocumentPickerControllerModeDocument,
        PSDocumentPickerControllerModeFolder
    }

    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    private View mainPanel;
    private View bottomBar;
    private Toolbar toolbar;
    private TextView btnCancel;
    private TextView btnOk;
    private GridLayoutManager gridLayoutManager;
    /**
     * Same list instance the adapter holds, so reloadModel must clear and refill it in place
     * rather than replace it.
     */
    private List<DocumentInfo> documentInfoList;
    /**
     * Folder being browsed; null is the root, and the subtitle, the search item, back navigation
     * and the parent id check all test it.
     */
    private DocumentModel currentFolder;
    /**
     * Items being moved or copied; canSelect dims them and isParentDirectory compares their parent
     * ids against the current folder.
     */
    private List<DocumentModel> sourceDocumentList;

    /**
     * Display path of the current folder, set by reloadModel and shown as the subtitle when path
     * display is on.
     */
    private String currentFolderPath = "";
    public boolean showPath;
    /**
     * Cached grid cell height in pixels, filled lazily by calculateGridHeight on the first grid
     * bind.
     */
    public float cellHeight;

    private DocumentPickerActivityMode pickerMode;
    private boolean allowSelectSourceAsTargetDocument;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_picker);
        documentInfoList = new ArrayList<>();
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra("bundle");
        Log.e("picker","onCreate: document picker");

        // The caller's bundle must be present; this reads it without a null check.
        pickerMode = (DocumentPickerActivityMode) b.getSerializable("pick_mode");

        sourceDocumentList =  b.getParcelableArrayList("source_documents");
        allowSelectSourceAsTargetDocument = b.getBoolean("allowSelectSourceAsTargetDocument", false);

        showPath = PSSettings.sharedInstance().showpath();

        toolbar = findViewById(R.id.toolbar);

        if (showPath) {
            // Runs before setSupportActionBar so the subtitle view exists and is set to ellipsize
            // from the start, keeping the tail of a long path visible.
            formatActionBarTextViewForDisplayPath(this.toolbar);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainPanel = findViewById(R.id.data_panel);

        mRecyclerView = findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a grid layout manager
        gridLayoutManager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        RecycleItemClick.addTo(mRecyclerView).setOnItemClickListener(
                new RecycleItemClick.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // Routes every row tap through canSelect before navigating or picking.
                        recycleViewOnItemClick(v, position);
                    }
        });

        // specify an adapter
        mAdapter = new ItemAdapter(documentInfoList);
        mRecyclerView.setAdapter(mAdapter);

        // Must run after the adapter is set, because the span count chosen here also decides each
        // item's view type.
        setLayoutSpanCountByLayoutType(PSSettings.sharedInstance().layoutType);

        bottomBar = findViewById(R.id.toolbar_bottom_container);

        btnCancel = findViewById(R.id.btn_pick_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mLastClickTime is shared by both buttons, so a second tap on either within one
                // second of the last accepted tap is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onCancel();
            }
        });

        btnOk = findViewById(R.id.btn_pick_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // At the root currentFolder is null, so the result carries a null folder, which
                // the caller receives as the root.
                onPickFolder(currentFolder);
            }
        });

        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
            getSupportActionBar().setTitle(PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_DOCUMENT_TITLE));

        } else {
            getSupportActionBar().setTitle(PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_FOLDER_TITLE));
        }

        if (savedInstanceState != null) {
            // Restores the browsing position before the first reloadModel so a recreated screen
            // reopens the same folder.
            currentFolder = savedInstanceState.getParcelable("currentFolder");
        }

        // The adapter is freshly created here, so no change notification is needed; onStart then
        // calls refresh, which reloads and notifies anyway.
        reloadModel();
        updatePresentState(false);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        if (currentFolder != null) {
            // Only a non-root position is saved; a missing key restores as null, which is the root
            // again.
            saveInstanceState.putParcelable("currentFolder", this.currentFolder);
        }

        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        refresh();
    }

    @Override
    public void onDestroy() {

        // Detaches the click helper attached in onCreate.
        RecycleItemClick.removeFrom(mRecyclerView);

        super.onDestroy();
    }

    /**
     * Binds document and folder rows in either a one-column list or a three-column grid; the
     * layout manager's span count selects the item layout.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        public static final int SPAN_COUNT_ONE = 1;
        public static final int SPAN_COUNT_THREE = 3;

        private static final int VIEW_TYPE_GRID = 1;
        private static final int VIEW_TYPE_LIST = 2;

        private List<DocumentInfo> documentInfoList;

        // provide a reference to the views for each data item
        // complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * onBindViewHolder uses these fields without null checks, so both item layouts need
             * every one of these ids.
             */
            public View container;
            public SimpleDraweeView imageViewDocument;
            public ImageView imageViewFolder;
            public ImageView iconWarning;
            public TextView title;
            public TextView dateTime;
            public View viewDocDate;
            public TextView textViewPageCount;
            public TextView textViewDocCount;
            public TextView size;
            public AppCompatCheckBox checkbox;
            public ImageButton btnMore;
            public Space spaceRight;


            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                container = itemView.findViewById(com.google.android.material.R.id.container);
                imageViewDocument = itemView.findViewById(R.id.imageViewDocument);

                imageViewFolder = itemView.findViewById(R.id.imageViewFolder);
                iconWarning = itemView.findViewById(R.id.iconWarning);
                title = itemView.findViewById(R.id.textViewTitle);

                viewDocDate = itemView.findViewById(R.id.viewDocDate);
                dateTime = itemView.findViewById(R.id.textViewDateTime);
                textViewPageCount = itemView.findViewById(R.id.textViewPageCount);
                textViewDocCount = itemView.findViewById(R.id.textViewDocCount);
                size = itemView.findViewById(R.id.textViewSize);
                checkbox = itemView.findViewById(org.opencv.R.id.checkbox);
                btnMore = itemView.findViewById(R.id.btn_more);

                spaceRight = itemView.findViewById(R.id.spaceRight);
            }
        }

        public ItemAdapter(List<DocumentInfo> list) {
            this.documentInfoList = list;
        }

        public DocumentInfo getItem(int position) {
            return documentInfoList.get(position);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
            // create a new view
            View v;
            if (viewType == VIEW_TYPE_LIST) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_list_item, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_grid_item, parent, false);
            }

            ItemAdapter.ViewHolder vh = new ItemAdapter.ViewHolder(v, viewType);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
            int type = getItemViewType(position);

            // Runs for every row so cellHeight is set before any grid cell is sized; list rows
            // keep their layout height.
            calculateGridHeight(holder.itemView);
            if (type == VIEW_TYPE_GRID) {
                setHeight(holder.itemView);
            }



            DocumentInfo c = documentInfoList.get(position);

            boolean isFolder = c.document.isDirectory;
            boolean isDocument = !isFolder;

            holder.imageViewFolder.setVisibility(isFolder ? View.VISIBLE : View.GONE);
            holder.imageViewDocument.setVisibility(isDocument ? View.VISIBLE : View.GONE);
            holder.viewDocDate.setVisibility(isDocument ? View.VISIBLE : View.GONE);
            // The warning icon appears only on documents with unfinished pages.
            holder.iconWarning.setVisibility(isDocument && c.unfinishedCount > 0 ? View.VISIBLE : View.GONE);

            if (isDocument) {
                if (c.firstPage != null) {
                    String urlString = "file://" + c.firstPage.absoluteThumbnailImagePath().getAbsolutePath();
                    holder.imageViewDocument.setImageURI(Uri.parse(urlString));
                } else {
                    // INVISIBLE rather than GONE keeps the thumbnail's space, so a document
                    // without a first page still lines up with its neighbours.
                    holder.imageViewDocument.setVisibility(View.INVISIBLE);
                }
            }

            holder.title.setText(c.document.documentTitle);

            // Selection checkboxes and the overflow button belong to other screens' uses of these
            // layouts and are always hidden here.
            holder.checkbox.setVisibility(View.GONE);
            holder.btnMore.setVisibility(View.GONE);

            String dateString;

            PSDocumentSortBy sortBy = PSSettings.sharedInstance().documentSortBy;
            // The date shown follows the sort order: either update-date sort shows the modified
            // date, and every other sort shows the creation date.
            if (sortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateASC || sortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
                dateString = FormatUtil.formatDateTime(c.document.dateModify);
            } else {
                dateString = FormatUtil.formatDateTime(c.document.dateCreate);
            }
            holder.dateTime.setText(dateString);
            holder.textViewPageCount.setVisibility(isDocument ? View.VISIBLE : View.GONE);
            holder.textViewDocCount.setVisibility(isFolder ? View.VISIBLE : View.GONE);
            if (isDocument) {
                holder.textViewPageCount.setText("" + c.pageCount);
                String sizeString = FormatUtil.formatPageSize(c.documentSize);
                holder.size.setText(sizeString);
            } else {
                if (type == VIEW_TYPE_LIST) {
                    // In the list layout the size is followed by the folder's document count,
                    // hence the trailing comma and space; the grid layout omits them.
                    holder.size.setText(FormatUtil.formatPageSize(c.folderElementSize) + ", ");
                } else {
                    holder.size.setText(FormatUtil.formatPageSize(c.folderElementSize));
                }

                // Only counts above one take the plural, so 0 and 1 both use the singular word.
                boolean isPlural = c.folderElementCount > 1;
                String txtFolderContent = isPlural ? PSGlobal.PSLocalizedString(R.string.NAL_DOCS) : PSGlobal.PSLocalizedString(R.string.NAL_DOC);
                holder.textViewDocCount.setText(c.folderElementCount + " " + txtFolderContent);
            }

            if (canSelect(c.document)){
                holder.container.setAlpha(1.0f);

            } else{
                // Rows that canSelect rejects stay visible but are dimmed to 40 percent opacity,
                // and taps on them do nothing.
                holder.container.setAlpha(0.4f);
            }

        }

        @Override
        public int getItemViewType(int position) {
            // A span count of one means list layout; any other count, such as the grid's three,
            // gives grid items.
            boolean isListLayout = gridLayoutManager.getSpanCount() == ItemAdapter.SPAN_COUNT_ONE;
            return isListLayout ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return documentInfoList.size();
        }
    }

    /**
     * Document mode accepts everything when the caller allows sources as targets; otherwise it
     * rejects items found in the source list. Folders stay tappable in that mode so the user can
     * browse into them. Folder mode accepts only directories that are not themselves being moved,
     * using the list's contains.
     */
    private boolean canSelect(DocumentModel document) {

        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
            if (allowSelectSourceAsTargetDocument) {
                return true;
            }

            return !sourceDocumentList.contains(document);
        }

        return document.isDirectory && !sourceDocumentList.contains(document);
    }

    /**
     * Order matters: the data is reloaded before the adapter is notified, and the subtitle and OK
     * state are updated from the new folder.
     */
    private void refresh() {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    private long mLastClickTime = 0;

    /**
     * A tapped folder becomes the current folder in either mode. A tapped document is returned
     * only in document mode; folder mode never reaches that branch because canSelect rejects
     * non-directories there.
     */
    public void recycleViewOnItemClick(View v, int position) {
        final DocumentInfo info = mAdapter.getItem(position);
        boolean canSelectDocument = MoveCopyActivity.this.canSelect(info.document);
        if (!canSelectDocument){

            return;
        }

        DocumentModel document = info.document;
        if (document.isDirectory) {
            currentFolder = document;
            refresh();

            // Reload options menu
            invalidateOptionsMenu();
            showDataPanelAnimation(R.anim.slide_in_right);

        } else if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
            MoveCopyActivity.this.onPickDocument(document);
            return;
        }
    }

    /**
     * Creates a document with a unique default name inside the current folder and returns it at
     * once with "new_document_created" set to true. A persistence failure shows an error dialog
     * and leaves the picker open.
     */
    private void newDocumentClicked() {
        try {
            DocumentModel newDocument = PersistenceService.sharedInstance().persistNewDocument(defaultNewDocumentName(), currentFolder);
            PSAnalytics.logEventParam("document_new", "from", "move_or_copy_page");
            onPickNewDocument(newDocument);
        } catch (PSException e) {
            PSGlobal.PSExceptionDialog(MoveCopyActivity.this, e);
        }
    }

    private void newFolderClicked() {

        // The default is computed from the current listing before the dialog opens, so it is
        // unique within this folder.
        final String defaultName = defaultNewFolderName();

        new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.NEW_FOLDER))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, defaultName, false, new MaterialDialog.InputCallback()
                {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input)
                    {
                        String folderName = input.toString().trim();
                        boolean duplicated = isFileNameDuplicated(folderName, true);
                        // An empty or case-insensitively duplicated name falls back to the
                        // precomputed default instead of rejecting the input.
                        if (folderName.length() <= 0 || duplicated) {
                            folderName = defaultName;
                        }

                        try {
                            // The new folder becomes the current folder, so the picker moves into
                            // it and the user can confirm it with OK.
                            currentFolder = PersistenceService.sharedInstance().persistNewFolder(folderName, currentFolder);
                            refresh();
                            invalidateOptionsMenu();
                            showDataPanelAnimation(R.anim.slide_in_right);

                            PSAnalytics.logEvent("folder_new");
                        } catch (PSException e) {
                            PSGlobal.PSExceptionDialog(MoveCopyActivity.this, e);
                        }
                    }
                })
                .show().getInputEditText().setSelectAllOnFocus(true);
    }

    private void onCancel() {
        // Finishes without setting a result, so the caller gets the activity's default cancelled
        // result.
        super.finish();
    }

    private void onPickDocument(DocumentModel pickedDocument) {
        Intent intent = new Intent();
        Bundle b = new Bundle();

        // The result's keys and layout match those of onPickFolder and onPickNewDocument, so the
        // caller reads them in one place; only the created flag differs.
        b.putParcelable("selected_document", pickedDocument);
        b.putBoolean("new_document_created", false);

        intent.putExtra("bundle", b);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    private void onPickFolder(DocumentModel pickedFolder) {
        Intent intent = new Intent();
        Bundle b = new Bundle();

        b.putParcelable("selected_document", pickedFolder);
        b.putBoolean("new_document_created", false);

        intent.putExtra("bundle", b);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    private void onPickNewDocument(DocumentModel pickedDocument) {
        Intent intent = new Intent();
        Bundle b = new Bundle();

        b.putParcelable("selected_document", pickedDocument);
        b.putBoolean("new_document_created", true);

        intent.putExtra("bundle", b);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }


    private void reloadModel() {
        // The search query is read from the toolbar's action view. Before the menu exists findItem
        // returns null and the query stays empty, and a collapsed (iconified) search also counts
        // as no search.
        MenuItem searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        String query = "";
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (!searchView.isIconified()) {
                query = searchView.getQuery().toString();
            }
        }

        boolean isSearch = !query.isEmpty();

        boolean showPath = PSSettings.sharedInstance().showpath();
        PSDocumentSortBy sortBy = PSSettings.sharedInstance().documentSortBy;
        // While searching, results are always sorted by name ascending, whatever the saved sort
        // order.
        sortBy = isSearch ? PSDocumentSortBy.kPSDocumentSortByNameASC : sortBy;
        List<DocumentInfo> documentInfoList = PSStorage.defaultStorage().dbService().selectAllDocumentWithFirstPageOrderBy(PSItemStatus.kStatusNormal, sortBy, query);

        List<DocumentInfo> filterList = new ArrayList<>();
        for (DocumentInfo c : documentInfoList) {
            boolean isDirectory = c.document.isDirectory;
            // Documents with no pages are dropped; folders stay regardless of their contents.
            if (!isDirectory && c.pageCount == 0) {
                continue;
            }

            // Folders in trash status are skipped here as well, on top of the status passed to the
            // query.
            if (isDirectory && c.document.status == PSItemStatus.kStatusTrash) {
                continue;
            }

            filterList.add(c);
        }

        // Narrows the flat result to what the picker shows for the current folder and search
        // state, and yields the display path.
        FolderInfo folderInfo = FolderInfo.parse(this.currentFolder, filterList, showPath, !isSearch, true);

        this.currentFolderPath = folderInfo.folderPath;

        // Refilled in place because the adapter holds this very list; the local variable above
        // shadows the field, hence the explicit this.
        this.documentInfoList.clear();
        this.documentInfoList.addAll(folderInfo.documentInfoList);
    }

    private void reloadRecyclerView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tries the base name, then appends " 2", " 3" and so on until no document in the current
     * listing matches case-insensitively. For example, if the base name and "base 2" both exist,
     * the result is "base 3".
     */
    private String defaultNewDocumentName() {
        String result = StringUtil.defaultNewDocumentName();

        if (!isFileNameDuplicated(result, false)) {
            return result;
        }

        int index = 2;
        do {
            result = StringUtil.defaultNewDocumentName() + " " + index++;
        } while (isFileNameDuplicated(result, false));

        return result;
    }

    /**
     * Same numbering scheme as defaultNewDocumentName, but checked only against folders, so a
     * document with the same title does not force a number.
     */
    private String defaultNewFolderName() {
        String result = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER);

        if (!isFileNameDuplicated(result, true)) {
            return result;
        }

        int index = 2;
        do {
            result = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER) + " " + index++;
        } while (isFileNameDuplicated(result, true));

        return result;
    }

    /**
     * Only the current listing is searched, and titles are compared ignoring case; folders and
     * documents are checked separately, so a folder and a document may share a name.
     */
    private boolean isFileNameDuplicated(String fileName, boolean isFolder) {
        for (DocumentInfo c : this.documentInfoList) {
            if (isFolder) {
                if (c.document.isDirectory && c.document.documentTitle.equalsIgnoreCase(fileName)) {
                    return true;
                }
            } else {
                if (!c.document.isDirectory && c.document.documentTitle.equalsIgnoreCase(fileName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isRootFolder() {
        return this.currentFolder == null;
    }

    /**
     * True when any source item already lives in the current folder; the root is matched as parent
     * id 0. updatePresentState uses this to disable OK, so the folder that already holds a source
     * cannot be picked as the target.
     */
    private boolean isParentDirectory() {
        int currentFolderID = this.currentFolder != null ? this.currentFolder.documentID : 0;

        for (DocumentModel c : this.sourceDocumentList) {
            if (c.directoryId == currentFolderID) {
                return true;
            }
        }

        return false;
    }

    /**
     * The span count set here also drives getItemViewType, and the window background switches to
     * match the grid or list look.
     */
    private void setLayoutSpanCountByLayoutType(PSLayoutType layoutType) {
        if (layoutType == PSLayoutType.kGridView)  {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_THREE);
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(MoveCopyActivity.this, R.color.backgroundColorGrid));
        } else {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_ONE);
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(MoveCopyActivity.this, R.color.backgroundColorList));
        }
    }

    private void showDataPanelAnimation(int anim) {
        mainPanel.startAnimation(AnimationUtils.loadAnimation(MoveCopyActivity.this, anim));
    }

    private void updatePresentState(boolean animated) {
        ActionBar actionBar = getSupportActionBar();
        if (isRootFolder()) {
            // At the root the subtitle is the localized root title; inside a folder it is either
            // the full path or just the folder's title, depending on the path setting read in
            // onCreate.
            actionBar.setSubtitle(String.format("%s", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));

        } else {
            if (this.showPath) {
                actionBar.setSubtitle(String.format("%s", this.currentFolderPath));
            } else {
                actionBar.setSubtitle(String.format("%s", this.currentFolder.documentTitle));
            }
        }

        boolean isPickFolderMode = this.pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder;
        // The OK and Cancel bar exists only in folder mode; document mode picks by tapping a row.
        bottomBar.setVisibility(isPickFolderMode ?  View.VISIBLE : View.GONE);

        if (this.pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder) {
            UIUtil.setEnabled(this.btnOk, !isParentDirectory());
        }
    }

    // region :: SearchView.OnQueryTextListener

    @Override
    public boolean onQueryTextSubmit(String s) {
        reloadModel();
        reloadRecyclerView();
        // Returning false leaves default handling to the SearchView; both callbacks reload on
        // every keystroke and on submit.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        reloadModel();
        reloadRecyclerView();
        return false;
    }

    // end region


    // region :: OPTION MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_document_picker, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem navNewFolderMenuItem = menu.findItem(R.id.nav_new_folder);
        MenuItem navNewDocumentMenuItem = menu.findItem(R.id.nav_new_document);
        boolean rootFolder = isRootFolder();
        // Search is offered only at the root; the menu is invalidated on each folder change so
        // this visibility is recomputed.
        searchMenuItem.setVisible(rootFolder);

        if (rootFolder) {
            SearchView searchView = (androidx.appcompat.widget.SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(MoveCopyActivity.this);

            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // While the search field is expanded, every other menu item is hidden, and
                    // they are shown again when it collapses.
                    UIUtil.setItemsVisibility(menu, searchMenuItem, false);
                    PSAnalytics.logEventParam("document_search", "from", "picker");
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    UIUtil.setItemsVisibility(menu, searchMenuItem, true);
                    return true;
                }
            });
        }

        // Only the creation action that fits the mode is shown: new folder in folder mode, new
        // document in document mode.
        navNewFolderMenuItem.setVisible(this.pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        navNewDocumentMenuItem.setVisible(this.pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow behaves like Back, stepping one folder up instead of leaving the
                // screen.
                onBackPressed();
                return true;

            case R.id.nav_new_document:
                newDocumentClicked();
                return true;

            case R.id.nav_new_folder:
                newFolderClicked();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the height on the existing layout params during binding, so the new height applies when
     * the row is laid out.
     */
    public void setHeight(View v){
        int height = (int) (cellHeight);
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = height;
    }

    public void calculateGridHeight(View view){
        // Recomputes whenever the cached value is below 100, including the initial 0. A third of
        // the list's measured height, minus one pixel, gives each row of three cells its height.
        // For example, 1200 px measured gives 1200 / 3 = 400 (integer division), then 399.
        if (cellHeight < 100){
            getResources().getDimension(R.dimen.document_grid_padding);
            getResources().getDimension(R.dimen.document_grid_padding);
            cellHeight =   mRecyclerView.getMeasuredHeight()/3;
            cellHeight -=1;
        }
    }

    private void formatActionBarTextViewForDisplayPath(Toolbar toolbar) {
        try {
            // A non-empty subtitle is set first so the toolbar creates its subtitle view before
            // the private field is read.
            this.toolbar.setSubtitle("Subtitle");
            // Reads the toolbar's private subtitle view by reflection. If the field is missing or
            // inaccessible, the subtitle keeps its default ellipsizing.
            Field f = toolbar.getClass().getDeclaredField("mSubtitleTextView");

            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(toolbar);
            titleTextView.setEllipsize(TextUtils.TruncateAt.START);

        } catch (NoSuchFieldException e) {
            // ignored
        } catch (IllegalAccessException e) {
            // ignored
        }
    }


    @Override
    public void onBackPressed() {
        // Invalidated first so the menu reflects the folder that refresh is about to show.
        invalidateOptionsMenu();
        if (isRootFolder()) {
            super.onBackPressed();
        } else {
            // This holds the parent folder's id, not the current folder's own id; a parent id of 0
            // means the parent is the root.
            int currentFolderID = this.currentFolder.directoryId;

            if (currentFolderID == 0) {
                this.currentFolder = null;
            } else {
                // The parent is loaded fresh from the database, since only its id is stored on the
                // current folder.
                this.currentFolder = PSStorage.defaultStorage().dbService().selectPSDocument(currentFolderID);
            }

            refresh();
            showDataPanelAnimation(android.R.anim.slide_in_left);
        }
    }
}
