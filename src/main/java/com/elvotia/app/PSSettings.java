/*
 * Keeps the app's user settings in one process-wide object whose public fields mirror entries in a
 * single SharedPreferences file. The one instance is built lazily; building it first fills every
 * field with a default, then overlays any stored values, then writes the merged result back, so
 * every known key exists after the first run. Callers read or change the fields directly and call
 * save() to persist them. Enum settings are stored as ordinals, some numeric settings as decimal
 * strings, and the recent-share list as Gson JSON. Loading also moves older document-name keys
 * into the single template key.
 */
package com.elvotia.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvotia.app.model.Launcher;
import com.elvotia.app.model.TemplatePatternModel;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.StringUtil;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

public class PSSettings {

	public static final String PS_SETTINGS_PREF_NAME = "settings_prefs";

	public static final String KEY_AUTO_SAVE_SCAN_TO_GALLERY = "KEY_AUTO_SAVE_SCAN_TO_GALLERY";
	public static final String KEY_PS_SETTINGS_IMAGE_QUALITY = "KEY_PS_SETTINGS_IMAGE_QUALITY";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME";
	public static final String KEY_PS_SETTINGS_DOCUMENT_SORT_BY = "KEY_PS_SETTINGS_DOCUMENT_SORT_BY";
	public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW = "KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW";
	public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION = "KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION";
	public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE = "KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE";
	public static final String KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT = "KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT";
	public static final String KEY_PS_SETTINGS_DEFAULT_COLOR_MODE = "KEY_PS_SETTINGS_DEFAULT_COLOR_MODE";
	public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH = "KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT = "KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT";
	public static final String KEY_PS_SETTINGS_USE_IN_APP_CAMERA = "KEY_PS_SETTINGS_USE_IN_APP_CAMERA";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE";
	public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE";
	public static final String KEY_PS_SETTINGS_BATCH_DEFAULT_CROP = "KEY_PS_SETTINGS_BATCH_DEFAULT_CROP";
	public static final String KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER = "KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER";
	public static final String KEY_PS_SETTINGS_EMAIL_TO = "KEY_PS_SETTINGS_EMAIL_TO";
	public static final String KEY_PS_SETTINGS_EMAIL_CC = "KEY_PS_SETTINGS_EMAIL_CC";
	public static final String KEY_PS_SETTINGS_EMAIL_BCC = "KEY_PS_SETTINGS_EMAIL_BCC";
	public static final String KEY_PS_SETTINGS_EMAIL_SUBJECT = "KEY_PS_SETTINGS_EMAIL_SUBJECT";
	public static final String KEY_PS_SETTINGS_SHARE_FILE_TYPE = "KEY_PS_SETTINGS_SHARE_FILE_TYPE";
	public static final String KEY_PS_SETTINGS_SHARE_FILE_SIZE = "KEY_PS_SETTINGS_SHARE_FILE_SIZE";
	public static final String KEY_PS_SETTINGS_OCR_LANGUAGE = "KEY_PS_SETTINGS_OCR_LANGUAGE";
	public static final String KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE = "KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE";
	public static final String KEY_PS_SETTINGS_AUTO_SYNC_ENABLED = "KEY_PS_SETTINGS_AUTO_SYNC_ENABLED";
	public static final String KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY = "KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY";
	public static final String KEY_PS_SETTINGS_DRIVE_ROOT_URL = "KEY_PS_SETTINGS_DRIVE_ROOT_URL";
	public static final String KEY_PS_SETTINGS_DATA_USAGE_WARNING = "KEY_PS_SETTINGS_DATA_USAGE_WARNING";
	public static final String KEY_DEFAULT_STORAGE_PATH = "KEY_DEFAULT_STORAGE_PATH";
	public static final String KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER = "KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER";
	public static final String KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER = "KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER";
	public static final String KEY_OVERWRITE_EXISTING_FILE = "KEY_OVERWRITE_EXISTING_FILE";
	public static final String KEY_IMAGE_PICKER_SORT_BY = "KEY_IMAGE_PICKER_SORT_BY";
	public static final String KEY_RECENT_SHARED_APP = "KEY_RECENT_SHARED_APP";
	public static final String KEY_LAYOUT_TYPE = "KEY_LAYOUT_TYPE";
	public static final String KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN = "KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN";
	public static final String KEY_PS_INSTALL_DATE = "KEY_PS_INSTALL_DATE";
	public static final String KEY_PS_PRO_VERSION = "KEY_PS_PRO_VERSION";
	public static final String KEY_BUG_COUNT = "KEY_BUG_COUNT";
	/**
	 * The stored key string differs from the constant's name, so anyone inspecting the preference
	 * file must search for the string value, not the constant name.
	 */
	public static final String KEY_BUG1 = "KEY_BUG1_FIXED";

	/**
	 * Volatile, so the double-checked locking in sharedInstance() never hands another thread a
	 * reference to a half-built instance.
	 */
	private static volatile PSSettings sharedInstance = null;

	/**
	 * Public fields are changed in memory only; nothing reaches the preference file until save()
	 * runs. Enum-typed fields are persisted by ordinal, so reordering or inserting enum constants
	 * changes what stored values mean.
	 */
	public String imageQuality;
	/**
	 * Holds the combined name template; load() may fill it from the older name, date and time keys
	 * instead of the template key.
	 */
	public String defaultDocumentNameTemplate;
	public PSGlobal.PSDocumentSortBy documentSortBy;
	public boolean enhanceInAutoProcessDocument;
	/**
	 * Decimal string of a paper-size ID; getDefaultPaperSizeID() parses it and falls back to the
	 * locale-based ID when parsing fails.
	 */
	public String defaultPDFpaperSizeID;
	public String defaultPageContentMode; // 0 = kPSDocumentPageContentModeAspectFit
	public String defaultPageOrientation; // 2 = kPSDocumentPageOrientationAuto
	public PSGlobal.PSLayoutType layoutType;
	public PSGlobal.PSCameraFlashType defaultCameraFlashType;
	public boolean useInAppCamera;
	public PSGlobal.PSCameraShotType defaultCameraShotType;
	public PSGlobal.PSCameraTorchType defaultCameraTorchType;
	public boolean defaultBatchCrop;
	public PSGlobal.PSEnhanceType defaultBatchFilter;
	public PSGlobal.PSEnhanceType defaultDocumentEnhanceType;
	public PSGlobal.PSColorType defaultColorMode;
	public String emailTo;
	public String emailCc;
	public String emailBcc;
	public String emailSubject;
	public boolean isReceiveSendActionActivityOpen;
	public boolean dataUsageWarning;
	public boolean isPro;

	public PSGlobal.PSShareFileType defaultShareFileType;
	public PSGlobal.PSShareFileSize defaultShareFileSize;
	public String ocrLanguage;
	public boolean alreadyShowCloudFeature;
	public boolean autoSyncEnabled;
	public boolean autoSyncWifiOnly;
	/** Drive server root URL; empty means the Drive client's own default server. */
	public String driveRootUrl;
	public String defaultStoragePath;
	public String pathForSaveToStorageFolder;
	/**
	 * Derived in load() from pathForSaveToStorageFolder when no URI string is stored, and stays
	 * null when both are empty.
	 */
	public String fileUrlOrTreeUrlForSaveToStorage;
	public boolean overwriteExistingFile;
	public PSGlobal.PSImagePickerSortBy defaultImagePickerSortBy;
	public List<Launcher> recentShareApps;
	/**
	 * Null when no nonzero time has been stored; save() then skips the key, leaving any earlier
	 * stored value in place.
	 */
	public Date installDate;
	public boolean autoSaveScanToGallery;
	/**
	 * Width and height both default to 1800 and are stored as plain ints, with no range check on
	 * load or save.
	 */
	public int selectCustomCameraPictureResWidth;
	public int selectCustomCameraPictureResHeight;
	public int bugCount;
	public boolean bug1Fixed;

	/**
	 * The order matters: resetToDefault() gives load() the fallback value for every key, and
	 * save() then writes the merged state back, including values that load() derived or migrated.
	 */
	private PSSettings() {
		resetToDefault();

		load();

		save();
	}

	/**
	 * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
	 * second check inside the lock stops two racing threads from each building an instance. The
	 * first call reads and writes the preference file on the calling thread.
	 */
	public static PSSettings sharedInstance() {
		if (sharedInstance == null) {
			synchronized (PSSettings.class) {
				if (sharedInstance == null)
					sharedInstance = new PSSettings();
			}
		}

		return sharedInstance;
	}

	/**
	 * Each read passes the field's current default as the fallback, so a missing key keeps the
	 * value set by resetToDefault(). Must run after resetToDefault(), because the enum reads call
	 * ordinal() on the current field values.
	 */
	private void load() {

		// Mode 0 is the private mode, so the file belongs to this app alone; save() and
		// loadOldDocName() open the same file by the same name.
		SharedPreferences sharedPreferences = MainApplication.Companion.getAppContext().getSharedPreferences(PS_SETTINGS_PREF_NAME, 0);

		imageQuality = sharedPreferences.getString(KEY_PS_SETTINGS_IMAGE_QUALITY, imageQuality);

		// A null here means the template key was never written, which sends loading to the
		// migration from the older separate name, date and time keys.
		String docNameTemplate = sharedPreferences.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE, null);
		if (docNameTemplate == null) {
			loadOldDocName(sharedPreferences);
		} else {
			defaultDocumentNameTemplate = docNameTemplate;
		}

		enhanceInAutoProcessDocument = sharedPreferences.getBoolean(KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, enhanceInAutoProcessDocument);

		// The stored int indexes values() directly, so it must be an ordinal written by save();
		// the default's ordinal is used when the key is absent.
		documentSortBy = PSGlobal.PSDocumentSortBy.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_DOCUMENT_SORT_BY, documentSortBy.ordinal())];

		defaultPDFpaperSizeID = sharedPreferences.getString(KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW, defaultPDFpaperSizeID);
		defaultPageOrientation = sharedPreferences.getString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION, defaultPageOrientation);
		defaultPageContentMode = sharedPreferences.getString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE, defaultPageContentMode);

		defaultDocumentEnhanceType = PSGlobal.PSEnhanceType.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, defaultDocumentEnhanceType.ordinal())];

		defaultColorMode = PSGlobal.PSColorType.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, defaultColorMode.ordinal())];
		defaultCameraFlashType = PSGlobal.PSCameraFlashType.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE, defaultCameraFlashType.ordinal())];
		selectCustomCameraPictureResWidth = sharedPreferences.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH, selectCustomCameraPictureResWidth);
		selectCustomCameraPictureResHeight = sharedPreferences.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT, selectCustomCameraPictureResHeight);

		useInAppCamera = sharedPreferences.getBoolean(KEY_PS_SETTINGS_USE_IN_APP_CAMERA, useInAppCamera);
		defaultCameraShotType = PSGlobal.PSCameraShotType.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE, defaultCameraShotType.ordinal())];
		defaultCameraTorchType = PSGlobal.PSCameraTorchType.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE, defaultCameraTorchType.ordinal())];
		defaultBatchCrop = sharedPreferences.getBoolean(KEY_PS_SETTINGS_BATCH_DEFAULT_CROP, defaultBatchCrop);
		defaultBatchFilter = PSGlobal.PSEnhanceType.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER, defaultBatchFilter.ordinal())];

		emailTo = sharedPreferences.getString(KEY_PS_SETTINGS_EMAIL_TO, emailTo);
		emailCc = sharedPreferences.getString(KEY_PS_SETTINGS_EMAIL_CC, emailCc);
		emailBcc = sharedPreferences.getString(KEY_PS_SETTINGS_EMAIL_BCC, emailBcc);
		emailSubject = sharedPreferences.getString(KEY_PS_SETTINGS_EMAIL_SUBJECT, emailSubject);

		defaultShareFileType = PSGlobal.PSShareFileType.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_SHARE_FILE_TYPE, defaultShareFileType.ordinal())];
		defaultShareFileSize = PSGlobal.PSShareFileSize.values()[sharedPreferences.getInt(KEY_PS_SETTINGS_SHARE_FILE_SIZE, defaultShareFileSize.ordinal())];
		ocrLanguage = sharedPreferences.getString(KEY_PS_SETTINGS_OCR_LANGUAGE, ocrLanguage);

		alreadyShowCloudFeature = sharedPreferences.getBoolean(KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE, alreadyShowCloudFeature);
		autoSyncEnabled = sharedPreferences.getBoolean(KEY_PS_SETTINGS_AUTO_SYNC_ENABLED, autoSyncEnabled);
		autoSyncWifiOnly = sharedPreferences.getBoolean(KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY, autoSyncWifiOnly);
		driveRootUrl = sharedPreferences.getString(KEY_PS_SETTINGS_DRIVE_ROOT_URL, driveRootUrl);
		dataUsageWarning = sharedPreferences.getBoolean(KEY_PS_SETTINGS_DATA_USAGE_WARNING, dataUsageWarning);
		autoSaveScanToGallery = sharedPreferences.getBoolean(KEY_AUTO_SAVE_SCAN_TO_GALLERY, autoSaveScanToGallery);

		// Replaced wholesale from JSON rather than using the default list; returns a new empty
		// list when the key is absent.
		recentShareApps = getPSLaunchers(sharedPreferences, KEY_RECENT_SHARED_APP);

		layoutType = PSGlobal.PSLayoutType.values()[sharedPreferences.getInt(KEY_LAYOUT_TYPE, layoutType.ordinal())];
		isReceiveSendActionActivityOpen = sharedPreferences.getBoolean(KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN, isReceiveSendActionActivityOpen);
		// Zero doubles as "not stored", so the field keeps its null default from resetToDefault()
		// unless a real time was saved.
		long installDateMs = sharedPreferences.getLong(KEY_PS_INSTALL_DATE, 0);
		if (installDateMs != 0)
			installDate = new Date(installDateMs);
		isPro = sharedPreferences.getBoolean(KEY_PS_PRO_VERSION, isPro);

		defaultStoragePath = sharedPreferences.getString(KEY_DEFAULT_STORAGE_PATH, defaultStoragePath);
		pathForSaveToStorageFolder = sharedPreferences.getString(KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER, pathForSaveToStorageFolder);
		fileUrlOrTreeUrlForSaveToStorage = sharedPreferences.getString(KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER, fileUrlOrTreeUrlForSaveToStorage);

		// Derives a file URI from the plain folder path when no URI string is stored. On a fresh
		// install the path comes from FileUtil.pathForSaveToStorageFolder(), so a non-empty
		// default path alone yields a URI here, which the constructor's save() then persists.
		if (StringUtil.isEmpty(fileUrlOrTreeUrlForSaveToStorage) && !StringUtil.isEmpty(pathForSaveToStorageFolder)) {
			fileUrlOrTreeUrlForSaveToStorage = DocumentFile.fromFile(new File(pathForSaveToStorageFolder)).getUri().toString();
		}
		overwriteExistingFile = sharedPreferences.getBoolean(KEY_OVERWRITE_EXISTING_FILE, overwriteExistingFile);
		defaultImagePickerSortBy = PSGlobal.PSImagePickerSortBy.values()[sharedPreferences.getInt(KEY_IMAGE_PICKER_SORT_BY, defaultImagePickerSortBy.ordinal())];

		// Unlike the other reads, this falls back to a literal 0 rather than the current field
		// value.
		bugCount = sharedPreferences.getInt(KEY_BUG_COUNT, 0);
		bug1Fixed = sharedPreferences.getBoolean(KEY_BUG1, bug1Fixed);
	}

	/**
	 * Builds one template from the older name, date and time keys: the name comes first, then the
	 * date and time templates looked up from remote config. For example, name "Scan", a date
	 * pattern whose template is D, and no time give dateTime "D" and the result "Scan D".
	 */
	private void loadOldDocName(SharedPreferences sharedPreferences) {
		String defaultNewDocNameBefore4090 = sharedPreferences.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, null);
		String defaultDocNameDateBefore4090 = sharedPreferences.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, null);
		String defaultDocNameTimeBefore4090 = sharedPreferences.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, null);
		// With all three older values empty, the localized default from resetToDefault() is kept
		// unchanged.
		if (!StringUtil.isEmpty(defaultNewDocNameBefore4090) || !StringUtil.isEmpty(defaultDocNameDateBefore4090)
				|| !StringUtil.isEmpty(defaultDocNameTimeBefore4090)) {
			String newDocName = "";
			if (!StringUtil.isEmpty(defaultNewDocNameBefore4090)) {
				newDocName = defaultNewDocNameBefore4090;
			}
			// A date or time pattern with no matching remote-config entry adds nothing, so an
			// unknown pattern silently drops out of the name.
			if (!StringUtil.isEmpty(defaultDocNameDateBefore4090) || !StringUtil.isEmpty(defaultDocNameTimeBefore4090)) {
				String date = "";
				String time = "";
				if (!StringUtil.isEmpty(defaultDocNameDateBefore4090)) {
					TemplatePatternModel temp = getDocumentTemplatePattern(defaultDocNameDateBefore4090);
					if (temp != null)
						date = temp.getTemplate();
				}
				if (!StringUtil.isEmpty(defaultDocNameTimeBefore4090)) {
					TemplatePatternModel temp = getDocumentTemplatePattern(defaultDocNameTimeBefore4090);
					if (temp != null)
						time = temp.getTemplate();
				}
				// Trimming removes the joining space when only one part is present; for date ""
				// and time T this gives "T", not " T".
				String dateTime = (date + " " + time).trim();
				if (!StringUtil.isEmpty(dateTime))
					newDocName = ((newDocName + " " + dateTime).trim());
			}

			// An empty result, such as an empty name whose patterns all fail to match, leaves the
			// existing default in place.
			if (!StringUtil.isEmpty(newDocName)) {
				defaultDocumentNameTemplate = newDocName;
			}
		}
		// Always runs, even when nothing was migrated, so the template key exists afterwards and
		// later loads skip this path. Putting null for the older keys removes them from the file.
		Context context = MainApplication.Companion.getAppContext();
		SharedPreferences settings = context.getSharedPreferences(PS_SETTINGS_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PSSettings.KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE, this.defaultDocumentNameTemplate);
		editor.putString(PSSettings.KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, null);
		editor.putString(PSSettings.KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, null);
		editor.putString(PSSettings.KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, null);
		editor.apply();
	}

	/**
	 * Returns the first remote-config entry whose pattern string equals the given one exactly, or
	 * null when none matches.
	 */
	private @Nullable
	TemplatePatternModel getDocumentTemplatePattern(final @NonNull String pattern) {
		Predicate<TemplatePatternModel> eventPredicate = new Predicate<TemplatePatternModel>() {
			@Override
			public boolean evaluate(TemplatePatternModel event) {
				return event.pattern.equals(pattern);
			}
		};

		// Reads the list from the RemoteConfig singleton at call time, so the result depends on
		// whatever configuration that object holds when loading runs.
		return IterableUtils.find(RemoteConfig.sharedInstance().document_name_template, eventPredicate);
	}

	/**
	 * Returns a new empty list when the key is absent; otherwise returns Gson's deserialized list
	 * in place of the empty one.
	 */
	private static List<Launcher> getPSLaunchers(SharedPreferences sharedPreferences, String key) {
		String json = sharedPreferences.getString(key, null);
		List<Launcher> returnArray = new ArrayList<>();
		if (json == null)
			return returnArray;
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
		// builds Launcher objects instead of generic maps.
		Type type = new TypeToken<ArrayList<Launcher>>() {
		}.getType();
		returnArray = gson.fromJson(json, type);
		return returnArray;
	}

	/**
	 * Sets the in-memory fallback for every loaded field; it writes nothing to storage. bug1Fixed
	 * is not assigned here, so it keeps its field initializer value.
	 */
	private void resetToDefault() {
		// String-typed settings hold the decimal form of an enum ordinal, which their getters
		// parse back.
		imageQuality = String.valueOf(PSGlobal.PSImageQuality.kImageQualityMedium.ordinal());
		defaultDocumentNameTemplate = PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME);
		documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC;

		enhanceInAutoProcessDocument = true;
		// Computed from the device locale at construction, so the default paper size depends on
		// the locale when the instance is first built.
		defaultPDFpaperSizeID = String.valueOf(getDefaultPDFpaperSizeIDByLocale());
		defaultPageContentMode = String.valueOf(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit.ordinal());
		defaultPageOrientation = String.valueOf(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationAuto.ordinal());

		defaultCameraFlashType = PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff;
		selectCustomCameraPictureResWidth = 1800;
		selectCustomCameraPictureResHeight = 1800;
		useInAppCamera = true;
		defaultCameraShotType = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
		defaultCameraTorchType = PSGlobal.PSCameraTorchType.kPSCameraTorchTypeOff;
		defaultBatchCrop = true;
		defaultBatchFilter = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
		defaultDocumentEnhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
		defaultColorMode = PSGlobal.PSColorType.kPSColorTypeColor;

		emailTo = "";
		emailCc = "";
		emailBcc = "";
		emailSubject = "";

		defaultShareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
		defaultShareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
		ocrLanguage = null;
		alreadyShowCloudFeature = false;
		autoSyncEnabled = false;
		autoSyncWifiOnly = true;
		driveRootUrl = "";
		dataUsageWarning = true;
		autoSaveScanToGallery = false;
		// Both storage defaults come from FileUtil at construction, while the URI form stays null
		// until load() derives it.
		defaultStoragePath = FileUtil.defaultAppStoragePath();
		pathForSaveToStorageFolder = FileUtil.pathForSaveToStorageFolder();
		fileUrlOrTreeUrlForSaveToStorage = null;
		overwriteExistingFile = true;
		defaultImagePickerSortBy = PSGlobal.PSImagePickerSortBy.kPSImagePickerSortByDateModifiedDESC;
		recentShareApps = new ArrayList<>();
		layoutType = PSGlobal.PSLayoutType.kListView;
		isReceiveSendActionActivityOpen = false;
		installDate = null;
		isPro = false;
		bugCount = 0;
	}

	/**
	 * Returns 35 when the country code is "US" or "CA", otherwise 5. It also returns 5
	 * if reading the locale throws.
	 */
	private int getDefaultPDFpaperSizeIDByLocale() {
		try {
			Locale locale = Locale.getDefault();
			String country = locale.getCountry();
			// Logs the raw country code before the comparison; codes are matched exactly and
			// case-sensitively.
			PSGlobal.PSLog(country);
			if (country.equals("US") || country.equals("CA"))
				return 35;
			else
				return 5;
		} catch (Exception ignored) {
			ignored.printStackTrace();
			return 5;
		}
	}

	/**
	 * Parses the stored ordinal string; both a non-numeric string and an out-of-range index land
	 * in the catch, leaving the medium default. For example, "abc" gives medium.
	 */
	public PSGlobal.PSImageQuality getImageQuality() {
		PSGlobal.PSImageQuality quality = PSGlobal.PSImageQuality.kImageQualityMedium;
		try {
			quality = PSGlobal.PSImageQuality.values()[Integer.parseInt(imageQuality)];
		} catch (Exception ignored) {
		}
		return quality;
	}

	/**
	 * Maps the enum to a numeric quality: medium gives 80, and every other constant gives 100.
	 */
	public int getImageQualityValue() {
		PSGlobal.PSImageQuality quality = getImageQuality();
		if (quality == PSGlobal.PSImageQuality.kImageQualityMedium)
			return 80;
		else
			return 100;
	}

	/**
	 * The locale-based ID is computed first as the fallback; a parsable string then replaces it.
	 * For example, "abc" on a "US" locale gives 35. Unlike the enum getters, the parsed value is
	 * returned with no range check.
	 */
	public int getDefaultPaperSizeID() {
		int id = getDefaultPDFpaperSizeIDByLocale();
		try {
			id = Integer.parseInt(defaultPDFpaperSizeID);
		} catch (Exception ignored) {
		}
		return id;
	}

	/**
	 * Falls back to the automatic orientation when the stored string is not a number or is not a
	 * valid ordinal.
	 */
	public PSGlobal.PSDocumentPageOrientation getDefaultPageOrientation() {
		PSGlobal.PSDocumentPageOrientation ort = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationAuto;
		try {
			ort = PSGlobal.PSDocumentPageOrientation.values()[Integer.parseInt(defaultPageOrientation)];
		} catch (Exception ignored) {
		}
		return ort;
	}

	/**
	 * Same parse-and-fallback scheme as the orientation getter, defaulting to aspect fit.
	 */
	public PSGlobal.PSDocumentPageContentMode getDefaultPageContentMode() {
		PSGlobal.PSDocumentPageContentMode mode = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;
		try {
			mode = PSGlobal.PSDocumentPageContentMode.values()[Integer.parseInt(defaultPageContentMode)];
		} catch (Exception ignored) {
		}
		return mode;
	}

	/**
	 * Writes every persisted field through one editor and commits it with apply(), which updates
	 * the in-memory preferences at once and writes to disk in the background. A null string value
	 * removes its key.
	 */
	public void save() {
		Context context = MainApplication.Companion.getAppContext();
		SharedPreferences settings = context.getSharedPreferences(PS_SETTINGS_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(KEY_PS_SETTINGS_IMAGE_QUALITY, imageQuality);
		editor.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE, defaultDocumentNameTemplate);
		editor.putInt(KEY_PS_SETTINGS_DOCUMENT_SORT_BY, documentSortBy.ordinal());

		editor.putBoolean(KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, enhanceInAutoProcessDocument);
		editor.putString(KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW, defaultPDFpaperSizeID);
		editor.putString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION, defaultPageOrientation);
		editor.putString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE, defaultPageContentMode);

		editor.putInt(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, defaultDocumentEnhanceType.ordinal());
		editor.putInt(KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, defaultColorMode.ordinal());

		editor.putBoolean(KEY_PS_SETTINGS_USE_IN_APP_CAMERA, useInAppCamera);
		editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE, defaultCameraShotType.ordinal());
		editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE, defaultCameraTorchType.ordinal());
		editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE, defaultCameraFlashType.ordinal());
		editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH, selectCustomCameraPictureResWidth);
		editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT, selectCustomCameraPictureResHeight);

		editor.putBoolean(KEY_PS_SETTINGS_BATCH_DEFAULT_CROP, defaultBatchCrop);
		editor.putInt(KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER, defaultBatchFilter.ordinal());

		editor.putString(KEY_PS_SETTINGS_EMAIL_TO, emailTo);
		editor.putString(KEY_PS_SETTINGS_EMAIL_CC, emailCc);
		editor.putString(KEY_PS_SETTINGS_EMAIL_BCC, emailBcc);
		editor.putString(KEY_PS_SETTINGS_EMAIL_SUBJECT, emailSubject);

		editor.putString(KEY_PS_SETTINGS_OCR_LANGUAGE, ocrLanguage);
		editor.putBoolean(KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE, alreadyShowCloudFeature);
		editor.putBoolean(KEY_PS_SETTINGS_AUTO_SYNC_ENABLED, autoSyncEnabled);
		editor.putBoolean(KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY, autoSyncWifiOnly);
		editor.putString(KEY_PS_SETTINGS_DRIVE_ROOT_URL, driveRootUrl);
		editor.putBoolean(KEY_PS_SETTINGS_DATA_USAGE_WARNING, dataUsageWarning);
		editor.putBoolean(KEY_AUTO_SAVE_SCAN_TO_GALLERY, autoSaveScanToGallery);

		editor.putInt(KEY_PS_SETTINGS_SHARE_FILE_TYPE, defaultShareFileType.ordinal());
		editor.putInt(KEY_PS_SETTINGS_SHARE_FILE_SIZE, defaultShareFileSize.ordinal());

		editor.putString(KEY_DEFAULT_STORAGE_PATH, defaultStoragePath);
		editor.putString(KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER, pathForSaveToStorageFolder);
		editor.putString(KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER, fileUrlOrTreeUrlForSaveToStorage);
		editor.putBoolean(KEY_OVERWRITE_EXISTING_FILE, overwriteExistingFile);
		editor.putInt(KEY_IMAGE_PICKER_SORT_BY, defaultImagePickerSortBy.ordinal());
		// An empty list removes the key, and load() turns a missing key back into an empty list.
		setPSLaunchers(editor, KEY_RECENT_SHARED_APP, recentShareApps);

		editor.putInt(KEY_LAYOUT_TYPE, layoutType.ordinal());
		editor.putBoolean(KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN, isReceiveSendActionActivityOpen);
		// A null installDate writes nothing, so it never clears a stored date.
		if (installDate != null)
			editor.putLong(KEY_PS_INSTALL_DATE, installDate.getTime());
		editor.putBoolean(KEY_PS_PRO_VERSION, isPro);

		editor.putInt(KEY_BUG_COUNT, bugCount);
		editor.putBoolean(KEY_BUG1, bug1Fixed);
		editor.apply();
	}

	/**
	 * Serializes a non-empty list to JSON; a null or empty list stores null, which removes the
	 * key.
	 */
	private static void setPSLaunchers(SharedPreferences.Editor editor, String key, List<Launcher> launchers) {
		if (launchers != null && launchers.size() > 0) {
			Gson gson = new Gson();
			String json = gson.toJson(launchers);
			editor.putString(key, json);
		} else {
			editor.putString(key, null);
		}
	}

	public boolean isProVersion() {
		return isPro;
	}

	public boolean showpath() {
		return true;
	}
}
