/*
 * Filename prefixes and extensions that CSFileSyncUtil builds its patterns from, and the file
 * types that its classification returns.
 */
package com.elvotia.app.sync;

public class CSSyncConstants {
    public static final String FOLDER_FILENAME_PREFIX   = "clearscan_sync_folder_";
    public static final String DOC_FILENAME_PREFIX      = "clearscan_sync_doc_";
    public static final String JSON_FILENAME_EXT        = "json";
    public static final String PAGE_FILENAME_PREFIX     = "clearscan_sync_page_";
    /**
     * Same value as PAGE_FILENAME_PREFIX; only the extension separates images from page JSON.
     */
    public static final String IMAGE_FILENAME_PREFIX    = "clearscan_sync_page_";
    public static final String IMAGE_FILENAME_EXT       = "jpg";

    public enum PSFileSyncType {
        FolderJSONModel,
        DocumentJSONModel,
        PageJSONModel,
        PageResultJPGImage,
        NotAtAll
    }

}
