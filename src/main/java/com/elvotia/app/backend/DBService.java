/*
 * Wraps one SQLite database opened through DBHelper and gives the app typed reads and writes over
 * documents (which can also be directories), pages, paper sizes with their groups, sync history
 * and per-item sync status rows. Each method asks the helper for a readable or writable handle on
 * every call, builds SQL or ContentValues, maps cursor rows into model objects and closes the
 * cursor before returning. Item statuses and cloud types are stored as enum ordinals, so queries
 * compare integer columns against PSItemStatus or sync-type ordinals, and reordering those enum
 * constants would change what stored rows mean. Batch updates run one compiled statement per row
 * inside a single transaction, and several page writes also bump the parent document's modify
 * date.
 */
package com.elvotia.app.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.elvotia.app.PSGlobal.PSDocumentSortBy;
import com.elvotia.app.PSGlobal.PSItemStatus;
import com.elvotia.app.PSGlobal.PSTrashDocumentSortBy;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.PaperSize;
import com.elvotia.app.model.PaperSizeGroup;
import com.elvotia.app.model.SyncHistoryModel;
import com.elvotia.app.model.SyncStatusDocumentModel;
import com.elvotia.app.model.SyncStatusPageModel;
import com.elvotia.app.model.bean.DocumentInfo;
import com.elvotia.app.model.bean.PSTrashDocumentInfoBean;
import com.elvotia.app.model.bean.PaperSizeInfo;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.CSSyncStorageManager;
import com.elvotia.app.sync.metadata.CSDocumentMetaData;
import com.elvotia.app.sync.metadata.CSPageMetaData;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DBService {
    /**
     * Source of every database handle in this class; all other methods reach the database only
     * through this helper.
     */
    private DBHelper dbHelper;
    /**
     * Within this class it is assigned only by checkAndPrepareIfDBUpgradeFailed, and no other
     * method here reads it; they all call dbHelper.getWritableDatabase() themselves.
     */
    public SQLiteDatabase writableDatabase;

    /**
     * Only builds the helper from the given name, path and version; no query runs here.
     */
    public DBService(Context context, String name, String path, int version) {
        this.dbHelper = new DBHelper(context, name, path, version);
    }

    /**
     * Removes every row of the document sync status table and reports true whatever the row count
     * was.
     */
    private boolean deleteAllPSSyncStatusDocument() {
        this.dbHelper.getWritableDatabase().delete("sync_stats_document", null, null);
        return true;
    }

    private boolean deleteAllPSSyncStatusPage() {
        this.dbHelper.getWritableDatabase().delete("sync_stats_page", null, null);
        return true;
    }

    /**
     * Checks that the schema has a column the current layout needs and, if the probe query fails,
     * reruns the helper's upgrade from version 1 to ver by hand. When the probe succeeds nothing
     * else happens, so calling it on a healthy database costs one small query.
     */
    public void checkAndPrepareIfDBUpgradeFailed(int ver) {
        try {
            // Probe a column from the current schema; rerun the upgrade if it is missing.
            this.dbHelper.getReadableDatabase().rawQuery("select i_is_directory from document", null).close();
        } catch (SQLiteException e) {
            Log.e("DATABASE", new StringBuilder("checkAndPrepareIfDBUpgradeFailed: ==> ").append(e.getMessage()).toString());
            try {
                // If opening the writable handle fails here, the field keeps its earlier value and
                // the transaction steps below then land in the catch blocks.
                this.writableDatabase = this.dbHelper.getWritableDatabase();
            } catch (SQLiteException ex) {
                Log.e("sqlite", new StringBuilder("checkAndPrepareIfDBUpgradeFailed: exception ==> ").append(ex.getMessage()).toString());
            }
            try {
                // The whole upgrade and the version stamp run in one transaction, so a failure
                // part way leaves neither a half-built schema nor a version number that claims the
                // upgrade finished.
                this.writableDatabase.beginTransaction();
                this.dbHelper.onUpgrade(this.writableDatabase, 1, ver);
                this.writableDatabase.setVersion(ver);
                this.writableDatabase.setTransactionSuccessful();
                try {
                    // Ending the transaction after setTransactionSuccessful commits both the
                    // upgrade steps and the new version.
                    this.writableDatabase.endTransaction();
                } catch (Exception ignored) {
                }
            } catch (Exception ec) {
                ec.printStackTrace();
                try {
                    // Ending without the success mark rolls back whatever onUpgrade had changed
                    // before it failed.
                    this.writableDatabase.endTransaction();
                } catch (Exception ignored) {
                }
            } catch (Throwable th) {
                try {
                    this.writableDatabase.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Both helpers return true unconditionally, so the short-circuit never skips the page table
     * and both tables are always cleared.
     */
    public boolean deleteAllPSSyncStatus() {
        return deleteAllPSSyncStatusDocument() && deleteAllPSSyncStatusPage();
    }

    /**
     * Deletes only the document row matching documentID; page rows pointing at this document are
     * left in place. Returns true when at least one row was removed, false when the id matched
     * nothing.
     */
    public boolean deletePSDocument(DocumentModel document) {
        if (this.dbHelper.getWritableDatabase().delete("document", new StringBuilder("i_document_id=").append(document.documentID).toString(), null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * SQLite matches table names without regard to case, so "Page" here and "page" elsewhere in
     * this class name the same table. Returns true whether or not a row matched.
     */
    public boolean deletePSPage(Page page) {
        this.dbHelper.getWritableDatabase().delete("Page", new StringBuilder("i_page_id=").append(page.pageID).toString(), null);
        return true;
    }

    /**
     * Removes the sync status row of one document; the result is true even when no row existed.
     */
    public boolean deletePSSyncStatusDocument(int document_id) {
        this.dbHelper.getWritableDatabase().delete("sync_stats_document", "i_document_id=" + document_id, null);
        return true;
    }

    public boolean deletePSSyncStatusPage(int page_id) {
        this.dbHelper.getWritableDatabase().delete("sync_stats_page", "i_page_id=" + page_id, null);
        return true;
    }

    /**
     * Returns up to limit history rows for one account and cloud type, newest first by creation
     * date.
     */
    public List<SyncHistoryModel> findRecentPSSynHistory(CSSyncAccount syncAccount, int limit) {
        List<SyncHistoryModel> list = new ArrayList();
        try {
            SQLiteDatabase sqLiteDatabase = getDbHelper().getReadableDatabase();
            // The cloud type is compared by ordinal and the account id is bound as a string
            // parameter; for example limit 5 keeps only the five most recent rows.
            Cursor cursor = sqLiteDatabase.rawQuery("select * from sync_history where i_sync_cloud_type = " + syncAccount.syncCloudType.ordinal() + " and c_account_id = ? order by i_date_created desc limit " + limit, new String[]{String.valueOf(syncAccount.accountId)});
            while (cursor.moveToNext()) {
                list.add(new SyncHistoryModel(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public DBHelper getDbHelper() {
        return this.dbHelper;
    }

    /**
     * Finds the newest history row for the account whose status is the success ordinal; returns
     * null when there is none or the query throws.
     */
    public SyncHistoryModel getLastSync(CSSyncAccount syncAccount) {
        SyncHistoryModel result = null;
        try {
            SQLiteDatabase sqLiteDatabase = getDbHelper().getReadableDatabase();
            int successStatus = CSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS.ordinal();
            Cursor cursor = sqLiteDatabase.rawQuery("select * from sync_history where i_sync_cloud_type = " + syncAccount.syncCloudType.ordinal() + " and c_account_id = ? and i_sync_status=" + successStatus + " order by i_date_created desc limit 1", new String[]{String.valueOf(syncAccount.accountId)});
            if (cursor.moveToNext()) {
                result = new SyncHistoryModel(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts a document row and reports failures as PSException instead of returning false.
     */
    public boolean insertPSDocument(DocumentModel document) throws PSException {
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        // An id of 0 means unassigned: a random id is written into the caller's model before the
        // insert, so after a successful return document.documentID holds the stored key.
        if (document.documentID == 0) {
            document.documentID = SystemUtil.getRandomIntId();
        }
        try {
            // insertOrThrow raises SQLException on a constraint failure, which is wrapped in
            // PSException; the row id it returns is only printed, not stored.
            System.out.print((int) sqLiteDatabase.insertOrThrow("document", null, document.getContentValue()));
            return true;
        } catch (SQLException e) {
            throw new PSException(e);
        }
    }

    /**
     * Same flow as insertPSDocument for pages: a pageID of 0 is replaced in the caller's model by
     * a random id before the insert.
     */
    public boolean insertPSPage(Page page) throws PSException {
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        if (page.pageID == 0) {
            page.pageID = SystemUtil.getRandomIntId();
        }
        try {
            System.out.print((int) sqLiteDatabase.insertOrThrow("Page", null, page.getContentValue()));
            return true;
        } catch (SQLException e) {
            throw new PSException(e);
        }
    }

    /**
     * Inserts a paper size and lets SQLite pick its key, then copies that key back into the model.
     */
    public boolean insertPSPaperSize(PaperSize paperSize) throws PSException {
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        ContentValues contentValue = paperSize.getContentValue();
        // Dropping the id column from the values makes SQLite assign the row id, which the next
        // line narrows to int and stores in paperSizeID.
        contentValue.remove("i_paper_size_id");
        try {
            paperSize.paperSizeID = (int) sqLiteDatabase.insertOrThrow("paper_size", null, contentValue);
            return true;
        } catch (SQLException e) {
            throw new PSException(e);
        }
    }

    public boolean insertPSPaperSizeGroup(PaperSizeGroup paperSizeGroup) throws PSException {
        try {
            // The row id SQLite returns is written back into paperSizeGroupID, narrowed to int.
            paperSizeGroup.paperSizeGroupID = (int) this.dbHelper.getWritableDatabase().insertOrThrow("paper_size_group", null, paperSizeGroup.getContentValue());
            return true;
        } catch (SQLException e) {
            throw new PSException(e);
        }
    }

    /**
     * Unlike insertPSPaperSize, the model's own i_paper_size_id is sent with the row; paperSizeID
     * is then overwritten by the row id SQLite returns.
     */
    public boolean insertPSPaperSizeWithID(PaperSize paperSize) throws PSException {
        try {
            paperSize.paperSizeID = (int) this.dbHelper.getWritableDatabase().insertOrThrow("paper_size", null, paperSize.getContentValue());
            return true;
        } catch (SQLException e) {
            throw new PSException(e);
        }
    }

    /**
     * Assigns a random history id when it is 0, then inserts; errors are only printed, and the
     * method returns true on both paths.
     */
    public boolean insertPSSynHistory(SyncHistoryModel history) {
        try {
            SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
            if (history.syncHistoryId == 0) {
                history.syncHistoryId = SystemUtil.getRandomIntId();
            }
            System.out.print((int) sqLiteDatabase.insertOrThrow("sync_history", null, history.getContentValue()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Inserts one document sync status row; a failing insert surfaces as PSException.
     */
    public boolean insertPSSyncStatusDocument(SyncStatusDocumentModel model) throws PSException {
        try {
            this.dbHelper.getWritableDatabase().insertOrThrow("sync_stats_document", null, model.getContentValue());
            return true;
        } catch (SQLException e) {
            throw new PSException(e);
        }
    }

    /**
     * Inserts one page sync status row; a failing insert surfaces as PSException.
     */
    public boolean insertPSSyncStatusPage(SyncStatusPageModel model) throws PSException {
        try {
            this.dbHelper.getWritableDatabase().insertOrThrow("sync_stats_page", null, model.getContentValue());
            return true;
        } catch (SQLException e) {
            throw new PSException(e);
        }
    }

    /**
     * Collects ids of pages that have finished processing and carry the normal status, in no
     * explicit order.
     */
    public List<Integer> selectAllAppDataPageIDForBackupMerge() {
        List<Integer> list = new ArrayList();
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder("select i_page_id  from page where b_is_process_completed != 0 and i_status=");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).toString(), null);
        while (cursor.moveToNext()) {
            list.add(Integer.valueOf(cursor.getInt(0)));
        }
        cursor.close();
        return list;
    }

    /**
     * Lists documents for a backup merge, oldest modification first, each paired with a count of
     * its finished pages in normal status.
     */
    public List<DocumentModel> selectAllDocumentForBackupMerge() {
        List<DocumentModel> list = new ArrayList();
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        // The grouped subquery counts finished normal pages per document; the left join keeps
        // documents that have none, with a NULL page_count that the count check below treats as
        // empty.
        StringBuilder builder = new StringBuilder("select d.*, gp.page_count  from document d  left join   (select i_document_id, COUNT(i_page_id) as page_count  from page where b_is_process_completed != 0 and i_status=");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).append(" group by  i_document_id) as gp on  d.i_document_id = gp.i_document_id order by d.i_date_modify").toString(), null);
        while (cursor.moveToNext()) {
            DocumentModel dataModel = new DocumentModel(cursor);
            // page_count is the first column after d.*, so this index holds only while the
            // document table yields exactly DocumentModel.columnCount columns in that order.
            int page_count = cursor.getInt(DocumentModel.columnCount);
            // A plain document is kept only if it has at least one counted page; a directory is
            // kept unless its status is trash, however many pages it has. For example, a document
            // with 0 finished pages is dropped, while an empty directory in normal status is kept.
            if (!dataModel.isDirectory) {
                if (page_count > 0) {
                    list.add(dataModel);
                }
            } else if (dataModel.isDirectory) {
                PSItemStatus status = dataModel.status;
                PSItemStatus trashStatus = PSItemStatus.kStatusTrash;
                if (status != trashStatus) {
                    list.add(dataModel);
                }
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Returns document ids below 1000000000 in ascending order; the list has the element type
     * updatePSDocumentIds takes.
     */
    public List<Integer> selectAllDocumentIdsForImprovePrimaryKey() {
        List<Integer> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select i_document_id  from document where i_document_id < 1000000000 order by i_document_id", null);
        while (cursor.moveToNext()) {
            list.add(Integer.valueOf(cursor.getInt(0)));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns every child of the directory regardless of status, ordered by the directory flag
     * ascending, so rows with the lower flag value come first.
     */
    public List<DocumentModel> selectAllDocumentInDirectory(DocumentModel directory) {
        List<DocumentModel> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(new StringBuilder("select *  from document where i_directory_id = ").append(directory.documentID).append(" order by i_is_directory asc").toString(), null);
        while (cursor.moveToNext()) {
            list.add(new DocumentModel(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Chooses between the unfiltered and the search query; the two fill different count fields in
     * DocumentInfo.
     */
    public List<DocumentInfo> selectAllDocumentWithFirstPageOrderBy(PSItemStatus documentStatus, PSDocumentSortBy documentSortBy, String searchKey) {
        // A null, empty or whitespace-only key means no search; otherwise the key is passed on
        // untrimmed, so surrounding spaces take part in the LIKE match.
        if (searchKey == null || searchKey.trim().length() == 0) {
            return internalSelectAllDocumentWithFirstPageOrderBy(documentStatus, documentSortBy);
        }
        return internalSelectAllDocumentWithFirstPageOrderBy(documentStatus, documentSortBy, searchKey);
    }

    /**
     * Returns the pages of one document with the given status whose processing flag is still 0, in
     * page-index order.
     */
    public List<Page> selectAllIncompleteProcessPageInDocument(int documentID, PSItemStatus pageStatus) {
        List<Page> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(new StringBuilder("select * from page where b_is_process_completed = 0 and i_document_id =").append(documentID).append(" and i_status = ").append(pageStatus.ordinal()).append(" order by i_page_index").toString(), null);
        while (cursor.moveToNext()) {
            list.add(new Page(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Counts finished pages in normal status across all documents; with no result row the count
     * stays 0.
     */
    public int selectAllPageCountforBackupMerge() {
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder("select count(*) from page where b_is_process_completed != 0 and i_status=");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).toString(), null);
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Uses the same ordering as selectAllPageInDocument (page index, then creation date for ties),
     * so ids line up with that method's page list.
     */
    public List<Integer> selectAllPageIdsInDocument(int documentID, PSItemStatus pageStatus) {
        List<Integer> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(new StringBuilder("select i_page_id  from page where i_document_id = ").append(documentID).append(" and i_status = ").append(pageStatus.ordinal()).append(" order by i_page_index, i_date_create").toString(), null);
        while (cursor.moveToNext()) {
            list.add(Integer.valueOf(cursor.getInt(0)));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns page ids below 1000000000 in ascending order, in the shape updatePSPageIds takes.
     */
    public List<Integer> selectAllPageIdsToImprovePrimaryKey() {
        List<Integer> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select i_page_id  from page where i_page_id < 1000000000 order by i_page_id", null);
        while (cursor.moveToNext()) {
            list.add(Integer.valueOf(cursor.getInt(0)));
        }
        cursor.close();
        return list;
    }

    /**
     * Pages sharing a page index are ordered by creation date; updatePSPagesIndex(int) relies on
     * this order when it renumbers pages.
     */
    public List<Page> selectAllPageInDocument(int documentID, PSItemStatus status) {
        List<Page> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(new StringBuilder("select *  from page where i_document_id = ").append(documentID).append(" and i_status = ").append(status.ordinal()).append(" order by i_page_index, i_date_create").toString(), null);
        while (cursor.moveToNext()) {
            list.add(new Page(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the storage path of every finished page in normal status, one entry per page, in no
     * explicit order.
     */
    public List<String> selectAllPageStorageDirForBackupMerge() {
        List<String> list = new ArrayList();
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder("select c_storage_path  from page where b_is_process_completed != 0 and i_status=");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).toString(), null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    /**
     * Loads full Page models for every finished page in normal status across all documents.
     */
    public List<Page> selectAllPageToBackup() {
        List<Page> list = new ArrayList();
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder("select *  from page where b_is_process_completed != 0 and i_status = ");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).toString(), null);
        while (cursor.moveToNext()) {
            list.add(new Page(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Loads every page of every status and document, ordered only by page index, so pages of
     * different documents interleave in the result.
     */
    public List<Page> selectAllPages() {
        List<Page> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select *  from page order by i_page_index", null);
        while (cursor.moveToNext()) {
            list.add(new Page(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns every paper size paired with its group, ordered by paper size id.
     */
    public List<PaperSizeInfo> selectAllPaperSize() {
        List<PaperSizeInfo> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select ps.*, psg.* from paper_size ps left join paper_size_group psg on ps.i_paper_size_group_id = psg.i_paper_size_group_id order by ps.i_paper_size_id", null);
        while (cursor.moveToNext()) {
            PaperSizeInfo paperSizeInfo = new PaperSizeInfo();
            PaperSize paperSize = new PaperSize(cursor);
            // Group columns start right after the paper size columns; with the left join a size
            // without a matching group gets NULL group columns, and a PaperSizeGroup is still
            // built from them.
            PaperSizeGroup paperSizeGroup = new PaperSizeGroup(cursor, PaperSize.columnCount);
            paperSizeInfo.paperSize = paperSize;
            paperSizeInfo.paperSizeGroup = paperSizeGroup;
            list.add(paperSizeInfo);
        }
        cursor.close();
        return list;
    }

    /**
     * Builds trash entries: each entry is one document plus the pages of it that share a trash
     * timestamp.
     */
    public List<PSTrashDocumentInfoBean> selectAllTrashDocumentOrderBy(PSTrashDocumentSortBy trashDocumentSortBy) {
        boolean isSame;
        List<PSTrashDocumentInfoBean> list = new ArrayList<>();
        // Rows come ordered by page trash time, then document id, then page index, so pages of one
        // document trashed at the same moment arrive next to each other and can be grouped in one
        // pass.
        StringBuilder builder = new StringBuilder("select  d.*,p.* from document d inner join Page p on d.i_document_id = p.i_document_id where d.i_is_directory = 0 and  p.i_status = 1 order by p.i_date_trash ");
        // Only the ascending constant sorts oldest first; any other value, null included, sorts
        // newest first.
        if (trashDocumentSortBy == PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteASC) {
            builder.append("asc");
        } else {
            builder.append("desc");
        }
        StringBuilder fullQuery = builder.append(", d.i_document_id,p.i_page_index asc  ");
        Cursor utilCursor = this.dbHelper.getReadableDatabase().rawQuery(fullQuery.toString(), null);
        PSTrashDocumentInfoBean trashDocumentInfoBean = null;
        while (utilCursor.moveToNext()) {
            DocumentModel utilDoc = new DocumentModel(utilCursor);
            // Page columns begin right after the document columns, at offset
            // DocumentModel.columnCount.
            Page utilPage = new Page(utilCursor, DocumentModel.columnCount);
            // A new entry starts on the first row or when the document differs from the current
            // entry's, as decided by DocumentModel.equals.
            if (trashDocumentInfoBean == null || !trashDocumentInfoBean.document.equals(utilDoc)) {
                trashDocumentInfoBean = new PSTrashDocumentInfoBean();
                trashDocumentInfoBean.document = utilDoc;
                trashDocumentInfoBean.PageList.add(utilPage);
                list.add(trashDocumentInfoBean);
            } else {
                // Same document but possibly a different trash moment: two null dates count as the
                // same, one null and one set count as different, otherwise the dates are compared.
                // For example pages trashed at T1, T1 and T2 of one document give one entry with
                // two pages and a second entry with one page.
                if (trashDocumentInfoBean.PageList.get(0).dateTrash == null || utilPage.dateTrash == null) {
                    if (trashDocumentInfoBean.PageList.get(0).dateTrash == null && utilPage.dateTrash == null) {
                        isSame = true;
                    } else {
                        isSame = false;
                    }
                } else {
                    isSame = trashDocumentInfoBean.PageList.get(0).dateTrash.equals(utilPage.dateTrash);
                }
                if (isSame) {
                    trashDocumentInfoBean.PageList.add(utilPage);
                } else {
                    trashDocumentInfoBean = new PSTrashDocumentInfoBean();
                    trashDocumentInfoBean.document = utilDoc;
                    trashDocumentInfoBean.PageList.add(utilPage);
                    list.add(trashDocumentInfoBean);
                }
            }
        }
        utilCursor.close();
        return list;
    }

    /**
     * Produces sync metadata holding only ids, either for documents or for directories, from the
     * same joined query that selectAllDocumentForBackupMerge uses.
     */
    public List<CSDocumentMetaData> selectDocumentMetaDataList(boolean listDocuments) throws Exception {
        List<CSDocumentMetaData> docModels = new ArrayList();
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder("select d.*, gp.page_count  from document d  left join   (select i_document_id, COUNT(i_page_id) as page_count  from page where b_is_process_completed != 0 and i_status=");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).append(" group by  i_document_id) as gp on  d.i_document_id = gp.i_document_id order by d.i_date_modify").toString(), null);
        // true lists non-directory documents with at least one finished normal page; false lists
        // directories whose status is not trash, and page_count is not read in that branch.
        if (listDocuments) {
            while (cursor.moveToNext()) {
                DocumentModel dataModel = new DocumentModel(cursor);
                int page_count = cursor.getInt(DocumentModel.columnCount);
                if (!dataModel.isDirectory && page_count > 0) {
                    CSDocumentMetaData metaData = new CSDocumentMetaData();
                    metaData.documentId = dataModel.documentID;
                    docModels.add(metaData);
                }
            }
        } else {
            while (cursor.moveToNext()) {
                DocumentModel directoryModel = new DocumentModel(cursor);
                if (directoryModel.isDirectory && directoryModel.status != PSItemStatus.kStatusTrash) {
                    CSDocumentMetaData directoryMetaData = new CSDocumentMetaData();
                    directoryMetaData.documentId = directoryModel.documentID;
                    docModels.add(directoryMetaData);
                }
            }
        }
        cursor.close();
        return docModels;
    }

    /**
     * Lists every document with its first page of the given status plus per-document totals; the
     * status filters pages only, so documents of any status are returned.
     */
    private List<DocumentInfo> internalSelectAllDocumentWithFirstPageOrderBy(PSItemStatus documentStatus, PSDocumentSortBy documentSortBy) {
        List<DocumentInfo> list = new ArrayList<>();
        // The inner gp groups pages of the given status per document into smallest page index,
        // page count, unfinished count and summed result file size; joining back on that smallest
        // index picks the first page. The left join keeps documents without such pages, and the
        // outer group by keeps one row per document if several pages share the smallest index.
        // Directories sort before documents, assuming the flag is larger for directories.
        String baseQuery = "select d.*, posible_first_page.* from document d left join (select  p.*, gp.page_count ,gp.document_size, gp.unfinished  from page p inner join (select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count, SUM(case when b_is_process_completed then 0 else 1 end)  as unfinished,SUM(i_result_file_size) as document_size  from page where i_status = " + documentStatus.ordinal() + "  group by  i_document_id) gp on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index  where p.i_status= " + documentStatus.ordinal() + ") as posible_first_page on d.i_document_id = posible_first_page.i_document_id group by d.i_document_id  order by d.i_is_directory desc";
        String query;
        // The chosen key is appended after the directory ordering; name sorts ignore case through
        // NOCASE.
        if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
            query = baseQuery + ", d.i_date_create asc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
            query = baseQuery + ", d.i_date_create desc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
            query = baseQuery + ", d.i_date_modify asc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
            query = baseQuery + ", d.i_date_modify desc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByNameASC) {
            query = baseQuery + ", d.c_document_title COLLATE NOCASE asc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByNameDESC) {
            query = baseQuery + ", d.c_document_title COLLATE NOCASE desc";
        } else {
            // Any other sort value, null included, leaves only the directory-first ordering.
            query = baseQuery;
        }
        Cursor utilCursor = this.dbHelper.getReadableDatabase().rawQuery(query, null);
        while (utilCursor.moveToNext()) {
            DocumentModel utilDoc = new DocumentModel(utilCursor);
            Page utilPage = new Page(utilCursor, DocumentModel.columnCount);
            DocumentInfo utilFirstPageDoc = new DocumentInfo();
            utilFirstPageDoc.document = utilDoc;
            utilFirstPageDoc.firstPage = utilPage;
            // The three totals follow d.* and p.*: with D document columns and P page columns,
            // page_count is at D+P, document_size at D+P+1 and unfinished at D+P+2.
            utilFirstPageDoc.pageCount = utilCursor.getInt(DocumentModel.columnCount + Page.columnCount);
            utilFirstPageDoc.documentSize = utilCursor.getInt(DocumentModel.columnCount + Page.columnCount + 1);
            utilFirstPageDoc.unfinishedCount = utilCursor.getInt(DocumentModel.columnCount + Page.columnCount + 2);
            // A count of 0 means the left join found no page, so the Page built from NULL columns
            // is dropped.
            if (utilFirstPageDoc.pageCount == 0) {
                utilFirstPageDoc.firstPage = null;
            }
            list.add(utilFirstPageDoc);
        }
        utilCursor.close();
        return list;
    }

    /**
     * Same result shape as the unfiltered query, but keeps only documents whose title matches the
     * key or that have at least one matching page, and fills searchPageCount instead of
     * unfinishedCount.
     */
    private List<DocumentInfo> internalSelectAllDocumentWithFirstPageOrderBy(PSItemStatus documentStatus, PSDocumentSortBy documentSortBy, String searchKey) {
        String query;
        List<DocumentInfo> list = new ArrayList();
        // main repeats the first-page query without the unfinished column, so it ends with
        // page_count and document_size.
        StringBuilder builder = new StringBuilder().append("select main.*,sub.p_count from (").append("select d.*, posible_first_page.* from document d left join (select  p.*, gp.page_count ,gp.document_size  from page p inner join  (select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count,SUM(i_result_file_size) as document_size  from page  where i_status = ");
        builder.append(documentStatus.ordinal());
        builder.append("  group by  i_document_id) gp  on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index where p.i_status=");
        builder.append(documentStatus.ordinal());
        builder.append(") as posible_first_page ").append(" on d.i_document_id = posible_first_page.i_document_id").append(" group by d.i_document_id");
        // sub counts, per document, the pages of the given status whose title, note or OCR text
        // contains the key.
        builder.append(") as main left join (select p.i_document_id, count(*) as p_count from page p where p.i_status = ");
        builder.append(documentStatus.ordinal());
        // The search key is bound as a parameter in each LIKE pattern.
        builder.append(" and (p.c_title LIKE '%' || ? || '%'");
        builder.append(" or p.c_note LIKE '%' || ? || '%'");
        builder.append(" or p.c_ocr LIKE '%' || ? || '%'");
        builder.append(" COLLATE NOCASE) ");
        // A document passes when its own title contains the key or sub found at least one page;
        // documents with no matching page get a NULL p_count from the left join.
        builder.append(" group by p.i_document_id) as sub on main.i_document_id = sub.i_document_id where main.c_document_title LIKE '%' || ? || '%'");
        builder.append(" COLLATE NOCASE or sub.p_count > 0 ");
        builder.append(" order by main.i_is_directory desc");
        String baseQuery = builder.toString();
        if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
            query = baseQuery + ", main.i_date_create asc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
            query = baseQuery + ", main.i_date_create desc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
            query = baseQuery + ", main.i_date_modify asc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
            query = baseQuery + ", main.i_date_modify desc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByNameASC) {
            query = baseQuery + ", main.c_document_title COLLATE NOCASE asc";
        } else if (documentSortBy == PSDocumentSortBy.kPSDocumentSortByNameDESC) {
            query = baseQuery + ", main.c_document_title COLLATE NOCASE desc";
        } else {
            query = baseQuery;
        }
        // The four placeholders are filled in query order: page title, page note, page OCR text,
        // document title, all with the same key.
        Cursor utilCursor = this.dbHelper.getReadableDatabase().rawQuery(query, new String[]{searchKey, searchKey, searchKey, searchKey});
        while (utilCursor.moveToNext()) {
            DocumentModel utilDoc = new DocumentModel(utilCursor);
            Page utilPage = new Page(utilCursor, DocumentModel.columnCount);
            DocumentInfo utilFirstPageDoc = new DocumentInfo();
            utilFirstPageDoc.document = utilDoc;
            utilFirstPageDoc.firstPage = utilPage;
            utilFirstPageDoc.pageCount = utilCursor.getInt(DocumentModel.columnCount + Page.columnCount);
            utilFirstPageDoc.documentSize = utilCursor.getInt(DocumentModel.columnCount + Page.columnCount + 1);
            // sub.p_count is the column after main's document_size, at offset D+P+2; it is read as
            // the number of pages that matched the search.
            utilFirstPageDoc.searchPageCount = utilCursor.getInt(DocumentModel.columnCount + Page.columnCount + 2);
            if (utilFirstPageDoc.pageCount == 0) {
                utilFirstPageDoc.firstPage = null;
            }
            list.add(utilFirstPageDoc);
        }
        utilCursor.close();
        return list;
    }

    /**
     * Returns the highest page index among the document's normal pages.
     */
    public int selectMaxPageIndexInDocument(DocumentModel document) {
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder("select MAX(i_page_index) as max_page_index from page where i_document_id = ").append(document.documentID).append(" and i_status = ");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).toString(), null);
        // MAX over no rows still yields one NULL row, read back as 0, so an empty document and one
        // whose only page has index 0 both give 0.
        int max_page_index = 0;
        while (cursor.moveToNext()) {
            max_page_index = cursor.getInt(0);
        }
        cursor.close();
        return max_page_index;
    }

    /**
     * Loads one document by id; the loop keeps the last matching row and the result is null when
     * none matches.
     */
    public DocumentModel selectPSDocument(int doc_id) {
        DocumentModel document = null;
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select * from document where i_document_id = " + doc_id, null);
        while (cursor.moveToNext()) {
            document = new DocumentModel(cursor);
        }
        cursor.close();
        return document;
    }

    /**
     * Loads one paper size by id, or null when no row matches.
     */
    public PaperSize selectPSPaperSizeByID(int paper_size_id) {
        PaperSize paperSize = null;
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select * from paper_size  where  i_paper_size_id=" + paper_size_id, null);
        while (cursor.moveToNext()) {
            paperSize = new PaperSize(cursor);
        }
        cursor.close();
        return paperSize;
    }

    /**
     * Loads the sync status of one document, or null when the document has none yet.
     */
    public SyncStatusDocumentModel selectPSSyncStatusDocument(int document_id) {
        SyncStatusDocumentModel syncStatusDocumentModel = null;
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select * from sync_stats_document where i_document_id = " + document_id, null);
        while (cursor.moveToNext()) {
            syncStatusDocumentModel = new SyncStatusDocumentModel(cursor);
        }
        cursor.close();
        return syncStatusDocumentModel;
    }

    /**
     * Loads the sync status of one page, or null when the page has none yet.
     */
    public SyncStatusPageModel selectPSSyncStatusPage(int page_id) {
        SyncStatusPageModel syncStatusPageModel = null;
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select * from sync_stats_page where i_page_id = " + page_id, null);
        while (cursor.moveToNext()) {
            syncStatusPageModel = new SyncStatusPageModel(cursor);
        }
        cursor.close();
        return syncStatusPageModel;
    }

    /**
     * Loads one page by id, or null when no row matches.
     */
    public Page selectPageByID(int page_id) {
        Page page = null;
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select * from page where i_page_id = " + page_id, null);
        while (cursor.moveToNext()) {
            page = new Page(cursor);
        }
        cursor.close();
        return page;
    }

    /**
     * Counts the document's pages with the given status; 0 when there are none.
     */
    public int selectPageCountInDocument(DocumentModel document, PSItemStatus status) {
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(new StringBuilder("select COUNT(i_page_id) from page where i_document_id = ").append(document.documentID).append(" and i_status = ").append(status.ordinal()).toString(), null);
        int page_count = 0;
        while (cursor.moveToNext()) {
            page_count = cursor.getInt(0);
        }
        cursor.close();
        return page_count;
    }

    /**
     * Lists finished normal pages ordered by modify date and copies only each page id into the
     * metadata.
     */
    public List<CSPageMetaData> selectPageMetaDataList() throws Exception {
        List<CSPageMetaData> pageModels = new ArrayList();
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
        StringBuilder builder = new StringBuilder("select * from page where b_is_process_completed != 0 and i_status=");
        PSItemStatus normalStatus = PSItemStatus.kStatusNormal;
        Cursor cursor = sqLiteDatabase.rawQuery(builder.append(normalStatus.ordinal()).append(" order by i_date_modify").toString(), null);
        while (cursor.moveToNext()) {
            Page page = new Page(cursor);
            CSPageMetaData metaData = new CSPageMetaData();
            metaData.pageId = page.pageID;
            pageModels.add(metaData);
        }
        cursor.close();
        return pageModels;
    }

    public List<Page> selectPagesByIdList(List<Integer> ids) {
        List<Page> pages = new ArrayList();
        // The ids are joined into the IN list, so [3, 8] becomes "in  (3,8)"; rows come back in
        // SQLite's order, not the list's.
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(new StringBuilder("select * from page where i_page_id in  (").append(StringUtils.join(ids, ",")).append(")").toString(), null);
        while (cursor.moveToNext()) {
            pages.add(new Page(cursor));
        }
        cursor.close();
        return pages;
    }

    public List<Page> selectPagesByOriginalFilename(String filename) {
        List<Page> list = new ArrayList();
        // The name is bound as a parameter; a null name becomes the text "null" through
        // String.valueOf and matches only rows holding that text.
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select * from page where c_original_file_name = ? order by i_page_id", new String[]{String.valueOf(filename)});
        while (cursor.moveToNext()) {
            list.add(new Page(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns paper sizes flagged for the selection list, grouped by group id then size id.
     */
    public List<PaperSizeInfo> selectShowPaperSize() {
        List<PaperSizeInfo> list = new ArrayList();
        // The flag is compared with 1, which matches the Boolean updatePSPaperSizeHideShow writes,
        // since Android stores a true Boolean value as 1.
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery("select ps.*, psg.* from paper_size ps left join paper_size_group psg on ps.i_paper_size_group_id = psg.i_paper_size_group_id where ps.b_is_show_in_select_list = 1 order by psg.i_paper_size_group_id, ps.i_paper_size_id", null);
        while (cursor.moveToNext()) {
            PaperSizeInfo paperSizeInfo = new PaperSizeInfo();
            PaperSize paperSize = new PaperSize(cursor);
            PaperSizeGroup paperSizeGroup = new PaperSizeGroup(cursor, PaperSize.columnCount);
            paperSizeInfo.paperSize = paperSize;
            paperSizeInfo.paperSizeGroup = paperSizeGroup;
            list.add(paperSizeInfo);
        }
        cursor.close();
        return list;
    }

    /**
     * Marks one document row as trashed with the given time, or the current time when date is
     * null; its pages and children are not changed here.
     */
    public boolean trashFolder(int document_ID, Date date) {
        if (date == null) {
            date = new Date();
        }
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        PSItemStatus trashStatus = PSItemStatus.kStatusTrash;
        contentValue.put("i_status", Integer.valueOf(trashStatus.ordinal()));
        contentValue.put("i_date_trash", Long.valueOf(date.getTime()));
        if (sqLiteDatabase.update("document", contentValue, "i_document_id=" + document_ID, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks one page as trashed with the given time, or now when date is null; true only if a row
     * was updated.
     */
    public boolean trashPSPage(int page_id, Date date) {
        if (date == null) {
            date = new Date();
        }
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        PSItemStatus trashStatus = PSItemStatus.kStatusTrash;
        contentValue.put("i_status", Integer.valueOf(trashStatus.ordinal()));
        contentValue.put("i_date_trash", Long.valueOf(date.getTime()));
        if (sqLiteDatabase.update("Page", contentValue, "i_page_id=" + page_id, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Trashes a batch of pages in one transaction; every page gets the same timestamp, which lets
     * selectAllTrashDocumentOrderBy group them into one entry per document.
     */
    public boolean trashPSPageList(List<Page> list, Date date) {
        if (date == null) {
            date = new Date();
        }
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.beginTransaction();
        // The update is compiled once and rebound for each page; clearBindings resets the previous
        // page's values first.
        SQLiteStatement cs = database.compileStatement("update page set i_status=?, i_date_trash=? WHERE i_page_id=?");
        for (Page page : list) {
            cs.clearBindings();
            PSItemStatus trashStatus = PSItemStatus.kStatusTrash;
            cs.bindLong(1, (long) trashStatus.ordinal());
            cs.bindLong(2, date.getTime());
            cs.bindLong(3, (long) page.pageID);
            cs.execute();
        }
        cs.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        return true;
    }

    /**
     * Restores pages to the normal status and sets the listed documents' status column to 0, all
     * in one transaction.
     */
    public boolean untrashPageList(List<Page> pageList, List<Integer> docToUpdateIds) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        int status_normal = PSItemStatus.kStatusNormal.ordinal();
        database.beginTransaction();
        SQLiteStatement page_cs = database.compileStatement("update page set i_status=? WHERE i_page_id=?");
        SQLiteStatement doc_cs = database.compileStatement("update document set i_status=? WHERE i_document_id=?");
        for (Page page : pageList) {
            page_cs.clearBindings();
            page_cs.bindLong(1, (long) status_normal);
            page_cs.bindLong(2, (long) page.pageID);
            page_cs.execute();
        }
        for (int docId : docToUpdateIds) {
            doc_cs.clearBindings();
            // Documents receive the literal 0 rather than a value read from PSItemStatus.
            doc_cs.bindLong(1, 0);
            doc_cs.bindLong(2, (long) docId);
            doc_cs.execute();
        }
        page_cs.close();
        doc_cs.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        return true;
    }

    /**
     * Writes every column from the model to the matching document row; false when no row has that
     * id.
     */
    public boolean updatePSDocument(DocumentModel document) {
        if (this.dbHelper.getWritableDatabase().update("document", document.getContentValue(), new StringBuilder("i_document_id=").append(document.documentID).toString(), null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets a document's modify time; updatePSPage and updatePSPagesIndex call it after page
     * changes.
     */
    public boolean updatePSDocumentDateModify(int document_id, Date modifyDate) {
        // 0 is the unassigned document id (see insertPSDocument), so pages without a document skip
        // the write and still report success.
        if (document_id == 0) {
            return true;
        }
        boolean update;
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("i_date_modify", Long.valueOf(modifyDate.getTime()));
        if (sqLiteDatabase.update("document", contentValue, "i_document_id=" + document_id, null) > 0) {
            update = true;
        } else {
            update = false;
        }
        return update;
    }

    /**
     * Gives each listed document a fresh random id in one transaction and moves every reference to
     * it.
     */
    public void updatePSDocumentIds(List<Integer> documentIds) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.beginTransaction();
        // For each old id the same new id is applied in three steps: children pointing at it as
        // their directory, the document row itself, then its pages. For example old id 42 with new
        // id R leaves child documents under R, the document as R and its pages under R.
        SQLiteStatement doc_cs = database.compileStatement("update document set i_directory_id=? WHERE i_directory_id=?");
        SQLiteStatement doc_uni_cs = database.compileStatement("update document set i_document_id=? WHERE i_document_id=?");
        SQLiteStatement page_cs = database.compileStatement("update page set i_document_id=? WHERE i_document_id=?");
        for (int documentID : documentIds) {
            int id = SystemUtil.getRandomIntId();
            doc_cs.clearBindings();
            doc_cs.bindLong(1, (long) id);
            doc_cs.bindLong(2, (long) documentID);
            doc_cs.execute();
            doc_uni_cs.clearBindings();
            doc_uni_cs.bindLong(1, (long) id);
            doc_uni_cs.bindLong(2, (long) documentID);
            doc_uni_cs.execute();
            page_cs.clearBindings();
            page_cs.bindLong(1, (long) id);
            page_cs.bindLong(2, (long) documentID);
            page_cs.execute();
        }
        doc_cs.close();
        doc_uni_cs.close();
        page_cs.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Writes only the PDF-settings columns the model provides, leaving the rest of the row as it
     * is.
     */
    public boolean updatePSDocumentPdfSettings(DocumentModel document) {
        if (this.dbHelper.getWritableDatabase().update("document", document.getPdfSettingsContentValue(), new StringBuilder("i_document_id=").append(document.documentID).toString(), null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes the full page row and then bumps the parent document's modify time.
     */
    public boolean updatePSPage(Page page, boolean updateModifyDate) {
        Date now = new Date();
        if (updateModifyDate) {
            page.dateModify = now;
        }
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        ContentValues contentValue = page.getContentValue();
        sqLiteDatabase.update("Page", contentValue, new StringBuilder("i_page_id=").append(page.pageID).toString(), null);
        // The parent document gets the current time even when updateModifyDate is false and the
        // page's own date was left alone.
        updatePSDocumentDateModify(page.documentID, now);
        return true;
    }

    /**
     * Sets only a page's modify time; true only if a row was updated.
     */
    public boolean updatePSPageDateModify(int page_id, Date modifyDate) {
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("i_date_modify", Long.valueOf(modifyDate.getTime()));
        if (sqLiteDatabase.update("Page", contentValue, "i_page_id=" + page_id, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Gives each listed page a fresh random id in one transaction; other tables that reference the
     * old ids are not touched here.
     */
    public void updatePSPageIds(List<Integer> pageIds) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement page_cs = database.compileStatement("update page set i_page_id=? WHERE i_page_id=?");
        for (int pageID : pageIds) {
            int id = SystemUtil.getRandomIntId();
            page_cs.clearBindings();
            page_cs.bindLong(1, (long) id);
            page_cs.bindLong(2, (long) pageID);
            page_cs.execute();
        }
        page_cs.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Moves each page to the document and index held in its model, in one transaction, so merged
     * pages change owner together.
     */
    public boolean updatePSPagesForMerge(List<Page> pageList) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement cs = database.compileStatement("update page set i_page_index=?, i_document_id=? WHERE i_page_id=?");
        for (Page page : pageList) {
            cs.clearBindings();
            cs.bindLong(1, (long) page.pageIndex);
            cs.bindLong(2, (long) page.documentID);
            cs.bindLong(3, (long) page.pageID);
            cs.execute();
        }
        cs.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        return true;
    }

    /**
     * Reloads the document's normal pages in their stored order and renumbers them from 0 with the
     * list overload.
     */
    public void updatePSPagesIndex(int document_id) {
        updatePSPagesIndex(selectAllPageInDocument(document_id, PSItemStatus.kStatusNormal));
    }

    public boolean updatePSPaperSize(PaperSize paperSize) {
        if (this.dbHelper.getWritableDatabase().update("paper_size", paperSize.getContentValue(), new StringBuilder("i_paper_size_id=").append(paperSize.paperSizeID).toString(), null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Updates only the show-in-list flag, leaving the other paper size columns as they are.
     */
    public boolean updatePSPaperSizeHideShow(PaperSize paperSize) {
        SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("b_is_show_in_select_list", Boolean.valueOf(paperSize.isShowInSelectList));
        if (sqLiteDatabase.update("paper_size", contentValue, "i_paper_size_id=" + paperSize.paperSizeID, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites a history row by its id with the model's values.
     */
    public boolean updatePSSynHistory(SyncHistoryModel history) {
        Log.e("driveSync", new StringBuilder("updatePSSynHistory: Sync History Id ==> ").append(history.syncHistoryId).toString());
        // Starting at true means an exception during the update still reports success.
        boolean updateStatus = true;
        try {
            if (this.dbHelper.getWritableDatabase().update("sync_history", history.getContentValue(), "i_sync_history_id=" + history.syncHistoryId, null) > 0) {
                updateStatus = true;
            } else {
                updateStatus = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateStatus;
    }

    /**
     * Overwrites a document's sync status row; false when the document has no such row, in which
     * case insertPSSyncStatusDocument is the method that creates one.
     */
    public boolean updatePSSyncStatusDocument(SyncStatusDocumentModel model) {
        if (this.dbHelper.getWritableDatabase().update("sync_stats_document", model.getContentValue(), "i_document_id=" + model.documentId, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites a page's sync status row; false when the page has no such row yet.
     */
    public boolean updatePSSyncStatusPage(SyncStatusPageModel model) {
        if (this.dbHelper.getWritableDatabase().update("sync_stats_page", model.getContentValue(), "i_page_id=" + model.pageId, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Renumbers the given pages 0, 1, 2 ... in list order, writes the new indexes and touches the
     * first page's document.
     */
    public boolean updatePSPagesIndex(List<Page> pageArray) {
        int index;
        Log.e("drag", new StringBuilder("updatePSPagesIndex: List Size ==> ").append(pageArray.size()).toString());
        // The indexes are written back into the caller's Page objects too, so the models match the
        // database; for example stored indexes 0, 2, 5 become 0, 1, 2.
        for (index = 0; index < pageArray.size(); index++) {
            pageArray.get(index).pageIndex = index;
        }
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement page_cs = database.compileStatement("update page set i_page_index=? WHERE i_page_id=?");
        for (Page page : pageArray) {
            page_cs.clearBindings();
            page_cs.bindLong(1, (long) page.pageIndex);
            page_cs.bindLong(2, (long) page.pageID);
            page_cs.execute();
        }
        page_cs.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        // Only the first page's documentID is used, so the list is expected to hold pages of one
        // document; an empty list skips the date update.
        if (pageArray.size() > 0) {
            updatePSDocumentDateModify(pageArray.get(0).documentID, new Date());
        }
        return true;
    }

    /**
     * Like the one-argument version but keeps only children whose status matches the given
     * ordinal.
     */
    public List<DocumentModel> selectAllDocumentInDirectory(DocumentModel directory, PSItemStatus status) {
        List<DocumentModel> list = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().rawQuery(new StringBuilder("select *  from document where i_directory_id = ")
                .append(directory.documentID)
                .append(" and i_status = ").append(status.ordinal())
                .append(" order by i_is_directory asc").toString(), null);
        while (cursor.moveToNext()) {
            list.add(new DocumentModel(cursor));
        }
        cursor.close();
        return list;
    }
}
