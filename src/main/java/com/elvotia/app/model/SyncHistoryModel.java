/*
 * Maps one row of the sync_history table to public fields and back: the cursor constructors read
 * columns by position, and getContentValue builds values keyed by column name for writing. Each
 * record holds the cloud type, account, three timestamps, connection and result status, an error
 * message, totals, and add/update/trash counts for directories, documents and pages on the local
 * and remote side. Enums are stored by ordinal, so both the column order and the order of each
 * enum's constants must stay fixed for stored rows to read back correctly.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.CSSyncStorageManager;
import com.elvotia.app.util.NetworkUtil;

import java.util.Date;

public class SyncHistoryModel {
    /**
     * Sole identity of a record: equals and hashCode use only this value, so two models with the
     * same id are equal whatever their other fields hold.
     */
    public int                                                  syncHistoryId;
    /**
     * Written as its ordinal; a stored ordinal with no matching constant reads back as
     * GoogleDrive.
     */
    public CSSyncAccount.SyncCloudType                          syncCloudType;
    public String                                               accountId;
    /**
     * All three dates are stored as epoch milliseconds; a null start or end date is left out when
     * writing.
     */
    public Date                                                 dateCreated;
    public Date                                                 dateStart;
    public Date                                                 dateEnd;
    public NetworkUtil.ConnectionStatus                         connectionStatus;
    /**
     * May be null when writing, in which case i_sync_status is omitted; an unknown ordinal reads
     * back as STATUS_SYNC_SUCCESS.
     */
    public CSSyncStorageManager.PSSyncStatus                    syncStatus;
    public String                                               errorMessage;

    /**
     * The local and remote blocks below each keep the order directory, document, page with add,
     * update, trash inside each, which is also their column order.
     */
    public int                                                  totalDir;
    public int                                                  totalDoc;
    public int                                                  totalPage;

    public int                                                  localDirAdd;
    public int                                                  localDirUpdate;
    public int                                                  localDirTrash;
    public int                                                  localDocAdd;
    public int                                                  localDocUpdate;
    public int                                                  localDocTrash;
    public int                                                  localPageAdd;
    public int                                                  localPageUpdate;
    public int                                                  localPageTrash;

    public int                                                  remoteDirAdd;
    public int                                                  remoteDirUpdate;
    public int                                                  remoteDirTrash;
    public int                                                  remoteDocAdd;
    public int                                                  remoteDocUpdate;
    public int                                                  remoteDocTrash;
    public int                                                  remotePageAdd;
    public int                                                  remotePageUpdate;
    public int                                                  remotePageTrash;

    public static final String                                  TABLE_NAME = "sync_history";
    /**
     * Number of columns the cursor constructor consumes: 9 for id through error message, plus 3
     * totals, 9 local and 9 remote counts, giving 30; a second model read from the same row would
     * start at index + 30.
     */
    public static int                                           columnCount = 30;

    /**
     * Leaves id at 0 and all references null, so syncCloudType, dateCreated and connectionStatus
     * must be set before getContentValue is called.
     */
    public SyncHistoryModel() {
    }

    public SyncHistoryModel(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Reads columnCount consecutive columns beginning at index, in the order given by the column
     * comments; the cursor must already be on a row.
     */
    public SyncHistoryModel(Cursor cursor, int index) {
        int c = index;
        //i_sync_history_id
        syncHistoryId = cursor.getInt(c++);
        // Kept when the stored ordinal has no constant; c++ is evaluated before the lookup, so the
        // index still advances.
        syncCloudType = CSSyncAccount.SyncCloudType.GoogleDrive;
        try {
            syncCloudType = CSSyncAccount.SyncCloudType.values()[cursor.getInt(c++)];
        } catch (Exception e) {
        }
        //c_account_id
        accountId = cursor.getString(c++);
        //i_date_created
        dateCreated = new Date(cursor.getLong(c++));
        //i_date_start
        dateStart = new Date(cursor.getLong(c++));
        //i_date_end
        dateEnd = new Date(cursor.getLong(c++));
        //i_connection_status
        connectionStatus = NetworkUtil.ConnectionStatus.TYPE_WIFI;
        // the column index moves past the connection status whether or not its value is known
        try {
            connectionStatus = NetworkUtil.ConnectionStatus.values()[cursor.getInt(c++)];
        } catch (Exception ce) {
            // On an unknown ordinal, connectionStatus keeps TYPE_WIFI and the stack trace is
            // printed.
            ce.printStackTrace();
            // read the remaining columns from here, then rewind so the code below reads them again
            int start = c;
            syncStatus = CSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS;
            try {
                syncStatus = CSSyncStorageManager.PSSyncStatus.values()[cursor.getInt(c++)];
            } catch (Exception se) {
            }
            errorMessage = cursor.getString(c++);

            totalDir = cursor.getInt(c++);
            totalDoc = cursor.getInt(c++);
            totalPage = cursor.getInt(c++);

            localDirAdd = cursor.getInt(c++);
            localDirUpdate = cursor.getInt(c++);
            localDirTrash = cursor.getInt(c++);
            localDocAdd = cursor.getInt(c++);
            localDocUpdate = cursor.getInt(c++);
            localDocTrash = cursor.getInt(c++);
            localPageAdd = cursor.getInt(c++);
            localPageUpdate = cursor.getInt(c++);
            localPageTrash = cursor.getInt(c++);

            remoteDirAdd = cursor.getInt(c++);
            remoteDirUpdate = cursor.getInt(c++);
            remoteDirTrash = cursor.getInt(c++);
            remoteDocAdd = cursor.getInt(c++);
            remoteDocUpdate = cursor.getInt(c++);
            remoteDocTrash = cursor.getInt(c++);
            remotePageAdd = cursor.getInt(c++);
            remotePageUpdate = cursor.getInt(c++);
            remotePageTrash = cursor.getInt(c++);
            // With c back at the sync status column, the reads below assign the same values this
            // block just set.
            c = start;
        }

        // Set first so an out-of-range ordinal yields STATUS_SYNC_SUCCESS, while the index still
        // moves past the column.
        syncStatus = CSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS;
        try {
            syncStatus = CSSyncStorageManager.PSSyncStatus.values()[cursor.getInt(c++)];
        } catch (Exception e) {
        }
        errorMessage = cursor.getString(c++);

        totalDir = cursor.getInt(c++);
        totalDoc = cursor.getInt(c++);
        totalPage = cursor.getInt(c++);

        localDirAdd = cursor.getInt(c++);
        localDirUpdate = cursor.getInt(c++);
        localDirTrash = cursor.getInt(c++);
        localDocAdd = cursor.getInt(c++);
        localDocUpdate = cursor.getInt(c++);
        localDocTrash = cursor.getInt(c++);
        localPageAdd = cursor.getInt(c++);
        localPageUpdate = cursor.getInt(c++);
        localPageTrash = cursor.getInt(c++);

        remoteDirAdd = cursor.getInt(c++);
        remoteDirUpdate = cursor.getInt(c++);
        remoteDirTrash = cursor.getInt(c++);
        remoteDocAdd = cursor.getInt(c++);
        remoteDocUpdate = cursor.getInt(c++);
        remoteDocTrash = cursor.getInt(c++);
        remotePageAdd = cursor.getInt(c++);
        remotePageUpdate = cursor.getInt(c++);
        remotePageTrash = cursor.getInt(c++);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof SyncHistoryModel)) {
            return false;
        }
        SyncHistoryModel otherObject = (SyncHistoryModel) object;
        // Two unsaved models that both still hold id 0 compare equal.
        return this.syncHistoryId == otherObject.syncHistoryId;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, consistent with equals comparing only that field.
        return this.syncHistoryId;
    }

    /**
     * Includes the id, turns enums into ordinals and dates into milliseconds; syncCloudType,
     * dateCreated and connectionStatus are dereferenced without a null check.
     */
    public ContentValues getContentValue() {
        ContentValues cv = new ContentValues();
        cv.put("i_sync_history_id", syncHistoryId);
        cv.put("i_sync_cloud_type", syncCloudType.ordinal());
        cv.put("c_account_id", accountId);
        cv.put("i_date_created", dateCreated.getTime());
        if (dateStart != null) {
            cv.put("i_date_start", dateStart.getTime());
        }
        if (dateEnd != null) {
            cv.put("i_date_end", dateEnd.getTime());
        }
        cv.put("i_connection_status", connectionStatus.ordinal());
        if (syncStatus != null) {
            cv.put("i_sync_status", syncStatus.ordinal());
        }
        // Put even when null, unlike the optional dates and sync status, which are skipped.
        cv.put("c_error_message", errorMessage);

        cv.put("i_total_dir", totalDir);
        cv.put("i_total_doc", totalDoc);
        cv.put("i_total_page", totalPage);

        cv.put("i_local_dir_add", localDirAdd);
        cv.put("i_local_dir_update", localDirUpdate);
        cv.put("i_local_dir_trash", localDirTrash);
        cv.put("i_local_doc_add", localDocAdd);
        cv.put("i_local_doc_update", localDocUpdate);
        cv.put("i_local_doc_trash", localDocTrash);
        cv.put("i_local_page_add", localPageAdd);
        cv.put("i_local_page_update", localPageUpdate);
        cv.put("i_local_page_trash", localPageTrash);

        cv.put("i_remote_dir_add", remoteDirAdd);
        cv.put("i_remote_dir_update", remoteDirUpdate);
        cv.put("i_remote_dir_trash", remoteDirTrash);
        cv.put("i_remote_doc_add", remoteDocAdd);
        cv.put("i_remote_doc_update", remoteDocUpdate);
        cv.put("i_remote_doc_trash", remoteDocTrash);
        cv.put("i_remote_page_add", remotePageAdd);
        cv.put("i_remote_page_update", remotePageUpdate);
        cv.put("i_remote_page_trash", remotePageTrash);
        return cv;
    }
}
