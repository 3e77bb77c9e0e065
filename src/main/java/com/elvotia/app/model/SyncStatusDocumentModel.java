/*
 * Holds one row of sync_stats_document: a document id with local and remote etag strings for its
 * model, read by position from a cursor or set directly, and turned back into keyed values for
 * writing.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class SyncStatusDocumentModel {
    public int                      documentId;
    public String                   etagModelLocal;
    public String                   etagModelRemote;

    public static final String      TABLE_NAME = "sync_stats_document";
    /**
     * Matches the three columns the cursor constructor reads, so another model in the same row
     * would begin at index + 3.
     */
    public static int               columnCount = 3;

    public SyncStatusDocumentModel() {

    }

    public SyncStatusDocumentModel(Cursor cursor) {
        this(cursor, 0);
    }

    public SyncStatusDocumentModel(Cursor cursor, int index) {
        int c = index;
        //i_document_id
        documentId = cursor.getInt(c++);
        //etag_model_local
        etagModelLocal = cursor.getString(c++);
        //etag_model_remote
        etagModelRemote = cursor.getString(c++);
    }

    public SyncStatusDocumentModel(int documentId, String etagModelLocal, String etagModelRemote) {
        this.documentId = documentId;
        this.etagModelLocal = etagModelLocal;
        this.etagModelRemote = etagModelRemote;
    }

    public ContentValues getContentValue() {
        ContentValues cv = new ContentValues();
        cv.put("i_document_id", documentId);
        cv.put("etag_model_local", etagModelLocal);
        cv.put("etag_model_remote", etagModelRemote);
        return cv;
    }
}
