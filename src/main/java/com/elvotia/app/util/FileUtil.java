/*
 * Builds and checks file locations for the app's documents, share exports, gallery and temp files,
 * and turns files into Uris for intents. Most locations come from PSStorage.defaultStorage(). The
 * rest are built on external storage, with a folder name chosen by Share.isOld. A share export
 * makes a folder with createTempShareFolder, names its outputs with
 * createUniqueDocumentOutputFileNameWithOutExtention, then converts the files with toShareUri or
 * toShareUriList. deleteExpiredShareFolder later removes stale export folders. The static
 * vmPolicyReset flag is shared by both Uri builders, so the StrictMode VM policy is replaced at
 * most once per process.
 */
package com.elvotia.app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.RemoteConfig;
import com.elvotia.app.activity.Share;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.bean.ShareDocument;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	/**
	 * Set once any Uri builder has replaced the StrictMode VM policy; it is never cleared, so
	 * later calls skip the replacement.
	 */
	public static boolean vmPolicyReset = false;
	public static String _sanitizeFileNameString(String fileName) {

		// Each of : \ / * ? | < > becomes an underscore, so "a/b:c" turns into "a_b_c"; a null
		// name throws NullPointerException.
		return fileName.replaceAll("[:\\\\/*?|<>]", "_");
	}

	public static File createTempShareFolder(String guid) {
		// The guid keeps parallel exports in separate subfolders of the share root; mkdirs also
		// creates the root if it is missing.
		File folder = new File(pathForRootShareFolder(), guid);
		folder.mkdirs();
		return folder;
	}

	/**
	 * Sets outputFileNameWithOutExtention on each entry, unique case-insensitively within the
	 * list. For titles "Scan", "scan", "Scan" it gives "Scan", "scan_2" and "Scan_3".
	 */
	public static void createUniqueDocumentOutputFileNameWithOutExtention(List<ShareDocument> sharedDocuments) {

		List<String> _filenames = new ArrayList<String>();

		for (int i = 0; i < sharedDocuments.size(); i++) {

			ShareDocument shareDoc = sharedDocuments.get(i);

			String newFileName = shareDoc.document.documentTitle;

			// Null or blank titles fall back to a fixed name, so several untitled documents still
			// get numbered suffixes.
			if (newFileName == null || newFileName.trim().length() == 0) {
				newFileName = "Document";
			}

			newFileName = _sanitizeFileNameString(newFileName);

			// Names are compared in lower case, so "Scan" and "scan" count as duplicates even
			// though each keeps its own casing.
			if (_filenames.contains(newFileName.toLowerCase())) {

				int idx = 2;
				// The counter restarts at 2 for each duplicate and climbs past every suffix
				// already taken; the loop ends because the list is finite.
				while (true) {

					String tmpFileName = _sanitizeFileNameString(newFileName + "_" + idx);

					if (_filenames.contains(tmpFileName.toLowerCase()) == false) {
						newFileName = tmpFileName;
						break;
					}

					idx += 1;
				}
			}

			shareDoc.outputFileNameWithOutExtention = newFileName;
			PSGlobal.PSLog("FileName:" + newFileName);
			// The lowered name is recorded only after the suffix is chosen, so later entries are
			// also checked against suffixed names.
			_filenames.add(newFileName.toLowerCase());
		}
	}

	/**
	 * Uses the external storage root when it is mounted and falls back to internal app files
	 * otherwise, so the returned path changes with the mount state.
	 */
	public static String defaultAppStoragePath() {
		if (Share.isOld) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				return new File(Environment.getExternalStorageDirectory(), "ClearScanner").getAbsolutePath();
			else
				return new File(MainApplication.Companion.getAppContext().getFilesDir(), "ClearScanner").getAbsolutePath();
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				return new File(Environment.getExternalStorageDirectory(), "CamClearScanner").getAbsolutePath();
			else
				return new File(MainApplication.Companion.getAppContext().getFilesDir(), "CamClearScanner").getAbsolutePath();
		}
	}

	/**
	 * Removes entries in the share root whose last-modified time is more than expiryInMinute whole
	 * minutes old. Per-entry failures are logged and the loop continues.
	 */
	public static void deleteExpiredShareFolder(int expiryInMinute, File excludedFolder) {

		File[] files = pathForRootShareFolder().listFiles();
		if (files == null)
			return;

		Date today = new Date();

		for (File file : files) {

			// A null excludedFolder exempts nothing; otherwise the entry with the same absolute
			// path is skipped.
			if (excludedFolder == null || file.getAbsolutePath().equals(excludedFolder.getAbsolutePath()) == false) {
				// Integer division truncates to whole minutes: an entry 90.9 minutes old gives 90,
				// which is deleted with an expiry of 60 but kept with 90.
				long diff = (today.getTime() - file.lastModified()) / 1000 / 60;

				if (diff > expiryInMinute) {

					try {
						// Recursive directory deletion through commons-io is used only from API
						// 26; below that, only File.delete is called.
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if(file.isDirectory())
								FileUtils.deleteDirectory(file);
							else
								file.delete();
						} else {
							file.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Any exception from the delete is wrapped in PSException. The true result is returned only
	 * when no exception occurs.
	 */
	public static boolean deleteFolder(File file) throws PSException {

		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				FileUtils.deleteDirectory(file);
			} else {
				file.delete();
			}
			return true;

		} catch (Exception e) {
			throw new PSException(e);
		}
	}

	public static int getDirectoryId(DocumentModel document) {

		// A null document maps to 0.
		if (document != null)
			return document.documentID;
		return 0;
	}

	public static boolean isPossibleInAppFolder(File file) {

		File appFolder = FileUtil.pathForDocumentFolder();

		// Adding a trailing slash to both paths makes the folder itself match while a sibling such
		// as ".../docs2" does not match ".../docs".
		return (file.getAbsolutePath() + "/").startsWith(appFolder.getAbsolutePath() + "/");

	}

	/**
	 * Matches when any decoded path segment ends with a colon plus the current app folder name, as
	 * in a storage document id like volume:Folder.
	 */
	public static boolean isPossibleInAppFolder(DocumentFile documentFile) {

		String path = documentFile.getUri().getPath();

		try {
			// URLDecoder also turns '+' into a space. If decoding fails, the raw path is searched
			// instead.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// keep the undecoded path
		}

		String[] list = path.split("/");

		for (String name : Arrays.asList(list)) {

			if (Share.isOld) {
				if (name.endsWith(":ClearScanner"))
					return true;
			} else {
				if (name.endsWith(":CamClearScanner"))
					return true;
			}
		}

		return false;

	}

	public static boolean isPossibleInAppFolder(Uri uri) {

		// Same segment test as the DocumentFile overload, applied to a plain Uri path.
		String path = uri.getPath();
		try {
			path = URLDecoder.decode(uri.getPath(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// keep the undecoded path
		}

		String[] list = path.split("/");

		for (String name : Arrays.asList(list)) {

			if (Share.isOld) {
				if (name.endsWith(":ClearScanner"))
					return true;
			} else {
				if (name.endsWith(":CamClearScanner"))
					return true;

			}
		}

		return false;
	}

	public static boolean isSubfolder(File root, File file) {
		// Only strict descendants match: the root itself returns false because its path lacks the
		// added trailing slash.
		return file.getAbsolutePath().startsWith(root.getAbsolutePath() + "/");

	}

	public static File pathForAutoSaveToGallery() {
		File rootDir = pathForSaveToGallery();

		return new File(rootDir, "Scan images");
	}

	public static File pathForBackupCropFile() {

		return PSStorage.defaultStorage().getBackup_crop_file();
	}

	public static File pathForBackupResultFile() {

		return PSStorage.defaultStorage().getBackup_result_file();

	}

	public static File pathForDocumentFolder() {
		return PSStorage.defaultStorage().getAppStorageDir();
	}

	public static File pathForOriginalImageFolder() {
		return PSStorage.defaultStorage().getOriginalImageDir();
	}

	public static File pathForRootShareFolder() {
		return PSStorage.defaultStorage().getShareDir();
	}

	/**
	 * Lives under the public Pictures directory; the subfolder name depends on Share.isOld.
	 */
	public static File pathForSaveToGallery() {
		if (Share.isOld) {
			return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"ClearScanner");
		} else {
			return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"CamClearScanner");
		}
	}

	/**
	 * Returns null when external storage is not mounted, so callers must handle a missing folder.
	 */
	public static String pathForSaveToStorageFolder() {
		if (Share.isOld) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				return new File(Environment.getExternalStorageDirectory(), "ClearScanner_PDF").getAbsolutePath();
			else
				return null;
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				return new File(Environment.getExternalStorageDirectory(), "CamClearScanner_PDF").getAbsolutePath();
			else
				return null;
		}
	}

	public static File pathForTempCompressJPGFile() {

		return PSStorage.defaultStorage().getTemp_compress_jpeg_file();
	}

	public static File pathForTempJpgFile() {

		return PSStorage.defaultStorage().getTemp_jpg_file();
	}

	public static File pathForTempPdfFile() {

		return PSStorage.defaultStorage().getTemp_pdf_file();
	}

	public static File pathForTempTxtFile() {

		return PSStorage.defaultStorage().getTemp_txt_file();
	}

	public static String safeDatetimeFileNameWithPrefix(String prefix, String extion) {

		// The pattern gives 8 date digits, an underscore and 6 time digits. Locale.ENGLISH keeps
		// the digits ASCII whatever the device locale, and calls within the same second produce
		// the same name.
		String dateTimeString = new SimpleDateFormat("MMddyyyy_HHmmss", Locale.ENGLISH).format(new Date());

		String fileName = prefix + "_" + dateTimeString + "." + extion;
		// Sanitizing runs over the whole name, so a prefix "a/b" with extension "pdf" becomes
		// "a_b_<stamp>.pdf".
		fileName = _sanitizeFileNameString(fileName);
		return fileName;
	}

	public static String safeUniqueFileNameWithPrefix(String prefix, String extion) {

		// A random UUID makes repeated calls with the same prefix give distinct names, unlike the
		// date-based variant.
		String guid = UUID.randomUUID().toString();

		String fileName = prefix + "_" + guid + "." + extion;
		fileName = _sanitizeFileNameString(fileName);
		return fileName;

	}

	/**
	 * Gives a file Uri up to KitKat. Above that it gives a FileProvider content Uri, unless the
	 * target app's package is listed in the remote config, where a file Uri is used instead.
	 */
	public static Uri toShareUri(File file, Intent intent) {

		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			return Uri.fromFile(file);
		} else {

            try {
                if (intent != null) {

                    if(intent.getComponent()!=null)
                    {
                        // intent.getComponent() is set only for explicit intents, so chooser-based
                        // shares fall through to the FileProvider branch.
                        if(RemoteConfig.sharedInstance().apps_share_invalid_filename.contains(intent.getComponent().getPackageName())) {

                            if (!vmPolicyReset) {
                                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                vmPolicyReset = true;
                            }

                            return Uri.fromFile(file);
                        }
                    }
                }

            }catch (IllegalArgumentException e)
            {
                e.printStackTrace();

                if(!vmPolicyReset) {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    vmPolicyReset = true;
                }

                return Uri.fromFile(file);

            }

			return FileProvider.getUriForFile(MainApplication.Companion.getAppContext(),
					"com.syrivo.document.scanner.provider", file);

		}
	}

	/**
	 * Converts each file in order with the same intent, so the result lines up index by index with
	 * fileList.
	 */
	public static ArrayList<Uri> toShareUriList(List<File> fileList, Intent intent) {
		ArrayList<Uri> result = new ArrayList<Uri>();

		for (File file : fileList) {
			result.add(toShareUri(file, intent));
		}

		return result;
	}

	/**
	 * Uses a different provider authority from toShareUri. If FileProvider rejects the file,
	 * typically because it lies outside the configured paths, it falls back to a file Uri after
	 * relaxing StrictMode.
	 */
	public static Uri toUri(File file) {
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			return Uri.fromFile(file);
		} else {
            try {
                return FileProvider.getUriForFile(MainApplication.Companion.getAppContext(),
                        "com.syrivo.document.scanner.provider.new1", file);
            }catch (IllegalArgumentException exc){
                exc.printStackTrace();
                if(!vmPolicyReset) {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    vmPolicyReset = true;
                }
                return Uri.fromFile(file);
            }
		}
	}

	public static ArrayList<Uri> toUriList(List<File> fileList) {
		ArrayList<Uri> result = new ArrayList<Uri>();

		// The output keeps the input order, one Uri per file.
		for (File file : fileList) {
			result.add(toUri(file));
		}

		return result;
	}

}
