/*
 * Gathers app-wide constants, option enums and static UI helpers for scanning, storing and sharing
 * document pages. Several statics are built while the class initializes, from the application
 * context: the store URL, the display name, and note and OCR icons whose "done" copies are tinted
 * with the accent colour. The string-keyed enums override toString to give short keys. Each toast
 * helper moves to the UI thread and shows either a styled toast or a plain fallback, depending on
 * VersionUtil.isSupportToast. PSExceptionDialog counts errors in PSSettings before showing a
 * report dialog that ends in a success toast.
 */
package com.elvotia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UnitUtil;
import com.elvotia.app.util.VersionUtil;
import com.syrivo.document.scanner.R;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class PSGlobal {

    /**
     * toString returns the short key, so PageAdjustViewSelectModeUserAdjustableRect prints as
     * "adjust". name() and valueOf still use the constant identifier, so valueOf cannot turn a key
     * back into a constant.
     */
    public enum PageAdjustViewSelectMode {
        PageAdjustViewSelectModeFixToFitImage("full"), // show full view image, not allow user to adjust document content rectangle.
        PageAdjustViewSelectModeUserAdjustableRect("adjust"); // allow user to adjust document content rectangle.

        private final String name;

        PageAdjustViewSelectMode(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }


    // Camera Setting
    public enum PSCameraFlashType {
        kPSCameraFlashTypeOff,
        kPSCameraFlashTypeAuto,
        kPSCameraFlashTypeOn,
        kPSCameraFlashTypeTorch,
    }

    public enum PSCameraShotType {
        kPSCameraShotTypeSingle,
        kPSCameraShotTypeMulti
    }

    public static enum PSCameraTorchType {
        kPSCameraTorchTypeOff,
        kPSCameraTorchTypeOn,
    }

    // Scan Setting
    public enum PSImageQuality {
        kImageQualityHigh,
        kImageQualityMedium,
    }

    public enum PSImageType {
        PSImageTypePhotoImage,
        PSImageTypeDocumentImage
    }

    public enum PSItemStatus {        // status of item, used to mark either item is in trash bin or not
        kStatusNormal,
        kStatusTrash
    }

    // item layout mode in a folder view.
    public enum PSLayoutType {
        kListView,
        kGridView
    }

    /**
     * With no override, toString gives the constant name, so these print as "JPG" and "PNG".
     */
    public static enum PSPageFileType {
        JPG,
        PNG
    }


    public static enum PSShareType {
        kPSShareTypeEmailToMySelf,
        kPSShareTypePhotoLibrary,
        kPSShareTypePrint,
        kPSShareTypeSaveToDisk,
        kPSShareTypeIntent
    }

    public static enum PSTrashDocumentSortBy {
        kPSTrasdDocumentSortByDateDeleteASC,
        kPSTrasdDocumentSortByDateDeleteDESC
    }

    // Play Store page of this app
    public static final String PS_ANDROID_MARKET_URL = "http://play.google.com/store/apps/details?id="+MainApplication.Companion.getAppContext().getPackageName();

    // default settings date: 22.03.1999 13:06:07
    public static Date dateSettingsDefault = new Date();

    static {
        // The pattern uses a fixed English locale, so the parse does not depend on the device
        // locale. If parsing throws, the stack trace is printed and dateSettingsDefault keeps the
        // value from its initializer, which is the time this class was loaded.
        try {
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            dateSettingsDefault = simpleDateFormat.parse("22.03.1999 13:06:07");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // storage name
    public static final String PS_ROOT_BACKUP_FOLDER = "app_data";
    /**
     * The sync folder name, the gallery folder name and the backup prefix all derive from this
     * value, so changing it renames all three.
     */
    public static final String PS_APP_STORAGE_FOLDER_NAME = "ClearScanner";
    public static final String PS_SYNC_FOLDER_NAME = PS_APP_STORAGE_FOLDER_NAME+ "Data";
    public static final String PS_SAVE_GALLERY_FOLDER_NAME = PS_APP_STORAGE_FOLDER_NAME;
    public static final String PS_PDF_ORIGINAL_IMAG_FILENAMEE = "none.jpg";

    public static final String PS_APP_BACKUP_PREFIX = PS_APP_STORAGE_FOLDER_NAME;
    public static final String PS_APP_BACKUP_SUFFIX = ".cl-bak";
    
    public static final String PSORIGINAL_IMAGE_FOLDER_NAME = ".original";
    public static final String PSSHARE_FOLDER_NAME = "share";

    public static final String PS_STORAGE_VERSION = ".version";
    public static final String PSPAGE_RESULT_IMAGE_ETAG_FILENAME = "etag.json";

    /**
     * Like .original and .version above, these names begin with a dot, which hides them under the
     * usual Unix listing convention.
     */
    public static final String PSTEMP_PDF_NAME = ".temp.pdf";
    public static final String PSTEMP_JPG_NAME = ".temp.jpg";
    public static final String PSTEMP_SYNC_JPG = ".temp_sync.jpg";
    public static final String PSTEMP_TXT_NAME = ".temp.txt";
    public static final String PSPAGE_COMPRESS_JPEG_NAME = ".compress_jpeg.jpg";
    public static final String PSPAGE_BACKUP_RESULT_NAME = ".backup_result.jpg";
    public static final String PSPAGE_BACKUP_CROP_NAME = ".backup_crop.jpg";

    public static final String PS_DEFAULT_DOCUMENT_OUTPUT_NAME = "Document";
    public static final String PS_AUTO_SAVE_GALLERY_FOLDER_NAME = "Scan images";

    public static final String PSPAGE_PROCESS_INFO_FILE_NAME = "process.info";
    public static final String PSPAGE_THUMBNAIL_IMAGE_FILE_NAME = "thumbnail.jpg";
    public static final String PSPAGE_RESULT_IMAGE_FILE_NAME = "result.jpg";

    public static final int PS_IMAGE_SIZE_MAX = 100000;

    public static final int PS_MAX_ORIGINAL_THUMBNAIL_SIZE = 480;
    public static final int PS_MAX_RESULT_THUMBNAIL_SIZE = 480;
    public static final int PS_MAX_OCR_PROCESS_RES_SIZE = 4096;

    public static final int PS_PICKER_IMAGE_THUMBNAIL_SIZE = 360;
    public static final int PS_PICKER_ALBUM_THUMBNAIL_SIZE = 480;

    public static final int PAPER_SIZE_A4_ID = 5;
    public static final int PAPER_SIZE_LETTER_ID = 35;


    public static final int PS_JPEG_QUALITY_HIGH = 100;
    public static final int PS_JPEG_QUALITY_MEDIUM = 80;
    public static final int PS_JPEG_QUALITY_ORIGINAL_IMAGE = 80;
    public static final int PS_JPEG_QUALITY_THUMBNAIL_IMAGE = 70;

    public static final int MAX_SHARE_FILE_EXPIRED_MINUTES = 60;
    /**
     * The product is computed in int arithmetic: 100 × 1024 × 1024 = 104,857,600, which fits in an
     * int before widening to long. A further factor of 21 or more would pass Integer.MAX_VALUE
     * before the widening.
     */
    public static final long LOW_STORAGE_SPACE = 100 * 1024 * 1024; // 100MB

    public static final int MAX_PROCESS_IMAGE_WIDTH = 640;
    public static final int MAX_PROCESS_IMAGE_HEIGHT = 640;


    // scan constant
    // white board blue tone color,
    public static int WHITE_BOARD_BLUE_TONE_MIN_BLUE = 120;
    /**
     * These thresholds, the blue minimum just above and the plain white board ones below are
     * public and not final. Any code can change them at runtime, and later readers see the new
     * value.
     */
    public static int WHITE_BOARD_BLUE_TONE_MIN_GREEN = 100;
    public static int WHITE_BOARD_BLUE_TONE_MIN_RED = 60;

    // original white board color
    public static int WHITE_BOARD_MIN_BLUE = 70;
    public static int WHITE_BOARD_MIN_GREEN = 80;
    public static int WHITE_BOARD_MIN_RED = 80;


    /**
     * This is a distance in dp, not pixels. adjustToastPosition converts it with UnitUtil and
     * truncates it to an int pixel offset above the bottom edge.
     */
    public static final float TOAST_GRAVITY_ADJUST = 60.0f;

    /**
     * These initializers, the store URL and PS_APP_DISPLAY_NAME read the application context while
     * PSGlobal initializes. The context must therefore be set before any member of this class is
     * first touched. A null context makes the store URL throw, and class initialization fails.
     */
    public static Drawable DRAWABLE_NOTE = ContextCompat.getDrawable(
            MainApplication.Companion.getAppContext(), R.drawable.ic_note);

    /**
     * The copy comes from the base icon's constant state and is then mutated, so its state is not
     * shared with DRAWABLE_NOTE and the tint below changes only the copy. It must be declared
     * after DRAWABLE_NOTE, because static initializers run in textual order.
     */
    public static Drawable DRAWABLE_NOTE_DONE = DRAWABLE_NOTE.getConstantState().newDrawable().mutate();

    public static Drawable DRAWABLE_OCR = ContextCompat.getDrawable(
            MainApplication.Companion.getAppContext(), R.drawable.ic_ocr);

    /**
     * Same pattern as the note icon: an independent copy of DRAWABLE_OCR that is tinted below.
     */
    public static Drawable DRAWABLE_OCR_DONE = DRAWABLE_OCR.getConstantState().newDrawable().mutate();

    /**
     * This is resolved once when the class loads, so a later locale or configuration change does
     * not update it.
     */
    public static final String PS_APP_DISPLAY_NAME = PSLocalizedString(R.string.app_name);

    // "done" icons are tinted with the accent color
    static {
        // This block runs after the fields above because static initializers execute in textual
        // order. MULTIPLY scales each colour channel of the icon by the accent colour, so white
        // areas take the accent colour and black stays black.
        int accentColor = ContextCompat.getColor(MainApplication.Companion.getAppContext(), R.color.colorAccent);
        DRAWABLE_NOTE_DONE.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        DRAWABLE_OCR_DONE.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * For example, kPSEnhanceTypeLighten.toString() returns "photo" while name() returns
     * "kPSEnhanceTypeLighten", so code that stores or compares the short key must use toString.
     */
    public enum PSEnhanceType {
        kPSEnhanceTypeUndefined("undefined"),
        kPSEnhanceTypeOriginal("original"),
        kPSEnhanceTypeLighten("photo"),
        kPSEnhanceTypeDocumentLevel1("doc"),
        kPSEnhanceTypeDocumentLevel2("clear");

        private final String name;

        PSEnhanceType(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    public enum PSColorType {
        kPSColorTypeColor("color"),
        kPSColorTypeGrayScale("green");


        private final String name;

        PSColorType(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Orders by creation date, update date or name, each in both directions, with toString keys
     * such as "name_desc".
     */
    public enum PSDocumentSortBy {
        kPSDocumentSortByDateCreateASC("date_create_asc"),
        kPSDocumentSortByDateCreateDESC("date_create_desc"),
        kPSDocumentSortByDateUpdateASC("date_update_asc"),
        kPSDocumentSortByDateUpdateDESC("date_update_desc"),
        kPSDocumentSortByNameASC("name_asc"),
        kPSDocumentSortByNameDESC("name_desc");


        private final String name;

        PSDocumentSortBy(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * kPSShareFileTypeTXT ("txt") and kPSShareTypeTEXT ("text") are separate constants with
     * separate keys.
     */
    public static enum PSShareFileType {       // type of share that user can use
        kPSShareFileTypePDF("pdf"),
        kPSShareFileTypeJPG("jpg"),
        kPSShareFileTypeTXT("txt"),
        kPSShareTypeTEXT("text");

        private final String name;

        PSShareFileType(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    public enum PSShareFileSize {       // size output of share pdf & jpg
        kPSShareFileSizeActual("actual"),
        kPSShareFileSizeMedium("medium"),
        kPSShareFileSizeSmall("small"),
        kPSShareFileSizeSmallest("smallest");

        private final String name;

        PSShareFileSize(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }


    public enum PSImagePickerSortBy {          // sort type when open image picker
        kPSImagePickerSortByDateModifiedDESC("date_modified_desc"),
        kPSImagePickerSortByFilenameASC("filename_asc");

        private final String name;

        PSImagePickerSortBy(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    public enum PSDocumentPageOrientation {
        kPSDocumentPageOrientationPortrait("portrait"),
        kPSDocumentPageOrientationLandscape("landscape"),
        kPSDocumentPageOrientationAuto("auto");

        private final String name;

        PSDocumentPageOrientation(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    public enum PSDocumentPageContentMode {    // document content mode
        kPSDocumentPageContentModeAspectFit("aspect_fit"),
        kPSDocumentPageContentModeScaleToFill("scale_to_fill");

        private final String name;

        PSDocumentPageContentMode(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Looks the string up through the application context's resources, so it needs no Activity. An
     * unknown id throws Resources.NotFoundException.
     */
    public static String PSLocalizedString(int resourceID) {
        return MainApplication.Companion.getAppContext().getResources().getString(resourceID);
    }

    /**
     * Every message goes out at error level under one fixed tag, whatever its severity, with
     * "PSLog: " prepended.
     */
    public static void PSLog(String message) {
        Log.e("PRODATA", "PSLog: " + message);
    }

    public static void toastDebug(Context context, String message) {
    }

    /**
     * Needs a non-null Activity, which hosts the dialog and its toast. It can be called from any
     * thread, because the dialog is built inside runOnUiThread.
     */
    public static void PSExceptionDialog(final Activity activity, final PSException e) {
        // The error count is bumped and saved before the dialog appears, so it is kept even if the
        // dialog is never shown or answered.
        PSSettings.sharedInstance().bugCount = PSSettings.sharedInstance().bugCount + 1;
        PSSettings.sharedInstance().save();

        String cause ;
        // The wrapped cause's message wins: a PSException wrapping an IOException with message
        // "disk full" yields "disk full". With no cause, the exception's own message is used. Only
        // the chosen throwable's stack trace is printed.
        Throwable innerException = e.getCause();
        if(innerException != null) {
            cause = innerException.getMessage();
            innerException.printStackTrace();
        } else {
            cause = e.getMessage();
            e.printStackTrace();
        }

        // The app name fills the format argument of the report text, and the cause follows after a
        // blank line. A null message appears as the text "null" through string concatenation.
        final String description = String.format(PSGlobal.PSLocalizedString(R.string.report_error_desc), PSGlobal.PSLocalizedString(R.string.app_name)) + "\n\nCaused by :" + cause;
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it there.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                MaterialDialog alert = new MaterialDialog.Builder(activity)
                        .title(PSGlobal.PSLocalizedString(R.string.report_error_title))
                        .content(description)
                        .positiveText(PSGlobal.PSLocalizedString(R.string.action_submit_report))
                        .negativeText(PSGlobal.PSLocalizedString(R.string.action_close))

                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // new Handler() binds to the looper of the thread running this
                                // callback, the UI thread. It shows the success toast 500 ms after
                                // the positive button is pressed; the negative branch takes no
                                // action.
                                if (which == DialogAction.POSITIVE) {
                                    new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                PSGlobal.toastSuccess(
                                                        activity,
                                                        PSGlobal.PSLocalizedString(
                                                                R.string.message_send_success));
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
     * FLAG_NOT_TOUCHABLE stops the window from receiving touches until PS_ENABLE_USER_INTERACTION
     * clears it. Every call therefore needs a matching enable on the same activity, including on
     * error paths. A null activity is ignored.
     */
    public static void PS_DISABLE_USER_INTERACTION(Activity activity) {
        if (activity != null) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Clearing a flag that was never set has no effect, so an extra enable call changes nothing.
     */
    public static void PS_ENABLE_USER_INTERACTION(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * The toast is centred horizontally and lifted off the bottom edge by TOAST_GRAVITY_ADJUST
     * converted to pixels. Only the styled toasts pass through here.
     */
    public static void adjustToastPosition(Toast toast, Context context) {
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)(UnitUtil.convertDpToPixel(PSGlobal.TOAST_GRAVITY_ADJUST, context)));
    }

    /**
     * Fresco's evictFromCache drops the image for this uri from its memory and disk caches, so the
     * next load reads the source again.
     */
    public static void removeCache(Uri uri) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.evictFromCache(uri);
    }

    /**
     * Each toast helper moves to the UI thread with runOnUiThread, so it can be called from worker
     * threads, and each needs a non-null Activity.
     */
    public static void toastDefault(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When VersionUtil.isSupportToast() is true, a styled FancyToast is shown at the
                // adjusted position. Otherwise ToastCompat shows a plain toast at the default
                // position.
                if (VersionUtil.isSupportToast()) {
                    Toast sToastDefault = FancyToast.makeText(
                            activity,
                            message,
                            Toast.LENGTH_LONG,
                            FancyToast.DEFAULT,
                            false);
                    PSGlobal.adjustToastPosition(sToastDefault, activity);
                    sToastDefault.show();
                } else {
                    ToastCompat.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Same flow as toastDefault, with the SUCCESS style.
     */
    public static void toastSuccess(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VersionUtil.isSupportToast()) {
                    Toast sToastSuccess = FancyToast.makeText(activity, message, Toast.LENGTH_LONG, FancyToast.SUCCESS, false);
                    PSGlobal.adjustToastPosition(sToastSuccess, activity);
                    sToastSuccess.show();

                } else {
                    ToastCompat.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Same flow with the ERROR style, but the fallback uses LENGTH_SHORT, while the styled path
     * and the other helpers use LENGTH_LONG.
     */
    public static void toastError(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VersionUtil.isSupportToast()) {
                    Toast sToastError = FancyToast.makeText(activity, message, Toast.LENGTH_LONG, FancyToast.ERROR, false);
                    PSGlobal.adjustToastPosition(sToastError, activity);
                    sToastError.show();

                } else {
                    ToastCompat.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Same flow with the INFO style and a long duration on both paths.
     */
    public static void toastInfo(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VersionUtil.isSupportToast()) {
                    Toast sToastInfo = FancyToast.makeText(activity, message, Toast.LENGTH_LONG, FancyToast.INFO, false);
                    PSGlobal.adjustToastPosition(sToastInfo, activity);
                    sToastInfo.show();

                } else {
                    ToastCompat.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Same flow with the WARNING style and a long duration on both paths.
     */
    public static void toastWarning(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VersionUtil.isSupportToast()) {
                    Toast sToastWarning = FancyToast.makeText(activity, message, Toast.LENGTH_LONG, FancyToast.WARNING, false);
                    PSGlobal.adjustToastPosition(sToastWarning, activity);
                    sToastWarning.show();

                } else {
                    ToastCompat.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
