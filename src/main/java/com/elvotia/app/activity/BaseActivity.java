/*
 * Supplies subclasses with shared dialog helpers, two reusable progress dialogs and the export
 * flows that turn a ShareObject into shared, saved, gallery or printed files. A user action builds
 * the object through createShareObject, a CSVerifyShareDocumentTask checks it, and ShareActivity
 * is started for a result. onActivityResult then routes the returned object to doShare,
 * doSaveToDocumentTree or doSaveToStorage, each of which runs a write task and reacts in its
 * listener. shareClicked, printClicked and saveToGalleryClicked skip ShareActivity and go straight
 * to doPdf, doPrint or doShareToGallery. Every flow that calls showProgress before starting a task
 * calls dismissProgress first in each task callback, because all flows share one indeterminate
 * dialog that the user cannot cancel.
 */
package com.elvotia.app.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.RemoteConfig;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.task.iolistener.CSVerifyShareDocumentTask;
import com.elvotia.app.task.iolistener.CSWriteToDocumentTreeTask;
import com.elvotia.app.task.iolistener.CSWriteToStorageTask;
import com.elvotia.app.task.ocrfile.OCRTaskListener;
import com.elvotia.app.util.CSMimeType;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.NotEnoughStorageSpaceException;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.VersionUtil;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codechimp.apprater.AppRater;

/**
 * Base activity whose dialog, progress and export helpers are shared by its subclasses; a subclass
 * supplies the document to export by overriding createShareObject.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Holds the elapsedRealtime of the last click that messageDialog accepted. It is one field for
     * the whole activity, so an accepted click in one message dialog also blocks clicks in any
     * other message dialog for the next 1000 ms. It starts at 0, and elapsedRealtime counts from
     * boot, so the first click is normally accepted.
     */
    private long mLastClickTime = 0;

    private final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Created lazily by showProgress and then reused for every later call, so at most one
     * indeterminate progress dialog exists per activity.
     */
    private MaterialDialog indeterminateProgressDialog;
    /**
     * Created lazily by showDeterMinateProgress and reused. updateDeterMinateProgress and both
     * dismissDeterMinateProgress overloads act on this one instance.
     */
    private MaterialDialog determinateProgressDialog;
    Handler baseHandler = new Handler();
    /**
     * Request code for ShareActivity. onActivityResult reads the chosen share type from its result
     * only for this code and only when the result is RESULT_OK.
     */
    public final static int REQUEST_SHARE_ACTIVITY = 599;

    /**
     * doShare starts every file share with this code whatever the file type, and plain OCR text
     * with REQUEST_SHARE_TEXT. Returning with any of these five codes can trigger the rating
     * prompt in onActivityResult.
     */
    public final static int REQUEST_SHARE_PDF = 600;
    public final static int REQUEST_SHARE_JPG = 601;
    public final static int REQUEST_SHARE_TXT = 602;
    public final static int REQUEST_SHARE_TEXT = 603;
    public final static int REQUEST_SEND_EMAIL = 604;

    /**
     * Hook that builds the object to export. It returns null here, yet sendEmailClicked,
     * saveToStorageClicked, shareClicked, printClicked and saveToGalleryClicked all set a field on
     * its result straight away, so a subclass that uses those methods must override it and return
     * a non-null object.
     */
    public ShareObject createShareObject() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Both progress dialogs are dismissed before super.onDestroy so that neither stays
        // attached to the window of an activity that is being destroyed. Each dismiss checks for
        // null and isShowing first, so nothing happens if a dialog was never created.
        dismissProgress();
        dismissDeterMinateProgress();
        super.onDestroy();
    }

    /**
     * Looks for activities that can handle ACTION_VIEW with the PDF MIME type. MATCH_DEFAULT_ONLY
     * limits the query to activities that accept CATEGORY_DEFAULT, which is what startActivity
     * with an implicit intent needs. Returns true when at least one match is found.
     */
    public boolean canDisplayPdf() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(CSMimeType.PDF);
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Shows a dialog with a title, a message and a single positive button. The listener may be
     * null; the export flows pass null when they only need to inform the user. Because no negative
     * button is set, only onPositive can be reached in practice.
     */
    public void messageDialog(String title, String message, int textResButton, final PSDialogListener dialogListener) {

        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(textResButton)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // mis-clicking prevention, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        PSDialogListener listener = dialogListener;

                        if (which == DialogAction.POSITIVE) {
                            if (listener != null) {
                                listener.onPositive();
                            }
                        } else if (which == DialogAction.NEGATIVE) {
                            if (listener != null) {
                                listener.onNegative();
                            }
                        }
                    }
                })
                .show();

    }

    /**
     * Two-button dialog. Unlike messageDialog it has no click debounce, so each button press
     * reaches the listener. A null listener is allowed, and any other DialogAction is ignored.
     */
    public void confirmDialog(String title, String message, String positiveString, String negativeString, final PSDialogListener dialogListener) {

        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(positiveString)
                .negativeText(negativeString)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        PSDialogListener listener = dialogListener;

                        if (which == DialogAction.POSITIVE) {
                            if (listener != null) {
                                listener.onPositive();
                            }
                        } else if (which == DialogAction.NEGATIVE) {
                            if (listener != null) {
                                listener.onNegative();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Turns both resource ids into strings through PSGlobal.PSLocalizedString and then delegates
     * to the string overload.
     */
    public void confirmDialog(final String title, final String message, final int positiveTextRes, final int negativeTextRes, final PSDialogListener listener) {
        confirmDialog(title, message, PSGlobal.PSLocalizedString(positiveTextRes), PSGlobal.PSLocalizedString(negativeTextRes), listener);
    }

    /**
     * Mixed overload: the positive text is passed through as it is, and only the negative resource
     * id is localized.
     */
    public void confirmDialog(final String title, final String message, final String positiveText, final int negativeTextRes, final PSDialogListener listener) {
        confirmDialog(title, message, positiveText, PSGlobal.PSLocalizedString(negativeTextRes), listener);
    }

    /**
     * Asks for the password of a protected PDF. The listener's inputDialog is the dialog, and its
     * input field holds the typed password.
     */
    public void getPdfPassword(String fileName, final PSDialogListener listener) {
        // The dialog is built rather than shown here, so that listener.inputDialog can be assigned
        // before it appears. The button callbacks can then read the password from it. The listener
        // must not be null, because it is dereferenced below. The input is masked as a password,
        // and the false argument disallows empty input. The input callback does nothing; the typed
        // text is read through inputDialog instead.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(fileName)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    }
                })
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (which == DialogAction.POSITIVE) {
                            listener.onPositive();
                        } else if (which == DialogAction.NEGATIVE) {
                            listener.onNegative();
                        }
                    }
                })
                .build();
        listener.inputDialog = dialog;
        dialog.show();
    }

    /**
     * Asks for a new page title, with the current title prefilled and all of it selected, so
     * typing replaces it. Empty input is allowed here, so a non-empty title can be cleared to "".
     * onSuccess receives the trimmed String only when it differs from the old title. Example: old
     * "Receipt" and input "  Receipt " trim to equal values, so no callback runs.
     */
    public void changePageTitle(final Page page, final PSBaseListener listener) {
        final String oldTitle = page.title;

        new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.PAGE_TITLE))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, oldTitle, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String newTitle = input.toString().trim();
                        if (newTitle.equals(oldTitle)) {

                        } else {
                            listener.onSuccess(newTitle);
                        }
                    }
                }).show().getInputEditText().setSelectAllOnFocus(true);
    }

    /**
     * Like changePageTitle, but empty input is disallowed, and the trimmed text is also checked.
     * Input made only of spaces trims to "" and is dropped, just like an unchanged title. Only a
     * different, non-empty title reaches onSuccess, as a String. onError and onCancel are never
     * called from here.
     */
    public void renameDocument(final DocumentModel documentModel, final PSBaseListener listener) {
        final String oldTitle = documentModel.documentTitle;

        new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.RENAME_DOCUMENT))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, oldTitle, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String newTitle = input.toString().trim();

                        if (newTitle.length() == 0) {

                        } else if (newTitle.equals(oldTitle)) {

                        } else {
                            listener.onSuccess(newTitle);
                        }
                    }
                }).show().getInputEditText().setSelectAllOnFocus(true);
    }

    /**
     * Looks up the display name of the saved OCR language code in two resource arrays that must
     * keep the same order and length: the code at index i in latinlangcode names the title at
     * index i in latinlangtitle. An unknown code gives index -1, so the progress text is shown
     * with an empty language name.
     */
    public void doOCR(final List<Page> pages, final PSBaseListener listener) {
        final String[] lstLanguage = getResources().getStringArray(R.array.latinlangtitle);
        String[] lstCode = getResources().getStringArray(R.array.latinlangcode);
        List<String> list = Arrays.asList(lstCode);
        int index = list.indexOf(PSSettings.sharedInstance().ocrLanguage);
        String language = "";
        if (index >= 0) {
            language = lstLanguage[index];
        }


        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + " " + language + "...");

        // Both callbacks dismiss the progress dialog before notifying the caller. On success,
        // onSuccess receives the same pages list that was passed in, not a new list.
        OCRTaskListener taskListener = new OCRTaskListener(pages, new OCRTaskListener.OCRTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                listener.onError(exception);
            }

            @Override
            public void onSucceed() {
                dismissProgress();

                listener.onSuccess(pages);
            }
        });
        taskListener.go();
    }

    /**
     * Single-choice list that closes on any selection or on the negative button. Returning true
     * from onSelection accepts the choice, and the listener receives its zero-based index. Only
     * onPositive is called; the negative button just closes the dialog.
     */
    public void autoDismissChoiceDialog(String title, String[] itemTitleList, int selectedIndex, int textResButton, final PSChoiceDialogListener listener) {
        MaterialDialog.Builder choiceDialog =  new MaterialDialog.Builder(this)
                .title(title)
                .items(itemTitleList)
                .autoDismiss(true)
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        listener.onPositive(which);
                    return true;
            }
        })
                .negativeText(textResButton);
        choiceDialog.show();
    }

    /**
     * Same list with a positive button and the default auto-dismiss. The listener receives the
     * chosen index through onPositive; onNegative is never called from here.
     */
    public void choiceDialog(String title, String[] itemTitleList, int selectedIndex, int textResButton, final PSChoiceDialogListener listener) {
        MaterialDialog.Builder choiceDialog = new MaterialDialog.Builder(this)
                .title(title)
                .items(itemTitleList)
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        listener.onPositive(which);
                        return true;
                    }
                })
                .positiveText(textResButton);
        choiceDialog.show();
    }

    /**
     * Marks the object as an email-to-myself share and then goes through verification and
     * ShareActivity. The email intent itself is prepared later, in doShare.
     */
    public void sendEmailClicked() {
        final ShareObject shareObject = createShareObject();
        shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;

        startShareActivity(shareObject);
    }

    /**
     * Marks the object as a save-to-disk share. ShareActivity runs first, and onActivityResult
     * then picks doSaveToDocumentTree or doSaveToStorage.
     */
    public void saveToStorageClicked() {

        final ShareObject shareObject = createShareObject();
        shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeSaveToDisk;

        startShareActivity(shareObject);


    }

    /**
     * Takes the direct route: no verification and no ShareActivity. The object goes straight to
     * doPdf, which forces the PDF type. A PSException thrown from doPdf is only printed; the user
     * sees no dialog for it.
     */
    public void shareClicked() {

        final ShareObject shareObject = createShareObject();
        shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeIntent;

        Log.e("Share", "shareClicked: " + shareObject );
        try {
            doPdf(shareObject);
        } catch (PSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onActivityResult after ShareActivity has attached the share intent. It first
     * adjusts the intent for the share type, then either writes files and attaches them as
     * streams, or attaches the OCR text. Any other file type leaves the intent unsent.
     */
    public void doShare(final ShareObject shareObject) {

        Log.e("pdfscan", "doShare: Share ==> " + PSGlobal.PSShareType.kPSShareTypeIntent);
        Log.e("pdfscan", "doShare: Share1==> " + PSGlobal.PSShareType.kPSShareTypeEmailToMySelf);
        Log.e("pdfscan", "doShare: Share type ==> " + shareObject.shareType);
        Log.e("pdfscan", "doShare: Share file type ==> " + shareObject.shareFileType);
        Log.e("pdfscan", "doShare: Share intent  ==> " + shareObject.shareIntent);

        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
            Log.e("pdfscan", "doShare: share intent ==> " +  shareObject.shareIntent);
            // Failures while preparing a generic share intent are only logged, and the share goes
            // on with the intent unchanged.
            try {
                ExportUtil.checkForePrepareIntentForEmail(shareObject.shareIntent);
            } catch (Exception e) {
                Log.e("pdfscan", "doShare: exception ===> " + e.getMessage());
            }
        } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
            ExportUtil.fixIntentForEmail(shareObject.shareIntent);
            ExportUtil.prepareIntentForEmail(shareObject.shareIntent);
        }

        if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF ||
                shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG ||
                shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
            // Each share writes into its own new temp folder, named from the current time in
            // milliseconds, and the folder is stored on the object.
            final File folder = FileUtil.createTempShareFolder(new Date().getTime() + "");
            shareObject.tempShareFolder = folder;

            showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

            PSAnalytics.putEventParam("share", "file_size", shareObject.shareFileSize.toString());

            CSWriteToStorageTask writeTask = new CSWriteToStorageTask(shareObject, folder, new CSWriteToStorageTask.PSWriteToStorageTaskListenner() {
                @Override
                public void onFailed(PSException exception) {
                    dismissProgress();

                    if (exception instanceof NotEnoughStorageSpaceException) {
                        messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                                PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                                android.R.string.ok, null);
                    } else {
                        PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                    }
                    PSAnalytics.logEventParam("share", "write", "failed_" + shareObject.shareFileType.toString());


                }

                @Override
                public void onSucceed(ArrayList<File> files) {
                    dismissProgress();

                    // A single URI goes into EXTRA_STREAM as one Parcelable; any other count,
                    // including zero, goes in as an ArrayList.
                    ArrayList<Uri> uriList = FileUtil.toShareUriList(files, shareObject.shareIntent);
                    if (uriList.size() == 1) {
                        shareObject.shareIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                    } else {
                        shareObject.shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    }

                    // The subject check uses only the first written file's name and runs only for
                    // generic intent shares, not for email-to-myself.
                    if (files.size() > 0) {
                        String fileName = files.get(0).getName();
                        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
                            ExportUtil.checkForeForAppNeedShareSubject(shareObject.shareIntent, fileName);
                        }
                    }
                    startActivityForResult(shareObject.shareIntent, REQUEST_SHARE_PDF);

                    PSAnalytics.logEventParam("share", "write", "succeed_" + shareObject.shareFileType.toString());

                }
            });
            writeTask.go();
        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareTypeTEXT) {
            shareObject.shareIntent.putExtra(Intent.EXTRA_TEXT, shareObject.getAllOCRText());
            startActivityForResult(shareObject.shareIntent, REQUEST_SHARE_TEXT);

            PSAnalytics.logEventParam("share_text", "what", "ocr_all");
        }
    }

    /**
     * Forces full-size JPG output with no overwriting and writes it into the gallery folder, which
     * is created with its parents if missing. On success, ExportUtil registers the files with the
     * gallery before the user is told.
     */
    public void doShareToGallery(final ShareObject shareObject) {
        final File folder = FileUtil.pathForSaveToGallery();
        if (folder.exists() == false) {
            folder.mkdirs();
        }
        shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypeJPG;
        shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        shareObject.overwriteExistingFile = false;

        showProgress("", PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY));

        CSWriteToStorageTask writeTask = new CSWriteToStorageTask(shareObject, folder, new CSWriteToStorageTask.PSWriteToStorageTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();


                if (exception instanceof NotEnoughStorageSpaceException) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                            android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }
                PSAnalytics.logEventParam("save_to_gallery", "write", "failed");

            }

            @Override
            public void onSucceed(ArrayList<File> files) {
                dismissProgress();

                ExportUtil.addImagesGallery(BaseActivity.this, files, new PSBaseDoneListener() {
                    @Override
                    public void onDone(Object object) {

                        // The toast and the analytics call are posted to the main thread, so they
                        // work whichever thread ExportUtil calls onDone on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A document with exactly one page gets the singular message; any
                                // other page count gets the plural one.
                                if (shareObject.allPageCount() == 1) {
                                    PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.PAGE_SAVE_TO_GALLERY));
                                } else {
                                    PSGlobal.toastSuccess(BaseActivity.this, String.format(PSGlobal.PSLocalizedString(R.string.PAGES_SAVE_TO_GALLERY)));
                                }
                                PSAnalytics.logEventParam("save_to_gallery", "write", "succeed");

                            }
                        });
                    }
                });
            }
        });
        writeTask.go();
    }

    /**
     * Forces the PDF type and writes into a new temp folder, then shares every PDF it wrote
     * through the system chooser (one as ACTION_SEND, several as ACTION_SEND_MULTIPLE). This
     * path skips ShareActivity, so doShare's intent preparation does not run.
     */
    public void doPdf(final ShareObject shareObject) throws PSException {

        // The caller's object is changed: it gets a new temp folder, and its file type is set to
        // PDF whatever it was before.
        final File folder = FileUtil.createTempShareFolder(new Date().getTime() + "");
        shareObject.tempShareFolder = folder;
        shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;

            showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        CSWriteToStorageTask writeTask = new CSWriteToStorageTask(shareObject, folder, new CSWriteToStorageTask.PSWriteToStorageTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();

                if (exception instanceof NotEnoughStorageSpaceException) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                            android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }
            }

            @Override
            public void onSucceed(ArrayList<File> files) {
                dismissProgress();
                Log.e("Share", "onSucceed: folder ==> " + shareObject.tempShareFolder + "/");
                Log.e("Share", "onSucceed: folder ==> " + shareObject.shareFileType );
                Log.e("Share", "onSucceed: folder ==> " + shareObject.shareFileType);
                // Every written file is shared: one as ACTION_SEND, several as ACTION_SEND_MULTIPLE.
                // The authority is the package name plus ".provider". It must match the
                // FileProvider declared in the manifest, and the file must lie under one of that
                // provider's configured paths.
                ArrayList<Uri> uris = FileUtil.toShareUriList(files, null);
                // The receiving app gets read permission on the content URIs, and the MIME type is
                // fixed to PDF to match the forced file type.
                Intent intent = new Intent().setType("application/pdf")
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (uris.size() == 1) {
                    intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                // The share intent is started only when a file was written.
                if (!uris.isEmpty()) {
                    startActivity(Intent.createChooser(intent,"Share via"));
                }




            }
        });
        writeTask.go();
    }

    /**
     * Writes straight into the folder path saved in settings, which is created with its parents if
     * it does not exist. This path runs when onActivityResult finds that the document-tree API is
     * not supported.
     */
    public void doSaveToStorage(final ShareObject shareObject) {
        final File folder = new File(PSSettings.sharedInstance().pathForSaveToStorageFolder);
        if (folder.exists() == false) {
            folder.mkdirs();
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        PSAnalytics.putEventParam("save_to_storage", "file_size", shareObject.shareFileSize.toString());

        CSWriteToStorageTask writeTask = new CSWriteToStorageTask(shareObject, folder, new CSWriteToStorageTask.PSWriteToStorageTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();

                if (exception instanceof NotEnoughStorageSpaceException) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                            android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }

                PSAnalytics.logEventParam("save_to_storage", "write", "failed_" + shareObject.shareFileType.toString());


            }

            @Override
            public void onSucceed(ArrayList<File> files) {
                dismissProgress();
                PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));

                // The rating prompt is offered only when the bug counter is zero. The same rule
                // guards it in doSaveToDocumentTree and onActivityResult.
                if (PSSettings.sharedInstance().bugCount == 0) {
                    AppRater.app_launched(BaseActivity.this);
                }
                boolean Display_ads = RemoteConfig.sharedInstance().ads_display_on_share_done;

                PSAnalytics.logEventParam("save_to_storage", "write", "succeed_" + shareObject.shareFileType.toString());

            }
        });
        writeTask.go();

    }

    /**
     * The saved location is either a file URL or a tree URI. A value that URLUtil recognizes as a
     * file URL is opened as a plain File from its path; anything else is opened through
     * DocumentFile.fromTreeUri. The write task then writes through that DocumentFile, and its
     * success callback carries no file list.
     */
    public void doSaveToDocumentTree(final ShareObject shareObject) {

        String fileUrlOrTreeUrlForSaveToStorage = PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage;
        final Uri fileOrTreeUrl = Uri.parse(fileUrlOrTreeUrlForSaveToStorage);

        DocumentFile dir = null;
        if (URLUtil.isFileUrl(fileUrlOrTreeUrlForSaveToStorage)) {
            final File folder = new File(fileOrTreeUrl.getPath());
            dir = DocumentFile.fromFile(folder);
        } else {
            dir = DocumentFile.fromTreeUri(this, fileOrTreeUrl);
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        PSAnalytics.putEventParam("save_to_document_tree", "file_size", shareObject.shareFileSize.toString());

        CSWriteToDocumentTreeTask writeTask = new CSWriteToDocumentTreeTask(shareObject, dir, new CSWriteToDocumentTreeTask.PSWriteToDocumentTreeTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();

                if (exception instanceof NotEnoughStorageSpaceException) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                            android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }

                PSAnalytics.logEventParam("save_to_document_tree", "write", "failed_" + shareObject.shareFileType.toString());

            }

            @Override
            public void onSucceed() {
                dismissProgress();


                PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));

                if (PSSettings.sharedInstance().bugCount == 0) {
                    AppRater.app_launched(BaseActivity.this);
                }
                PSAnalytics.logEventParam("save_to_document_tree", "write", "succeed_" + shareObject.shareFileType.toString());

            }
        });
        writeTask.go();
    }


    /**
     * Needs a network connection. Without one it shows an error toast and returns before creating
     * a folder or showing progress. Otherwise it writes a PDF into a new temp folder and prints
     * only the first written file.
     */
    public void doPrint(final ShareObject shareObject) throws PSException {
        if (!NetworkUtil.isNetworkAvailable()) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
            return;
        }

        final File folder = FileUtil.createTempShareFolder(new Date().getTime() + "");
        shareObject.tempShareFolder = folder;
        shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        CSWriteToStorageTask writeTask = new CSWriteToStorageTask(shareObject, folder, new CSWriteToStorageTask.PSWriteToStorageTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();

                if (exception instanceof NotEnoughStorageSpaceException) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                            android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }
                PSAnalytics.logEventParam("print", "write", "failed");


            }

            @Override
            public void onSucceed(ArrayList<File> files) {
                dismissProgress();
                pdfPrint(files.get(0));


                PSAnalytics.logEventParam("print", "write", "succeed");

            }
        });
        writeTask.go();
    }

    /**
     * Prints at actual size. The verify task runs first, and a non-empty reason string stops the
     * flow with a message dialog. Exceptions, both from the verify task and from doPrint, are
     * shown as error toasts.
     */
    public void printClicked() {

        final ShareObject shareObject = createShareObject();
        shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;

        showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));

        CSVerifyShareDocumentTask task = new CSVerifyShareDocumentTask(shareObject, new CSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();

                PSGlobal.toastError(BaseActivity.this, exception.getMessage());
            }

            @Override
            public void onSucceed(String cannotShareDocumentReason) {
                dismissProgress();

                if (!StringUtil.isEmpty(cannotShareDocumentReason)) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.export_failed), cannotShareDocumentReason, android.R.string.ok, null);
                    return;
                }

                try {
                    doPrint(shareObject);
                } catch (PSException e) {
                    PSGlobal.toastError(BaseActivity.this, e.getMessage());
                }
            }
        });
        task.go();
    }

    /**
     * Asks for confirmation first, and only the positive answer builds, verifies and saves the
     * object. No progress dialog is shown during verification. The dismissProgress calls below
     * still do no harm, because dismissProgress does nothing when no dialog is showing.
     */
    public void saveToGalleryClicked() {
        confirmDialog(null, PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY), android.R.string.yes, android.R.string.no, new PSDialogListener() {
            @Override
            public void onPositive() {
                final ShareObject shareObject = createShareObject();
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;

                CSVerifyShareDocumentTask task = new CSVerifyShareDocumentTask(shareObject, new CSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {
                    @Override
                    public void onFailed(PSException exception) {
                        dismissProgress();

                        errorDialog(PSGlobal.PSLocalizedString(R.string.export_failed), exception, null);
                    }

                    @Override
                    public void onSucceed(final String cannotShareDocumentReason) {
                        dismissProgress();

                        if (!StringUtil.isEmpty(cannotShareDocumentReason)) {
                            messageDialog(PSGlobal.PSLocalizedString(R.string.export_failed), cannotShareDocumentReason, android.R.string.ok, null);
                            return;
                        }

                        doShareToGallery(shareObject);
                    }
                });
                task.go();
            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * Prefers the message of the exception's cause and falls back to the exception's own message,
     * then prints the matching stack trace. The exception must not be null. The dialog is built
     * inside runOnUiThread, so this method can be called from a task callback on any thread.
     */
    public void errorDialog(final String title, final Exception exception, final PSDialogListener listener) {

        Throwable cause = exception.getCause();
        String message = "";
        if (cause != null) {
            message = cause.getMessage();
            cause.printStackTrace();
        } else {
            message = exception.getMessage();
            exception.printStackTrace();
        }

        final String content = "Caused by :" + message;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(BaseActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(PSGlobal.PSLocalizedString(R.string.action_submit_report))
                        .negativeText(PSGlobal.PSLocalizedString(R.string.action_close))
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                if (which == DialogAction.POSITIVE) {

                                    // The positive button only posts a success toast 500 ms later
                                    // on a new Handler; the negative button just closes the
                                    // dialog.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.message_send_success));
                                        }
                                    }, 500);


                                } else if (which == DialogAction.NEGATIVE) {

                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Checks for null and isShowing first, so it can be called when nothing is showing; it then
     * does nothing.
     */
    public void dismissProgress() {
        if (indeterminateProgressDialog != null && indeterminateProgressDialog.isShowing()) {
            indeterminateProgressDialog.dismiss();
        }
    }

    /**
     * Reuses one dialog that cannot be closed with the back key or an outside touch, so only
     * dismissProgress closes it. A second call while the dialog is showing just replaces the title
     * and message.
     */
    public void showProgress(String title, String message) {
        if (indeterminateProgressDialog == null) {
            indeterminateProgressDialog = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .build();
            indeterminateProgressDialog.setCancelable(false);
            indeterminateProgressDialog.setCanceledOnTouchOutside(false);
        }
        indeterminateProgressDialog.setTitle(title);
        indeterminateProgressDialog.setContent(message);
        indeterminateProgressDialog.show();
    }

    public void dismissDeterMinateProgress() {
        if (determinateProgressDialog != null && determinateProgressDialog.isShowing()) {
            determinateProgressDialog.dismiss();
        }
    }

    /**
     * The delay is in milliseconds. Zero dismisses at once; any other value posts the dismissal on
     * a new Handler, which needs a Looper on the calling thread.
     */
    public void dismissDeterMinateProgress(final int delay) {

        if (delay == 0) {
            dismissDeterMinateProgress();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDeterMinateProgress();

                }
            }, delay);
        }

    }

    /**
     * The title is applied only when the dialog is first built, so later calls cannot change it.
     * The message, progress and max are set on every call. Example: progress 3 with max 10 shows
     * the bar at 3 of 10.
     */
    public void showDeterMinateProgress(String title, String message, int progress, int max) {
        if (determinateProgressDialog == null) {
            determinateProgressDialog = new MaterialDialog.Builder(BaseActivity.this)
                    .progress(false, max, true)
                    .title(title)
                    .build();
            determinateProgressDialog.setCancelable(false);
            determinateProgressDialog.setCanceledOnTouchOutside(false);
        }
        determinateProgressDialog.setContent(message);
        determinateProgressDialog.setProgress(progress);
        determinateProgressDialog.setMaxProgress(max);
        determinateProgressDialog.show();
    }

    /**
     * Ignored unless the determinate dialog exists and is showing, so updates sent before
     * showDeterMinateProgress or after a dismiss are dropped.
     */
    public void updateDeterMinateProgress(String message, int progress) {
        if (determinateProgressDialog != null && determinateProgressDialog.isShowing()) {
            determinateProgressDialog.setContent(message);
            determinateProgressDialog.setProgress(progress);
        }
    }

    /**
     * Verifies the object, then starts ShareActivity for a result. The object is put inside a
     * Bundle under "bundle". ShareActivity must send back "shareObject" and "shareIntent" extras,
     * because onActivityResult reads exactly those keys.
     */
    public void startShareActivity(final ShareObject shareObject) {

        showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));

        CSVerifyShareDocumentTask task = new CSVerifyShareDocumentTask(shareObject, new CSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                dismissProgress();

                errorDialog(PSGlobal.PSLocalizedString(R.string.export_failed), exception, null);
            }

            @Override
            public void onSucceed(final String canNotsharedDocumentReason) {
                dismissProgress();

                if (!StringUtil.isEmpty(canNotsharedDocumentReason)) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.export_failed), canNotsharedDocumentReason, android.R.string.ok, null);
                } else {
                    Intent intent = new Intent(BaseActivity.this, ShareActivity.class);

                    Bundle b = new Bundle();
                    b.putParcelable("shareObject", shareObject);
                    intent.putExtra("bundle", b);

                    startActivityForResult(intent, REQUEST_SHARE_ACTIVITY);
                }

            }
        });
        task.go();
    }

    /**
     * The rating prompt runs after any of the five share request codes while the bug counter is
     * zero, whatever the result code. A ShareActivity result is routed only when it is RESULT_OK,
     * and then data must not be null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_SHARE_PDF || requestCode == REQUEST_SHARE_JPG || requestCode == REQUEST_SHARE_TXT || requestCode == REQUEST_SHARE_TEXT || requestCode == REQUEST_SEND_EMAIL)
                && PSSettings.sharedInstance().bugCount == 0) {
            AppRater.app_launched(this);
        }

        if (requestCode == REQUEST_SHARE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                Log.e(TAG, "onActivityResult:  PDF STORAGE ");
                ShareObject shareObject = data.getParcelableExtra("shareObject");
                Intent shareIntent = data.getParcelableExtra("shareIntent");

                // The intent arrives as its own extra and is attached here, because doShare reads
                // it from shareObject.shareIntent.
                shareObject.shareIntent = shareIntent;

                // Generic and email-to-myself shares go to doShare. Save-to-disk uses the document
                // tree where VersionUtil says it is supported, and direct file storage otherwise.
                // Any other share type is ignored.
                if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent ||
                        shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
                    doShare(shareObject);
                } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {

                    if (VersionUtil.isSupportActionOpenDocumentTree()) {
                        doSaveToDocumentTree(shareObject);
                    } else {
                        doSaveToStorage(shareObject);
                    }
                }
            }
        }
    }

    /**
     * Entry point for printing a finished PDF; it hands the file to the print adapter below.
     */
    public void pdfPrint(File file) {
        printAPI19(file);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printAPI19(final File file) {
        // The job name is the app name followed by the localized word for document. Passing null
        // attributes lets the print framework use its default settings.
        final PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(org.opencv.R.string.app_name) + " " + PSGlobal.PSLocalizedString(R.string.DOCUMENT);

        PrintDocumentAdapter docAdapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                // A cancelled layout is reported as cancelled. Otherwise the document is named
                // after the file without its extension, and no page count is set. Passing true
                // says the content changed, which makes the framework call onWrite.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                } else {
                    PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(StringUtil.getFileNameWithOutExtention(file))
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
                    PrintDocumentInfo info = builder.build();
                    callback.onLayoutFinished(info, true);
                }
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

                // Copies the whole PDF into the print destination in 1024-byte chunks, whatever
                // page ranges were requested, and then reports ALL_PAGES. read returns -1 at the
                // end of the file, which ends the loop.
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(file);
                    out = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    // On any failure the user sees an exception dialog, and the framework is told
                    // the write failed along with the exception message.
                    PSGlobal.PSExceptionDialog(BaseActivity.this, new PSException(e));
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    // Both streams are closed here on success and on failure alike. A failure
                    // while closing is only printed.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }

        };

        printManager.print(jobName, docAdapter, null);
    }

    /**
     * onPositive receives the zero-based index of the chosen item.
     */
    public interface PSChoiceDialogListener {
        void onNegative();

        void onPositive(int selectedIndex);
    }

    /**
     * An abstract class rather than an interface, so that it can carry the inputDialog field that
     * getPdfPassword fills in.
     */
    public static abstract class PSDialogListener {
        /**
         * Set by getPdfPassword: its input field holds the typed password.
         */
        public MaterialDialog inputDialog;

        public abstract void onNegative();

        public abstract void onPositive();
    }

    /**
     * The type passed to onSuccess depends on the caller: changePageTitle and renameDocument pass
     * the new title as a String, and doOCR passes the processed List of Page. onError is called
     * only from doOCR in this class.
     */
    public interface PSBaseListener {
        void onSuccess(Object object);

        void onError(PSException exception);

        void onCancel();
    }

    /**
     * Completion callback used when ExportUtil.addImagesGallery finishes; doShareToGallery moves
     * its handling onto the main thread.
     */
    public interface PSBaseDoneListener {
        void onDone(Object object);
    }
}
