/*
 * Holds one row of sync_stats_page: a page id plus local and remote etag strings for both the
 * page's model and its image, read by position from a cursor or set directly, and turned back into
 * keyed values for writing.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class SyncStatusPageModel {
    public int                      pageId;
    public String                   etagModelLocal;
    public String                   etagModelRemote;
    public String                   etagImageLocal;
    public String                   etagImageRemote;

    public static final String      TABLE_NAME = "sync_stats_page";
    /**
     * Matches the five columns the cursor constructor reads: id, model local, model remote, image
     * local, image remote.
     */
    public static int               columnCount = 5;

    public SyncStatusPageModel() {

    }

    public SyncStatusPageModel(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Reads five consecutive columns from index, so the query must select them in this order.
     */
    public SyncStatusPageModel(Cursor cursor, int index) {
        int c = index;
        //i_page_id
        pageId = cursor.getInt(c++);
        //etag_model_local
        etagModelLocal = cursor.getString(c++);
        //etag_model_remote
        etagModelRemote = cursor.getString(c++);
        //etag_image_local
        etagImageLocal = cursor.getString(c++);
        //etag_image_remote
        etagImageRemote = cursor.getString(c++);
    }

    public SyncStatusPageModel(int pageId, String etagModelLocal, String etagModelRemote, String etagImageLocal, String etagImageRemote) {
        this.pageId = pageId;
        this.etagModelLocal = etagModelLocal;
        this.etagModelRemote = etagModelRemote;
        this.etagImageLocal = etagImageLocal;
        this.etagImageRemote = etagImageRemote;
    }

    public ContentValues getContentValue() {
        ContentValues cv = new ContentValues();
        // Null etags are put as null values rather than skipped.
        cv.put("i_page_id", pageId);
        cv.put("etag_model_local", etagModelLocal);
        cv.put("etag_model_remote", etagModelRemote);
        cv.put("etag_image_local", etagImageLocal);
        cv.put("etag_image_remote", etagImageRemote);
        return cv;
    }
}
