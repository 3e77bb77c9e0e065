/*
 * Shared helpers for cloud sync files. They classify a filename by its prefix and extension, pull
 * the numeric id out of it, build the Gson used for all sync JSON, and decide whether the current
 * network allows syncing. The filename patterns accept the same id range as CSSyncValidator.
 */
package com.elvotia.app.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvotia.app.MainApplication;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.StringUtil;

import java.util.Date;
import java.util.regex.Pattern;

public class CSFileSyncUtil {
    /**
     * Matches the prefix, a ten-digit id starting with 1, a dot and the extension; for example
     * prefix + "1234567890.json" matches, while "0123456789" or a nine-digit id does not.
     */
    public static Pattern folderFilenamePattern = Pattern.compile("^" + CSSyncConstants.FOLDER_FILENAME_PREFIX + "[1]\\d{9}\\." + CSSyncConstants.JSON_FILENAME_EXT);
    public static Pattern docFilenamePattern = Pattern.compile("^" + CSSyncConstants.DOC_FILENAME_PREFIX + "[1]\\d{9}\\." + CSSyncConstants.JSON_FILENAME_EXT);
    public static Pattern pageFilenamePattern = Pattern.compile("^" + CSSyncConstants.PAGE_FILENAME_PREFIX + "[1]\\d{9}\\." + CSSyncConstants.JSON_FILENAME_EXT);
    /**
     * Uses the same prefix as pages; only the jpg extension separates an image from a page JSON
     * file.
     */
    public static Pattern imageFilenamePattern = Pattern.compile("^" + CSSyncConstants.IMAGE_FILENAME_PREFIX + "[1]\\d{9}\\." + CSSyncConstants.IMAGE_FILENAME_EXT);
    private static CSDocumentJsonSerializer documentJsonSerializer = new CSDocumentJsonSerializer();
    private static CSPageJsonSerializer pageJsonSerializer = new CSPageJsonSerializer();
    private static DateTimeFormatTypeAdapter dateTimeFormatTypeAdapter = new DateTimeFormatTypeAdapter();

    /**
     * Builds a new Gson on each call with the shared Date adapter and the document and page
     * serializers.
     */
    public static Gson getGsonSerialization() {
        return new GsonBuilder()
            .registerTypeAdapter(Date.class, dateTimeFormatTypeAdapter)
            .registerTypeAdapter(DocumentModel.class,documentJsonSerializer)
            .registerTypeAdapter(Page.class,pageJsonSerializer)
            .create();
    }

    /**
     * Removes every non-digit and parses what remains, so "..._1234567890.json" gives 1234567890.
     * Any digit in the prefix or extension would be joined into the id. The method returns 0 for
     * null, for a name with no digits, or for a value above Integer.MAX_VALUE (2147483647).
     */
    public static int getIdFromFilename(String filename) {
        try {
            String idStr = filename.replaceAll("\\D+","");
            return Integer.parseInt(idStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public static CSSyncConstants.PSFileSyncType getPageFileSyncType(String filename) {
        if(!StringUtil.isEmpty(filename)) {
            // Page and image files share a prefix but differ in extension, so at most one of these
            // patterns can match a given name.
            if(folderFilenamePattern.matcher(filename).matches()) {
                return CSSyncConstants.PSFileSyncType.FolderJSONModel;
            } else if(docFilenamePattern.matcher(filename).matches()) {
                return CSSyncConstants.PSFileSyncType.DocumentJSONModel;
            } else if(pageFilenamePattern.matcher(filename).matches()) {
                return CSSyncConstants.PSFileSyncType.PageJSONModel;
            } else if(imageFilenamePattern.matcher(filename).matches()) {
                return CSSyncConstants.PSFileSyncType.PageResultJPGImage;
            }
        }

        // Returned for a null or empty name, and for any name that no pattern matches.
        return CSSyncConstants.PSFileSyncType.NotAtAll;
    }

    /**
     * A true forceSync is returned as is. Otherwise the result is true, unless wifi-only is set
     * and the connection is mobile.
     */
    public static boolean isMeetsSyncCriteria(boolean forceSync) {
        /*
          Criteria for sync data to cloud:
         1. Auto Sync enable
         2. Network is allowed for auto sync

         This method only checks for the second requirement
        */
        boolean valid = forceSync;
        // Truth table: force gives true; with wifi-only off the result is true; with wifi-only on
        // it is false only when the connection type is mobile, and true for any other status.
        if(!valid) {
            if(PSSettings.sharedInstance().autoSyncWifiOnly) {
                if(NetworkUtil.getConnectionType(MainApplication.Companion.getAppContext()) == NetworkUtil.ConnectionStatus.TYPE_MOBILE) {
                    valid = false;
                } else {
                    valid = true;
                }
            } else {
                valid = true;
            }
        }
        return valid;
    }
}
