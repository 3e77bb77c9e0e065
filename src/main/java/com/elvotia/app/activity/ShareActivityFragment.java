/*
 * Builds the share screen for a set of scanned documents: the user picks an output type, a size
 * level and a file name, and then either a target app from a list or a storage folder. The
 * fragment edits the ShareObject passed in its arguments in place, and every spinner change writes
 * back into it. initView wires the widgets, reloadSupportIntent rebuilds shareIntent and the list
 * of apps that can take it, and updatePresentState shows or hides sections from the current
 * ShareObject. The final choice goes to the hosting activity through
 * ShareActivityFragmentListener, carrying the ShareObject and the intent.
 */
package com.elvotia.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSGlobal.PSShareFileType;
import com.elvotia.app.PSGlobal.PSShareType;
import com.elvotia.app.PSSettings;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Launcher;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.util.CSMimeType;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.VersionUtil;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment that needs a Bundle argument "shareObject" and a host activity that implements
 * ShareActivityFragmentListener.
 */
public class ShareActivityFragment extends Fragment {
    private final static String TAG = "ShareActivityFragment";

    /**
     * The share request being edited; it comes from the arguments or the saved state and is
     * written back in onSaveInstanceState.
     */
    private ShareObject shareObject;

    private View containerFilename;
    private TextView txtFilenameTitle;
    private EditText txtFilename;

    private View containerFileType;
    private TextView txtShareAsTitle;
    private TextView txtFileSizeTitle;
    private Spinner spinFileType;

    private TextView textFileSize;

    private Spinner spinFileSize;
    private View containerFileSize;
    private View containerStorageFolder;
    private TextView txtStorageFolderTitle;
    private TextView txtStorageFolder;
    private Button btnStorageFolder;
    private CheckBox chkOverwrite;
    private View buttonConfirmSaveToStorage;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLinearManager;
    private RecyclerView.LayoutManager mGridManager;
    private MyAdapter mAdapter;

    /**
     * Rebuilt by reloadSupportIntent only for the intent and email-to-myself share types; for
     * other types it keeps its previous value, which is null before any rebuild.
     */
    private Intent shareIntent;

    /**
     * Callback to the host, called once the user picks a target app or confirms saving to storage.
     */
    public interface ShareActivityFragmentListener
    {
        public void onShareActivityFragmentSelected(ShareObject shareObject, Intent shareIntent);
    };

    /**
     * Set in onAttach from the host context, so it is non-null whenever the click handlers can
     * run.
     */
    private ShareActivityFragmentListener listener;

    public ShareActivityFragment() {
    }

    /**
     * Clearing focus also fires the filename focus listener, which puts the document title back if
     * the field was left empty.
     */
    private void hideSoftKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Must run after shareObject is loaded and before reloadSupportIntent, which uses
     * mRecyclerView, and before updatePresentState, which uses the looked-up views.
     */
    private void initView(View view) {
        containerFilename = view.findViewById(R.id.containerFileName);
        txtFilenameTitle = view.findViewById(R.id.txtFilenameTitle);
        txtFilename = view.findViewById(R.id.txtFilename);
        containerFileType = view.findViewById(R.id.containerFileType);
        txtShareAsTitle = view.findViewById(R.id.txtShareAsTitle);
        txtFileSizeTitle = view.findViewById(R.id.txtFileSizeTitle);
        spinFileType = view.findViewById(R.id.spinFileType);
        spinFileSize = view.findViewById(R.id.spinFileSize);
        textFileSize = view.findViewById(R.id.textFileSize);
        containerFileSize = view.findViewById(R.id.containerFileSize);

        containerStorageFolder = view.findViewById(R.id.containerStorageFolder);
        txtStorageFolderTitle = view.findViewById(R.id.txtStorageFolderTitle);
        txtStorageFolder = view.findViewById(R.id.txtStorageFolder);
        btnStorageFolder = view.findViewById(R.id.btnStorageFolder);
        chkOverwrite = view.findViewById(R.id.chkOverwrite);

        txtFilenameTitle.setText(PSGlobal.PSLocalizedString(R.string.FILE_NAME) + ": ");
        txtShareAsTitle.setText(PSGlobal.PSLocalizedString(R.string.SHARE_AS) + ": ");
        txtFileSizeTitle.setText(PSGlobal.PSLocalizedString(R.string.FILE_SIZE) + ": ");
        txtStorageFolderTitle.setText(PSGlobal.PSLocalizedString(R.string.STORAGE_FOLDER) + ": ");

        txtFilename.setSelectAllOnFocus(true);

        // Each spinner position is used as a PSShareFileType ordinal both ways, so this order has
        // to match the order of PSShareFileType.values(); the extra ".txt" and "text" entries
        // appear only when allOCRDocument() returns more than zero, and "text" is left out for
        // save-to-disk.
        String[] shareAsOptions = new String[] {".pdf", ".jpg"};

        if (shareObject.allOCRDocument() > 0) {
            if (shareObject.shareType == PSShareType.kPSShareTypeSaveToDisk) {
                shareAsOptions = new String[] {".pdf", ".jpg", ".txt"};
            }
            else {
                shareAsOptions = new String[] {".pdf", ".jpg", ".txt", "text"};
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, shareAsOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Page sizes are split into pages saved at quality 100 and pages at any other quality, and
        // each bucket is scaled by its own factors below.
        long allFileSize_Q100 = 0;
        long allFileSize_Q63 = 0;

        for (ShareDocument shareDocument : shareObject.shareDocumentList) {
            for (Page page : shareDocument.PageList) {
                if (page.jpgQuality == 100) {
                    allFileSize_Q100 += page.resultFileSize;
                } else {
                    allFileSize_Q63 += page.resultFileSize;
                }
            }
        }

        // Integer math truncates. For example, with 1000 KB at other qualities and 2000 KB at
        // quality 100, medium is 1000*75/100 + 2000*26/100 = 750 + 520 = 1270 KB, small is 580 +
        // 400 = 980 KB, smallest is 460 + 300 = 760 KB, and large is the plain sum, 3000 KB.
        long allFileSize_Q80 = allFileSize_Q63 * 75 / 100 + allFileSize_Q100 * 26 / 100;
        long allFileSize_Q40 = allFileSize_Q63 * 46 / 100 + allFileSize_Q100 * 15 / 100;

        // The four labels are in PSShareFileSize order, because the size spinner position is
        // mapped straight to PSShareFileSize.values().
        String[] fileSizeOptions = new String[]{
                PSGlobal.PSLocalizedString(R.string.LARGE)+" ("+ FormatUtil.formatPageSize(allFileSize_Q100 + allFileSize_Q63)+")",
                PSGlobal.PSLocalizedString(R.string.MEDIUM)+" (~"+FormatUtil.formatPageSize(allFileSize_Q80)+")",
                PSGlobal.PSLocalizedString(R.string.SMALL)+" (~"+FormatUtil.formatPageSize(allFileSize_Q63*58/100 + allFileSize_Q100*20/100)+")",
                PSGlobal.PSLocalizedString(R.string.SMALLEST)+" (~"+FormatUtil.formatPageSize(allFileSize_Q40)+")"};

        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, fileSizeOptions);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinFileType.setAdapter(dataAdapter);
        spinFileSize.setAdapter(sizeAdapter);

        // Shown in place of the size spinner when the type is TXT, as set in updatePresentState.
        textFileSize.setText(" " + FormatUtil.formatPageSize(shareObject.getShareDocumentOcrSize()));

        // A stored type whose ordinal has no option falls back to PDF; for example, TXT (position
        // 2) with no OCR documents leaves only two options, so position 0 is selected and
        // shareFileType is reset.
        try {
            int value = shareObject.shareFileType.ordinal();
            if (value >= 0 && value < shareAsOptions.length) {
                spinFileType.setSelection(value);
            }
            else {
                spinFileType.setSelection(0);
                shareObject.shareFileType = PSShareFileType.kPSShareFileTypePDF;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The filename field is filled and guarded only for a single document; with several
        // documents updatePresentState hides it.
        if (shareObject.shareDocumentList.size() == 1){
            final String documentTitle = shareObject.shareDocumentList.get(0).document.documentTitle;
            txtFilename.setText(documentTitle);
            // restore the original title when the field is left empty
            txtFilename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus){
                        if (StringUtil.isEmpty(txtFilename.getText().toString())){
                            txtFilename.setText(documentTitle);
                        }
                    }
                }
            });
        }

        // The position equals the stored size ordinal, matching the values()[position] mapping in
        // the size listener.
        spinFileSize.setSelection(shareObject.shareFileSize.ordinal());


        buttonConfirmSaveToStorage = view.findViewById(R.id.buttonConfirmSaveToStorage);

        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLinearManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearManager);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // Returning false lets the touch continue to scrolling and item clicks after the keyboard
        // is dismissed.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        spinFileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position to enum through ordinal order, so it works only while shareAsOptions
                // matches the enum order.
                shareObject.shareFileType = PSGlobal.PSShareFileType.values()[position];
                // The intent is rebuilt before the view state is refreshed, so the app list and
                // MIME type follow the new file type.
                reloadSupportIntent();
                updatePresentState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinFileType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });


        spinFileSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the model is updated; the intent does not depend on size, so nothing is
                // reloaded.
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinFileSize.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        btnStorageFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                // mLastClickTime is shared with the confirm button, so a click on either one
                // blocks both for one second.
                mLastClickTime = SystemClock.elapsedRealtime();

                hideSoftKeyboard();
                // On versions that support it, the system folder picker is used and its result
                // comes back in onActivityResult under REQUEST_ACTION_OPEN_DOCUMENT_TREE;
                // otherwise the library folder chooser dialog starts from the last saved path.
                if (VersionUtil.isSupportActionOpenDocumentTree()) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Extra asking the system picker to show advanced storage roots.
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    startActivityForResult(intent,REQUEST_ACTION_OPEN_DOCUMENT_TREE);
                }
                else {

                    FolderChooserDialog.Builder builder = new FolderChooserDialog.Builder((ShareActivity) getActivity())
                            .chooseButton(R.string.md_choose_label)  // changes label of the choose button
                            .allowNewFolder(true, 0);

                    String pathForSaveToStorage = PSSettings.sharedInstance().pathForSaveToStorageFolder;
                    if (pathForSaveToStorage != null) {
                        builder.initialPath(pathForSaveToStorage);
                    }

                    try {
                        // Failures while showing the dialog are logged and shown as an error toast
                        // instead of being thrown.
                        builder.show(getParentFragmentManager());
                    }
                    catch (Exception e) {
                        Log.e("EXCEPTION", "onClick: " + e.getMessage());
                        Log.e("EXCEPTION", "onClick: " + e.getLocalizedMessage());
                        PSGlobal.toastError(getActivity(), e.getMessage());
                    }
                }
            }
        });


        buttonConfirmSaveToStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The size is read again from the spinner so the value sent matches what is shown
                // even if the listener did not fire.
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];
                // The overwrite choice reaches shareObject only here; updatePresentState resets
                // the checkbox from shareObject, so an unconfirmed toggle is lost on its next
                // call.
                shareObject.overwriteExistingFile = chkOverwrite.isChecked();

                // A typed name is applied only when the field is visible and not empty; an empty
                // field keeps the document's current title.
                if(isShowFilename()) {
                    String currentDocumentTitle = txtFilename.getText().toString();
                    if (!StringUtil.isEmpty(currentDocumentTitle)) {
                        setPreferDocname(shareObject.shareDocumentList.get(0), currentDocumentTitle);
                    }
                }

                // The overwrite choice is also saved as the global default.
                PSSettings.sharedInstance().overwriteExistingFile = shareObject.overwriteExistingFile;
                PSSettings.sharedInstance().save();

                // shareIntent can be null here for save-to-disk, since reloadSupportIntent builds
                // it only for intent-based share types.
                listener.onShareActivityFragmentSelected(shareObject, shareIntent);
            }
        });

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try {
                            // Positions come from the current adapter, which reloadSupportIntent
                            // replaces whenever the file type changes.
                            ResolveInfo launchable = ((MyAdapter)mRecyclerView.getAdapter()).getItem(position);
                            ActivityInfo activity = launchable.activityInfo;
                            String share_package = activity.applicationInfo.packageName;
                            String share_launchable = activity.name;

                            Log.e(TAG, "onItemClick: Clicked" + share_package);
                            Log.e(TAG, "onItemClick: Clicked" + share_launchable);

                            // Targets the chosen activity directly, so no system chooser is shown
                            // when the host starts the intent.
                            shareIntent.setClassName(share_package, share_launchable);

                            shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];

                            Launcher launcher = new Launcher();
                            launcher.packageName = share_package;
                            launcher.className = share_launchable;
                            // Remove-then-add moves the app to the end of recentShareApps;
                            // sortLaunchablesByRecentShare treats a higher index as more recent.
                            // Matching follows Launcher's equality through contains and remove.
                            if (PSSettings.sharedInstance().recentShareApps.contains(launcher)) {
                                PSSettings.sharedInstance().recentShareApps.remove(launcher);
                            }
                            PSSettings.sharedInstance().recentShareApps.add(launcher);
                            PSSettings.sharedInstance().save();

                            if(isShowFilename()) {
                                String currentDocumentTitle = txtFilename.getText().toString();
                                if (!StringUtil.isEmpty(currentDocumentTitle)) {
                                    setPreferDocname(shareObject.shareDocumentList.get(0), currentDocumentTitle);
                                }
                            }
                            // The listener is reached only if every step above succeeds; any
                            // exception is logged and the click is dropped.
                            listener.onShareActivityFragmentSelected(shareObject, shareIntent);
                        } catch (Exception e) {
                            Log.e(TAG, "onItemClick: " + e.getMessage());
                            Log.e(TAG, "onItemClick: " + e.getLocalizedMessage());
                        }
                    }

                    @Override public void onItemLongClick(View view, int position) {
                    }
                })
        );
    }

    /**
     * Renaming makes sense for one document in any type except the one compared here, which is the
     * type shown as the last "text" option.
     */
    private boolean isShowFilename() {
        return shareObject.shareDocumentList.size() == 1 && shareObject.shareFileType != PSShareFileType.kPSShareTypeTEXT;
    }

    /**
     * List adapter showing one row (icon and label) per activity that can handle shareIntent, in
     * the order reloadSupportIntent gives it.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<ResolveInfo> launchables;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageVIew;
            public TextView title;
            public ViewHolder(View v) {
                super(v);
                imageVIew = (ImageView) v.findViewById(R.id.imageViewAppIcon);
                title = (TextView) v.findViewById(R.id.textViewAppTitle);
            }
        }

        public MyAdapter(List<ResolveInfo> packages) {
            this.launchables = packages;
        }

        private boolean isRecentShareApp(ResolveInfo resolveInfo) {
            ActivityInfo activity = resolveInfo.activityInfo;
            String share_package = activity.applicationInfo.packageName;
            String share_launchable = activity.name;

            Launcher launcher = new Launcher();
            launcher.packageName = share_package;
            launcher.className = share_launchable;
            List<Launcher> recentShareApps = PSSettings.sharedInstance().recentShareApps;
            return recentShareApps.contains(launcher);
        }

        public ResolveInfo getItem(int position) {
            return launchables.get(position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return launchables.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ResolveInfo launchable = launchables.get(position);
            ActivityInfo activity = launchable.activityInfo;
            ComponentName name=new ComponentName(activity.applicationInfo.packageName,
                    activity.name);

            // Icon and label are loaded from PackageManager on each bind.
            holder.imageVIew.setImageDrawable(launchable.loadIcon(getContext().getPackageManager()));
            holder.title.setText(launchable.loadLabel(getContext().getPackageManager()));
        }


        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_share, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }
    }

    /**
     * Picks an action and MIME type from shareType, shareFileType and the item count, queries
     * matching activities, drops this app, sorts by label and then moves recent apps up. For other
     * share types the list stays empty, which clears the app list.
     */
    private void reloadSupportIntent()
    {
        List<ResolveInfo> shareShortcuts = new ArrayList<>();
        // Email-to-myself and plain intent sharing both get a new Intent; any other share type
        // skips the query.
        if (shareObject.shareType == PSShareType.kPSShareTypeIntent ||
                shareObject.shareType == PSShareType.kPSShareTypeEmailToMySelf) {
            shareIntent = new Intent();
            // For email, a single item uses ACTION_SENDTO with a "mailto:" URI so only mail apps
            // match; several items use ACTION_SEND_MULTIPLE with the MIME type. For example, three
            // JPG pages give SEND_MULTIPLE with the JPG type.
            if (shareObject.shareType == PSShareType.kPSShareTypeEmailToMySelf) {

                if (shareObject.shareFileType == PSShareFileType.kPSShareFileTypePDF) {
                    if (shareObject.shareDocumentList.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType(CSMimeType.PDF);
                    }
                } else if (shareObject.shareFileType == PSShareFileType.kPSShareFileTypeJPG) {
                    // JPG counts pages, not documents, because each page becomes its own image.
                    if (shareObject.allPageCount() == 1) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType(CSMimeType.JPG);
                    }
                } else if (shareObject.shareFileType == PSShareFileType.kPSShareFileTypeTXT) {
                    // TXT counts OCR documents, since only those produce text.
                    if (shareObject.allOCRDocument() == 1) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType(CSMimeType.TXT);
                    }
                } else {
                    // Any other file type is sent as a single mailto message.
                    shareIntent.setAction(Intent.ACTION_SENDTO);
                    shareIntent.setData(Uri.parse("mailto:"));
                }
            }
            else {
                // For general sharing the MIME type is always set, and only the action switches
                // between SEND and SEND_MULTIPLE using the same counts as the email branch.
                if (shareObject.shareFileType == PSShareFileType.kPSShareFileTypePDF) {
                    shareIntent.setType(CSMimeType.PDF);
                    if (shareObject.shareDocumentList.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                } else if (shareObject.shareFileType == PSShareFileType.kPSShareFileTypeJPG) {
                    shareIntent.setType(CSMimeType.JPG);
                    if (shareObject.allPageCount() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                } else if (shareObject.shareFileType == PSShareFileType.kPSShareFileTypeTXT) {
                    shareIntent.setType(CSMimeType.TXT);
                    if (shareObject.allOCRDocument() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                } else {
                    // The "text" option always uses a single ACTION_SEND with the plain text MIME
                    // type.
                    shareIntent.setType(CSMimeType.TEXT);
                    shareIntent.setAction(Intent.ACTION_SEND);
                }
            }

            // Lets the receiving app read the content URIs attached to the intent later.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PackageManager pm = getContext().getPackageManager();
            // Only activities in the default category are returned, which is what an implicit
            // start can reach.
            shareShortcuts = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            Context context = MainApplication.Companion.getAppContext();
            String myPackageName = context.getPackageName();

            // exclude this app from the share targets
            for (int i = shareShortcuts.size()-1; i >= 0; i--) {
                String target_share_package = shareShortcuts.get(i).activityInfo.applicationInfo.packageName;
                if (target_share_package != null && target_share_package.equals(myPackageName)) {
                    shareShortcuts.remove(i);
                }
            }

            // Sorted by display label first; the recent-first pass below keeps this order among
            // apps that are not recent.
            Collections.sort(shareShortcuts, new ResolveInfo.DisplayNameComparator(pm));
        }

        // Also runs for the empty list, which leaves it empty.
        sortLaunchablesByRecentShare(shareShortcuts);

        // A new adapter is made on every reload instead of updating the old one.
        mAdapter = new MyAdapter(shareShortcuts);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Swaps the share document's model for a clone holding the new title, instead of setting the
     * title on the existing model object.
     */
    private void setPreferDocname(ShareDocument shareDocument, String currentDocumentTitle) {
        DocumentModel newDocument = shareDocument.document.clone();
        newDocument.documentTitle = currentDocumentTitle;
        shareDocument.document = newDocument;
    }

    // Recently used share apps first, most recent at the top; the rest keep their order.
    private void sortLaunchablesByRecentShare(List<ResolveInfo> shareShortcuts) {
        // Apps are split into recent and other; only the recent group is sorted, by index in
        // recentShareApps. Collections.sort is stable, so the other group keeps its label order.
        final List<Launcher> recentApps = PSSettings.sharedInstance().recentShareApps;
        List<ResolveInfo> starredApps = new ArrayList<>();
        List<ResolveInfo> unStarredApps = new ArrayList<>();
        ResolveInfo resolveInfo;
        ActivityInfo activity;

        // A single key object is reused for every lookup, including inside the comparator, to
        // avoid allocating Launchers; this relies on the sort running on one thread.
        final Launcher key = new Launcher();
        for(int i=0; i<shareShortcuts.size();i++) {
            resolveInfo = shareShortcuts.get(i);
            activity = resolveInfo.activityInfo;
            key.packageName = activity.applicationInfo.packageName;
            key.className = activity.name;
            if(recentApps.contains(key)) {
                starredApps.add(resolveInfo);
            } else {
                unStarredApps.add(resolveInfo);
            }
        }
        Collections.sort(starredApps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo ri1, ResolveInfo ri2) {
                ActivityInfo activity1 = ri1.activityInfo;
                ActivityInfo activity2 = ri2.activityInfo;

                key.packageName = activity1.applicationInfo.packageName;
                key.className = activity1.name;
                int index1 = recentApps.indexOf(key);

                key.packageName = activity2.applicationInfo.packageName;
                key.className = activity2.name;
                int index2 = recentApps.indexOf(key);

                // Higher index first: with recentShareApps [A, B, C], C sorts before B, and B
                // before A.
                return  index2 - index1;
            }
        });
        // The caller's list is refilled in place, so the same list object reaches the adapter.
        shareShortcuts.clear();
        shareShortcuts.addAll(starredApps);
        shareShortcuts.addAll(unStarredApps);
    }

    /**
     * Request code that matches the folder tree picker result in onActivityResult.
     */
    public final static int REQUEST_ACTION_OPEN_DOCUMENT_TREE = 3001;

    /**
     * Time of the last accepted button press, in elapsed realtime milliseconds, shared by both
     * debounced buttons.
     */
    private long mLastClickTime = 0;

    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Handles only a successful folder tree pick; cancel and other request codes are ignored.
        if (requestCode == REQUEST_ACTION_OPEN_DOCUMENT_TREE && resultCode == Activity.RESULT_OK) {

            Uri treeUri = null;
            // get Uri from Storage Access Framework.
            if (resultData != null) {
                treeUri = resultData.getData();
            }

            if (treeUri == null) {
                PSGlobal.PSLog("missing URI?");
                return;
            }

            Context context = MainApplication.Companion.getAppContext();

            // The chosen folder is rejected if it looks like the app's own folder or is not
            // writable, and nothing is saved in either case.
            DocumentFile directory = DocumentFile.fromTreeUri(getContext(), treeUri);

            if (FileUtil.isPossibleInAppFolder(directory)) {
                PSGlobal.toastError(getActivity(), "Must not be in ClearScanner!");
                return;
            }

            if (!directory.canWrite()) {
                PSGlobal.toastError(getActivity(), "This directory cannot be written!");
                return;
            }

            // Persist access permissions.
            try {
                // Persisting read and write access keeps the folder usable after restart; if this
                // fails the failure is only logged and the URI is still stored.
                context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                PSGlobal.PSLog("FAILED TO TAKE PERMISSION" + e.getMessage());
            }

            // The tree URI replaces the stored target and is read back in updatePresentState.
            PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage = treeUri.toString();
            PSSettings.sharedInstance().save();

            // Refreshes the folder label and the confirm button's enabled state for the new
            // folder.
            updatePresentState();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException when the host activity does not implement the
        // listener.
        if (context instanceof ShareActivityFragmentListener) {
            listener = (ShareActivityFragmentListener)context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must ShareActivityFragmentListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read first and must contain the parcel; after recreation the saved copy
        // replaces them, so user edits made before recreation are kept.
        shareObject = getArguments().getParcelable("shareObject");

        if (savedInstanceState != null) {
            shareObject = savedInstanceState.getParcelable("shareObject");
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        // The order matters: initView needs shareObject, and reloadSupportIntent and
        // updatePresentState need the views found in initView.
        initView(view);

        reloadSupportIntent();
        updatePresentState();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the edited shareObject, including chosen type, size and any renamed document, so
        // onCreateView can restore it.
        savedInstanceState.putParcelable("shareObject", shareObject);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Derives every visibility and enabled state from shareObject and the saved storage setting;
     * it is safe to call again after any change.
     */
    public void updatePresentState()
    {
        // When justFileName is set the type and size sections are hidden.
        containerFileType.setVisibility(shareObject.justFileName ? View.GONE : View.VISIBLE);


        containerFilename.setVisibility(isShowFilename() ? View.VISIBLE : View.GONE);

        // The size section is hidden for the type checked in isShowFilename and when justFileName
        // is set.
        containerFileSize.setVisibility(!shareObject.justFileName  && shareObject.shareFileType != PSShareFileType.kPSShareTypeTEXT ? View.VISIBLE : View.GONE);

        // For TXT the size spinner is replaced by the fixed OCR text size label.
        boolean isFileSizeEnable = !(shareObject.shareFileType == PSShareFileType.kPSShareFileTypeTXT);
        spinFileSize.setVisibility(isFileSizeEnable ? View.VISIBLE : View.GONE);
        textFileSize.setVisibility(!isFileSizeEnable? View.VISIBLE : View.GONE);

        boolean isSaveToStorage = (shareObject.shareType == PSShareType.kPSShareTypeSaveToDisk);

        containerStorageFolder.setVisibility(isSaveToStorage ? View.VISIBLE : View.GONE);

        chkOverwrite.setVisibility(isSaveToStorage ? View.VISIBLE : View.GONE);
        buttonConfirmSaveToStorage.setVisibility(isSaveToStorage ? View.VISIBLE : View.GONE);

        boolean storageFolderIsExist = false;

        if (VersionUtil.isSupportActionOpenDocumentTree()) {
            String fileUrlOrTreeUrl = PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage;
            if (StringUtil.isEmpty(fileUrlOrTreeUrl)) {
                txtStorageFolder.setText(PSGlobal.PSLocalizedString(R.string.NONE));
            }
            else {

                Uri u = Uri.parse(fileUrlOrTreeUrl);

                DocumentFile pickedFile;

                if(URLUtil.isFileUrl(fileUrlOrTreeUrl))
                    pickedFile = DocumentFile.fromFile(new File(u.getPath()));
                else
                    pickedFile = DocumentFile.fromTreeUri(getContext(), u);

                txtStorageFolder.setText(pickedFile.exists() ? pickedFile.getName() : PSGlobal.PSLocalizedString(R.string.NONE));
                // The target counts as valid only if it exists, is writable and is not in the
                // app's own folder; this gates the confirm button below.
                storageFolderIsExist = pickedFile.exists() && pickedFile.canWrite() && !(FileUtil.isPossibleInAppFolder(pickedFile));
            }
        }
        else {
            // The older path is shown in full, not just the folder name.
            String pathForSaveToStorage = PSSettings.sharedInstance().pathForSaveToStorageFolder;
            if (StringUtil.isEmpty(pathForSaveToStorage)) {
                txtStorageFolder.setText(PSGlobal.PSLocalizedString(R.string.NONE));
            }
            else {

                File pickedFile = new File(pathForSaveToStorage);
                txtStorageFolder.setText(pathForSaveToStorage);
                storageFolderIsExist = pickedFile.exists() && pickedFile.canWrite() && !(FileUtil.isPossibleInAppFolder(pickedFile));
            }
        }

        // An invalid or missing folder shows in red and disables confirm, so saving cannot start
        // without a usable target.
        txtStorageFolder.setTextColor(storageFolderIsExist ? Color.BLACK : Color.RED);
        buttonConfirmSaveToStorage.setEnabled(storageFolderIsExist);

        // Resets the checkbox from shareObject, which takes the checkbox value only on confirm.
        chkOverwrite.setChecked(shareObject.overwriteExistingFile);
    }
}
