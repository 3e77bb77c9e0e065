/*
 * Hosts ShareActivityFragment for one share action and returns the user's choice to the caller.
 * The launching intent's "bundle" extra supplies a ShareObject, which picks the screen title, and
 * the same bundle becomes the fragment's arguments. When the fragment reports a selection, the
 * chosen file size and type are saved as defaults in PSSettings and the intent and ShareObject are
 * sent back with RESULT_OK. The activity also receives folder-chooser results: it checks the
 * folder, stores its path and tells the fragment to refresh. The ShareObject is saved across
 * recreation and restored in onCreate.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.util.FileUtil;
import com.syrivo.document.scanner.R;

import java.io.File;

/**
 * Simple wrapper for ShareActivityFragment.
 */

public class ShareActivity extends BaseActivity
        implements ShareActivityFragment.ShareActivityFragmentListener, FolderChooserDialog.FolderCallback {
    /**
     * Comes from the launch bundle and is replaced by the saved copy when the activity is
     * recreated.
     */
    private ShareObject shareObject = null;
    private Intent shareIntent;
    private TextView txtTitle;
    private Button btnsend;
    private ImageView imgBack;
    /**
     * Time of the last accepted back-icon tap from elapsedRealtime; starting at 0 lets the first
     * tap through.
     */
    private long mLastClickTime = 0;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // The intent must carry a "bundle" extra; without one the next line throws
        // NullPointerException on the null bundle.
        Bundle bundle = getIntent().getBundleExtra("bundle");

        shareObject = bundle.getParcelable("shareObject");

        if (savedInstanceState != null) {
            // On recreation the saved ShareObject wins over the one in the launch intent.
            shareObject = savedInstanceState.getParcelable("shareObject");
        }

        // Any share type other than the three checked below leaves the title empty.
        String title = "";
        if (this.shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
            title = PSGlobal.PSLocalizedString(R.string.SHARE);
        } else if(this.shareObject.shareType==PSGlobal.PSShareType.kPSShareTypeEmailToMySelf){
            title = PSGlobal.PSLocalizedString(R.string.SEND_EMAIL);
        }else if(this.shareObject.shareType==PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
            title = PSGlobal.PSLocalizedString(R.string.SAVE_TO_STORAGE);
        }
        txtTitle=findViewById(R.id.txtShareTitle);
        txtTitle.setText(title);

        imgBack=findViewById(R.id.img_share_back);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    // For example, a tap at 5000 ms followed by one at 5600 ms is dropped (600 <
                    // 1000), while one at 6100 ms closes the screen.
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                finish();
            }
        });
        // On recreation the fragment manager restores the existing fragment under the tag
        // "shareFragment", so a new one is added only on first launch; onFolderSelection finds it
        // by that tag.
        if (savedInstanceState == null) {
            final ShareActivityFragment shareActivityFragment = new ShareActivityFragment();
            shareActivityFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, shareActivityFragment, "shareFragment")
                    .commit();
        }
    }

    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        // Checks run in order: a folder inside the app's document folder is refused first, then an
        // unwritable one; each refusal shows an error toast and keeps the old setting.
        if (FileUtil.isPossibleInAppFolder(folder)) {
            PSGlobal.toastError(this, "Must not be in " + FileUtil.pathForDocumentFolder().getAbsolutePath() + "!");
        } else if (!folder.canWrite()) {
            PSGlobal.toastError(this, "This directory cannot be written!");
        } else {
            // The accepted path is stored and persisted with save() before the fragment refreshes,
            // so it reads the new value.
            PSSettings.sharedInstance().pathForSaveToStorageFolder = folder.getAbsolutePath();
            PSSettings.sharedInstance().save();
            // The screen shows the new folder and enables its confirm button, as after a tree pick.
            ((ShareActivityFragment) getSupportFragmentManager().findFragmentByTag("shareFragment")).updatePresentState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is acted on, but true is returned for every item, which marks all
        // of them as handled.
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before calling super so it is in the bundle that onCreate reads back.
        outState.putParcelable("shareObject", shareObject);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShareActivityFragmentSelected(ShareObject shareObject, Intent intent) {
        try {
            Log.e("SHAREOBJECT","onShareActivityFragmentSelected: " + shareObject);
            Log.e("Intent","onShareActivityFragmentSelected: " + intent);
            // Saved as defaults so the next share starts from the size and type chosen now.
            PSSettings.sharedInstance().defaultShareFileSize = shareObject.shareFileSize;
            PSSettings.sharedInstance().defaultShareFileType = shareObject.shareFileType;
            PSSettings.sharedInstance().save();
            // The caller reads the result under the keys "shareIntent" and "shareObject".
            Intent output = new Intent();
            output.putExtra("shareIntent", intent);
            output.putExtra("shareObject", shareObject);
            setResult(RESULT_OK, output);
            // setResult comes before finish() so the result reaches the caller.
            finish();
        } catch (Exception e) {
            // On any exception the screen stays open and no result is set.
            Log.e("EXCEPTION","onShareActivityFragmentSelected: " + e.getLocalizedMessage());
            Log.e("EXCEPTION","onShareActivityFragmentSelected: " + e.getMessage());
        }
    }
}
