/*
 * Runs the home screen of a document library: a RecyclerView lists the documents and folders of
 * currentFolder, where null is the root, or matches from every folder while the search box holds
 * text. From this screen the user can scan, import, open, rename, sort, move, merge, trash and
 * share items. reloadModel fills documentInfoList from the storage database, reloadRecyclerView
 * redraws the rows, and updatePresentState syncs titles, toolbars and button states; refresh runs
 * all three in that order. editMode switches between browsing and multi-select, with the picked
 * items kept in selectedDocumentInfoList. Storage access gates loading, and long work runs in task
 * objects whose listeners refresh the screen when they finish.
 */
package com.elvotia.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.SharedPrefsUtil;
import com.elvotia.app.activity.trash.MainTrashActivity;
import com.elvotia.app.backend.AutoProcessDocumentController;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.google.GoogleAuthManager;
import com.elvotia.app.helper.RecycleItemClick;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.DocumentSortModel;
import com.elvotia.app.model.bean.DocumentInfo;
import com.elvotia.app.model.bean.FolderInfo;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.task.iolistener.CSMergeDocumentTask;
import com.elvotia.app.task.iolistener.CSMoveItemTask;
import com.elvotia.app.task.iolistener.CSSyncStorageTask;
import com.elvotia.app.task.iolistener.CSTrashDocumentTask;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;
import com.syrivo.document.scanner.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.codechimp.apprater.AppRater;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Folder being shown, or null at the root, which is what isRootFolder tests. onBackPressed
     * climbs through its directoryId, and onSaveInstanceState stores it only when it is not null.
     */
    private DocumentModel currentFolder;
    private String cloudFragmentTag = "cloudPagerFragment";
    private ItemAdapter mAdapter;

    private static final String TAG = "MainActivity";
    /**
     * Filled by reloadModel from FolderInfo. updatePresentState appends the count in parentheses
     * to a folder title only when it is above zero.
     */
    private int currentFolderElementCount = 0;
    private int currentFolderElementSize = 0;
    /**
     * Read once in onCreate from PSSettings. When true, a subfolder's title shows
     * currentFolderPath instead of the folder's own title.
     */
    public boolean showPath;
    private String currentFolderPath = "";

    /**
     * In View mode a tap opens an item; in Edit mode a tap toggles it in selectedDocumentInfoList.
     * onSaveInstanceState stores the mode as its ordinal.
     */
    private PSMainViewControllerMode editMode;
    /**
     * The ItemAdapter is built on this same list object, so reloadModel refills it in place with
     * clear and addAll. Assigning a new list here would leave the adapter bound to the old one.
     */
    private List<DocumentInfo> documentInfoList;
    /**
     * The folder entries of documentInfoList. reloadModel rebuilds it after each reload.
     */
    private List<DocumentInfo> directotyInfoBeanList;
    /**
     * The Edit-mode selection, in the order items were picked. It is searched with contains and
     * remove, so it relies on DocumentInfo equality. After recreation, onCreate rebuilds it by
     * matching the saved document IDs against the freshly loaded list.
     */
    private List<DocumentInfo> selectedDocumentInfoList;

    private GridLayoutManager gridLayoutManager;
    private Toolbar toolbar;
    /**
     * Source that DocumentActivity picks pages from. scanClicked resets it to the camera on every
     * call before it chooses the gallery or import.
     */
    public DocumentActivity.PSDocumentPickerControllerMode pickerMode;
    private View mainPanel;
    /**
     * True between onResume and onPause.
     */
    private boolean isActivityOnTop;
    private TextView infoText;
    private TextView btnCamera;
    private TextView btnGallery;
    private ImageView btnDrive;

    public boolean isNeedToShow = false;
    private boolean showAdsOnBackPressPendding = true;

    private LinearLayout ll_more;

    /**
     * onActivityResult uses this code for the all-files-access settings screens, so the
     * photo-library picker mode is set when the user returns.
     */
    private static final int MY_PERMISSIONS_REQUEST_CODE = 123;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set when hasStoragePermission sends the user to the all-files-access settings screen.
     * onResume clears it and refreshes once access turns out to be granted.
     */
    private boolean awaitingAllFilesAccess;

    private static final int RC_WRITE_EXTERNAL_STORAGE_PERM = 123;
    /**
     * Exit count, read from shared preferences under "backcount" when the exit dialog opens.
     * Confirming exit saves it plus one, and onCreate opens PremiumActivity once it reaches 5 and
     * Share.isNeedToAdShow returns true.
     */
    public int backCount;
    /**
     * Request codes for startActivityForResult. onActivityResult picks its branch by comparing
     * requestCode with these values.
     */
    public static final int REQUEST_ADD_DOCUMENT_PAGE = 1;
    public static final int REQUEST_PDF_SETTINGS = 2;
    public static final int REQUEST_MOVE_ITEM = 3;
    public static final int REQUEST_PRO_VERSION = 4;
    public static final int REQUEST_BACKUP_RESTORE = 5;
    public static final int REQUEST_SETTINGS = 6;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING = 7;
    public static final int REQUEST_BACKUP_SYNC = 8;
    public static final int REQUEST_SYNC_APP_DATA = 9;
    public static final int REQUEST_TRASH = 10;

    // variable for sort wise folder and document
    private List<DocumentSortModel> documentSortByList;

    private Dialog adsDialog;
    private LinearLayout linearLayout;
    private TextView textViewVersion;

    private TextView textDes;
    private TextView txtTitle;
    private ConstraintLayout mainLayout;
    private SearchView searchView;

    private NavigationView navigationView;

    private LinearLayout llsearchview;
    private LinearLayout llbackup, llProVersion, llTutorial, llTrash, llRateApp, llSettings;

    private ImageView imgCancel;
    private ImageView imgSearch;
    private Toolbar toolbarBottom;
    private Toolbar toolbarBottomEdit;
    //menu btn
    private ImageView btnShare;
    private ImageView btnDelete;
    private ImageView btnMoveItem;
    private ImageView btnMerge;
    private ImageView btnMore;
    private EditText etSearch;

    // more btn
    private PopupMenu popupMore;
    private MenuPopupHelper menuHelper;

    private MenuItem btnRename, mDeselectAllMenuItem, mSelectAllMenuItem;
    private MenuItem btnPdfSettings;
    private MenuItem btnPrint;
    private MenuItem btnSaveToGaller;
    private MenuItem btnSaveToStorage;
    private MenuItem btnSendEmail;

    private View syncContainerView;
    private View syncProgressBar;
    private View syncRetryBar;
    private View syncSuccessBar;

    private ImageView imgFileMore;
    /**
     * Document IDs of the selection. onSaveInstanceState writes them and onCreate reads them back.
     * On a fresh start the list is empty, so the rematch loop in onCreate adds nothing.
     */
    private ArrayList<Integer> saveStateSelectedDocumentIDList = new ArrayList<>();
    private RecyclerView mRecyclerView;

    /**
     * Registered in onCreate for the auto-process page-completed local broadcast and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
        }
    };

    /**
     * EasyPermissions calls this when the request made with RC_WRITE_EXTERNAL_STORAGE_PERM ends
     * with every permission granted. The work is posted to a Handler on the calling thread rather
     * than run inline. The runnable reaches the activity only through a WeakReference, so if the
     * activity has been collected when it runs, activityRef.get() returns null and nothing
     * happens.
     */
    @AfterPermissionGranted(RC_WRITE_EXTERNAL_STORAGE_PERM)
    private void afterStoragePermissionGranted() {

        final WeakReference<MainActivity> activityRef = new WeakReference<>(this);

        Handler h = new Handler();
        int delay = 0; //milliseconds

        h.postDelayed(new Runnable() {
            public void run() {
                MainActivity activity = activityRef.get();

                if (activity != null) {
                    activity.refresh();
                    activity.checkToUpdateStorageVersion();
                }

            }
        }, delay);

    }

    /**
     * Starts the shared PatchTask only when it reports work left and is not already running.
     * Because of that guard, the repeated calls from onCreate, hasStoragePermission and the
     * settings return do not start a second run while one is going. A progress HUD is shown before
     * go(), and both listener outcomes refresh the list and dismiss the HUD. The listener is
     * replaced on each start and cleared in onDestroy.
     */
    private void checkToUpdateStorageVersion() {
        PatchTask patchTask = PatchTask.sharedInstance();
        if (!patchTask.allDone() && !patchTask.isRunning()) {
            patchTask.setListener(new PatchTask.PatchTaskListener() {
                @Override
                public void onFailed(PSException pse) {
                    refresh();
                    dismissProgress();
                    pse.printStackTrace();
                }

                @Override
                public void onSucceed() {
                    refresh();
                    dismissProgress();
                }
            });
            showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
            patchTask.go();
        }
    }


    /**
     * Builds the screen in a fixed order: fields and views first, then the adapter bound to
     * documentInfoList, then the saved state, then reloadModel, and only after that the rematch of
     * saved selection IDs, which needs the loaded list. updatePresentState runs after the bottom
     * toolbars and the popup menu items exist, because it reads both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);
        // Once the user has confirmed exit five or more times and ads apply, the premium screen
        // opens on top of this one at launch.
        if (SharedPrefsUtil.getInt(this, "backcount") >= 5) {
            Log.e("count", "onBackPressed: count up");
            if (Share.isNeedToAdShow(this)) {
                startActivity(new Intent(this, PremiumActivity.class));

            }
        }

        Share.requestNewInterstitial(this);
        editMode = PSMainViewControllerMode.PSMainViewControllerModeView;
        documentInfoList = new ArrayList<>();
        directotyInfoBeanList = new ArrayList<>();
        selectedDocumentInfoList = new ArrayList<>();

        // for sort wise time and name

        documentSortByList = new ArrayList<>();
        // The order of these entries is the order of choices in the sort dialog. sortClicked maps
        // the picked index back into this list.
        documentSortByList.add(DocumentSortModel.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC));
        documentSortByList.add(DocumentSortModel.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC));
        documentSortByList.add(DocumentSortModel.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC));
        documentSortByList.add(DocumentSortModel.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC));
        documentSortByList.add(DocumentSortModel.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC));
        documentSortByList.add(DocumentSortModel.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC));

        mainPanel = findViewById(R.id.data_panel);
        infoText = findViewById(R.id.guideTextView);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        imgCancel = findViewById(R.id.img_cancel);
        textDes = findViewById(R.id.text);
        txtTitle = findViewById(R.id.txtTitle);

        String productKey = getString(R.string.ads_product_key);
        String licenseKey = getString(R.string.license_key);

        linearLayout = findViewById(R.id.lrAds);

        // When no ads apply, the banner container is hidden outright; otherwise a banner is loaded
        // into it.
        if (!Share.isNeedToAdShow(getApplicationContext())) {
            linearLayout.setVisibility(View.GONE);
        } else {
            Share.loadBanner(MainActivity.this);
        }
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce shared by the click handlers through mLastClickTime: a tap within 1000
                // ms of the last accepted tap is dropped. Example: taps at 5000 and 5600 ms
                // elapsed time let only the first through, and a third tap at 6100 ms is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                mDrawerLayout.closeDrawers();

            }
        });

        mainLayout = findViewById(R.id.main_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        searchView = (SearchView) findViewById(R.id.text_query);
        searchView.findViewById(androidx.appcompat.R.id.search_plate).setBackground(null);
        hideKeyboard(mainLayout);
        PSAnalytics.logEventParam("document_search", "from", "main_view");


        // Every change of the text reaches onQueryTextChange, which reloads the whole model, so
        // the storage query runs on each keystroke.
        searchView.setOnQueryTextListener(this);
        llsearchview = findViewById(R.id.ll_serachview);
        llsearchview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                getSearchView(MainActivity.this).setOnQueryTextListener(MainActivity.this);
            }
        });
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        showPath = PSSettings.sharedInstance().showpath();

        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        toolbar.setClickable(true);
        toolbar.setOnClickListener(this);
        toolbarBottom = findViewById(R.id.toolbar_bottom);
        btnGallery = findViewById(R.id.btn_gallery);
        btnCamera = findViewById(R.id.btn_camera);
        btnDrive = findViewById(R.id.nav_sync);
        btnGallery.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnDrive.setOnClickListener(this);
        toolbarBottomEdit = findViewById(R.id.toolbar_bottom_edit);
        btnShare = findViewById(R.id.btn_share);
        btnDelete = findViewById(R.id.btn_delete);
        btnMoveItem = findViewById(R.id.btn_move_item);
        btnMerge = findViewById(R.id.btn_merge);
        btnMore = findViewById(R.id.btn_more);
        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnMoveItem.setOnClickListener(this);
        btnMerge.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        popupMore = new PopupMenu(this, btnMore);
        popupMore.inflate(R.menu.menu_main_popup_more);
        // The helper wraps popupMore's own menu and forces icons to show; btnMore opens it through
        // menuHelper.show(). Items picked there go to onOptionsItemSelected, the same switch that
        // handles the action bar and the drawer.
        menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMore.getMenu(), btnMore);
        menuHelper.setForceShowIcon(true);
        popupMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        // Kept in fields so that updatePresentState can show or hide them from the
        // DocumentSelection flags on each state change.
        btnRename = popupMore.getMenu().findItem(R.id.nav_rename);
        btnPdfSettings = popupMore.getMenu().findItem(R.id.nav_pdf_settings);
        btnPrint = popupMore.getMenu().findItem(R.id.nav_print);
        btnSaveToGaller = popupMore.getMenu().findItem(R.id.nav_save_gallery);
        btnSaveToStorage = popupMore.getMenu().findItem(R.id.nav_save_to_storage);
        btnSendEmail = popupMore.getMenu().findItem(R.id.nav_send_email);

        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Starts with two columns; setLayoutSpanCountByLayoutType below then applies the saved
        // layout. The adapter reads the span count to choose between grid and list rows.
        gridLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // layout toggle icon
        imgFileMore = findViewById(R.id.img_file_more);
        imgFileMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();
                toggleLayout();
                applyLayoutIcon(MainActivity.this, getImgFileMore(MainActivity.this));
            }
        });
        // Taps go to recycleViewOnItemClick, which toggles the selection in Edit mode and opens
        // the item in View mode.
        RecycleItemClick.addTo(mRecyclerView).setOnItemClickListener(new RecycleItemClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                recycleViewOnItemClick(view, position);

            }
        });
        RecycleItemClick.addTo(mRecyclerView).setOnItemLongClickListener(new RecycleItemClick.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View view) {
                Log.e("longclick", "onItemLongClicked: Long Click");
                // A long press made while already selecting is consumed and changes nothing. From
                // View mode it switches to Edit mode first and then selects the pressed item
                // through the normal tap path, so that item starts selected. The order matters:
                // setToMode clears the selection, so selecting before switching would lose the
                // item.
                if (getEditMode(MainActivity.this) == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                    return true;
                }
                applyMode(MainActivity.this, PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                recycleViewOnItemClick(view, position);
                PSAnalytics.logEventParam("document_select_mode", "from", currentLayoutFrom(MainActivity.this));
                return true;
            }
        });


        Log.e("documentInfoList", "onCreate: " + documentInfoList.size());
        for (int i = 0; i < documentInfoList.size(); i++) {
            if (documentInfoList.get(i).document.isDirectory) {
                directotyInfoBeanList.add(documentInfoList.get(i));
            }
        }
        // Because the adapter holds this very list, later in-place refills by reloadModel reach it
        // without setting a new adapter.
        mAdapter = new ItemAdapter(documentInfoList);

        mRecyclerView.setAdapter(mAdapter);
        setLayoutSpanCountByLayoutType(PSSettings.sharedInstance().layoutType);

        LocalBroadcastManager
                .getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(AutoProcessDocumentController.AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED));

        // Restores the folder, mode and selected IDs after recreation. editMode comes back by
        // indexing values() with the saved ordinal.
        if (savedInstanceState != null) {
            currentFolder = savedInstanceState.getParcelable("currentFolder");
            editMode = PSMainViewControllerMode.values()[savedInstanceState.getInt("editMode")];
            saveStateSelectedDocumentIDList = savedInstanceState.getIntegerArrayList("saveStateSelectedDocumentIDList");
        }

        // Loads the list before the selection is rebuilt, because each saved ID is matched by
        // documentID against the loaded items. An ID that is no longer listed matches nothing and
        // is dropped.
        reloadModel();
        selectedDocumentInfoList.clear();
        for (int saveStateSelectedDocumentIDList1 : saveStateSelectedDocumentIDList) {
            for (DocumentInfo documentInfo : documentInfoList) {
                if (documentInfo.document.documentID == saveStateSelectedDocumentIDList1) {
                    selectedDocumentInfoList.add(documentInfo);
                }
            }
        }
        reloadRecyclerView();
        updatePresentState(false);

        // reloadModel above has already gone through hasStoragePermission, which on API 30+ starts
        // the patch check itself when access is granted. This call relies on the running check
        // inside checkToUpdateStorageVersion not to start a second run.
        if (hasStoragePermission()) {
            checkToUpdateStorageVersion();
        }

        // bellow navigation code
        llSettings = findViewById(R.id.ll_setting);
        llbackup = findViewById(R.id.ll_backup);
        llProVersion = findViewById(R.id.ll_proVersion);
        llTutorial = findViewById(R.id.ll_tutorial);
        llTrash = findViewById(R.id.ll_trash);
        llRateApp = findViewById(R.id.ll_rate_app);
        ll_more = findViewById(R.id.ll_more);


        // listener

        llbackup.setOnClickListener(this);
        llProVersion.setOnClickListener(this);
        llTutorial.setOnClickListener(this);
        llTrash.setOnClickListener(this);
        llRateApp.setOnClickListener(this);
        llSettings.setOnClickListener(this);
        ll_more.setOnClickListener(this);

        // Images shared from another app become the pages of a new document, as a scan's do.
        if (savedInstanceState == null) {
            // Runs only on a fresh launch, so recreating the activity, for example on rotation,
            // does not create a second document from the same share intent.
            receiveSharedImages(getIntent());
        }
    }

    /** ACTION_SEND (one EXTRA_STREAM Uri) or ACTION_SEND_MULTIPLE (a list) of images; other intents are left alone. */
    private void receiveSharedImages(Intent intent) {
        ArrayList<Uri> imageUris;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            imageUris = new ArrayList<>();
            imageUris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else {
            return;
        }
        try {
            // The new document is stored in currentFolder first, which is null, the root, on a
            // fresh launch. DocumentActivity then receives it together with the URIs and the
            // auto-pick-from-other-apps mode. If storing fails, an error dialog is shown and no
            // activity starts.
            DocumentModel documentModel = PersistenceService.sharedInstance().persistNewDocument(defaultNewDocumentName(), currentFolder);
            startDocumentActivityIntent(documentModel, true, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps, imageUris);
        } catch (PSException pse) {
            PSGlobal.PSExceptionDialog(this, pse);
        }
    }

    /**
     * Analytics label for the current layout: "grid" for kGridView and "list" for any other layout
     * type.
     */
    private String getLayoutFrom() {
        return PSSettings.sharedInstance().layoutType == PSGlobal.PSLayoutType.kGridView ? "grid" : "list";
    }

    /**
     * Called each time the drawer is opened from onOptionsItemSelected. The text is cleared first,
     * so if the package lookup fails the label stays empty instead of keeping old text; any
     * exception is swallowed.
     */
    private void updateNavHeader() {
        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        try {
            textViewVersion.setText("");
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textViewVersion.setText(PSGlobal.PSLocalizedString(R.string.VERSION_INFO) + " " + version);
        } catch (Exception e) {
            // Nothing to do
        }

    }

    // checking permission for read write
    public boolean CheckingPermissionIsEnabledOrNot() {
        // On API 30 and above only all-files access counts, and the two runtime results are
        // ignored. Below that, read and write must both be granted.
        int FirstPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int SecondPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        } else {
            return FirstPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    SecondPermissionResult == PackageManager.PERMISSION_GRANTED;
        }


    }

    /**
     * apply() writes to disk in the background without blocking. rateApp uses this to store its
     * flag.
     */
    @SuppressLint("NewApi")
    private static void commitOrApply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    // request for read write permission
    public void checkAndRequestStoragePermission() {

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals
        // PERMISSION_GRANTED only when both are granted. Example: 0 + 0 = 0 passes, 0 + -1 = -1
        // fails, and -1 + -1 = -2 fails.
        int FirstPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int SecondPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (FirstPermissionResult + SecondPermissionResult == PackageManager.PERMISSION_GRANTED) {
            Log.e("CHECKPERMISSION", "onCreateView: ====> 4");
            pickerMode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary;
        } else {
            // When Android asks for an explanation first, a dialog that cannot be cancelled shows
            // it. OK goes on to the request or the settings screen, and Cancel finishes the
            // activity.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(" Read and Write External Storage permissions permission are required to do the task.");
                builder.setTitle("Please grant those permissions");
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // From API 30, broad storage access is the special all-files permission,
                        // which is granted only in system settings. The settings page for this
                        // package is tried first, and the general all-files list is opened if that
                        // intent cannot be started.
                        if (Build.VERSION.SDK_INT >= 30) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CODE);
                            } catch (Exception e) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CODE);
                            }
                        } else {
                            // The answer comes back through onRequestPermissionsResult into
                            // EasyPermissions, which can then call afterStoragePermissionGranted.
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_EXTERNAL_STORAGE_PERM);
                        }

                    }
                });
                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();


            } else {
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CODE);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CODE);
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_EXTERNAL_STORAGE_PERM);
                }
            }
        }
    }

    /**
     * This check has side effects. On API 30+ with access it also starts the storage patch.
     * Without access it opens the settings screen and sets awaitingAllFilesAccess, so every call
     * made while access is missing opens that screen. Below API 30 it only asks EasyPermissions
     * about write and read.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            if (Environment.isExternalStorageManager()) {
                checkToUpdateStorageVersion();
                return true;
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                }
                awaitingAllFilesAccess = true;
                return false;
            }
        } else {
            return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void hideKeyboard(ConstraintLayout mainViewLayout) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mainViewLayout.getWindowToken(), 0);
    }

    private void requestStoragePermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        EasyPermissions.requestPermissions(this,
                PSGlobal.PSLocalizedString(R.string.permission_storage_rationale),
                RC_WRITE_EXTERNAL_STORAGE_PERM,
                perms);
    }

    /**
     * Drawer menu selections share onOptionsItemSelected with the toolbar, so one switch handles
     * both.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
    }

    /**
     * Opens a folder chooser that can create new folders. It starts at the saved default storage
     * path when one is set, and it cannot be dismissed by tapping outside it or pressing back.
     */
    private void selectToAppStorage() {
        FolderChooserDialog.Builder builder = new FolderChooserDialog.Builder(MainActivity.this)
                .chooseButton(R.string.md_choose_label)  // changes label of the choose button
                .allowNewFolder(true, 0);

        String defaultStoragePath = PSSettings.sharedInstance().defaultStoragePath;
        if (defaultStoragePath != null) {
            builder.initialPath(defaultStoragePath);
        }

        builder.show(getSupportFragmentManager()).setCancelable(false);
    }

    /**
     * Calls Share.loadGoogleFullScreen with no intent, then starts the sync screen for a result.
     * On return, onActivityResult reloads the model, goes back to View mode and closes the drawer,
     * whatever the result code.
     */
    public void backupSyncClicked() {
        Share.loadGoogleFullScreen(MainActivity.this, null, false, "");

        Intent intent = new Intent(this, BackupSyncActivity.class);
        startActivityForResult(intent, REQUEST_BACKUP_SYNC);
    }

    /**
     * On return, the model reloads and View mode is restored only when the backup screen reports
     * RESULT_OK.
     */
    public void backupRestoreClicked() {
        Share.loadGoogleFullScreen(MainActivity.this, null, false, "");
        Intent intent = new Intent(this, MyBackupActivity.class);
        startActivityForResult(intent, REQUEST_BACKUP_RESTORE);
    }

    /**
     * On return from trash, the model always reloads, because items may have been restored.
     */
    public void trashClicked() {
        Share.loadGoogleFullScreen(MainActivity.this, null, false, "");
        Intent intent = new Intent(this, MainTrashActivity.class);
        startActivityForResult(intent, REQUEST_TRASH);
    }


    /**
     * Moves the current selection into targetFolder with a CSMoveItemTask. Analytics records what
     * kind of items are moving before the task starts, and the result when it ends. On success the
     * view enters targetFolder through openTargetFolder, which leaves Edit mode and clears the
     * selection. On failure the selection and mode stay as they were and an error dialog appears.
     */
    private void doMoveDocument(DocumentModel targetFolder) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        ArrayList<DocumentModel> documents = selectedDocumentList();
        PSAnalytics.putEventParam("folder_or_document_move", "what", getSelectDocumentWhat(documents));

        CSMoveItemTask task = new CSMoveItemTask(documents,
                targetFolder,
                new CSMoveItemTask.PSMoveItemTaskListenner() {
                    @Override
                    public void onFailed(PSException error) {
                        dismissProgress();

                        Log.e("move", "onFailed: Move file or folder exception  ===> "+error.getMessage() );
                        PSGlobal.PSExceptionDialog(MainActivity.this, error);
                        PSAnalytics.logEventParam("folder_or_document_move", "result", "failed");
                    }

                    @Override
                    public void onSucceed() {
                        dismissProgress();
                        openMovedFolder(MainActivity.this, targetFolder);
                        PSGlobal.toastInfo(MainActivity.this, PSGlobal.PSLocalizedString(R.string.ITEMS_HAS_BEEN_MOVED));
                        PSAnalytics.logEventParam("folder_or_document_move", "result", "succeed");

                    }
                });
        task.go();

    }

    /**
     * Examples: 2 documents and 0 folders give "documents"; 0 documents and 1 folder give
     * "folder"; 1 of each gives "folders_and_documents". An empty list has zero documents and zero
     * folders, so it gives "folders".
     */
    private String getSelectDocumentWhat(List<DocumentModel> documentModels) {
        int documentCount = 0;
        int folderCount = 0;
        for (DocumentModel item : documentModels) {
            if (item.isDirectory) {
                folderCount++;
            } else {
                documentCount++;
            }
        }

        if (documentCount == 0) {
            return folderCount == 1 ? "folder" : "folders";
        } else if (folderCount == 0) {
            return documentCount == 1 ? "document" : "documents";
        }

        return "folders_and_documents";
    }

    /**
     * Turns the selection into plain documents, with folders expanded recursively through
     * getDocument. Example: a folder holding a subfolder with two documents contributes those two
     * documents and no folder entries.
     */
    private List<DocumentModel> filterDocumentInfoBeanList(List<DocumentInfo> documentInfoBeanList) {
        List<DocumentModel> selectedFileModels = new ArrayList<>();
        for (DocumentInfo selectedDocumentInfoBean : documentInfoBeanList) {
            getDocument(selectedDocumentInfoBean.document, selectedFileModels);
        }
        return selectedFileModels;
    }

    /**
     * Depth first: a directory's kStatusNormal children are fetched from the database and each one
     * is recursed into; only non-directories are appended to documentModelList. The order follows
     * the database query at each level.
     */
    private void getDocument(DocumentModel selectedDocumentModel, List<DocumentModel> documentModelList) {
        if (selectedDocumentModel.isDirectory) {
            List<DocumentModel> selectedDocumentModelList = PSStorage.defaultStorage().dbService().selectAllDocumentInDirectory(selectedDocumentModel, PSGlobal.PSItemStatus.kStatusNormal);
            for (DocumentModel documentModel : selectedDocumentModelList) {
                getDocument(documentModel, documentModelList);
            }
        } else {
            documentModelList.add(selectedDocumentModel);
        }
    }

    /**
     * Merges the selected documents into the first selected one,
     * selectedDocumentInfoList.get(0).document, so the selection order decides the target. Success
     * and failure both reload the model, clear the selection and return to View mode; only the
     * analytics tell them apart. updatePresentState enables the merge button from canMerge, which
     * needs more than one item, all of them documents.
     */
    private void doMerge() {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_MERGE));
        Log.e("merge", "doMerge: List Size ===>  " + selectedDocumentInfoList.size());

        CSMergeDocumentTask task = new CSMergeDocumentTask(selectedDocumentList(), selectedDocumentInfoList.get(0).document, new CSMergeDocumentTask.PSMergeDocumentTaskListenner() {
            @Override
            public void onFailed(PSException pse) {
                dismissProgress();
                Log.e("merge", "onFailed: Exception===> " + pse.getMessage());
                reloadDocumentModel(MainActivity.this);
                getSelectedDocumentInfoList(MainActivity.this).clear();
                applyMode(MainActivity.this, PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("document_merge", "result", "failed");
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                reloadDocumentModel(MainActivity.this);
                getSelectedDocumentInfoList(MainActivity.this).clear();
                applyMode(MainActivity.this, PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("document_merge", "result", "succeed");
            }
        });
        task.go();
    }
    /**
     * Each branch restores only what its screen can have changed. Most branches return to View
     * mode with an empty selection; the backup, sync and trash branches also reload the model and
     * close the drawer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PDF_SETTINGS) {
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        } else if (requestCode == REQUEST_MOVE_ITEM) {
            if (resultCode == Activity.RESULT_OK) {
                // MoveCopyActivity returns the chosen folder inside the "bundle" extra under
                // "selected_document". If the bundle is absent, nothing is moved and the selection
                // stays.
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    DocumentModel targetFolder = bundle.getParcelable("selected_document");
                    doMoveDocument(targetFolder);
                }
            }
        } else if (requestCode == REQUEST_SHARE_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            }
        } else if (requestCode == REQUEST_PRO_VERSION) {
            updatePresentState(false);
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            mDrawerLayout.closeDrawers();

        } else if (requestCode == REQUEST_BACKUP_RESTORE) {
            if (resultCode == Activity.RESULT_OK) {
                reloadModel();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                mDrawerLayout.closeDrawers();

            }

        } else if (requestCode == REQUEST_BACKUP_SYNC) {
            reloadModel();
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            mDrawerLayout.closeDrawers();

        } else if (requestCode == REQUEST_SETTINGS) {
            refresh();
        } else if (requestCode == REQUEST_ADD_DOCUMENT_PAGE) {
            refresh();
        } else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING) {
            // Return from the app settings screen that AppSettingsDialog opened after a permanent
            // denial. The activity closes if access is still missing; otherwise the storage patch
            // check runs.
            if (!hasStoragePermission()) {
                finish();
            } else {
                checkToUpdateStorageVersion();
            }
        } else if (requestCode == REQUEST_SYNC_APP_DATA) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    // Only the "request_sync_now" flag is acted on here: it records the analytics
                    // source and closes the drawer. The options menu is rebuilt whatever the
                    // result.
                    boolean requestSyncAppData = bundle.getBoolean("request_sync_now", false);
                    if (requestSyncAppData) {
                        PSAnalytics.putEventParam("sync", "from", "activity");
                        mDrawerLayout.closeDrawers();
                    }
                }
            }
            invalidateOptionsMenu();
        } else if (requestCode == REQUEST_TRASH) {
            reloadModel();
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            mDrawerLayout.closeDrawers();
        }
        if (requestCode == MY_PERMISSIONS_REQUEST_CODE)//Permission code
        {
            pickerMode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary;
        }
    }

    /**
     * Back works in priority order: leave Edit mode, else close the drawer, else go up one folder,
     * else offer to exit. Going up uses directoryId, where 0 means the parent is the root and
     * currentFolder becomes null; any other value is looked up in the database. Example: inside a
     * folder whose directoryId is 3, back loads document 3 and refreshes it.
     */
    @Override
    public void onBackPressed() {
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            Log.e("back", "onBackPressed: Dialog2");
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        } else {
            Log.e("back", "onBackPressed: Dialog3");
            invalidateOptionsMenu();

            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                Log.e("back", "onBackPressed: Dialog4");
                mDrawerLayout.closeDrawers();
            } else if (!isRootFolder()) {
                Log.e("back", "onBackPressed: folder");
                if (currentFolder.directoryId == 0) {
                    currentFolder = null;
                    Log.e("back", "onBackPressed: current folder IF");
                } else {
                    Log.e("back", "onBackPressed: current folder ELSE ");
                    currentFolder = PSStorage.defaultStorage().dbService().selectPSDocument(currentFolder.directoryId);
                }
                refresh();
                showDataPanelAnimation(android.R.anim.slide_in_left);


            } else {
                PSAnalytics.logEventParam("app_user_exit", "with", "not_interrupt");

                // The stored count is read here so that the exit dialog's confirm button can save
                // it incremented.
                backCount = SharedPrefsUtil.getInt(this, "backcount");
                showExitDialog();
            }
        }
    }

    private boolean isRootFolder() {
        return currentFolder == null;
    }

    private long mLastClickTime = 0;

    /**
     * Shared handler for the title bar, the bottom bars and the drawer rows, behind the one-second
     * debounce. Views are first matched by reference, then by resource id in the switch below; a
     * view matching neither does nothing. Tapping the title bar renames the current folder, and
     * only in View mode inside a folder.
     */
    @Override
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (view == toolbar) {
            if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView && currentFolder != null) {

                PSAnalytics.putEventParam("folder_rename", "from", "tap_title");
                renameDocument(currentFolder);
            }
        } else if (view == btnCamera || view == btnGallery) {
            scanClicked(view);
        } else if (view == btnDrive) {
            Log.e("sync", "onClick: Click on button");
            backupSyncClicked();
            mDrawerLayout.closeDrawers();
        } else if (view == btnShare) {
            shareClicked();
        } else if (view == btnDelete) {
            deleteClicked(view);
        } else if (view == btnMoveItem) {
            moveClicked(view);
        } else if (view == btnMerge) {
            mergeClicked(view);
        } else if (view == btnMore) {
            menuHelper.show();
        }


        switch (view.getId()) {
            case R.id.ll_backup: {
                backupRestoreClicked();
                mDrawerLayout.closeDrawers();
                break;
            }
            case R.id.ll_proVersion: {
                mDrawerLayout.closeDrawers();
                Intent pro_version = new Intent(MainActivity.this, PremiumActivity.class);
                startActivity(pro_version);
                break;
            }
            case R.id.ll_trash: {
                trashClicked();
                mDrawerLayout.closeDrawers();
                break;
            }
            case R.id.ll_more: {
                mDrawerLayout.closeDrawers();
                moreApps();
                break;
            }
            case R.id.ll_rate_app: {
                mDrawerLayout.closeDrawers();
                rateApp();
                break;
            }
            case R.id.ll_setting: {

                Share.loadGoogleFullScreen(MainActivity.this, null, false, "");
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivityForResult(intent, REQUEST_SETTINGS);
                mDrawerLayout.closeDrawers();
                break;
            }
        }


    }

    /**
     * Switching mode always clears the selection and redraws every row, because rows show
     * checkboxes in Edit mode and more buttons in View mode. Asking for the mode already set only
     * logs a warning and still clears. invalidateOptionsMenu makes onCreateOptionsMenu rebuild the
     * menu for the mode.
     */
    private void setToMode(MainActivity.PSMainViewControllerMode value, boolean animation) {
        if (editMode == value) {
            PSGlobal.PSLog("warning same mode");
        }
        invalidateOptionsMenu();
        editMode = value;
        selectedDocumentInfoList.clear();
        reloadRecyclerView();
        updatePresentState(animation);
    }

    /**
     * View mode gets the main menu, whose select item is retitled to the localized "Edit / Share".
     * Edit mode gets select-all and deselect-all, each shown only when it would change something.
     * Example: with 3 items, none selected shows only select-all, 1 selected shows both, and 3
     * selected shows only deselect-all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuItem menuSelect = menu.findItem(R.id.nav_select);
            menuSelect.setTitle(String.format("%s / %s", PSGlobal.PSLocalizedString(R.string.EDIT), PSGlobal.PSLocalizedString(R.string.SHARE)));
        } else if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            getMenuInflater().inflate(R.menu.menu_select_all, menu);
            getMenuInflater().inflate(R.menu.menu_deselect_all, menu);

            mSelectAllMenuItem = menu.findItem(R.id.action_select_all);
            mDeselectAllMenuItem = menu.findItem(R.id.action_deselect_all);

            mSelectAllMenuItem.setVisible(shouldShowselectAll());
            mDeselectAllMenuItem.setVisible(shouldShowDeselectAll());
        }
        return true;
    }

    /**
     * Undoes what onCreate set up: the broadcast receiver, the click helper on the RecyclerView,
     * and the ads dialog if it is showing.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        if (adsDialog != null && adsDialog.isShowing())
            adsDialog.dismiss();

        RecycleItemClick.removeFrom(mRecyclerView);
        // Clears the singleton tasks' listeners so they do not keep a reference to this activity
        // after destruction.
        CSSyncStorageTask.sharedInstance().setListener(null);
        PatchTask.sharedInstance().setListener(null);

        super.onDestroy();
    }

    private boolean shouldShowDeselectAll() {
        return documentInfoList != null &&
                selectedDocumentInfoList != null &&
                selectedDocumentInfoList.size() != 0;
    }

    private boolean shouldShowselectAll() {
        return documentInfoList != null &&
                selectedDocumentInfoList != null &&
                selectedDocumentInfoList.size() != documentInfoList.size();

    }

    /**
     * Central dispatcher for the action bar, the drawer, the bottom more popup and the per-row
     * popup. Actions that work on selectedDocumentInfoList expect it to match what the user
     * picked; the row popup replaces the selection with its one row before calling here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_deselect_all:
                selectedDocumentInfoList.clear();
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("document_select_item", "action", "deselect_all");
                return true;
            case R.id.action_select_all:
                // Clearing before addAll keeps items that were already selected from being added
                // twice.
                selectedDocumentInfoList.clear();
                selectedDocumentInfoList.addAll(documentInfoList);
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("document_select_item", "action", "select_all");
                return true;
            case R.id.nav_import:
                scanClicked(null);
                return true;
            case R.id.nav_pdf_settings:
                pdfSettingsClicked();
                return true;
            case R.id.nav_print:
                printClicked();
                return true;
            case R.id.nav_rename: {
                // Renames the first selected item. The bottom popup shows rename only when exactly
                // one item is selected (canRename), and the row popup sets a one-item selection
                // first.
                DocumentModel documentModel = selectedDocumentInfoList.get(0).document;
                if (documentModel.isDirectory) {
                    PSAnalytics.putEventParam("folder_rename", "from", "menu");
                } else {
                    PSAnalytics.putEventParam("document_rename", "from", "menu");
                }
                renameDocument(documentModel);
                return true;
            }
            case R.id.nav_share:
                shareClicked();
                return true;
            case R.id.nav_send_email:
                sendEmailClicked();
                return true;
            case R.id.nav_save_gallery:
                saveToGalleryClicked();
                return true;
            case R.id.nav_save_to_storage:
                saveToStorageClicked();
                return true;
            // menu sort
            case R.id.nav_sort:
                sortClicked(null);
                return true;
            case R.id.nav_new_folder:
                newFolderClicked();
                return true;

            case R.id.nav_delete:
                deleteClicked(null);
                return true;

            case R.id.nav_select: {
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                PSAnalytics.logEventParam("document_select_mode", "from", "action_bar");
                return true;
            }

            // The home button does three jobs: it cancels the selection in Edit mode, opens the
            // drawer at the root, and elsewhere goes up one folder by reusing onBackPressed.
            case android.R.id.home: {
                if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                    setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);

                } else if (isRootFolder()) {
                    // With a transparent scrim, the toggle's onDrawerSlide shifts the main layout
                    // sideways by the drawer's visible width instead of dimming it. Example: a 300
                    // px drawer at offset 0.5 shifts the layout 150 px. A new toggle is built on
                    // each open, and the previous one is removed first so only one listener moves
                    // the layout.
                    mDrawerLayout.setScrimColor(Color.TRANSPARENT);

                    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                            MainActivity.this,                  /* host Activity */
                            mDrawerLayout,         /* DrawerLayout object */

                            R.string.open,  /* "open drawer" description */
                            R.string.close  /* "close drawer" description */
                    ) {
                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            super.onDrawerSlide(drawerView, slideOffset);
                            float moveFactor = drawerView.getWidth() * slideOffset;
                            getMainLayout(MainActivity.this).setTranslationX(moveFactor);
                        }
                    };


                    updateNavHeader();
                    if (drawerToggle != null) {
                        mDrawerLayout.removeDrawerListener(drawerToggle);
                    }
                    drawerToggle = toggle;
                    mDrawerLayout.addDrawerListener(toggle);
                    mDrawerLayout.openDrawer(Gravity.START);
                } else {
                    onBackPressed();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A null view means the call came from a menu, and analytics records the current layout; a
     * real view means the bottom bar. The event is logged only when the trash task ends, and
     * cancelling the dialog clears it.
     */
    private void deleteClicked(View view) {

        if (view == null) {
            PSAnalytics.putEventParam("folder_or_document_trash", "from", getLayoutFrom());
        } else {
            PSAnalytics.putEventParam("folder_or_document_trash", "from", "bottom_bar");
        }
        List<DocumentModel> selectedList = selectedDocumentList();


        confirmDialog(
                PSGlobal.PSLocalizedString(R.string.remove_collection),
                PSGlobal.PSLocalizedString(R.string.ask_confirmation_for_document_deletion),
                R.string.button_confirm_remove,
                android.R.string.cancel,
                new MainActivity.PSDialogListener() {
                    @Override
                    public void onPositive() {
                        deleteDocuments(MainActivity.this);
                    }

                    @Override
                    public void onNegative() {
                        PSAnalytics.clearEvent("folder_or_document_trash");

                    }
                }
        );
    }

    /**
     * Moves the selection to trash with a CSTrashDocumentTask. On success the list reloads, the
     * selection clears and View mode returns. On failure only an error dialog shows, and the
     * selection and mode stay as they were.
     */
    private void doDelete() {
        ArrayList<DocumentModel> selectedDocList = selectedDocumentList();
        PSAnalytics.putEventParam("folder_or_document_trash", "what", getSelectDocumentWhat(selectedDocList));
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));
        CSTrashDocumentTask task = new CSTrashDocumentTask(selectedDocList, new CSTrashDocumentTask.PSTrashDocumentTaskListenner() {
            @Override
            public void onFailed(PSException pse) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(MainActivity.this, pse);
                PSAnalytics.logEventParam("folder_or_document_trash", "result", "failed");
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                reloadDocumentModel(MainActivity.this);
                getSelectedDocumentInfoList(MainActivity.this).clear();
                applyMode(MainActivity.this, PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("folder_or_document_trash", "result", "succeed");
            }
        });
        task.go();
    }

    /**
     * Takes the DocumentModel of each selected entry in selection order, without expanding
     * folders, unlike filterDocumentInfoBeanList.
     */
    private ArrayList<DocumentModel> selectedDocumentList() {
        ArrayList<DocumentModel> documentList = new ArrayList<>();
        for (DocumentInfo documentInfo : selectedDocumentInfoList) {
            documentList.add(documentInfo.document);
        }
        return documentList;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens the developer's store page with ACTION_VIEW only when NetworkUtil reports a
     * connection. Without one, a dialog with a single OK button asks the user to check the
     * connection.
     */
    private void moreApps() {
        if (NetworkUtil.isNetworkAvailable()) {
            Log.e("onClick: ", "more_apps_click");
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                startActivity(intent);
            }

        } else {
            Log.e("TAG", "moreApps:  INTERNET NATHI");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(org.opencv.R.string.app_name);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setMessage("Please check internet connection.");
            alertDialog.setCancelable(false);
            alertDialog.create().show();
        }
    }

    /**
     * Only asks for confirmation; the positive button runs doMerge through mergeDocuments.
     */
    private void mergeClicked(View view) {
        List<DocumentModel> selectedList = selectedDocumentList();
        confirmDialog(
                PSGlobal.PSLocalizedString(R.string.MERGE),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_MERGE_DOCUMENTS),
                R.string.MERGE,
                android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        Log.e("merge", "onPositive: MERGE POSITIVE");
                        mergeDocuments(MainActivity.this);
                    }

                    @Override
                    public void onNegative() {
                        Log.e("merge", "onPositive: MERGE NEGATIVE");
                    }
                }
        );

    }

    /**
     * The selection reaches MoveCopyActivity in two ways: through Share.selectedlist and inside
     * the "bundle" extra under "source_documents", together with folder-pick mode. The chosen
     * target comes back through REQUEST_MOVE_ITEM to doMoveDocument, which reads the selection
     * again, so the selection must still be in place when the result arrives.
     */
    private void moveClicked(View view) {
        ArrayList<DocumentModel> arrayList = new ArrayList<>();
        arrayList.addAll(selectedDocumentList());

        Log.e(TAG, "moveClicked: " + arrayList.size());
        Share.selectedlist.clear();
        Share.selectedlist.addAll(arrayList);

        Intent intent = new Intent(this, MoveCopyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("source_documents", arrayList);
        bundle.putSerializable("pick_mode", MoveCopyActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_MOVE_ITEM);
    }

    /**
     * Finds the first free name among the listed folders, compared without regard to case.
     * Example: with title T, if "T" and "T 2" are taken, the result is "T 3". Gaps are used: if
     * only "T 2" exists, plain "T" is returned.
     */
    private String defaultNewFolderName() {
        String defaultTitle = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER);
        if (isFileNameDuplicated(defaultTitle, true)) {
            int index = 2;

            while (true) {
                defaultTitle = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER) + " " + index;
                if (isFileNameDuplicated(defaultTitle, true)) {
                    index++;
                } else {
                    break;
                }
            }
        }
        return defaultTitle;
    }

    /**
     * Same search as defaultNewFolderName, but against documents and starting from
     * StringUtil.defaultNewDocumentName(), which is called again on each pass of the loop.
     */
    private String defaultNewDocumentName() {
        String defaultTitle = StringUtil.defaultNewDocumentName();
        if (isFileNameDuplicated(defaultTitle, false)) {
            int index = 2;
            while (true) {
                defaultTitle = StringUtil.defaultNewDocumentName() + " " + index;
                if (isFileNameDuplicated(defaultTitle, false)) {
                    index++;
                } else {
                    break;
                }
            }
        }
        return defaultTitle;
    }

    /**
     * Checks only documentInfoList, so only the entries loaded now count as taken. Folders and
     * documents are checked separately, so a folder and a document may share a title.
     */
    private boolean isFileNameDuplicated(String documentTitle, boolean isFolder) {
        for (DocumentInfo documentInfo : documentInfoList) {
            if (isFolder) {
                if (documentInfo.document.isDirectory && documentInfo.document.documentTitle.equalsIgnoreCase(documentTitle)) {
                    return true;
                }
            } else {
                if (!documentInfo.document.isDirectory && documentInfo.document.documentTitle.equalsIgnoreCase(documentTitle)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty input, or a title already used, falls back to defaultTitle, which was computed before
     * the dialog opened. setSelectAllOnFocus selects the suggested name, so typing replaces it.
     */
    private void newFolderClicked() {
        final String defaultTitle = defaultNewFolderName();
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.NEW_FOLDER))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, defaultTitle, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String data = input.toString().trim();
                        boolean isFileNameDuplicated = isFileNameTaken(MainActivity.this, data, true);
                        if (data.length() <= 0 || isFileNameDuplicated) {
                            data = defaultTitle;
                        }
                        try {
                            // The folder is created inside the current currentFolder, and the
                            // result replaces it, so the screen moves into the new folder. If
                            // persisting throws, currentFolder keeps its old value.
                            currentFolder = PersistenceService.sharedInstance().persistNewFolder(data, currentFolder);
                            refresh();
                            playDataPanelAnimation(MainActivity.this, R.anim.slide_in_right);
                            PSAnalytics.logEventParam("folder_new", "result", "succeed");
                        } catch (PSException pse) {
                            PSGlobal.PSExceptionDialog(MainActivity.this, pse);
                            PSAnalytics.logEventParam("folder_new", "result", "failed");

                        }
                    }
                }).show();

        materialDialog.getInputEditText().setSelectAllOnFocus(true);
    }

    /**
     * Enters targetFolder in View mode with an empty selection and a freshly loaded list.
     */
    private void openTargetFolder(DocumentModel targetFolder) {
        currentFolder = targetFolder;
        selectedDocumentInfoList.clear();
        setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        refresh();
        updatePresentState(false);
    }

    /**
     * Uses the first selected item; the bottom popup shows this item only for exactly one document
     * (canEditPdfSettings). Returning through REQUEST_PDF_SETTINGS puts the screen back in View
     * mode.
     */
    private void pdfSettingsClicked() {
        DocumentModel document = selectedDocumentInfoList.get(0).document;

        Intent intent = new Intent(this, PdfSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", document);
        intent.putExtra("bundle", bundle);

        startActivityForResult(intent, REQUEST_PDF_SETTINGS);
    }

    /**
     * The dialog preselects the saved sort order by scanning documentSortByList; if the saved
     * value is not found, index 0 is preselected. Example: a saved kPSDocumentSortByNameASC sits
     * at index 4, so choice 4 starts selected. Picking a choice saves it and reloads the list.
     */
    private void sortClicked(View view) {
        PSGlobal.PSDocumentSortBy currentSortBy = PSSettings.sharedInstance().documentSortBy;

        final List<String> sortByTitleStringList = new ArrayList<>();
        int defaultIndex = 0;
        for (int i = 0; i < documentSortByList.size(); i++) {
            DocumentSortModel item = documentSortByList.get(i);
            sortByTitleStringList.add(item.title);
            if (item.documentSortByID == currentSortBy) {
                defaultIndex = i;
            }
        }

        autoDismissChoiceDialog(
                PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_TITLE),
                sortByTitleStringList.toArray(new String[sortByTitleStringList.size()]),
                defaultIndex,
                android.R.string.cancel,
                new PSChoiceDialogListener() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive(int index) {
                        PSGlobal.PSDocumentSortBy item = documentSortByList.get(index).documentSortByID;
                        PSSettings.sharedInstance().documentSortBy = item;
                        PSSettings.sharedInstance().save();
                        // The redraw also changes row dates: the two update-date sorts show
                        // dateModify and every other sort shows dateCreate.
                        reloadDocumentModel(MainActivity.this);
                        reloadListView(MainActivity.this);


                        PSAnalytics.logEventParam("document_sort_list", "by", item.toString());

                    }
                }
        );
    }

    /**
     * The view decides the source: btnGallery picks from the photo library, null (the import menu)
     * imports a file, and any other view uses the camera. A gallery tap without storage access
     * asks for access and returns without creating a document. Otherwise a new empty document is
     * stored in currentFolder and DocumentActivity opens on it as a new document.
     */
    public void scanClicked(View view) {
        PSAnalytics.putEventParam("document_new", "from", view == btnGallery ? "gallery" : view == null ? "import_file" : "camera");

        try {
            pickerMode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera;
            if (view == btnGallery) {
                if (CheckingPermissionIsEnabledOrNot()) {
                    pickerMode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary;
                } else {
                    // Below API 30 the runtime request flow runs. From API 30 the all-files
                    // settings page opens directly, and its return sets pickerMode in
                    // onActivityResult.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        checkAndRequestStoragePermission();
                    } else {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
                            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CODE);
                        } catch (Exception e) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CODE);
                        }
                    }
                    PSAnalytics.clearEvent("document_new");
                    return;
                }
            } else if (view == null) {
                pickerMode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport;
            }

            String title = defaultNewDocumentName();
            DocumentModel documentModel = PersistenceService.sharedInstance().persistNewDocument(title, currentFolder);

            PSAnalytics.putEventParam("document_new", "result", "succeed");

            startDocumentActivityIntent(documentModel, true, pickerMode, null);
        } catch (PSException pse) {
            PSGlobal.PSExceptionDialog(this, pse);
            PSAnalytics.putEventParam("document_new", "result", "failed");
        }
        // Logged both after success and after a caught failure; the early return for the gallery
        // permission skips it.
        PSAnalytics.logEvent("document_new");
    }

    /**
     * The full update: reload from storage, redraw the rows, then sync titles and toolbars. Each
     * step reads what the one before produced.
     */
    private void refresh() {

        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    /*
     * LAYOUT METHODS
     */
    private void toggleLayout() {
        // Flips between grid and list: kGridView becomes kListView, and any other type becomes
        // kGridView.
        PSGlobal.PSLayoutType newLayout = PSSettings.sharedInstance().layoutType == PSGlobal.PSLayoutType.kGridView ? PSGlobal.PSLayoutType.kListView : PSGlobal.PSLayoutType.kGridView;
        switchToLayout(newLayout);
        PSAnalytics.logEventParam("document_list", "as", getLayoutFrom());
    }

    /**
     * The span count changes before the rows are notified, because getItemViewType reads it.
     * Notifying every row makes each one rebind with the new view type. The setting is saved so
     * the next launch restores this layout.
     */
    private void switchToLayout(PSGlobal.PSLayoutType newLayoutType) {
        setLayoutSpanCountByLayoutType(newLayoutType);
        PSSettings.sharedInstance().layoutType = newLayoutType;
        PSSettings.sharedInstance().save();

        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
    }

    /**
     * kGridView gives two columns; every other layout type gives one column.
     */
    private void setLayoutSpanCountByLayoutType(PSGlobal.PSLayoutType layoutType) {
        int gridColor = ContextCompat.getColor(this, R.color.backgroundColorGrid);
        int listColor = ContextCompat.getColor(this, R.color.backgroundColorList);

        if (layoutType == PSGlobal.PSLayoutType.kGridView) {
            gridLayoutManager.setSpanCount(2);
            ContextCompat.getColor(this, R.color.backgroundColorList);
            ContextCompat.getColor(this, R.color.backgroundColorGrid);
        } else {
            gridLayoutManager.setSpanCount(1);
        }
    }

    /**
     * The icon shows the layout a tap would switch to: a list icon while in grid, a grid icon
     * otherwise. It is set right after toggleLayout, so it reads the new setting.
     */
    private void updateLayoutIcon(ImageView imageView) {
        if (PSSettings.sharedInstance().layoutType == PSGlobal.PSLayoutType.kGridView) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_));
            return;
        }
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid_));
    }

    /**
     * Signed in to Drive, the item shows the sync icon and the sync-now title; otherwise it shows
     * the cloud icon and the prompt to sync with Drive.
     */
    private void updateSyncMenuIcon(MenuItem item) {
        if (GoogleAuthManager.sharedInstance().isDriveSignedIn()) {
            item.setIcon(getResources().getDrawable(R.drawable.baseline_sync_24));
            item.setTitle(R.string.menu_sync_now);
            return;
        }
        item.setIcon(getResources().getDrawable(R.drawable.baseline_cloud_noti_24));
        item.setTitle(R.string.menu_sync_drive);
    }

    /**
     * Folders in the selection are expanded into their documents, and each document is paired with
     * its normal-status pages from the database. Documents with no pages are left out, so a
     * selection of only empty documents gives an empty share list.
     */
    @Override
    public ShareObject createShareObject() {
        ShareObject so = new ShareObject();
        List<DocumentModel> selectedList = filterDocumentInfoBeanList(selectedDocumentInfoList);

        ArrayList<ShareDocument> arrayList = new ArrayList<>();
        for (DocumentModel dm : selectedList) {
            ShareDocument sd = new ShareDocument();
            sd.document = dm;
            sd.PageList = PSStorage.defaultStorage().dbService().selectAllPageInDocument(dm.documentID, PSGlobal.PSItemStatus.kStatusNormal);
            if (sd.PageList.size() != 0)
                arrayList.add(sd);
        }
        so.shareDocumentList = arrayList;

        return so;
    }

    /**
     * Hands the dialog to the inherited renameDocument with a listener. On success the new title
     * is written to the same DocumentModel object and to the database, the list reloads and View
     * mode returns. Cancel and error only drop the pending analytics event.
     */
    private void renameDocument(final DocumentModel document) {
        renameDocument(document, new MainActivity.PSBaseListener() {
            @Override
            public void onSuccess(Object data) {

                if (document.isDirectory) {
                    PSAnalytics.logEvent("folder_rename");
                } else {
                    PSAnalytics.logEvent("document_rename");
                }
                // data is cast to String, so the inherited dialog must deliver the new title as a
                // String.
                document.documentTitle = (String) data;
                PSStorage.defaultStorage().dbService().updatePSDocument(document);
                reloadDocumentModel(MainActivity.this);
                applyMode(MainActivity.this, PSMainViewControllerMode.PSMainViewControllerModeView, true);
            }

            @Override
            public void onCancel() {
                if (document.isDirectory) {
                    PSAnalytics.clearEvent("folder_rename");
                } else {
                    PSAnalytics.clearEvent("document_rename");
                }
            }

            @Override
            public void onError(PSException pse) {
                if (document.isDirectory) {
                    PSAnalytics.clearEvent("folder_rename");
                } else {
                    PSAnalytics.clearEvent("document_rename");
                }
            }
        });
    }

    /**
     * Opens the rating flow now, then stores "dontshowagain" as true in the "apprater" preferences
     * through commitOrApply.
     */
    private void rateApp() {
        AppRater.rateNow(this);
        SharedPreferences prefs = getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        commitOrApply(editor);
        PSAnalytics.logEvent("rate_app");
    }

    /**
     * Only hides the pro-version row in the drawer.
     */
    private void removeAds() {
        llProVersion.setVisibility(View.GONE);
    }

    /**
     * The search box text, which is an empty string when the box is empty. reloadModel and
     * DocumentActivity both receive it.
     */
    private String getSearchString() {
        return searchView.getQuery().toString();
    }

    /**
     * Re-reads the current folder by documentID and falls back to the root when it no longer
     * exists or has status kStatusTrash. The list is refreshed in every case.
     */
    private void tryToRefreshCurrentFolderIfExists() {
        if (currentFolder != null) {
            DocumentModel actualCurrentFolder = PSStorage.defaultStorage().dbService().selectPSDocument(currentFolder.documentID);
            if (actualCurrentFolder == null || actualCurrentFolder.status == PSGlobal.PSItemStatus.kStatusTrash) {
                currentFolder = null;
            }
        }
        refresh();
    }

    /**
     * Queries every normal-status item with its first page, filtered by the search text and sorted
     * by the saved order, or by name ascending during a search. Some entries are dropped, and
     * FolderInfo narrows the rest to currentFolder when there is no search and supplies the title
     * count, size and path. Without storage access the list is left as it is, and below API 30 a
     * permission request starts.
     */
    private void reloadModel() {
        if (hasStoragePermission()) {
            PSGlobal.PSLog("reloadModel()");
            String searchString = getSearchString();
            boolean isEmptySearchString = searchString.isEmpty();
            Log.e("search", "reloadModel: String empty ==> " + !isEmptySearchString);
            // Only the current folder's items are listed when the search box is empty; a search
            // lists matches from every folder.
            boolean onlyCurrentFolder = isEmptySearchString;
            boolean showFolderPath = PSSettings.sharedInstance().showpath();
            PSGlobal.PSDocumentSortBy psDocumentSortBy = PSSettings.sharedInstance().documentSortBy;
            if (!isEmptySearchString) {
                psDocumentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
            }
            List<DocumentInfo> refreshDocumentInfoList = PSStorage.defaultStorage().dbService().selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal, psDocumentSortBy, searchString);
            List<DocumentInfo> filterResultList = new ArrayList<>();
            for (DocumentInfo documentInfo : refreshDocumentInfoList) {
                // Example: a document with pageCount 0 is skipped, while a folder is kept even
                // when empty unless its status is kStatusTrash.
                boolean isEmptyInFolder = (!documentInfo.document.isDirectory && documentInfo.pageCount == 0);
                boolean isInTrashFolder = (documentInfo.document.isDirectory && documentInfo.document.status == PSGlobal.PSItemStatus.kStatusTrash);
                if (!isEmptyInFolder && !isInTrashFolder) {
                    filterResultList.add(documentInfo);
                }
            }
            FolderInfo folderInfo = FolderInfo.parse(currentFolder, filterResultList, showFolderPath, onlyCurrentFolder, true);
            currentFolderElementCount = folderInfo.folderElementCount;
            currentFolderElementSize = folderInfo.folderElementSize;
            currentFolderPath = folderInfo.folderPath;
            documentInfoList.clear();
            directotyInfoBeanList.clear();
            documentInfoList.addAll(folderInfo.documentInfoList);
            Log.e("MainActivity", "reloadModel: " + documentInfoList.size());
            Log.e("MainActivity", "reloadModel: directory" + directotyInfoBeanList.size());
            for (int i = 0; i < documentInfoList.size(); i++) {
                Log.e("DOCUMENTDETAIL", "reloadModel: " + documentInfoList.get(i).document.isDirectory);
                Log.e("DOCUMENTDETAIL", "reloadModel: " + documentInfoList.get(i).document.documentTitle);
                Log.e("DOCUMENTDETAIL", "reloadModel: " + documentInfoList.get(i).document.searchKeyword);
                if (documentInfoList.get(i).document.isDirectory) {
                    directotyInfoBeanList.add(documentInfoList.get(i));
                }
            }

            Log.e("MainActivity", "reloadModel: after" + documentInfoList.size());
            Log.e("MainActivity", "reloadModel: directory after" + directotyInfoBeanList.size());
        } else if (Build.VERSION.SDK_INT < 30) {
            requestStoragePermission();
        }
    }

    /**
     * Rebinds every row, which also re-reads the mode and the selection each row shows.
     */
    private void reloadRecyclerView() {
        PSGlobal.PSLog("reloadRecyclerView()");
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returning false lets the SearchView also run its own default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
        return false;
    }

    /**
     * Animates only the list panel: slide_in_right when entering a folder, slide_in_left when
     * going back up.
     */
    private void showDataPanelAnimation(int resourceId) {
        Animation anim = AnimationUtils.loadAnimation(this, resourceId);
        mainPanel.startAnimation(anim);
    }

    /**
     * Brings the search row, empty-list text, title, toolbars, buttons and popup items in line
     * with documentInfoList, currentFolder, editMode and the selection. Any code that changes one
     * of these should call this afterwards.
     */
    private void updatePresentState(boolean animation) {
        LinearLayout llSearch = findViewById(R.id.ll_serach);
        llSearch.setVisibility(View.VISIBLE);
        PSGlobal.PSLog("updatePresentState()");
        // The empty-list text depends on where the user is: the scan guide at the root, "No
        // results found" at the root during a search, and the empty-folder text inside a folder.
        infoText.setVisibility(documentInfoList.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        if (isRootFolder()) {
            String query = searchView.getQuery().toString();
            if (query.isEmpty()) {
                infoText.setText(PSGlobal.PSLocalizedString(R.string.NEW_DOCUMENT_GUIDE));
            } else {
                Log.e("search", "updatePresentState: " + "ELSE");
                infoText.setText("No results found");
            }
        } else {
            infoText.setText(PSGlobal.PSLocalizedString(R.string.FOLDER_IS_EMPTY));
        }

        ActionBar actionBar = getSupportActionBar();

        // Edit mode titles the bar with the selection count followed by the localized "selected"
        // word. At the root it shows the drawer icon and the root title. Inside a folder it shows
        // the path or the folder title, with the element count in parentheses when above zero, for
        // example "Invoices (4)". The search row is hidden inside folders, except when the folder
        // title is shown without a path and the folder is empty.
        if (editMode != PSMainViewControllerMode.PSMainViewControllerModeView) {
            actionBar.setHomeAsUpIndicator(null);
            txtTitle.setText("" +
                    selectedDocumentInfoList.size() + " " +
                    PSGlobal.PSLocalizedString(R.string.SELECTED));
        } else if (isRootFolder()) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer_);

            if (currentFolderElementCount > 0) {
                Log.e("folder", "updatePresentState: " + "Main");
                txtTitle.setText(String.format("%s", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));
            } else {
                Log.e("folder", "updatePresentState: " + "Main1");
                txtTitle.setText(String.format("%s", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));
            }
        } else {
            Log.e("folder", "updatePresentState: " + "FOLDER");

            actionBar.setHomeAsUpIndicator(null);
            if (showPath) {
                if (currentFolderElementCount > 0) {
                    txtTitle.setText(String.format("%s (%d)", currentFolderPath, currentFolderElementCount));
                    llSearch.setVisibility(View.GONE);

                } else {
                    txtTitle.setText(currentFolderPath);

                    llSearch.setVisibility(View.GONE);
                }
            } else {
                if (currentFolderElementCount > 0) {
                    txtTitle.setText(String.format("%s (%d)", currentFolder.documentTitle, currentFolderElementCount));
                    llSearch.setVisibility(View.GONE);
                } else {

                    txtTitle.setText(currentFolder.documentTitle);
                }
            }
        }

        toolbarBottom.setVisibility(editMode == PSMainViewControllerMode.PSMainViewControllerModeView ? View.VISIBLE : View.GONE);
        toolbarBottomEdit.setVisibility(editMode == MainActivity.PSMainViewControllerMode.PSMainViewControllerModeEdit ? View.VISIBLE : View.GONE);
        if (toolbarBottomEdit.getVisibility() == View.VISIBLE) {
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        }


        // The buttons and the more-popup items are recomputed from the current selection on each
        // call.
        DocumentSelection ds = new DocumentSelection(selectedDocumentInfoList);
        UIUtil.setEnabled(btnShare, ds.canShare);
        UIUtil.setEnabled(btnDelete, ds.canDelete);
        UIUtil.setEnabled(btnMoveItem, ds.canMoveItem);
        UIUtil.setEnabled(btnMerge, ds.canMerge);
        UIUtil.setEnabled(btnMore, ds.canShowMore);


        btnRename.setVisible(ds.canRename);
        btnPdfSettings.setVisible(ds.canEditPdfSettings);

        btnPrint.setVisible(ds.canPrint);

        btnSaveToGaller.setVisible(ds.canSaveToGallery);
        btnSaveToStorage.setVisible(ds.canSaveToStorage);
        btnSendEmail.setVisible(ds.canSendEmail);

    }

    @Override
    public void onPause() {
        Log.e("network", "onPause: ");
        super.onPause();
        isActivityOnTop = false;
    }

    /**
     * Every resume redraws the rows and the present state, so changes made by screens that return
     * without a result still show. A full refresh happens only when all-files access was just
     * granted, or when the settings flag isReceiveSendActionActivityOpen is set; the flag is
     * cleared and saved first so it triggers once. awaitingAllFilesAccess is set only on API 30+,
     * and && stops isExternalStorageManager being called on older versions.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Access granted in the settings screen that hasStoragePermission opened loads the library.
        if (awaitingAllFilesAccess && Environment.isExternalStorageManager()) {
            awaitingAllFilesAccess = false;
            refresh();
        }
        reloadRecyclerView();
        if (!Share.isNeedToAdShow(getApplicationContext())) {
            removeAds();
        }
        Share.requestNewInterstitial(this);
        PSSettings settings = PSSettings.sharedInstance();
        if (settings.isReceiveSendActionActivityOpen) {
            settings.isReceiveSendActionActivityOpen = false;
            settings.save();
            refresh();
        }
        isActivityOnTop = true;
        hideKeyboard(mainLayout);
        updatePresentState(false);
        Log.e("network", "onResume: ");
        if (NetworkUtil.isNetworkAvailable()) {
            Log.e("network", "onResume: Network available");
        } else {
            Log.e("network", "onResume: Network not available");
        }
    }

    /**
     * Stores document IDs rather than DocumentInfo objects; onCreate matches them against the
     * reloaded list. currentFolder is omitted at the root, so it restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentFolder != null) {
            outState.putParcelable("currentFolder", currentFolder);
        }
        outState.putInt("editMode", editMode.ordinal());
        saveStateSelectedDocumentIDList.clear();
        for (DocumentInfo documentInfo : selectedDocumentInfoList) {
            saveStateSelectedDocumentIDList.add(documentInfo.document.documentID);
        }
        outState.putIntegerArrayList("saveStateSelectedDocumentIDList", saveStateSelectedDocumentIDList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * After a permanent denial, only the app settings screen can grant access, so
     * AppSettingsDialog sends the user there; its return arrives as
     * REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING. Otherwise, if write storage is still denied, the
     * request is made again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            Log.e("permission", "onPermissionsDenied: permanently Denied");
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING)
                    .setTitle(R.string.permission_rationale_ask_again_title)
                    .setRationale(R.string.permission_rationale_ask_again)
                    .build()
                    .show();
        } else {
            if (EasyPermissions.somePermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e("permission", "onPermissionsDenied: External storage permission denied");
                requestStoragePermission();
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    /**
     * Declining the rationale closes the screen.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
        finish();
    }

    /**
     * Binds the activity's documentInfoList to rows and chooses the list or grid layout from the
     * layout manager's span count. Each bind reads the mode and the selection from the activity,
     * so a rebind is needed after either changes.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
        private static final int VIEW_TYPE_GRID = 1;
        private static final int VIEW_TYPE_LIST = 2;
        public static final int SPAN_COUNT_ONE = 1;
        public static final int SPAN_COUNT_THREE = 3;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public View container;
            public SimpleDraweeView imageViewDocument;
            public ImageView imageViewFolder;
            public ImageView iconWarning;
            public TextView title;
            public View viewDocDate;
            public TextView dateTime;
            public TextView textViewPageCount;
            public TextView textViewDocCount;
            public TextView size;
            public AppCompatCheckBox checkbox;
            public ImageButton btnMore;

            public ViewHolder(View v, int viewType) {
                super(v);

                container = v.findViewById(R.id.container);
                imageViewDocument = (SimpleDraweeView) v.findViewById(R.id.imageViewDocument);
                imageViewFolder = (ImageView) v.findViewById(R.id.imageViewFolder);
                iconWarning = (ImageView) v.findViewById(R.id.iconWarning);
                title = (TextView) v.findViewById(R.id.textViewTitle);
                viewDocDate = v.findViewById(R.id.viewDocDate);
                dateTime = (TextView) v.findViewById(R.id.textViewDateTime);
                textViewPageCount = (TextView) v.findViewById(R.id.textViewPageCount);
                textViewDocCount = (TextView) v.findViewById(R.id.textViewDocCount);
                size = (TextView) v.findViewById(R.id.textViewSize);
                checkbox = (AppCompatCheckBox) v.findViewById(R.id.checkbox);
                btnMore = (ImageButton) v.findViewById(R.id.btn_more);
            }
        }

        private List<DocumentInfo> arrayList = new ArrayList<>();

        public ItemAdapter(List<DocumentInfo> myDataset) {
            this.documentInfoList = myDataset;
        }

        private List<DocumentInfo> documentInfoList;

        public static List getDocumentInfoList(ItemAdapter itemAdapter) {
            return itemAdapter.documentInfoList;
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v;
            if (viewType == VIEW_TYPE_LIST) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_list_item, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.doc_grid_item, parent, false);
            }
            final ViewHolder vh = new ViewHolder(v, viewType);
            // The more button is wired once per holder and looks up its position at tap time, so
            // it stays correct after rows move. It replaces the selection with just this row
            // before building the popup, because the popup's actions go through
            // onOptionsItemSelected, which acts on the selection.
            vh.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // The more button is visible only in View mode; in Edit mode it is invisible
                    // or gone, so this check ignores taps on it.
                    if (view.getVisibility() == View.VISIBLE) {
                        int position = vh.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {

                            PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
                            popupMenu.inflate(R.menu.menu_main_popup_list);

                            getSelectedDocumentInfoList(MainActivity.this).clear();
                            getSelectedDocumentInfoList(MainActivity.this).add(getDocumentInfoList(ItemAdapter.this).get(position));

                            DocumentSelection ds = new DocumentSelection(getSelectedDocumentInfoList(MainActivity.this));
                            popupMenu.getMenu().findItem(R.id.nav_share).setVisible(ds.canShare);
                            popupMenu.getMenu().findItem(R.id.nav_send_email).setVisible(ds.canSendEmail);
                            popupMenu.getMenu().findItem(R.id.nav_save_to_storage).setVisible(ds.canSaveToStorage);
                            popupMenu.getMenu().findItem(R.id.nav_rename).setVisible(ds.canRename);
                            popupMenu.getMenu().findItem(R.id.nav_delete).setVisible(ds.canDelete);

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    return onOptionsItemSelected(item);
                                }
                            });
                            MenuPopupHelper menuHelper = new MenuPopupHelper(MainActivity.this, (MenuBuilder) popupMenu.getMenu(), vh.btnMore);
                            menuHelper.setForceShowIcon(true);
                            menuHelper.show();
                        }
                    }
                }
            });

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one type at a time: a span count of 1 gives list rows, and any other
            // count gives grid rows.
            return gridLayoutManager.getSpanCount() == SPAN_COUNT_ONE ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);


            // In View mode the more button's touch area grows by 100 px on every side through a
            // TouchDelegate on the row container; post waits until layout has given the button its
            // bounds. Example: a button spanning 10 to 58 horizontally then reacts from -90 to
            // 158. In Edit mode the delegate is removed so the tap reaches the row.
            if (getEditMode(MainActivity.this) == PSMainViewControllerMode.PSMainViewControllerModeView) {
                viewHolder.container.post(new Runnable() {
                    @Override
                    public void run() {
                        // widen the tap area of the more button
                        Rect delegateArea = new Rect();
                        ImageButton delegate = viewHolder.btnMore;
                        delegate.getHitRect(delegateArea);
                        delegateArea.top -= 100;
                        delegateArea.bottom += 100;
                        delegateArea.left -= 100;
                        delegateArea.right += 100;
                        viewHolder.container.setTouchDelegate(new TouchDelegate(delegateArea, delegate));
                    }
                });
            } else {
                viewHolder.container.setTouchDelegate(null);
            }

            DocumentInfo documentInfo = documentInfoList.get(position);
            boolean showFileInfo = !documentInfo.document.isDirectory;

            viewHolder.imageViewFolder.setVisibility(documentInfo.document.isDirectory ? View.VISIBLE : View.GONE);
            viewHolder.imageViewDocument.setVisibility(showFileInfo ? View.VISIBLE : View.GONE);
            viewHolder.viewDocDate.setVisibility(showFileInfo ? View.VISIBLE : View.GONE);
            viewHolder.iconWarning.setVisibility((showFileInfo && documentInfo.unfinishedCount > 0) ? View.VISIBLE : View.GONE);

            if (showFileInfo) {

                if (documentInfo.firstPage != null) {

                    viewHolder.imageViewDocument.setImageURI(Uri.parse("file://" + documentInfo.firstPage.absoluteThumbnailImagePath().getAbsolutePath()));
                } else {
                    viewHolder.imageViewDocument.setVisibility(View.GONE);
                }
            }


            viewHolder.title.setText(documentInfo.document.documentTitle);
            // List rows keep the space with INVISIBLE, while grid rows collapse it with GONE.
            if (getEditMode(MainActivity.this) != PSMainViewControllerMode.PSMainViewControllerModeView) {

                if (viewType == VIEW_TYPE_LIST) {
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.btnMore.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.btnMore.setVisibility(View.GONE);
                }

                // The check state comes from the selection list, so a recycled view never keeps
                // the check of the row it showed before.
                if (getSelectedDocumentInfoList(MainActivity.this).contains(documentInfo)) {
                    viewHolder.checkbox.setChecked(true);
                } else {
                    viewHolder.checkbox.setChecked(false);
                }
            } else {

                if (viewType == VIEW_TYPE_LIST) {
                    viewHolder.checkbox.setVisibility(View.INVISIBLE);
                    viewHolder.btnMore.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkbox.setVisibility(View.GONE);
                    viewHolder.btnMore.setVisibility(View.VISIBLE);
                }
            }

            PSGlobal.PSDocumentSortBy sortBy = PSSettings.sharedInstance().documentSortBy;
            // The two update-date sorts show dateModify; every other sort shows dateCreate.
            String dateString = (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC || sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) ? FormatUtil.formatDateTime(documentInfo.document.dateModify) : FormatUtil.formatDateTime(documentInfo.document.dateCreate);
            viewHolder.dateTime.setText(dateString);
            viewHolder.textViewPageCount.setVisibility(showFileInfo ? View.VISIBLE : View.GONE);
            viewHolder.textViewDocCount.setVisibility(showFileInfo ? View.GONE : View.VISIBLE);
            if (showFileInfo) {
                // When searchPageCount is above zero, the text shows it over pageCount: 2 and 5
                // give "2 / 5". Otherwise only pageCount is shown.
                if (documentInfo.searchPageCount > 0) {
                    viewHolder.textViewPageCount.setText("" + documentInfo.searchPageCount + " / " + documentInfo.pageCount + "");
                } else {
                    viewHolder.textViewPageCount.setText("" + documentInfo.pageCount);
                }

                viewHolder.size.setText(FormatUtil.formatPageSize(documentInfo.documentSize));
            } else {
                // List rows append ", " after the size, to separate it from the element count in
                // that layout.
                if (viewType == VIEW_TYPE_LIST) {
                    viewHolder.size.setText(FormatUtil.formatPageSize(documentInfo.folderElementSize) + ", ");
                } else {
                    viewHolder.size.setText(FormatUtil.formatPageSize(documentInfo.folderElementSize));
                }

                // The singular word is used for 0 or 1 elements and the plural from 2: 1 gives "1"
                // plus NAL_DOC, and 3 gives "3" plus NAL_DOCS.
                viewHolder.textViewDocCount.setText("" + documentInfo.folderElementCount + " " + PSGlobal.PSLocalizedString(documentInfo.folderElementCount <= 1 ? R.string.NAL_DOC : R.string.NAL_DOCS));
            }
        }

        public DocumentInfo getItem(int position) {
            return documentInfoList.get(position);
        }

        @Override
        public int getItemCount() {
            return documentInfoList == null ? 0 : documentInfoList.size();
        }
    }


    /**
     * In Edit mode the tapped entry is toggled in the selection, only its row is redrawn, and the
     * menu and toolbars are updated. In View mode a folder becomes currentFolder and the list
     * reloads with a slide-in; a document opens in DocumentActivity as an existing document with
     * no picking.
     */
    public void recycleViewOnItemClick(View view, int position) {
        DocumentInfo clickDocumentInfo = mAdapter.getItem(position);
        if (editMode != MainActivity.PSMainViewControllerMode.PSMainViewControllerModeView) {
            if (selectedDocumentInfoList.contains(clickDocumentInfo)) {
                selectedDocumentInfoList.remove(clickDocumentInfo);
            } else {
                selectedDocumentInfoList.add(clickDocumentInfo);
            }


            mAdapter.notifyItemChanged(position);
            invalidateOptionsMenu();
            updatePresentState(true);
        } else {
            DocumentModel document = clickDocumentInfo.document;
            if (document.isDirectory) {

                currentFolder = document;
                refresh();
                invalidateOptionsMenu();
                showDataPanelAnimation(R.anim.slide_in_right);
            } else {
                startDocumentActivityIntent(document, false, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeNone, null);
            }
        }

    }

    /**
     * Works out what the bottom bar and popups allow for a selection. Folders add their
     * folderElementCount to docCount, and documents add one each. Example: a folder of 3 documents
     * plus 1 document gives docCount 4 with isDocumentsOnly false, so sharing is allowed but
     * merging, PDF settings and printing are not. An empty folder alone gives docCount 0: it can
     * be renamed, moved and deleted but not shared.
     */
    public class DocumentSelection {
        public DocumentSelection(List<DocumentInfo> docInfoList) {
            boolean isDocumentsOnly = true;
            int docCount = 0;
            for (DocumentInfo documentInfo : docInfoList) {
                if (documentInfo.document.isDirectory) {
                    isDocumentsOnly = false;
                    docCount += documentInfo.folderElementCount;
                } else {
                    docCount += 1;
                }
            }


            canShare = (docCount > 0);
            canDelete = (docInfoList.size() > 0);
            canMoveItem = (docInfoList.size() > 0);
            canMerge = ((docInfoList.size() > 1) && (isDocumentsOnly));
            canShowMore = (docInfoList.size() > 0);

            canRename = (docInfoList.size() == 1);
            canEditPdfSettings = ((docInfoList.size() == 1) && (isDocumentsOnly));
            canPrint = (docCount == 1);
            canSaveToGallery = (docCount > 0);
            canSaveToStorage = (docCount > 0);
            canSendEmail = (docCount > 0);
        }

        public boolean canRename;
        public boolean canEditPdfSettings;
        public boolean canPrint;
        public boolean canSaveToGallery;
        public boolean canSaveToStorage;
        public boolean canSendEmail;
        public boolean canShare;
        public boolean canDelete;
        public boolean canMoveItem;
        public boolean canMerge;
        public boolean canShowMore;
    }

    /**
     * Everything goes into one "bundle" extra: picker mode, document, current search text and the
     * new-document flag, plus the image URIs only when given. The activity starts for
     * REQUEST_ADD_DOCUMENT_PAGE, whose return refreshes the list.
     */
    private void startDocumentActivityIntent(DocumentModel document, boolean isNewDocument, DocumentActivity.PSDocumentPickerControllerMode pickerMode, ArrayList<Uri> imageUris) {
        Intent intent = new Intent(this, DocumentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("picker_mode", pickerMode);
        bundle.putParcelable("document", document);
        bundle.putString("search_string", getSearchString());
        bundle.putBoolean("is_new_document", isNewDocument);
        if (imageUris != null) {
            bundle.putParcelableArrayList("image_uris", imageUris);
        }
        intent.putExtra("bundle", bundle);

        Share.loadGoogleFullScreen(MainActivity.this, null, false, "");
        startActivityForResult(intent, REQUEST_ADD_DOCUMENT_PAGE);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    /**
     * The static methods from here on each forward directly to the private field or method of the
     * given activity that they wrap.
     */
    public static void updateStorageVersion(MainActivity mainActivity) {
        mainActivity.checkToUpdateStorageVersion();
    }

    public static void applyLayoutIcon(MainActivity mainActivity, ImageView imgFileMore) {
        mainActivity.updateLayoutIcon(imgFileMore);
    }

    public static String currentLayoutFrom(MainActivity mainActivity) {
        return mainActivity.getLayoutFrom();
    }

    /**
     * Returns the value it stored, so the call can be used inside an expression.
     */
    public static long setLastClickTime(MainActivity mainActivity, long mLastClickTime1) {
        mainActivity.mLastClickTime = mLastClickTime1;
        return mLastClickTime1;
    }

    public static long getLastClickTime(MainActivity mainActivity) {
        return mainActivity.mLastClickTime;
    }

    public static void toggleLayoutMode(MainActivity mainActivity) {
        mainActivity.toggleLayout();
    }

    public static ConstraintLayout getMainLayout(MainActivity mainActivity) {
        return mainActivity.mainLayout;
    }

    public static void playDataPanelAnimation(MainActivity mainActivity, int animationResource) {
        mainActivity.showDataPanelAnimation(animationResource);
    }

    public static void refreshMain(MainActivity mainActivity) {
        mainActivity.refresh();
    }

    public static void applyMode(MainActivity mainActivity, PSMainViewControllerMode psMainViewControllerMode, boolean b1) {
        mainActivity.setToMode(psMainViewControllerMode, b1);
    }

    public static boolean isFileNameTaken(MainActivity mainActivity, String defaultTitle, boolean b) {
        return mainActivity.isFileNameDuplicated(defaultTitle, b);
    }

    public static DocumentModel setCurrentFolder(MainActivity mainActivity, DocumentModel documentModel) {
        mainActivity.currentFolder = documentModel;
        return documentModel;
    }

    public static DocumentModel getCurrentFolder(MainActivity mainActivity) {
        return mainActivity.currentFolder;
    }

    public static void openMovedFolder(MainActivity mainActivity, DocumentModel targetFolder) {
        mainActivity.openTargetFolder(targetFolder);
    }

    public static ImageView getImgFileMore(MainActivity mainActivity) {
        return mainActivity.imgFileMore;
    }

    public static SearchView getSearchView(MainActivity mainActivity) {
        return mainActivity.searchView;
    }

    public static void reloadDocumentModel(MainActivity mainActivity) {
        mainActivity.reloadModel();
    }

    /**
     * Returns the live selection list, so callers that clear or add to it change the selection
     * directly.
     */
    public static List getSelectedDocumentInfoList(MainActivity mainActivity) {
        return mainActivity.selectedDocumentInfoList;
    }

    public static void reloadListView(MainActivity mainActivity) {
        mainActivity.reloadRecyclerView();
    }

    public static void deleteDocuments(MainActivity mainActivity) {
        mainActivity.doDelete();
    }

    public static GridLayoutManager getGridLayoutManager(MainActivity mainActivity) {
        return mainActivity.gridLayoutManager;
    }

    public static List getDocumentSortByList(MainActivity mainActivity) {
        return mainActivity.documentSortByList;
    }

    public static PSMainViewControllerMode getEditMode(MainActivity mainActivity) {
        return mainActivity.editMode;
    }

    public static DrawerLayout getDrawerLayout(MainActivity mainActivity) {
        return mainActivity.mDrawerLayout;
    }

    public static void mergeDocuments(MainActivity mainActivity) {
        mainActivity.doMerge();
    }

    // Main mode which we use for select action and from remove action simple logic using mode
    public enum PSMainViewControllerMode {
        /**
         * onSaveInstanceState stores the ordinal, not the name, so adding or reordering constants
         * changes which mode a saved state restores.
         */
        PSMainViewControllerModeView,
        PSMainViewControllerModeEdit
    }

    /*
     * Back Press Logic
     */

    private void showExitDialog() {
        // Refreshes the screen size in Share first, then sizes the dialog to 90% of
        // Share.screenWidth; if the lookup throws, the last stored width is used. Example: a width
        // of 1080 px gives a dialog 972 px wide. The dialog cannot be cancelled, so only its two
        // buttons close it.
        try {
            getDisplaySize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit_app_ads);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btn_no = dialog.findViewById(R.id.btn_no);
        Button btn_yes = dialog.findViewById(R.id.btn_yes);

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirming exit increments and saves the exit count before leaving. When ads
                // apply, the exit screen's intent is handed to Share.loadGoogleFullScreen;
                // otherwise finishAffinity closes this activity and those below it with the same
                // affinity.
                try {
                    SharedPrefsUtil.save(MainActivity.this, "backcount", ++backCount);
                    dialog.dismiss();
                    if (Share.isNeedToAdShow(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this, ExitActivity.class);
                        Share.loadGoogleFullScreen(MainActivity.this, intent, false, "");
                    } else {
                        finishAffinity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        Window window = dialog.getWindow();

        window.setGravity(Gravity.CENTER);
        double value = 0.90 * Share.screenWidth;

        window.setLayout((int) value, WindowManager.LayoutParams.WRAP_CONTENT);

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Stores the default display's size in pixels in Share's static fields, where showExitDialog
     * reads the width.
     */
    private void getDisplaySize() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Share.screenWidth = size.x;
        Share.screenHeight = size.y;
    }

}
