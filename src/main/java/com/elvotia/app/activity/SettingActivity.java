/*
 * Lets the user view and change app-wide scanning, PDF page, email and sync preferences. onCreate
 * turns the paper-size rows read from storage into parallel name and ID arrays. findIds looks up
 * the views and fills most spinners. ViewClicks attaches the handlers, and updatePrefUI redraws
 * every control from PSSettings. Boolean settings are shown as pairs of on and off images, and
 * text settings are edited in dialogs. While the screen is resumed it listens to the settings
 * preference file, redraws on every change and reports the change as an analytics event. One tap
 * timestamp is shared by all click handlers to drop repeated taps.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PaperSize;
import com.elvotia.app.model.bean.PaperSizeInfo;
import com.elvotia.app.util.FormatUtil;
import com.syrivo.document.scanner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Settings screen. Every control writes straight into PSSettings.sharedInstance() and calls save()
 * at once; there is no separate apply step. Spinner choices are stored as their position written
 * as a decimal string, so the order of each entry list is part of the stored format, except the
 * paper size (stored as its paper size ID) and the OCR language (stored as its language code).
 */
public class SettingActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Each on/off image pair stands for one boolean setting. updatePrefUI shows exactly one image
     * of a pair. The visible image's click handler hides it, shows its partner and stores the
     * opposite value.
     */
    private ImageView imgAppCameraOn;
    private ImageView imgAppCameraOff;
    /**
     * Filled from scanQualityEntries in findIds. Its selections go to this activity's own
     * onItemSelected, which stores the position as imageQuality.
     */
    public Spinner imageQualitySpinner;
    private ImageView imgAutoSaveOn;
    private ImageView imgAutoSaveOff;
    private ImageView imgAutoSyncOn;
    private ImageView imgAutoSyncOff;
    private ImageView imgSyncWifiOn;
    private ImageView imgSyncWifiOff;
    private ImageView imgSyncNetworkOn;
    private ImageView imgSyncNetworkOff;
    private ImageView imgBack;

    /**
     * Tappable rows that edit the document name template, the email recipients and the email
     * subject. The hint text views below them show the current value, or a default when the value
     * is empty.
     */
    private LinearLayout llDocumentName;
    private LinearLayout llTo;
    private LinearLayout llSubject;
    public TextView documentNameHint;
    public TextView emailToHint;
    public TextView emailSubjectHint;

    /**
     * Parallel arrays built in onCreate. The same index holds a paper size's display name in the
     * entries and its paper size ID, as a string, in the values.
     */
    private String[] pagePaperSizeEntries;
    private String[] pagePaperSizeEntryValues;
    /**
     * Resolved when the activity object is constructed, before onCreate. The index of each entry
     * is the stored value, so aspect fit is stored as "0" and scale to fill as "1". Reordering the
     * entries changes the meaning of values already saved.
     */
    private String[] pageContentModeEntries = {PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_ASPECT_FIT),
            PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_SCALE_TO_FILL)};
    /**
     * Stored by index as defaultPageOrientation: portrait is "0", landscape is "1" and automatic
     * is "2".
     */
    private String[] pageOrientationEntries = {PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_PORTRAIT),
            PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_LANSCAPE),
            PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_AUTOMATIC)};
    /**
     * Stored by index as imageQuality: high is "0" and medium is "1". updatePrefUI parses the
     * stored value back into this index.
     */
    private String[] scanQualityEntries = {PSGlobal.PSLocalizedString(R.string.HIGH),
            PSGlobal.PSLocalizedString(R.string.MEDIUM)};
    /**
     * Queried from storage when the activity object is constructed, so the rows exist before
     * onCreate runs. onCreate filters them, so spinner positions do not index this list.
     */
    public List<PaperSizeInfo> paperSizeInfos =
            PSStorage.defaultStorage().dbService().selectShowPaperSize();

    /**
     * Looked up in findIds. paperSizeSpinner gets its adapter and listener in onCreate and
     * ViewClicks; the others get their adapters in findIds.
     */
    public Spinner pageOrientationSpinner;
    public Spinner paperSizeSpinner;
    public Spinner pageContentModeSpinner;
    public Spinner languageSpinner;

    /**
     * Captured once in onCreate, so the document name preview shows the moment the screen opened
     * and stays the same across redraws.
     */
    private Date CURRENT_DATE;

    /**
     * Elapsed-realtime timestamp, in milliseconds, of the last accepted tap on any image, row or
     * dialog button. It is not on the spinners. A tap less than 1000 ms after it is ignored: taps
     * at 5000 and 5800 keep only the first, while a tap at 6100 is accepted.
     */
    private long mLastClickTime = 0;


    /**
     * Order matters. The paper lists are built, findIds binds the views, then paperSizeSpinner
     * gets its adapter and stored selection, then handlers are attached and the controls drawn.
     * Each step uses views bound by findIds.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from Lollipop on, so the call is guarded at runtime
        // as well as by the annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), pub.devrel.easypermissions.R.color.colorPrimary));
        }
        setContentView(R.layout.activity_setting);

        List<String> paperSizeNames = new ArrayList<>();
        List<String> paperSizeIDs = new ArrayList<>();

        CURRENT_DATE = new Date();

        // Rows whose paper size ID is 999 are left out of both lists together. Index i therefore
        // names the same paper size in paperSizeNames and paperSizeIDs, even though it no longer
        // matches paperSizeInfos.
        for (int i = 0; i < paperSizeInfos.size(); i++) {
            PaperSizeInfo paperSizeInfo = paperSizeInfos.get(i);
            PaperSize paperSize = paperSizeInfo.paperSize;
            if (paperSize.paperSizeID != 999) {
                paperSizeNames.add(paperSize.paperSizeName);
                paperSizeIDs.add(String.valueOf(paperSizeInfo.paperSize.paperSizeID));
            }
        }

        // Copied into arrays so the item listener can look an ID up by spinner position.
        pagePaperSizeEntries = new String[paperSizeNames.size()];
        paperSizeNames.toArray(pagePaperSizeEntries);
        pagePaperSizeEntryValues = new String[paperSizeIDs.size()];
        paperSizeIDs.toArray(pagePaperSizeEntryValues);

        Log.e("language", "findIds: OCR Language ==> " + PSSettings.sharedInstance().ocrLanguage);

        // Must run before paperSizeSpinner is used below and before ViewClicks, since both read
        // fields that findIds assigns.
        findIds();
        Log.e("qposition", "onCreate: " + PSSettings.sharedInstance().imageQuality);

        // Built over paperSizeNames, so spinner position p matches pagePaperSizeEntryValues[p].
        ArrayAdapter paperSizeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, paperSizeNames);
        paperSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paperSizeSpinner.setAdapter(paperSizeAdapter);

        // With no stored ID the first paper size is shown. Otherwise the stored ID is looked up
        // among the values: with values "1", "2", "5" and a stored "5", position 2 is selected.
        if (PSSettings.sharedInstance().defaultPDFpaperSizeID == null) {
            paperSizeSpinner.setSelection(0);
        } else {
            paperSizeSpinner.setSelection(Arrays.asList(pagePaperSizeEntryValues).indexOf(PSSettings.sharedInstance().defaultPDFpaperSizeID));
        }


        // Handlers are attached after the adapters and initial selections are in place. ViewClicks
        // also calls updatePrefUI at its end.
        ViewClicks();
        updatePrefUI();
    }

    /**
     * Attaches every control's handler. Each click handler first checks and then updates
     * mLastClickTime, so one accepted tap blocks taps on every other control for a second.
     */
    private void ViewClicks() {
        imgAppCameraOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without any change when the previous accepted tap was under 1000 ms ago.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The images are swapped before the value is stored, so the screen reflects the
                // tap even before save returns.
                imgAppCameraOn.setVisibility(View.GONE);
                imgAppCameraOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().useInAppCamera = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().useInAppCamera);
            }
        });

        imgAppCameraOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgAppCameraOff.setVisibility(View.GONE);
                imgAppCameraOn.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().useInAppCamera = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().useInAppCamera);
            }
        });

        // Uses the activity itself as the listener; its onItemSelected handles only image quality.
        imageQualitySpinner.setOnItemSelectedListener(this);

        // Same pattern as the camera pair, for saving scans to the gallery: the tapped image's
        // partner becomes visible and the matching boolean is saved.
        imgAutoSaveOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgAutoSaveOn.setVisibility(View.VISIBLE);
                imgAutoSaveOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSaveScanToGallery = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });

        imgAutoSaveOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgAutoSaveOff.setVisibility(View.VISIBLE);
                imgAutoSaveOn.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSaveScanToGallery = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });


        // Same pattern for automatic sync.
        imgAutoSyncOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgAutoSyncOn.setVisibility(View.VISIBLE);
                imgAutoSyncOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSyncEnabled = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });

        imgAutoSyncOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgAutoSyncOn.setVisibility(View.GONE);
                imgAutoSyncOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().autoSyncEnabled = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });


        // Same pattern for the Wi-Fi-only sync flag.
        imgSyncWifiOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgSyncWifiOn.setVisibility(View.VISIBLE);
                imgSyncWifiOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSyncWifiOnly = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });

        imgSyncWifiOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgSyncWifiOn.setVisibility(View.GONE);
                imgSyncWifiOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().autoSyncWifiOnly = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });


        // Same pattern for the data usage warning flag.
        imgSyncNetworkOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgSyncNetworkOn.setVisibility(View.VISIBLE);
                imgSyncNetworkOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().dataUsageWarning = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });

        imgSyncNetworkOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                imgSyncNetworkOn.setVisibility(View.GONE);
                imgSyncNetworkOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().dataUsageWarning = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });


        // Opens a separate screen for the name template. When the user comes back, onResume
        // redraws the screen, so the hint reflects whatever was saved there.
        llDocumentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent(SettingActivity.this, DocumentNameSettingActivity.class);
                startActivity(intent);
            }
        });


        paperSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list built in onCreate, so it matches
                // pagePaperSizeEntries, not paperSizeInfos. The paper size ID at it is stored.
                PSSettings.sharedInstance().defaultPDFpaperSizeID = pagePaperSizeEntryValues[position];
                PSSettings.sharedInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stores the position as a decimal string, which updatePrefUI later parses back with
        // Integer.parseInt.
        pageOrientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PSSettings.sharedInstance().defaultPageOrientation = String.valueOf(position);
                PSSettings.sharedInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stores the position as a decimal string, as for orientation: 0 is aspect fit and 1 is
        // scale to fill.
        pageContentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PSSettings.sharedInstance().defaultPageContentMode = String.valueOf(position);
                PSSettings.sharedInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Opens a dialog with one text field. The field is prefilled with the stored recipients,
        // or shows a placeholder hint when there are none.
        llTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("To");
                final EditText editText = new EditText(SettingActivity.this);
                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                builder.setView(editText);
                builder.setCancelable(true);

                // emailTo must not be null here, because isEmpty is called on it directly.
                if (!PSSettings.sharedInstance().emailTo.isEmpty()) {
                    editText.setText(PSSettings.sharedInstance().emailTo);
                } else {
                    editText.setHint("me@example.com;john@example.com");
                }

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // Click event for positive or Ok button
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap on Ok within a second of the tap that opened the dialog is
                        // ignored, and nothing is stored. The builder's buttons still close the
                        // dialog once their handler returns.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Each ';'-separated address must match the address pattern. Empty or
                        // unmatched input only shows a toast and leaves emailTo unchanged.
                        if (isValidEmail(editText.getText().toString())) {
                            PSSettings.sharedInstance().emailTo = editText.getText().toString();
                            PSSettings.sharedInstance().save();
                            refreshUi();
                            dialog.dismiss();
                        } else {
                            PSGlobal.toastError(SettingActivity.this, "Enter valid email address");
                        }
                    }
                });

                // Cancel only closes the dialog; the stored value is untouched.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // Same dialog pattern as for recipients. Any text is accepted, including an empty one,
        // which updatePrefUI then shows as "None".
        llSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("Subject");
                final EditText editText = new EditText(SettingActivity.this);
                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                builder.setView(editText);
                builder.setCancelable(true);

                if (!PSSettings.sharedInstance().emailSubject.isEmpty()) {
                    editText.setText(PSSettings.sharedInstance().emailSubject);
                } else {
                    editText.setHint("Document created by Clear Scanner");
                }

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // Click event for positive or Ok button
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Stored as typed, with no check. The dialog closes through the builder's
                        // default button handling.
                        PSSettings.sharedInstance().emailSubject = editText.getText().toString();
                        PSSettings.sharedInstance().save();
                        refreshUi();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // The position indexes both latinlangtitle, which is shown, and latinlangcode, which is
        // stored. The two arrays must keep the same length and order.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the language code at the selected position.
                PSSettings.sharedInstance().ocrLanguage = getResources().getStringArray(R.array.latinlangcode)[i];
                PSSettings.sharedInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Only closes the screen: every control has already saved its value.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                finish();
            }
        });
        // Draws every control from the stored settings once all listeners are in place.
        updatePrefUI();

    }


    /**
     * Besides looking up views, it attaches the adapters for quality, scale, orientation and
     * language and selects the stored language. The paper size adapter is left to onCreate.
     */
    private void findIds() {

        imageQualitySpinner = findViewById(R.id.spin_image_quality);
        ArrayAdapter qualityAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, scanQualityEntries);
        qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imageQualitySpinner.setAdapter(qualityAdapter);

        pageContentModeSpinner = findViewById(R.id.spin_img_scale);
        ArrayAdapter contentModeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pageContentModeEntries);
        contentModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageContentModeSpinner.setAdapter(contentModeAdapter);


        pageOrientationSpinner = findViewById(R.id.spin_page_orient);
        ArrayAdapter orientationAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pageOrientationEntries);
        orientationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageOrientationSpinner.setAdapter(orientationAdapter);


        paperSizeSpinner = findViewById(R.id.spin_page_size);


        languageSpinner = findViewById(R.id.spin_language);
        List<String> langList = Arrays.asList(getResources().getStringArray(R.array.latinlangtitle));
        ArrayAdapter languageAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, langList);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        // With no stored OCR language the first title in the list is selected.
        if (PSSettings.sharedInstance().ocrLanguage == null) {
            languageSpinner.setSelection(0);
        } else {
            // The index of the saved code in latinlangcode, which lists the same languages in the
            // same order as langList, or -1 when there is none.
            int ocrlanguage = Arrays.asList(getResources().getStringArray(R.array.latinlangcode)).indexOf(PSSettings.sharedInstance().ocrLanguage);
            languageSpinner.setSelection(ocrlanguage);
        }


        // The image pairs and rows must be bound before ViewClicks attaches handlers to them and
        // before updatePrefUI sets their visibility.
        imgAppCameraOn = findViewById(R.id.img_app_camera_on);
        imgAppCameraOff = findViewById(R.id.img_app_camera_off);
        imgAutoSaveOn = findViewById(R.id.img_auto_save_on);
        imgAutoSaveOff = findViewById(R.id.img_auto_save_off);
        imgAutoSyncOn = findViewById(R.id.img_auto_sync_on);
        imgAutoSyncOff = findViewById(R.id.img_auto_sync_off);
        imgSyncWifiOn = findViewById(R.id.img_auto_sync_wifi_on);
        imgSyncWifiOff = findViewById(R.id.img_auto_sync_wifi_off);
        imgSyncNetworkOn = findViewById(R.id.img_auto_sync_network_on);
        imgSyncNetworkOff = findViewById(R.id.img_auto_sync_network_off);
        imgBack = findViewById(R.id.img_setting_back);

        llDocumentName = findViewById(R.id.ll_document_name);
        llTo = findViewById(R.id.ll_to);
        llSubject = findViewById(R.id.ll_subject);
        documentNameHint = findViewById(R.id.txtHintDocumentName);
        emailToHint = findViewById(R.id.txtHintTo);
        emailSubjectHint = findViewById(R.id.txtHintSubject);
    }

    /**
     * Redraws every control from PSSettings. It is called from onCreate, ViewClicks, the dialogs,
     * the lifecycle methods and the preference listener. Each boolean is written back with its
     * current value and saved.
     */
    private void updatePrefUI() {
        Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().useInAppCamera);

        // An empty template shows "Document". Otherwise FormatUtil expands the template with
        // CURRENT_DATE, so the preview stays the same on every redraw.
        if (PSSettings.sharedInstance().defaultDocumentNameTemplate.isEmpty()) {
            documentNameHint.setText("Document");
        } else {
            documentNameHint.setText(FormatUtil.formatDateTimeTemplate(PSSettings.sharedInstance().defaultDocumentNameTemplate, CURRENT_DATE));
        }

        if (PSSettings.sharedInstance().emailTo.isEmpty()) {
            emailToHint.setText("None");
        } else {
            emailToHint.setText(PSSettings.sharedInstance().emailTo);
        }

        if (PSSettings.sharedInstance().emailSubject.isEmpty()) {
            emailSubjectHint.setText("None");
        } else {
            emailSubjectHint.setText(PSSettings.sharedInstance().emailSubject);
        }

        if (PSSettings.sharedInstance().useInAppCamera) {
            imgAppCameraOn.setVisibility(View.VISIBLE);
            imgAppCameraOff.setVisibility(View.GONE);
        } else {
            imgAppCameraOn.setVisibility(View.GONE);
            imgAppCameraOff.setVisibility(View.VISIBLE);
        }


        // imageQuality must be a decimal string within the entry range, for example "1" selects
        // medium. Integer.parseInt throws NumberFormatException on null or non-numeric text.
        int imagequality = Integer.parseInt(PSSettings.sharedInstance().imageQuality);
        imageQualitySpinner.setSelection(imagequality);


        // Writing back the value just read and saving keeps what is shown and what is stored the
        // same for each flag.
        if (PSSettings.sharedInstance().autoSaveScanToGallery) {
            imgAutoSaveOn.setVisibility(View.VISIBLE);
            imgAutoSaveOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSaveScanToGallery = true;
            PSSettings.sharedInstance().save();
        } else {
            imgAutoSaveOff.setVisibility(View.VISIBLE);
            imgAutoSaveOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSaveScanToGallery = false;
            PSSettings.sharedInstance().save();
        }


        if (PSSettings.sharedInstance().autoSyncEnabled) {
            imgAutoSyncOn.setVisibility(View.VISIBLE);
            imgAutoSyncOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncEnabled = true;
            PSSettings.sharedInstance().save();
        } else {
            imgAutoSyncOff.setVisibility(View.VISIBLE);
            imgAutoSyncOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncEnabled = false;
            PSSettings.sharedInstance().save();
        }

        if (PSSettings.sharedInstance().autoSyncWifiOnly) {
            imgSyncWifiOn.setVisibility(View.VISIBLE);
            imgSyncWifiOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncWifiOnly = true;
            PSSettings.sharedInstance().save();
        } else {
            imgSyncWifiOff.setVisibility(View.VISIBLE);
            imgSyncWifiOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncWifiOnly = false;
            PSSettings.sharedInstance().save();
        }


        if (PSSettings.sharedInstance().dataUsageWarning) {
            imgSyncNetworkOn.setVisibility(View.VISIBLE);
            imgSyncNetworkOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().dataUsageWarning = true;
            PSSettings.sharedInstance().save();
        } else {
            imgSyncNetworkOff.setVisibility(View.VISIBLE);
            imgSyncNetworkOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().dataUsageWarning = false;
            PSSettings.sharedInstance().save();
        }

        // Both values must be decimal strings: orientation in 0..2 and content mode in 0..1,
        // matching the positions their listeners store.
        int documentOrientation = Integer.parseInt(PSSettings.sharedInstance().defaultPageOrientation);
        pageOrientationSpinner.setSelection(documentOrientation);


        int documentContentMode = Integer.parseInt(PSSettings.sharedInstance().defaultPageContentMode);
        pageContentModeSpinner.setSelection(documentContentMode);

    }

    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty covers both null and "", so null input returns false instead of
        // reaching the matcher. Each address between the ';' separators is checked.
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        // The limit of -1 keeps trailing empty pieces, so a stray trailing separator is checked
        // instead of dropped.
        for (String address : target.toString().split(";", -1)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Entry point used by the email dialogs after they store a value; it simply redraws every
     * control.
     */
    public void refreshUi(){
        updatePrefUI();
    }


    /**
     * Receives only the image quality spinner's selections; the other spinners have their own
     * listeners.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.e("qposition", "onItemSelected: " + position);

        PSSettings.sharedInstance().imageQuality = String.valueOf(position);
        Log.e("qposition", "onItemSelected: " + PSSettings.sharedInstance().imageQuality);
        PSSettings.sharedInstance().save();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Stops listening while another screen is in front. Changes made then are picked up by the
     * redraw in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences pref = getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(this);
        updatePrefUI();
    }

    /**
     * Listens only while the screen is in front, so a change to any settings key redraws it. The
     * redraw here also catches changes saved while this screen was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(this);
        updatePrefUI();
    }

    /**
     * Unregisters again. Unregistering a listener that is not registered is allowed by
     * SharedPreferences.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences pref = getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(this);
        updatePrefUI();
    }

    /**
     * Called for each changed key in the settings file. It redraws the screen, then logs an
     * analytics event whose parameter is the key, "_" and the new value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        updatePrefUI();

        // The value is read as a string first. A boolean key makes getString throw
        // ClassCastException, so it is re-read as a boolean, giving "<key>_true" or "<key>_false".
        // Any other exception leaves the value empty.
        String value = "";
        try {
            value = value + pref.getString(key, "");
        } catch (Exception exc) {
            if (exc instanceof ClassCastException) {
                value = value + pref.getBoolean(key, false);
            }
        }
        // A failure in the analytics call is caught and printed, so reporting cannot interrupt the
        // settings screen.
        try {
            PSAnalytics.logEventParam("settings", "change", key + "_" + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
