/*
 * Reads and writes the app's SQLite tables for documents, pages, paper sizes, paper size groups,
 * sync status and sync history, with one public method per query or update. Every method gets a
 * readable or writable database from the single DBHelper field. Single-row methods build SQL by
 * concatenating ids and enum ordinals into the text and rely on SQLite committing each statement
 * on its own. Batch methods bind values to one compiled statement inside a single transaction.
 * Rows become model objects through their cursor constructors. Joined queries use
 * DocumentModel.columnCount and Page.columnCount to locate the columns that follow each table's
 * own columns. Statuses and cloud types are stored as enum ordinals, so reordering those enum
 * constants changes the meaning of rows already saved.
 */
package com.elvotia.app.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.elvotia.app.PSGlobal;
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

public class DBServiceBackUp {	
	/**
	 * Created once in the constructor and used by every method; getDbHelper hands out this same
	 * instance.
	 */
	private DBHelper dbHelper;

	/**
	 * The name, path and version are passed unchanged to DBHelper, which opens the database and
	 * runs its upgrades.
	 */
	public DBServiceBackUp(Context context, String name, String path, int version) {
		this.dbHelper = new DBHelper(context, name, path, version);
	}
		
	/**
	 * Works without a helper version check: if selecting the column fails, the schema is assumed
	 * incomplete and every upgrade step from 1 to newVersion runs again. Upgrade steps may
	 * therefore run a second time against tables that already exist.
	 */
	public void checkAndPrepareIfDBUpgradeFailed(int newVersion){
		// if the newest column is missing, rerun the upgrade from version 1
		try{
			// The probe cursor is closed at once; only whether the statement compiles matters, not
			// what it returns.
			dbHelper.getReadableDatabase().rawQuery("select i_is_directory from document" , null).close();
		}
		catch(SQLiteException ex){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			try {
				// If onUpgrade throws, setTransactionSuccessful is skipped, so endTransaction
				// rolls back both the upgrade and the version change. The exception is only
				// printed, and the caller is not told.
				db.beginTransaction();
				
				dbHelper.onUpgrade(db, 1, newVersion);
				
				// The version is set inside the same transaction, so it only changes if the
				// upgrade commits.
				db.setVersion(newVersion);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				
				// Errors from ending the transaction are discarded so that none escape this
				// method.
				try {db.endTransaction();} catch(Exception e2){}
			}
		}
	}
	
	/**
	 * Empties the table without a where clause and reports true whatever the row count.
	 */
	private boolean deleteAllPSSyncStatusDocument() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_document", null, null);
		
		return true;				
	}
	
	private boolean deleteAllPSSyncStatusPage() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_page", null, null);
		
		return true;				
	}
	
	// sub method of selectAllDocumentWithFirstPageOrderBy (non-search case)
	private List<DocumentInfo> internalSelectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus status, PSGlobal.PSDocumentSortBy sortBy) {
		// Builds each document's summary row from pages of the given status. The gp subquery
		// groups those pages per document to get the lowest page index, the page count, the summed
		// result size and the number of unfinished pages. Joining gp back to page picks the page
		// at that lowest index as the first page. The outer left join keeps documents that have no
		// matching page.
		List<DocumentInfo> items = new ArrayList<DocumentInfo>();
		
		// For example, a document with pages at index 2 (completed), 3 (not completed) and 4
		// (completed) gives min_page_index 2, page_count 3 and unfinished 1, and the index-2 page
		// becomes the first page.
		String queryString = "select d.*, posible_first_page.* from document d left join (select  p.*, gp.page_count ,gp.document_size, gp.unfinished  " +
				"from page p inner join (select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count, SUM(case when b_is_process_completed then 0 else 1 end)  as unfinished," +
				"SUM(i_result_file_size) as document_size  " +
				"from page where i_status = " + status.ordinal() + 
				"  group by  i_document_id) gp on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index " + 
				" where p.i_status= " + status.ordinal() + ") as posible_first_page on d.i_document_id = posible_first_page.i_document_id";
		
		// If two pages share the lowest index, the join yields several rows for one document, and
		// this grouping collapses them so that SQLite returns one row per document.
		queryString+= " group by d.i_document_id ";
		// Directories sort ahead of documents. A sortBy not matched below leaves only this key, so
		// rows inside each group come in no defined order.
		queryString+= " order by d.i_is_directory desc";
		
		// Add order by condition 
		if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
			queryString = queryString + ", d.i_date_create asc";
		} else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
			queryString = queryString + ", d.i_date_create desc";
		} else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
			queryString = queryString + ", d.i_date_modify asc";
		} else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
			queryString = queryString + ", d.i_date_modify desc";
		} else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC) {
			queryString = queryString + ", d.c_document_title COLLATE NOCASE asc";
		} else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC) {
			queryString = queryString + ", d.c_document_title COLLATE NOCASE desc";
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The result columns run in this order: the document columns, then the page columns, then
		// page_count, document_size and unfinished. The models' columnCount values must match the
		// table layouts, or every later index shifts.
		Cursor cursor = db.rawQuery(queryString, null);
		while (cursor.moveToNext()) {
			DocumentModel document = new DocumentModel(cursor);
			// The page is read from the columns that start right after the document's columns.
			Page firstPage = new Page(cursor, DocumentModel.columnCount);
			
			DocumentInfo documentInfo = new DocumentInfo();
			documentInfo.document = document;
			documentInfo.firstPage = firstPage;
			// With, say, 10 document columns and 15 page columns, page_count is at index 25,
			// document_size at 26 and unfinished at 27.
			documentInfo.pageCount = cursor.getInt(DocumentModel.columnCount + Page.columnCount);
			documentInfo.documentSize = cursor.getInt(DocumentModel.columnCount + Page.columnCount + 1);
			documentInfo.unfinishedCount = cursor.getInt(DocumentModel.columnCount + Page.columnCount + 2);
			
			// A document with no page of this status gets NULL page columns from the left join.
			// Its count reads as 0 here, and the Page built from the NULL columns is dropped.
			if (documentInfo.pageCount == 0) {
				documentInfo.firstPage = null;
			}
			
			items.add(documentInfo);
		}
		
		cursor.close();
		return items;
	}
	
	/**
	 * Both helpers always return true, so the && never short-circuits and both tables are emptied.
	 */
	public boolean deleteAllPSSyncStatus() {
		return deleteAllPSSyncStatusDocument() && deleteAllPSSyncStatusPage();
	}
	
	/**
	 * Only the document row is removed. True means at least one row matched the id.
	 */
	public boolean deletePSDocument(DocumentModel selectedDoc) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int retVal = db.delete("document", "i_document_id="+selectedDoc.documentID, null);
		
		return retVal > 0;
	}
	
	/**
	 * The table is named "Page" here and "page" elsewhere; SQLite table names ignore case, so both
	 * forms reach the same table. The result is true whether or not a row matched.
	 */
	public boolean deletePSPage(Page page) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("Page", "i_page_id=" + page.pageID, null);
		
		return true;
	}
	
	/**
	 * Removes the sync status row keyed by document id and returns true regardless of the row
	 * count.
	 */
	public boolean deletePSSyncStatusDocument(int documentId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_document", "i_document_id=" + documentId, null);
		
		return true;		
	}
	
	public boolean deletePSSyncStatusPage(int pageId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete("sync_stats_page", "i_page_id=" + pageId, null);
		
		return true;
	}
	
	/**
	 * Returns up to count rows for this cloud type and account, newest first. Any exception is
	 * printed, and the rows read up to that point are returned, possibly none.
	 */
	public List<SyncHistoryModel> findRecentPSSynHistory(CSSyncAccount syncAccount, int count) {
	    List<SyncHistoryModel> items = new ArrayList<SyncHistoryModel>();
	    
	    try {
		    // quotes are doubled so the account id stays inside its SQL literal
		    String accountId = String.valueOf(syncAccount.accountId).replace("'", "''");
		    // SQLite treats a negative LIMIT as no limit, so a negative count returns every
		    // matching row.
		    String queryString = "select * from sync_history where i_sync_cloud_type = " + syncAccount.syncCloudType.ordinal() + " and c_account_id ='" + accountId + "' order by i_date_created desc limit " + count;
		        
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
		    Cursor cursor = db.rawQuery(queryString, null);
		    while (cursor.moveToNext()) {
		        SyncHistoryModel syncHistory = new SyncHistoryModel(cursor);
		        
		        items.add(syncHistory);
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return items;
	}

	public DBHelper getDbHelper() {
		return dbHelper;
	}	
	
	/**
	 * Returns the newest history row for this account whose status is STATUS_SYNC_SUCCESS, or null
	 * when there is none or the query fails.
	 */
	public SyncHistoryModel getLastSync(CSSyncAccount syncAccount) {
		SyncHistoryModel syncHistory = null;
		
		try {
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
		    // quotes are doubled so the account id stays inside its SQL literal
		    String accountId = String.valueOf(syncAccount.accountId).replace("'", "''");
		    // Failed or other-status entries are skipped, so a newer failed sync does not hide the
		    // last successful one.
		    String queryString = "select * from sync_history where i_sync_cloud_type = " + syncAccount.syncCloudType.ordinal() + " and c_account_id ='" + accountId + "' and i_sync_status=" + CSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS.ordinal() + " order by i_date_created desc limit 1";
		        
		    Cursor cursor = db.rawQuery(queryString, null);
		    
		    if (cursor.moveToNext()) {
		    	syncHistory = new SyncHistoryModel(cursor);
		    }
		    
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return syncHistory;
		
	}
	
	 // INSERT
	public boolean insertPSDocument(DocumentModel document) throws PSException {
		// An id of 0 means not yet assigned. A random id is written into the caller's model before
		// the insert, so the model keeps that id even when the insert throws.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if (document.documentID == 0) {
			document.documentID = SystemUtil.getRandomIntId();
		}
				
		try {
			// insertOrThrow raises SQLException on a constraint failure such as a duplicate id; it
			// is rethrown as PSException so callers handle only that type.
			System.out.print((int)db.insertOrThrow("document", null, document.getContentValue()));
		} catch (SQLException ex) {
			throw new PSException(ex);
		}
		
		return true;
	}
	
	/**
	 * Same flow as insertPSDocument, for pages: a 0 id is replaced with a random one before
	 * insertion.
	 */
	public boolean insertPSPage(Page page) throws PSException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if (page.pageID == 0) {
			page.pageID = SystemUtil.getRandomIntId();
		}
		
		try {
			System.out.print((int) db.insertOrThrow("Page", null, page.getContentValue()));
		} catch (SQLException e) {
			throw new PSException(e);
		}
		
		return true;
	}
	
	public boolean insertPSPaperSize(PaperSize paperSize) throws PSException  {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = paperSize.getContentValue();
		// The id column is dropped so the stored id is left to SQLite; the returned row id is then
		// copied into the model.
		values.remove("i_paper_size_id");	// Auto increasing

		try {
			paperSize.paperSizeID = (int)db.insertOrThrow("paper_size", null, values);
		} catch (SQLException ex) {
			throw new PSException(ex);
		}
		
		return true;
	}
	
	/**
	 * Inserts the group's values as given and writes the returned row id back to paperSizeGroupID.
	 */
	public boolean insertPSPaperSizeGroup(PaperSizeGroup paperSizeGroup) throws PSException {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			paperSizeGroup.paperSizeGroupID = (int)db.insertOrThrow("paper_size_group", null, paperSizeGroup.getContentValue());
		} catch (SQLException ex) {
			throw new PSException(ex);
		}
		
		return true;
	}
	
	/**
	 * Unlike insertPSPaperSize, the model's own id stays in the values. paperSizeID is still
	 * overwritten with the row id that insertOrThrow returns.
	 */
	public boolean insertPSPaperSizeWithID(PaperSize paperSize) throws PSException {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			paperSize.paperSizeID = (int)db.insertOrThrow("paper_size", null, paperSize.getContentValue());
		} catch (SQLException ex) {
			throw new PSException(ex);
		}

		return true;
	}
	
	/**
	 * Failures, including a duplicate id, are printed rather than thrown, and the method still
	 * returns true.
	 */
	public boolean insertPSSynHistory(SyncHistoryModel syncHistoryModel){
		try {
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
		    
		    if (syncHistoryModel.syncHistoryId == 0) {
		    	syncHistoryModel.syncHistoryId = SystemUtil.getRandomIntId();
		    }
		    		    
		    // A 0 id is replaced with a random one beforehand, so the model always leaves with a
		    // non-zero id.
		    System.out.print((int)db.insertOrThrow("sync_history", null, syncHistoryModel.getContentValue()));		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * The row's key comes from the model unchanged; no id is generated here.
	 */
	public boolean insertPSSyncStatusDocument(SyncStatusDocumentModel syncStatus) throws PSException {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insertOrThrow("sync_stats_document", null, syncStatus.getContentValue());
		} catch (SQLException e) {
			throw new PSException(e);
		}
		
		return true;
	}
	
	/**
	 * Same as insertPSSyncStatusDocument, for the page sync status table.
	 */
	public boolean insertPSSyncStatusPage(SyncStatusPageModel syncStatus) throws PSException {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insertOrThrow("sync_stats_page", null, syncStatus.getContentValue());
		} catch (SQLException e) {
			throw new PSException(e);
		}
		
		return true;		
	}
	
	/**
	 * Shares its filter with the other BackupMerge and backup queries: pages marked
	 * process-completed whose status is kStatusNormal. Changing the filter in one of them makes
	 * the id list, path list and count disagree.
	 */
	public List<Integer> selectAllAppDataPageIDForBackupMerge() {
		List<Integer> items = new ArrayList<Integer>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(new StringBuilder("select i_page_id ") 
				.append(" from page where b_is_process_completed != 0 and i_status=")
				.append(PSGlobal.PSItemStatus.kStatusNormal.ordinal()).toString(),  null);
							
		
		while (cursor.moveToNext()) {
			int pageID = cursor.getInt(0);
			items.add(pageID);
		}
		
		cursor.close();
						
		return items;
	}
	
	/**
	 * The left join attaches to each document its count of completed, normal pages. Rows come
	 * ordered by modification date, oldest first.
	 */
	public List<DocumentModel> selectAllDocumentForBackupMerge() {		
		List<DocumentModel> items = new ArrayList<DocumentModel>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();				
		String queryString = new StringBuilder("select d.*, gp.page_count ")
				.append(" from document d ")
				.append(" left join  ")
				.append(" (select i_document_id, COUNT(i_page_id) as page_count ") 
				.append(" from page where b_is_process_completed != 0 and i_status=") 
				.append(PSGlobal.PSItemStatus.kStatusNormal.ordinal())
				.append(" group by  i_document_id) as gp on  d.i_document_id = gp.i_document_id ")
				.append("order by d.i_date_modify").toString();	
		
		Cursor cursor = db.rawQuery(queryString,  null);							
		
		while (cursor.moveToNext()) {
			DocumentModel document = new DocumentModel(cursor);
			int pageCount = cursor.getInt(DocumentModel.columnCount);
			boolean isActive = false;
			
			// A non-directory is kept only when it has at least one completed, normal page; its
			// own status is not checked. A document without such pages gets a NULL count, read as
			// 0, and is left out.
			if (document.isDirectory == false) {
				isActive = pageCount > 0;
				
				if (isActive) {
					items.add(document);
				}
			} else if (document.isDirectory) {
				// Directories have no page requirement and are kept unless their own status is
				// kStatusTrash.
				isActive = (document.status != PSGlobal.PSItemStatus.kStatusTrash);
				
				if (isActive) {
					items.add(document);
				}
			}			
		}
		
		cursor.close();
						
		return items;

	}
		
	/**
	 * Returns, in ascending order, the document ids below 1000000000. The list is meant for
	 * updatePSDocumentIds.
	 */
	public List<Integer> selectAllDocumentIdsForImprovePrimaryKey() {
		List<Integer> items = new ArrayList<Integer>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String query = "select i_document_id  from document where i_document_id < 1000000000 order by i_document_id";
		
		Cursor cursor = db.rawQuery(query,  null);
		
		while (cursor.moveToNext()) {
			items.add(cursor.getInt(0));
		}
		
		cursor.close();
		
		return items;
	}
	
	/**
	 * Returns every direct child of the directory whatever its status, with non-directories ahead
	 * of subdirectories.
	 */
	public List<DocumentModel> selectAllDocumentInDirectory(DocumentModel directory) {
		List<DocumentModel> items = new ArrayList<DocumentModel>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(new StringBuilder("select * ")
				.append(" from document where i_directory_id = ").append(directory.documentID)
				.append(" order by i_is_directory asc").toString(),  null);
							
		
		while (cursor.moveToNext()) {
			DocumentModel item = new DocumentModel(cursor);
			items.add(item);
		}
		
		cursor.close();
						
		return items;
	}
	
	public List<DocumentInfo> selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus status, PSGlobal.PSDocumentSortBy sortBy, String searchString) {
		// Null, empty and whitespace-only text all take the non-search path. Other text is passed
		// on untrimmed, so " tax " matches only with its spaces.
		if (searchString == null || searchString.trim().length() == 0) {
			return internalSelectAllDocumentWithFirstPageOrderBy(status, sortBy);
		} else {
			return internalSelectAllDocumentWithFirstPageOrderBy(status, sortBy, searchString);
		}
	}

	/**
	 * Groups trashed pages of non-directory documents into entries for each document and deletion
	 * time. Only page status is filtered, so a document row still marked normal can appear.
	 * Sorting is ascending only for kPSTrasdDocumentSortByDateDeleteASC and descending for every
	 * other value.
	 */
	public List<PSTrashDocumentInfoBean> selectAllTrashDocumentOrderBy(PSGlobal.PSTrashDocumentSortBy sortBy) {
		List<PSTrashDocumentInfoBean> returnedList = new ArrayList<PSTrashDocumentInfoBean>();

		// Ordering by trash date, then document id, then page index keeps the pages of one
		// document with one trash time next to each other, which the single-pass grouping below
		// relies on.
		StringBuilder queryBuilder = new StringBuilder("select  d.*,p.* from document d")
				.append(" inner join Page p on d.i_document_id = p.i_document_id")
				.append(" where d.i_is_directory = 0 and ")
				.append(" p.i_status = " + PSGlobal.PSItemStatus.kStatusTrash.ordinal() + " order by p.i_date_trash ")
				.append(sortBy == PSGlobal.PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteASC ? "asc" : "desc")
				.append(", d.i_document_id,p.i_page_index asc  ");

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(queryBuilder.toString() ,  null);
		PSTrashDocumentInfoBean itemInfo = null;

		// itemInfo is the entry currently being filled. A row joins it only when it belongs to the
		// same document, as judged by DocumentModel.equals, and the trash time matches.
		while (cursor.moveToNext()) {
			DocumentModel document = new DocumentModel(cursor);
			Page page = new Page(cursor, DocumentModel.columnCount);

			// If document is same previous one, add item into list
			if (itemInfo != null && itemInfo.document.equals(document))
			{
				// If trash dates of pages are same let's consider they are same document
				boolean areTrashDatesSame=false;
				// The comparison is against the entry's first page. Since pages are sorted by
				// trash date, every page in the entry has that same time.
				Date trashDate=itemInfo.PageList.get(0).dateTrash;
				Date nextTrashDate=page.dateTrash;
				if(trashDate!=null && nextTrashDate!=null)
					areTrashDatesSame = trashDate.equals(nextTrashDate);
				else if(trashDate==null && nextTrashDate==null)
					areTrashDatesSame=true;

				// For example, pages 1 and 2 of one document trashed at T1 and page 3 trashed
				// later at T2 produce two entries, [1, 2] and [3].
				if (areTrashDatesSame)
				{
					itemInfo.PageList.add(page);
				}
				else{

					// Add as a new document
					itemInfo = new PSTrashDocumentInfoBean();

					itemInfo.document = document;
					itemInfo.PageList.add(page);

					returnedList.add(itemInfo);
				}

			} else {
				itemInfo = new PSTrashDocumentInfoBean();

				itemInfo.document = document;
				itemInfo.PageList.add(page);

				returnedList.add(itemInfo);
			}
		}

		cursor.close();

		return returnedList;
	}
	
	/**
	 * Returns pages of this document and status whose completed flag is 0, in page-index order.
	 */
	public List<Page> selectAllIncompleteProcessPageInDocument(int documentID, PSGlobal.PSItemStatus status) {
		List<Page> items = new ArrayList<Page>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(new StringBuilder("select * from page")
				.append(" where b_is_process_completed = 0 and")
				.append(" i_document_id =").append(documentID)
				.append(" and i_status = ").append(status.ordinal()) 
				.append(" order by i_page_index").toString(),  null);
		
		while (cursor.moveToNext()) {
			Page item = new Page(cursor);
			items.add(item);
		}
		
		cursor.close();
						
		return items;
	}
	
	/**
	 * count(*) always yields exactly one row, so the loop runs once; 0 is returned when no page
	 * matches the shared backup filter.
	 */
	public int selectAllPageCountforBackupMerge() {
		int retVal = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String query = new StringBuilder("select count(*) from page")
				.append(" where b_is_process_completed != 0 and i_status=")
				.append(PSGlobal.PSItemStatus.kStatusNormal.ordinal()).toString();
		
		Cursor cursor = db.rawQuery(query,  null);
		
		while (cursor.moveToNext()) {
			retVal = cursor.getInt(0);
		}
		
		cursor.close();
				
		return retVal;
	}
	
	/**
	 * Pages sharing an index are ordered by creation date, the same order selectAllPageInDocument
	 * uses.
	 */
	public List<Integer> selectAllPageIdsInDocument(int documentID,
			PSGlobal.PSItemStatus status) {
		List<Integer> items = new ArrayList<Integer>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuilder queryBuilder = new StringBuilder("select i_page_id ")
				.append(" from page where i_document_id = ").append(documentID)
				.append(" and i_status = ").append(status.ordinal())
				.append(" order by i_page_index, i_date_create");
		Cursor cursor = db.rawQuery(queryBuilder.toString(), null);

		while (cursor.moveToNext()) {
			items.add(cursor.getInt(0));
		}

		cursor.close();

		return items;
	}
	
	/**
	 * Page counterpart of selectAllDocumentIdsForImprovePrimaryKey, meant for updatePSPageIds.
	 */
	public List<Integer> selectAllPageIdsToImprovePrimaryKey() {
		List<Integer> items = new ArrayList<Integer>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("select i_page_id  from page where i_page_id < 1000000000 order by i_page_id",  null);
		
		while (cursor.moveToNext()) {
			items.add(cursor.getInt(0));
		}
		
		cursor.close();
						
		return items;
	}
	
	/**
	 * This order decides the new numbering in updatePSPagesIndex(int).
	 */
	public List<Page> selectAllPageInDocument(int documentID, PSGlobal.PSItemStatus status) {
		List<Page> items = new ArrayList<Page>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();						
		
		StringBuilder queryBuilder = new StringBuilder("select * ")
				.append(" from page where i_document_id = ").append(documentID)
				.append(" and i_status = ").append(status.ordinal())
				.append(" order by i_page_index, i_date_create");
		
		Cursor cursor = db.rawQuery(queryBuilder.toString() ,  null);
		
		while (cursor.moveToNext()) {
			Page item = new Page(cursor);
			items.add(item);
		}
		
		cursor.close();		
		return items;
	}
	
	/**
	 * Gives one path for each completed, normal page. Paths are not de-duplicated, and the order
	 * is whatever SQLite returns.
	 */
	public List<String> selectAllPageStorageDirForBackupMerge() {
		List<String> items = new ArrayList<String>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();						
		String queryString = new StringBuilder("select c_storage_path ")
				.append(" from page where b_is_process_completed != 0 and i_status=") 
				.append(PSGlobal.PSItemStatus.kStatusNormal.ordinal()).toString();
		
		Cursor cursor = db.rawQuery(queryString,  null);							
				
		while (cursor.moveToNext()) {
			String storagePath = cursor.getString(0);
			items.add(storagePath);
		}
		
		cursor.close();
						
		return items;
	}
	
	/**
	 * Same filter as the BackupMerge queries, but returns full Page objects, with no ordering.
	 */
	public List<Page> selectAllPageToBackup() {
		List<Page> items = new ArrayList<Page>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();						
		
		String queryString = new StringBuilder("select * ")
				.append(" from page where b_is_process_completed != 0 and i_status = ")
				.append(PSGlobal.PSItemStatus.kStatusNormal.ordinal()).toString();
		
		Cursor cursor = db.rawQuery(queryString,  null);							
				
		while (cursor.moveToNext()) {
			Page item = new Page(cursor);
			items.add(item);
		}
		
		cursor.close();						
		return items;
	}
	
	/**
	 * Includes every status and every document, ordered only by page index, so pages from
	 * different documents are interleaved.
	 */
	public List<Page> selectAllPages() {
		List<Page> items = new ArrayList<Page>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select *  from page order by i_page_index",  null);
				
		while (cursor.moveToNext()) {
			Page item = new Page(cursor);
			items.add(item);
		}
		
		cursor.close();		
		return items;
	}
	
	/// Return list of PaperSizeInfo
	/// Return list of all PaperSize and PaperSizeGroup (If paper_size has paper_size_group id).
	/// If not have that, return one PaperSize and Null PaperSizeGroup
	public List<PaperSizeInfo> selectAllPaperSize() {
		List<PaperSizeInfo> items = new ArrayList<PaperSizeInfo>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The left join keeps paper sizes without a group, and their group columns come back NULL.
		Cursor cursor = db.rawQuery("select ps.*, psg.* from paper_size ps left join paper_size_group psg" +
									" on ps.i_paper_size_group_id = psg.i_paper_size_group_id" + 
									" order by ps.i_paper_size_id", null);
		
		while (cursor.moveToNext()) {
			PaperSizeInfo paperSizeInfo = new PaperSizeInfo();
            PaperSize paperSize = new PaperSize(cursor);
            // A PaperSizeGroup object is built for every row; for a size without a group it is
            // read from those NULL columns starting after the size's columns.
            PaperSizeGroup paperSizeGroup = new PaperSizeGroup(cursor, PaperSize.columnCount);
            
            paperSizeInfo.paperSize = paperSize;
            paperSizeInfo.paperSizeGroup = paperSizeGroup;
            
            items.add(paperSizeInfo);
		}
		
		cursor.close();		
		return items;		
	}
	
	/**
	 * Runs the same document query as selectAllDocumentForBackupMerge. The flag picks one side of
	 * its rule: true returns documents that have completed, normal pages, and false returns
	 * directories that are not trashed.
	 */
	public List<CSDocumentMetaData> selectDocumentMetaDataList(
			boolean isCheckDocumentNotFolder) throws Exception {
		List<CSDocumentMetaData> items = new ArrayList<>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();						
		String queryString = new StringBuilder("select d.*, gp.page_count ")
				.append(" from document d ")
				.append(" left join  ")
				.append(" (select i_document_id, COUNT(i_page_id) as page_count ")
				.append(" from page where b_is_process_completed != 0 and i_status=")
				.append(PSGlobal.PSItemStatus.kStatusNormal.ordinal())
				.append(" group by  i_document_id) as gp on  d.i_document_id = gp.i_document_id ")
				.append("order by d.i_date_modify").toString();		
		
		Cursor cursor = db.rawQuery(queryString,  null);							
		
		while (cursor.moveToNext()) {
			DocumentModel document = new DocumentModel(cursor);
			int pageCount = cursor.getInt(DocumentModel.columnCount);
			boolean isActive = false;
			
			// Only the id goes into each metadata object; the count and the other columns serve
			// only for filtering.
			if (isCheckDocumentNotFolder) {
				isActive = document.isDirectory == false;
				
				if (isActive) {
					isActive = pageCount > 0;
					
					if (isActive) {
						CSDocumentMetaData metaData = new CSDocumentMetaData();
				
						metaData.documentId = document.documentID;

						items.add(metaData);
					}
				}
			} else {
				isActive = document.isDirectory;
				
				if (isActive) {
					isActive = (document.status != PSGlobal.PSItemStatus.kStatusTrash);
					
					if (isActive) {
						CSDocumentMetaData metaData = new CSDocumentMetaData();
				
						metaData.documentId = document.documentID;

						items.add(metaData);
					}					
				}
			}			
		}
		
		cursor.close();
						
		return items;
	}
	
	/**
	 * An aggregate returns one row even with no match. MAX is then NULL and reads as 0, so a
	 * document without normal pages yields 0.
	 */
	public int selectMaxPageIndexInDocument(DocumentModel document) {
		int retVal = 0;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuilder queryBuilder = new StringBuilder("select MAX(i_page_index) as max_page_index")
				.append(" from page where i_document_id = ")
				.append(document.documentID)
				.append(" and i_status = ").append(PSGlobal.PSItemStatus.kStatusNormal.ordinal());

		Cursor cursor = db.rawQuery(queryBuilder.toString(),  null);
		
		while (cursor.moveToNext()) {
			retVal = cursor.getInt(0);
		}
		
		cursor.close();		
		
		return retVal;
	}
	
	/**
	 * Returns the document with this id, or null. If several rows matched, the last one read would
	 * win.
	 */
	public DocumentModel selectPSDocument(int docId) {
		DocumentModel doc = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from document where i_document_id = " + docId, null);
		
		while (cursor.moveToNext()) {
			doc = new DocumentModel(cursor);
		}
		
		cursor.close();		
		
		return doc;
	}
	
	/**
	 * Same single-row pattern: null when no paper size has this id.
	 */
	public PaperSize selectPSPaperSizeByID(int id) {
		PaperSize paperSize = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from paper_size  where " + " i_paper_size_id" + "=" + id, null);
		
		while (cursor.moveToNext()) {
			paperSize = new PaperSize(cursor);
		}
		
		cursor.close();		
		
		return paperSize;
	}
	
	/**
	 * Returns the sync status of one document, or null when none is stored.
	 */
	public SyncStatusDocumentModel selectPSSyncStatusDocument(int documentId) {
		SyncStatusDocumentModel syncStatus = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sync_stats_document where i_document_id = " + documentId, null);
		
		while (cursor.moveToNext()) {
			syncStatus = new SyncStatusDocumentModel(cursor);
		}
		
		cursor.close();		
		
		return syncStatus;
	}
	
	/**
	 * Returns the sync status of one page, or null when none is stored.
	 */
	public SyncStatusPageModel selectPSSyncStatusPage(int pageId) {
		SyncStatusPageModel syncStatus = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sync_stats_page where i_page_id = " + pageId, null);
		
		while (cursor.moveToNext()) {
			syncStatus = new SyncStatusPageModel(cursor);
		}
		
		cursor.close();		
		
		return syncStatus;
	}
	
	/**
	 * Reads a page by id regardless of its status; null when absent.
	 */
	public Page selectPageByID(int id) {
		Page retVal = null;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from page where i_page_id = " + id, null);
		
		while (cursor.moveToNext()) {
			retVal = new Page(cursor);
		}
		
		cursor.close();
		
		return retVal;
	}
	
	/**
	 * Counts only pages with the given status, so trashed pages do not count toward a normal
	 * total.
	 */
	public int selectPageCountInDocument(DocumentModel document, PSGlobal.PSItemStatus status) {
		int retVal = 0;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(new StringBuilder("select COUNT(i_page_id)")
				.append(" from page where i_document_id = ")
				.append(document.documentID)
				.append(" and i_status = ")
				.append(status.ordinal()).toString(),  null);
		
		while (cursor.moveToNext()) {
			retVal = cursor.getInt(0);
		}
		
		cursor.close();		
		
		return retVal;
	}
		
	/**
	 * Uses the same filter as the backup queries, ordered oldest-modified first, and keeps only
	 * page ids.
	 */
	public List<CSPageMetaData> selectPageMetaDataList() throws Exception {
		List<CSPageMetaData> items = new ArrayList<CSPageMetaData>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();						
		
		String queryString = new StringBuilder("select *")
				.append(" from page where b_is_process_completed != 0 and i_status=")
				.append(PSGlobal.PSItemStatus.kStatusNormal.ordinal())
				.append(" order by i_date_modify").toString();
		
		Cursor cursor = db.rawQuery(queryString,  null);
		
		while (cursor.moveToNext()) {
			Page page = new Page(cursor);
			CSPageMetaData metaData = new CSPageMetaData();
			
			metaData.pageId = page.pageID;
			
			items.add(metaData);
		}
		
		cursor.close();						
		return items;		
	}
	
	public List<Page> selectPagesByIdList(List<Integer> idList) {
		List<Page> items = new ArrayList<Page>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();		
		// The ids are joined with commas into an IN list. SQLite accepts an empty list, so an
		// empty idList returns no rows. Missing ids are simply absent, and the results do not
		// follow idList order.
		Cursor cursor = db.rawQuery(new StringBuilder("select * from page where i_page_id in ")
				.append(" (").append(StringUtils.join(idList, ",")).append(")").toString(),  null);
		
		while (cursor.moveToNext()) {
			Page item = new Page(cursor);
			items.add(item);
		}
		
		cursor.close();		
		return items;
	}
	public List<Page> selectPagesByOriginalFilename(String originalFilename) {
		List<Page> itemsList = new ArrayList<Page>();
		
		// double quotes are doubled so the file name stays inside its SQL literal
		String escapedFilename = String.valueOf(originalFilename).replace("\"", "\"\"");
		SQLiteDatabase db = dbHelper.getReadableDatabase();		
		// Results come in ascending page id order, so with several matches the first one holds the
		// lowest id.
		Cursor cursor = db.rawQuery("select * from page where c_original_file_name = " + "\"" + escapedFilename + "\"" +  " order by i_page_id",  null);
		
		while (cursor.moveToNext()) {
			Page item = new Page(cursor);
			itemsList.add(item);
		}
		
		cursor.close();		
		return itemsList;
	}
	
	/// Return list of PaperSizeInfo
	/// Return list of all PaperSize and PaperSizeGroup (If paper_size has paper_size_group id).
	/// If not have that, return one PaperSize and Null PaperSizeGroup
	public List<PaperSizeInfo> selectShowPaperSize() {
		List<PaperSizeInfo> items = new ArrayList<PaperSizeInfo>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only sizes flagged 1 are listed. SQLite sorts NULL first in ascending order, so sizes
		// without a group come ahead of grouped ones.
		Cursor cursor = db.rawQuery("select ps.*, psg.* from paper_size ps left join paper_size_group psg" +
									" on ps.i_paper_size_group_id = psg.i_paper_size_group_id" +
									" where ps.b_is_show_in_select_list = 1" +
									" order by psg.i_paper_size_group_id, ps.i_paper_size_id", null);
		
		while (cursor.moveToNext()) {
			PaperSizeInfo paperSizeInfo = new PaperSizeInfo();
            PaperSize paperSize = new PaperSize(cursor);
            PaperSizeGroup paperSizeGroup = new PaperSizeGroup(cursor, PaperSize.columnCount);
            
            paperSizeInfo.paperSize = paperSize;
            paperSizeInfo.paperSizeGroup = paperSizeGroup;
            
            items.add(paperSizeInfo);
		}
		
		cursor.close();		
		return items;		
	}		
	
	/**
	 * Marks only this document row as trashed; its pages and children are not changed here. The
	 * time is stored as epoch milliseconds, and a null date means now.
	 */
	public boolean trashFolder(int documentID, Date dateTrash) {
		if (dateTrash == null) {
			dateTrash = new Date();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("i_status", PSGlobal.PSItemStatus.kStatusTrash.ordinal());
		values.put("i_date_trash", dateTrash.getTime());
		int retVal = db.update("document", values, "i_document_id=" + documentID, null);
				
		return retVal > 0;
	}
	
	/**
	 * Single-page form of trashPSPageList, also defaulting a null date to the current time.
	 */
	public boolean trashPSPage(int pageID, Date dateTrash) {
		if (dateTrash == null) {
			dateTrash = new Date();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("i_status", PSGlobal.PSItemStatus.kStatusTrash.ordinal());
		values.put("i_date_trash", dateTrash.getTime());
		
		int retVal = db.update("Page", values, "i_page_id=" + pageID, null);
		
		return retVal > 0;
	}
	
	public boolean trashPSPageList(List<Page> pages, Date dateTrash) {
		if (dateTrash == null) {
			dateTrash = new Date();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.beginTransaction();
    	// One statement is compiled and bound again for each page, inside one transaction, so
    	// either every page is updated or none is.
    	SQLiteStatement commandUpdatePage = db.compileStatement("update page set i_status=?, i_date_trash=? WHERE i_page_id=?");
    	    	
    	for (Page page : pages) {
    		commandUpdatePage.clearBindings();
    		
    		commandUpdatePage.bindLong(1, PSGlobal.PSItemStatus.kStatusTrash.ordinal());
    		// Every page gets the same timestamp, so selectAllTrashDocumentOrderBy shows pages
    		// trashed together as a single entry.
    		commandUpdatePage.bindLong(2, dateTrash.getTime());
    		commandUpdatePage.bindLong(3, page.pageID);
    		
    		commandUpdatePage.execute();    		
    	}
    	
    	commandUpdatePage.close();
    	
    	db.setTransactionSuccessful();
    	db.endTransaction();
				
		return true;
	}
	
	/**
	 * Sets the listed pages and folder documents back to kStatusNormal in one transaction.
	 * i_date_trash is left as it was stored.
	 */
	public boolean untrashPageList(List<Page> pages, List<Integer> folderIDs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		PSGlobal.PSItemStatus normalStatus = PSGlobal.PSItemStatus.kStatusNormal;		
				
		db.beginTransaction();
    	// The two statements work independently; folders are set back by id without checking which
    	// pages they contain.
    	SQLiteStatement commandUpdatePage = db.compileStatement("update page set i_status=? WHERE i_page_id=?");
    	SQLiteStatement commandUpdateDocument = db.compileStatement("update document set i_status=? WHERE i_document_id=?");
    	    	
    	for (Page page : pages) {
    		commandUpdatePage.clearBindings();    		
    		commandUpdatePage.bindLong(1, normalStatus.ordinal());    		
    		commandUpdatePage.bindLong(2, page.pageID);
    		
    		commandUpdatePage.execute();    		
    	}
    	
    	for (int  folderID : folderIDs) {
    		commandUpdateDocument.clearBindings();    		
    		commandUpdateDocument.bindLong(1, normalStatus.ordinal());    		
    		commandUpdateDocument.bindLong(2, folderID);
    		
    		commandUpdateDocument.execute();    		
    	}    	
    	    	
    	commandUpdatePage.close();
    	commandUpdateDocument.close();
    	
    	db.setTransactionSuccessful();
    	db.endTransaction();
				
		return true;
	}

	
	// UPDATE
	public boolean updatePSDocument(DocumentModel document) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Writes every column from the model's content values to the row with the model's id; true
		// means a row matched.
		int retVal = db.update("document", document.getContentValue(), "i_document_id=" + document.documentID, null);
		
		return retVal > 0;
	}
	
	public boolean updatePSDocumentDateModify(int documentID, Date dateModify) {
		// A document id of 0 returns true without a database call. updatePSPage and
		// updatePSPagesIndex pass a page's documentID here.
		if (documentID == 0) {
			return true;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("i_date_modify", dateModify.getTime());
		int retVal = db.update("document", values, "i_document_id=" + documentID, null);
				
		return retVal > 0;
	}
	
	/**
	 * Gives each listed document a new random id and rewrites every reference to it in one
	 * transaction. The loop variable pageID holds old document ids here.
	 */
	public void updatePSDocumentIds(List<Integer> oldIds) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.beginTransaction();
    	SQLiteStatement commandUpdateDocumentDirectoryID  = db.compileStatement("update document set i_directory_id=? WHERE i_directory_id=?");
    	SQLiteStatement commandUpdateDocumentID = db.compileStatement("update document set i_document_id=? WHERE i_document_id=?");    	    	
    	SQLiteStatement commandUpdatePageDocumentID = db.compileStatement("update page set i_document_id=? WHERE i_document_id=?");
    	
    	for (int pageID : oldIds) {
    		int newID = SystemUtil.getRandomIntId();
    		
    		commandUpdateDocumentDirectoryID.clearBindings();
    		commandUpdateDocumentDirectoryID.bindLong(1, newID);
    		commandUpdateDocumentDirectoryID.bindLong(2, pageID);

    		// Children's directory references are updated first, then the document's own id, then
    		// its pages. For old id 42 and a new id N, rows with i_directory_id 42, the document
    		// 42 itself and pages of document 42 all switch to N.
    		commandUpdateDocumentDirectoryID.execute(); 
    		
    		commandUpdateDocumentID.clearBindings();
    		commandUpdateDocumentID.bindLong(1, newID);
    		commandUpdateDocumentID.bindLong(2, pageID);

    		commandUpdateDocumentID.execute(); 

    		commandUpdatePageDocumentID.clearBindings();
    		commandUpdatePageDocumentID.bindLong(1, newID);
    		commandUpdatePageDocumentID.bindLong(2, pageID);
    		
    		commandUpdatePageDocumentID.execute();    		
    	}
    	
    	commandUpdateDocumentDirectoryID.close();
    	commandUpdateDocumentID.close();
    	commandUpdatePageDocumentID.close();
    	
    	db.setTransactionSuccessful();
    	db.endTransaction();		
	}
	
	/**
	 * Updates only the columns returned by getPdfSettingsContentValue and leaves the rest of the
	 * row as it is.
	 */
	public boolean updatePSDocumentPdfSettings(DocumentModel doc) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int retVal = db.update("document", doc.getPdfSettingsContentValue(), "i_document_id=" + doc.documentID, null);
		
		return retVal > 0;
	}
	
	/**
	 * With forceModifyDate the page's own date is set to now before saving. The owning document's
	 * modify date is set to now in either case.
	 */
	public boolean updatePSPage(Page page, boolean forceModifyDate) {
		Date currentDate = new Date();
		
		if (forceModifyDate) {
			page.dateModify = currentDate;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("Page", page.getContentValue(), "i_page_id=" + page.pageID, null);
		
		// Runs after the page update and as a separate statement, so the two writes are not in one
		// transaction.
		updatePSDocumentDateModify(page.documentID, currentDate);		
		
		return true;
	}
	
	/**
	 * Updates only the modify date; true means a page with this id exists.
	 */
	public boolean updatePSPageDateModify(int pageID, Date dateModify) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("i_date_modify", dateModify.getTime());
		int retVal = db.update("Page", values, "i_page_id=" + pageID, null);
				
		return retVal > 0;
	}
	
	/**
	 * Renames page ids in one transaction, changing only the page table.
	 */
	public void updatePSPageIds(List<Integer> oldIds) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.beginTransaction();
    	SQLiteStatement commandUpdatePageID = db.compileStatement("update page set i_page_id=? WHERE i_page_id=?");

    	for (int pageID : oldIds) {
    		int newID = SystemUtil.getRandomIntId();
    		
    		commandUpdatePageID.clearBindings();
    		commandUpdatePageID.bindLong(1, newID);
    		commandUpdatePageID.bindLong(2, pageID);
    		
    		commandUpdatePageID.execute();    		
    	}
    	
    	commandUpdatePageID.close();
    	
    	db.setTransactionSuccessful();
    	db.endTransaction();
	}
	
	/**
	 * Moves each page to the given document and index in one transaction. Document modify dates
	 * are not changed here.
	 */
	public boolean updatePSPagesForMerge(List<Page> items) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.beginTransaction();
    	SQLiteStatement commandUpdatePage = db.compileStatement("update page set i_page_index=?, i_document_id=? WHERE i_page_id=?");

    	for (Page item : items) {    		    				
    		commandUpdatePage.clearBindings();
    		
    		commandUpdatePage.bindLong(1, item.pageIndex);
    		commandUpdatePage.bindLong(2, item.documentID);
    		commandUpdatePage.bindLong(3, item.pageID);
    		
    		commandUpdatePage.execute();    		
    	}
    	
    	commandUpdatePage.close();
    	
    	db.setTransactionSuccessful();
    	db.endTransaction();
		
		return true;
	}
	
	/**
	 * Reloads the document's normal pages in index and creation order, then renumbers them from 1.
	 * For example, indices 2, 5, 5 and 9 become 1, 2, 3 and 4, with the tied 5s kept in creation
	 * order.
	 */
	public void updatePSPagesIndex(int documentID) {
		List<Page> pages = selectAllPageInDocument(documentID, PSGlobal.PSItemStatus.kStatusNormal);
		updatePSPagesIndex(pages);
	}
	
	public boolean updatePSPaperSize(PaperSize paperSize) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int result = db.update("paper_size", paperSize.getContentValue(), "i_paper_size_id=" + paperSize.paperSizeID, null);

		return result > 0;
	}
	
	/**
	 * Writes only the show-in-select-list flag, which selectShowPaperSize filters on.
	 */
	public boolean updatePSPaperSizeHideShow(PaperSize paperSize) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("b_is_show_in_select_list", paperSize.isShowInSelectList);
		int result = db.update("paper_size", values, "i_paper_size_id=" + paperSize.paperSizeID, null);

		return result > 0;
	}
	
	/**
	 * An exception is printed and reported as true; otherwise the result is true only when a row
	 * with this history id was updated.
	 */
	public boolean updatePSSynHistory(SyncHistoryModel syncHistoryModel){
		int affectedNumber=0;

		try {
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
		   affectedNumber=db.update("sync_history", syncHistoryModel.getContentValue(), "i_sync_history_id=" + syncHistoryModel.syncHistoryId, null);
			
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		return affectedNumber > 0;
	}
	
	/**
	 * The row is found by document id; false means no sync status row exists yet for it.
	 */
	public boolean updatePSSyncStatusDocument(SyncStatusDocumentModel syncStatus) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int result = db.update("sync_stats_document", syncStatus.getContentValue(), "i_document_id=" + syncStatus.documentId, null);

		return result > 0;		
	}
	
	/**
	 * The row is found by page id; false means no sync status row exists yet for it.
	 */
	public boolean updatePSSyncStatusPage(SyncStatusPageModel syncStatus) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int result = db.update("sync_stats_page", syncStatus.getContentValue(), "i_page_id=" + syncStatus.pageId, null);

		return result > 0;		
	}
		
	/**
	 * The list order becomes the page order: indices 1 to n are written into the caller's Page
	 * objects before they are stored.
	 */
	public boolean updatePSPagesIndex(List<Page> pages) {
		for (int i = 0; i < pages.size(); i++) {
			Page page = pages.get(i);
			
			page.pageIndex = i + 1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.beginTransaction();
    	SQLiteStatement commandUpdatePage = db.compileStatement("update page set i_page_index=? WHERE i_page_id=?");
    	    	
    	for (Page page : pages) {
    		commandUpdatePage.clearBindings();
    		
    		commandUpdatePage.bindLong(1, page.pageIndex);
    		commandUpdatePage.bindLong(2, page.pageID);
    		
    		commandUpdatePage.execute();    		
    	}
    	
    	commandUpdatePage.close();
    	
    	db.setTransactionSuccessful();
    	db.endTransaction();
		
		// Only the first page's document gets its modify date set, so pages of other documents in
		// the list leave their documents' dates unchanged. An empty list stamps nothing.
		if (pages.size() > 0) {
			Page page = pages.get(0);
			
			updatePSDocumentDateModify(page.documentID, new Date());
		}
		
		return true;
	}

    /**
     * Like the one-argument overload, but only children with the given status are returned.
     */
    public List<DocumentModel> selectAllDocumentInDirectory(DocumentModel directory, PSGlobal.PSItemStatus status) {
        List<DocumentModel> items = new ArrayList<DocumentModel>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder queryBuilder = new StringBuilder("select * ")
                .append(" from document where i_directory_id = ").append(directory.documentID)
                .append(" and i_status = ").append(status.ordinal())
                .append(" order by i_is_directory asc");

        Cursor cursor = db.rawQuery(queryBuilder.toString() ,  null);


        while (cursor.moveToNext()) {
            DocumentModel item = new DocumentModel(cursor);
            items.add(item);
        }

        cursor.close();

        return items;
    }

    private List<DocumentInfo> internalSelectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus status, PSGlobal.PSDocumentSortBy sortBy, String searchString) {
        List<DocumentInfo> items = new ArrayList<DocumentInfo>();
        // quotes are doubled so the search text stays inside its SQL literals
        String escapedSearch = searchString.replace("'", "''");
        // main repeats the non-search first-page query but without the unfinished column. Its
        // layout is document columns, page columns, page_count and document_size, and sub.p_count
        // follows them.
        StringBuilder builer = new StringBuilder("select main.*,sub.p_count from (");
        //Firstpage query
        builer.append("select d.*, posible_first_page.* from document d left join ");
        // Only single quotes are escaped in the search text, so % and _ typed into it keep their
        // LIKE wildcard meaning.
        builer.append("(select  p.*, gp.page_count ,gp.document_size  from page p inner join ");
        //group by query
        builer.append(" (select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count," +
                "SUM(i_result_file_size) as document_size  from page  where i_status = ").append(status.ordinal()).append("  group by  i_document_id)")
                .append(" gp  on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index ");
        //page filters
        builer.append("where p.i_status=").append(status.ordinal()).append(") ").append("as posible_first_page ");
        // Grouping by document inside main keeps one row per document before the search join.
        builer.append(" on d.i_document_id = posible_first_page.i_document_id group by d.i_document_id) as main ");
        //Search Query
        builer.append("left join ").append("(select p.i_document_id, count(*) as p_count ")
                .append("from page p ")
                .append("where p.i_status = ").append(status.ordinal())
                .append(" and (p.c_title LIKE '%").append(escapedSearch).append("%' ")
                .append("or p.c_note LIKE '%").append(escapedSearch).append("%' ")
                .append("or p.c_ocr LIKE '%").append(escapedSearch).append("%' COLLATE NOCASE) ")
                .append(" group by p.i_document_id) as sub on main.i_document_id = sub.i_document_id ");
        //Last query
        builer.append("where main.c_document_title LIKE '%")
                .append(escapedSearch)
                .append("%' COLLATE NOCASE or sub.p_count > 0 ");
        // A document is kept when its title contains the text or when at least one of its pages
        // with this status matches in title, note or OCR. For example, a document titled
        // "Receipts" with two pages whose OCR contains the text has p_count 2 and is included.
        builer.append(" order by main.i_is_directory desc");
        String queryString = builer.toString();

        if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
            queryString = queryString + ", main.i_date_create asc";
        } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
            queryString = queryString + ", main.i_date_create desc";
        } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
            queryString = queryString + ", main.i_date_modify asc";
        } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
            queryString = queryString + ", main.i_date_modify desc";
        } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC) {
            queryString = queryString + ", main.c_document_title COLLATE NOCASE asc";
        } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC) {
            queryString = queryString + ", main.c_document_title COLLATE NOCASE desc";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryString, null);
        while (cursor.moveToNext()) {
            DocumentModel document = new DocumentModel(cursor);
            Page firstPage = new Page(cursor, DocumentModel.columnCount);

            DocumentInfo documentInfo = new DocumentInfo();
            documentInfo.document = document;
            documentInfo.firstPage = firstPage;

            documentInfo.pageCount = cursor.getInt(DocumentModel.columnCount + Page.columnCount);
            documentInfo.documentSize = cursor.getInt(DocumentModel.columnCount + Page.columnCount + 1);
            // A NULL p_count from a document with no matching page reads as 0. unfinishedCount is
            // not filled on this path.
            documentInfo.searchPageCount = cursor.getInt(DocumentModel.columnCount + Page.columnCount + 2);

            if (documentInfo.pageCount == 0) {
                documentInfo.firstPage = null;
            }

            items.add(documentInfo);
        }

        cursor.close();
        return items;

    }
}
