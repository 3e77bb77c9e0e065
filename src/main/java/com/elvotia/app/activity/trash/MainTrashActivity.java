/*
 * Shows the documents in the trash as a list or grid and lets the user restore or permanently
 * delete selected ones, or empty the whole trash. reloadModel fills trashBeanList from storage,
 * and that same list object is the adapter's data, so a notifyDataSetChanged call redraws from it.
 * editMode decides which menu is inflated, whether rows show checkboxes and whether taps toggle
 * membership in selectedTrashBeanList. Every action first shows a confirm dialog, then flattens
 * the chosen beans into Page lists and runs a background task. Its callbacks dismiss the progress,
 * reload the model, clear the selection and return to view mode.
 */
package com.elvotia.app.activity.trash;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.BaseActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecycleItemClick;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.PSTrashDocumentInfoBean;
import com.elvotia.app.task.iolistener.PSDeletePageTask;
import com.elvotia.app.task.iolistener.PSUnTrashPagesTask;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;
import com.syrivo.document.scanner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen state lives in plain fields that the inner adapter reads directly, so a change to
 * editMode or the selection only shows after the recycler is notified.
 */
public class MainTrashActivity extends BaseActivity {

    /**
     * Tag for the Log.d call in onActivityResult.
     */
    private final static String TAG = "MainTrashActivity";

    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    /**
     * The adapter holds this exact instance, so it must be refilled in place (clear and addAll)
     * and never reassigned, or the adapter would keep showing the old list.
     */
    private List<PSTrashDocumentInfoBean> trashBeanList;
    /**
     * Beans ticked in edit mode, found with contains and remove, which rely on the bean's equals.
     * setToMode empties it on every call, so each mode switch starts with nothing selected.
     */
    private List<PSTrashDocumentInfoBean> selectedTrashBeanList;

    private Toolbar toolbar;
    /**
     * Starts in view mode; the back key, the home button and the task callbacks all return here
     * through setToMode.
     */
    private PSMainViewControllerMode editMode;
    private TextView infoText;
    /**
     * Row height in pixels, computed by calculateGridHeight and applied by setHeight; it stays 0
     * until first computed.
     */
    public float gridHeight;
    private GridLayoutManager gridLayoutManager;
    private Button deleteAll;
    private ImageView imagBack;
    /**
     * Shared by the delete-all and back handlers, so a tap on either one within 1000 ms of a tap
     * on the other is ignored too.
     */
    private long mLastClickTime = 0;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the codes and delegates; this screen handles no results itself.
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode, which also clears the selection; the activity
        // finishes only from view mode.
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        setContentView(R.layout.activity_main_trash);

        // Both lists are created before the adapter is built below, because the adapter keeps a
        // reference to trashBeanList.
        editMode = PSMainViewControllerMode.PSMainViewControllerModeView;
        trashBeanList = new ArrayList<>();
        selectedTrashBeanList = new ArrayList<>();


        infoText = findViewById(R.id.guideTextView);

        toolbar = (Toolbar) findViewById(R.id.trash_toolbar);
        setSupportActionBar(toolbar);
        deleteAll = findViewById(R.id.delete_all);
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Asks for confirmation, then deletes every page of every trashed document, not
                // just the selected ones.
                emptyTrashClicked(null);
            }
        });

        // doesn't change the view size of the list
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // use a grid layout manager
        gridLayoutManager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // A plain tap goes to recycleViewOnItemClick, which only toggles selection while in edit
        // mode, so in view mode a tap does nothing.
        RecycleItemClick.addTo(mRecyclerView).setOnItemClickListener(new RecycleItemClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                recycleViewOnItemClick(v, position);
            }
        });

        // A long press in view mode enters edit mode first and only then selects the pressed row.
        // setToMode clears the selection, so doing it the other way round would lose the pick. It
        // returns true in both modes to consume the press.
        RecycleItemClick.addTo(mRecyclerView)
                .setOnItemLongClickListener(new RecycleItemClick.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                            return true;
                        } else {
                            setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                            recycleViewOnItemClick(v, position);
                            PSAnalytics.logEventParam("trash_select_mode", "from", "list");
                            return true;
                        }
                    }
                });

        // specify an adapter
        mAdapter = new ItemAdapter(trashBeanList);
        mRecyclerView.setAdapter(mAdapter);

        // Picks two columns for grid or one for list from the saved setting, and also starts the
        // window background color fade.
        setLayoutSpanCountByLayoutType(PSSettings.sharedInstance().layoutType);

        // The model must be loaded before updatePresentState, which reads trashBeanList's size to
        // decide whether the empty-state text shows.
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);

        imagBack = findViewById(R.id.img_trash_back);
        imagBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });

        // When the empty-state text is showing the trash is empty, so the delete-all button is
        // removed from the layout.
        if (infoText.getVisibility() == View.VISIBLE) {
            deleteAll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the empty-trash rule each time the screen comes back to the foreground.
        if (infoText.getVisibility() == View.VISIBLE) {
            deleteAll.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // View mode gets the Select item, enabled only when the trash has at least one document.
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
            getMenuInflater().inflate(R.menu.menu_trash_main, menu);
            MenuItem menuItem = menu.findItem(R.id.action_select);
            UIUtil.setMenuItemEnabled(menuItem, trashBeanList != null && trashBeanList.size() > 0);
        } else if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            // Edit mode inflates three menus into the same Menu; delete and restore are enabled
            // only when at least one document is selected.
            getMenuInflater().inflate(R.menu.menu_trash_main_edit, menu);
            getMenuInflater().inflate(R.menu.menu_trash_select_all, menu);
            getMenuInflater().inflate(R.menu.menu_trash_deselect_all, menu);
            MenuItem menuItem1 = menu.findItem(R.id.action_delete);
            MenuItem menuItem2 = menu.findItem(R.id.action_restore);
            MenuItem select_all = menu.findItem(R.id.action_select_all);
            MenuItem deselect_all = menu.findItem(R.id.action_deselect_all);
            UIUtil.setMenuItemEnabled(menuItem1, selectedTrashBeanList != null && selectedTrashBeanList.size() > 0);
            UIUtil.setMenuItemEnabled(menuItem2, selectedTrashBeanList != null && selectedTrashBeanList.size() > 0);

            // With 3 documents and 1 selected, both Select all and Deselect all show; with all 3
            // selected only Deselect all shows; with none selected only Select all shows.
            select_all.setVisible(shouldShowselectAll());
            deselect_all.setVisible(shouldShowDeselectAll());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button mirrors back: it leaves edit mode if active, otherwise goes
            // through onBackPressed.
            case android.R.id.home:
                if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                    setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                } else {
                    onBackPressed();
                }
                return true;
            case R.id.action_select:
                PSAnalytics.logEventParam("trash_select_mode", "from", "action_bar");
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                return true;
            case R.id.action_delete:
                deleteClicked(null);
                return true;
            case R.id.action_restore:
                restoreClicked(null);
                return true;
            case R.id.action_select_all: {
                // Clearing first keeps the selection free of duplicates. invalidateOptionsMenu
                // rebuilds the menu so Select all hides once everything is picked.
                selectedTrashBeanList.clear();
                selectedTrashBeanList.addAll(trashBeanList);
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("trash_select_item", "action", "select_all");
                return true;
            }
            case R.id.action_deselect_all: {
                // Empties the selection; the full recycler reload unticks every visible checkbox.
                selectedTrashBeanList.clear();
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("trash_select_item", "action", "deselect_all");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Asks UIUtil to show icons for the menu items every time the menu is prepared.
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        return true;
    }

    @Override
    public void onDestroy() {
        // Detaches the click helper attached in onCreate before the activity is torn down.
        RecycleItemClick.removeFrom(mRecyclerView);
        super.onDestroy();
    }

    /**
     * The view parameter is not read; callers pass null.
     */
    private void emptyTrashClicked(View view) {
        PSDialogListener listener = new PSDialogListener() {

            @Override
            public void onPositive() {
                PSAnalytics.putEventParam("trash_delete", "action", "empty");
                // Flattens the whole trashBeanList, so every trashed page goes to the delete task.
                List<Page> trashPageList = getTrashPageList(trashBeanList);
                doDelete(trashPageList);
            }

            @Override
            public void onNegative() {

            }
        };

        confirmDialog(PSGlobal.PSLocalizedString(R.string.dialog_title_empty_trash), PSGlobal.PSLocalizedString(R.string.dialog_message_empty_trash), R.string.message_confirmation_yes, R.string.message_confirmation_no, listener);
    }

    private void restoreClicked(View view) {
        PSDialogListener listener = new PSDialogListener() {
            @Override
            public void onPositive() {
                // With an empty selection only a toast is shown and no restore task starts.
                if (selectedTrashBeanList.size() > 0)
                    doRestore(getTrashPageList(selectedTrashBeanList));
                else
                    Toast.makeText(MainTrashActivity.this, "Please select the document", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNegative() {
            }
        };

        confirmDialog(null, PSGlobal.PSLocalizedString(R.string.menu_untrash_selection), R.string.message_confirmation_yes, R.string.message_confirmation_no, listener);
    }

    private void deleteClicked(View view) {
        PSDialogListener listener = new PSDialogListener() {

            @Override
            public void onPositive() {
                PSAnalytics.putEventParam("trash_delete", "action", "select");
                Log.e("delete", "onPositive: Delete list size ===> " + selectedTrashBeanList.size());
                // Only the selected documents' pages are deleted here, unlike emptyTrashClicked.
                List<Page> trashPageList = getTrashPageList(selectedTrashBeanList);
                doDelete(trashPageList);
                // The snackbar shows as soon as the task is started, before its success or failure
                // callback runs.
                Snackbar.make(mRecyclerView, "Item was removed from the list.", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onNegative() {
            }
        };

        String title = PSGlobal.PSLocalizedString(R.string.menu_remove_selection_permanently);
        String message = PSGlobal.PSLocalizedString(R.string.dialog_message_confirm_delete);
        confirmDialog(title, message, R.string.message_confirmation_yes, R.string.message_confirmation_no, listener);
    }

    /**
     * Concatenates each bean's PageList in list order. For example, beans with 2 and 3 pages give
     * one list of 5 pages, and an empty input gives an empty list.
     */
    private List<Page> getTrashPageList(List<PSTrashDocumentInfoBean> trashDocumentInfoBeanList) {
        List<Page> returnValue = new ArrayList<>();

        for (PSTrashDocumentInfoBean trashDocInfoBn : trashDocumentInfoBeanList) {
            returnValue.addAll(trashDocInfoBn.PageList);
        }

        return returnValue;
    }

    private void doRestore(List<Page> utrashedPageList) {
        // The progress shown here is dismissed in both task callbacks.
        this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        (new PSUnTrashPagesTask(utrashedPageList, new PSUnTrashPagesTask.PSUnTrashPagesTaskListener() {
            @Override
            public void onFailed(PSException err) {
                MainTrashActivity.this.dismissProgress();
                reloadModel();
                selectedTrashBeanList.clear();
                // setToMode also reloads the recycler and updates the empty state, so the fresh
                // model from reloadModel is drawn here.
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("trash_restore", "result", "failed");
            }

            @Override
            public void onSucceed() {
                MainTrashActivity.this.dismissProgress();
                reloadModel();
                selectedTrashBeanList.clear();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("trash_restore", "result", "succeed");
            }
        })).go();
    }


    private void doDelete(List<Page> permanentlyDeletedPageList) {
        // Shows progress first; both callbacks below dismiss it and reload from storage.
        this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));
        (new PSDeletePageTask(permanentlyDeletedPageList, true, new PSDeletePageTask.PSDeletePageTaskListenner() {
            @Override
            public void onFailed(PSException err) {
                MainTrashActivity.this.dismissProgress();
                // The failure path adds a toast but otherwise resets the screen exactly like the
                // success path.
                Toast.makeText(MainTrashActivity.this, "Could not delete the selected items.", Toast.LENGTH_LONG).show();
                reloadModel();
                selectedTrashBeanList.clear();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("trash_delete", "result", "failed");
            }

            @Override
            public void onSucceed() {
                MainTrashActivity.this.dismissProgress();
                reloadModel();
                selectedTrashBeanList.clear();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("trash_delete", "result", "succeed");
            }
        })).go();
    }

    /**
     * Full reload sequence: storage into the model, the model into the recycler, then the
     * empty-state check.
     */
    private void refresh() {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    /**
     * Asking for the same mode only logs a warning; the switch still runs and still clears the
     * selection.
     */
    private void setToMode(PSMainViewControllerMode mode, boolean withAnimation) {
        if (editMode == mode) {
            PSGlobal.PSLog("warning same mode");
        }

        // Requests a menu rebuild; onCreateOptionsMenu reads editMode when it runs, so that method
        // sees the mode set below.
        invalidateOptionsMenu();

        editMode = mode;
        selectedTrashBeanList.clear();
        reloadRecyclerView();
        updatePresentState(withAnimation);
    }

    /**
     * Grid sets 2 columns and fades the window background from the list color to the grid color.
     * Any other type sets 1 column and fades the other way. Either fade lasts 600 ms.
     */
    private void setLayoutSpanCountByLayoutType(PSGlobal.PSLayoutType layoutType) {
        int startColor;
        int endColor;
        startColor = ContextCompat.getColor(this, R.color.backgroundColorGrid);
        endColor = ContextCompat.getColor(this, R.color.backgroundColorList);
        if (layoutType == PSGlobal.PSLayoutType.kGridView) {
            gridLayoutManager.setSpanCount(2);
            startColor = ContextCompat.getColor(this, R.color.backgroundColorList);
            endColor = ContextCompat.getColor(this, R.color.backgroundColorGrid);
        } else {
            gridLayoutManager.setSpanCount(1);
        }
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(600); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each animation frame sets the decor view background to the in-between ARGB
                // value.
                getWindow().getDecorView().setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();

    }

    /**
     * Recomputes only while gridHeight is below 100. The int measured height is divided by 3
     * before conversion, so 1000 px gives 333, stored as 332.
     */
    public void calculateGridHeight(View view) {
        if (gridHeight < 100) {

            float topPadding = getResources().getDimension(R.dimen.document_grid_padding);
            float bottomPadding = getResources().getDimension(R.dimen.document_grid_padding);

            float gridHeight = mRecyclerView.getMeasuredHeight() / ItemAdapter.SPAN_COUNT_THREE;

            this.gridHeight = gridHeight - 1;
        }
    }

    /**
     * Writes the truncated gridHeight into the view's existing layout params; with gridHeight at 0
     * the height becomes 0.
     */
    public void setHeight(View view) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) this.gridHeight;
    }

    /**
     * Deselect all is offered as soon as at least one document is selected.
     */
    private boolean shouldShowDeselectAll() {
        if (trashBeanList == null || selectedTrashBeanList == null || selectedTrashBeanList.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Select all is hidden only when the selection has as many entries as the trash; it compares
     * counts, not the actual members.
     */
    private boolean shouldShowselectAll() {
        return !(trashBeanList == null || selectedTrashBeanList == null || selectedTrashBeanList.size() == trashBeanList.size());
    }

    private void reloadModel() {
        // Fetches every trash document bean from the database service, in the order given by the
        // sort constant passed.
        List<PSTrashDocumentInfoBean> tempTrashBeanList = PSStorage.defaultStorage().dbService().selectAllTrashDocumentOrderBy(PSGlobal.PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteDESC);

        // Refills the shared list in place so the adapter, which holds the same reference, sees
        // the new contents.
        trashBeanList.clear();
        trashBeanList.addAll(tempTrashBeanList);
    }

    private void reloadRecyclerView() {
        PSGlobal.PSLog("reloadRecyclerView()");

        // Full redraw, used after bulk changes; the single-row case in recycleViewOnItemClick uses
        // notifyItemChanged instead.
        mAdapter.notifyDataSetChanged();
    }

    private void updatePresentState(boolean animated) {
        PSGlobal.PSLog("updatePresentState()");

        // INVISIBLE rather than GONE keeps the text's layout space while the list has items.
        infoText.setVisibility(trashBeanList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        if (infoText.getVisibility() == View.VISIBLE) {
            deleteAll.setVisibility(View.GONE);
        }
        getSupportActionBar();
    }

    /**
     * Inner, non-static class, so binding reads the activity's editMode, selectedTrashBeanList and
     * gridLayoutManager directly.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        public static final int SPAN_COUNT_ONE = 1;
        /**
         * Used by calculateGridHeight as the number of rows a measured height is divided into.
         */
        public static final int SPAN_COUNT_THREE = 3;
        /**
         * Row layout type, chosen by getItemViewType from the layout manager's current span count.
         */
        private static final int VIEW_TYPE_GRID = 1;
        private static final int VIEW_TYPE_LIST = 2;

        /**
         * Same object as the activity's trashBeanList, passed in the constructor.
         */
        private List<PSTrashDocumentInfoBean> trashBeanList;

        public ItemAdapter(List<PSTrashDocumentInfoBean> trashBeanList) {
            this.trashBeanList = trashBeanList;
        }

        public List<PSTrashDocumentInfoBean> getData() {
            return trashBeanList;
        }

        public PSTrashDocumentInfoBean getItem(int index) {
            return trashBeanList.get(index);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A list type inflates the list row layout; grid and any other value fall through to
            // the grid layout. Each hides its more button.
            switch (viewType) {
                case VIEW_TYPE_LIST:
                    View viewList;
                    viewList = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_list_item, parent, false);
                    ViewHolder vhList = new ViewHolder(viewList, viewType);
                    vhList.btnMore.setVisibility(View.GONE);
                    return vhList;
                case VIEW_TYPE_GRID:
                default:
                    View viewGrid;
                    viewGrid = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_grid_item, parent, false);
                    ViewHolder vhGrid = new ViewHolder(viewGrid, viewType);
                    vhGrid.btnMore.setVisibility(View.GONE);
                    return vhGrid;
            }
        }

        // Get number of Items in the list
        @Override
        public int getItemCount() {

            // A null list counts as zero rows.
            return trashBeanList == null ? 0 : trashBeanList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The view type comes from the current span count, so after the span count changes
            // rows need a full rebind to pick up the other layout.
            int viewType = getItemViewType(position);

            // Replace the contents of a view (invoked by the layout manager)
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            PSTrashDocumentInfoBean trashDocumentInfoBean = this.trashBeanList.get(position);

            if (trashDocumentInfoBean.getFirstPage() != null) {
                Uri imageUri = Uri.parse(new StringBuilder("file://").append(trashDocumentInfoBean.getFirstPage().absoluteThumbnailImagePath().getAbsolutePath()).toString());

                // load the thumbnail with SimpleDraweeView
                holder.imageViewDocument.setVisibility(View.VISIBLE);
                holder.imageViewDocument.setImageURI(imageUri);
            } else {
                holder.imageViewDocument.setVisibility(View.INVISIBLE);
            }

            // In view mode a list row keeps the checkbox's space (INVISIBLE), while a grid row
            // removes it (GONE).
            if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
                if (viewType == VIEW_TYPE_LIST) {
                    holder.checkbox.setVisibility(View.INVISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }
            } else {
                if (viewType == VIEW_TYPE_LIST) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.VISIBLE);
                }

                // Holders are recycled, so the checked state is set both ways on every bind;
                // otherwise a reused row could keep another document's tick.
                if (selectedTrashBeanList.contains(trashDocumentInfoBean)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            }

            holder.title.setText(trashDocumentInfoBean.document.documentTitle);
            // A missing trash date shows as empty text instead of a formatted date.
            holder.dateTime.setText((trashDocumentInfoBean.getDateTrash() == null) ? "" : FormatUtil.formatDateTime(trashDocumentInfoBean.getDateTrash()));
            // Shows the number of pages the bean holds.
            holder.textViewPageCount.setText(new StringBuilder("").append(trashDocumentInfoBean.PageList.size()).toString());
            holder.size.setText(FormatUtil.formatPageSize(trashDocumentInfoBean.getDocumentSize()));
        }

        public void removeItem(int position) {
            // Removes from the list shared with the activity and animates just that row. The
            // position must be in range, or List.remove throws IndexOutOfBoundsException.
            trashBeanList.remove(position);
            // notify the item removed by position
            // to perform recycler view delete animations
            // NOTE: don't call notifyDataSetChanged()
            notifyItemRemoved(position);
        }

        @Override
        public int getItemViewType(int position) {
            // One column means list rows; any other span count, such as the 2 used for grid, means
            // grid cells.
            if (gridLayoutManager.getSpanCount() == 1) {
                return VIEW_TYPE_LIST;
            } else {
                return VIEW_TYPE_GRID;
            }
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        //在 ViewHolder 中保存控件的引用，避免每次都要findViewById。
        public class ViewHolder extends RecyclerView.ViewHolder {

            public View container;
            public SimpleDraweeView imageViewDocument;
            public ImageView imageViewFolder;
            public ImageView iconWarning;
            public TextView title;
            public TextView dateTime;
            public View viewDocDate;
            public TextView textViewDocCount;
            public TextView textViewPageCount;
            public TextView size;
            public AppCompatCheckBox checkbox;
            public ImageButton btnMore;

            /**
             * Looks each child view up once per holder. The folder icon, warning icon, more button
             * and document count are hidden for every row on this screen.
             */
            public ViewHolder(View v, int viewType) {
                super(v);

                container = v.findViewById(R.id.container);
                imageViewDocument = v.findViewById(R.id.imageViewDocument);
                imageViewFolder = v.findViewById(R.id.imageViewFolder);
                iconWarning = v.findViewById(R.id.iconWarning);
                title = v.findViewById(R.id.textViewTitle);
                viewDocDate = v.findViewById(R.id.viewDocDate);
                dateTime = v.findViewById(R.id.textViewDateTime);
                textViewPageCount = v.findViewById(R.id.textViewPageCount);
                textViewDocCount = v.findViewById(R.id.textViewDocCount);
                size = v.findViewById(R.id.textViewSize);
                checkbox = v.findViewById(R.id.checkbox);
                btnMore = v.findViewById(R.id.btn_more);

                imageViewFolder.setVisibility(View.GONE);
                iconWarning.setVisibility(View.GONE);
                btnMore.setVisibility(View.GONE);
                textViewDocCount.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Any mode other than view toggles the tapped document in or out of the selection. Only that
     * row is redrawn to update its checkbox, and the menu is rebuilt so delete, restore and the
     * select-all items follow the new count.
     */
    public void recycleViewOnItemClick(View v, int position) {
        PSTrashDocumentInfoBean trashDocumentInfoBean = mAdapter.getItem(position);

        if (editMode != PSMainViewControllerMode.PSMainViewControllerModeView) {
            if (selectedTrashBeanList.contains(trashDocumentInfoBean)) {
                selectedTrashBeanList.remove(trashDocumentInfoBean);
            } else {
                selectedTrashBeanList.add(trashDocumentInfoBean);
            }
            mAdapter.notifyItemChanged(position);

            invalidateOptionsMenu();

            updatePresentState(true);

        }
    }

    /**
     * The two screen modes: browsing, and selecting documents for restore or delete.
     */
    public enum PSMainViewControllerMode {
        PSMainViewControllerModeView, // default mode
        PSMainViewControllerModeEdit
    }
}
