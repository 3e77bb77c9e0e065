/*
 * Represents one row of the Page table together with the files kept for that page on disk. A row
 * enters through the Cursor constructor, which reads columns in a fixed positional order, and
 * leaves through getContentValue, which keys the same data by column name. The Parcel constructor
 * and writeToParcel carry a Page between components, using -1 for null dates and enums. All file
 * paths hang off storagePath inside the document folder. The border detection result is cached in
 * memory and persisted as JSON in process.info: getDocumentProcessInfo loads it lazily, and it is
 * saved whenever the page is written to a Parcel.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * *****************************************************************************
 * 						DB Class (table class to store DB rows)
 * *****************************************************************************
 */

public class Page implements Parcelable {

	// MARK: ************ Constants ************
	public static final String 				TABLE_NAME = "Page";
	/**
	 * Equals the number of columns the Cursor constructor consumes (23); change both together when
	 * a column is added.
	 */
	public static       int                 columnCount = 23;

	// MARK: ************ Model members ************
	@SerializedName ("id")
	public int     							pageID;
	@SerializedName ("path")
	public String  							storagePath;
	@SerializedName ("created")
	public  Date   							dateCreate;
	@SerializedName ("modified")
	public  Date   							dateModify;
	@SerializedName ("keyword")
	public String 							searchKeyword = "";
	@SerializedName ("pageIndex")
	public int 								pageIndex;
	@SerializedName ("docId")
	public int 								documentID;

	// calculate
	@SerializedName ("done")
	public boolean 							isProcessCompleted = false;
	@SerializedName ("raw")
	public String 							originalFileName;
	@SerializedName ("size")
	public long 							resultFileSize = 0;
	@SerializedName ("width")
	public int 								resultImageWidth = 0;
	@SerializedName ("height")
	public int 								resultImageHeight = 0;

	// Metadata
	@SerializedName ("note")
	public String 							note = "";
	@SerializedName ("ocr")
	public String 							ocr = "";

	@SerializedName ("dateOCR")
	public  Date   							dateOCR;
	@SerializedName ("dateNote")
	public  Date   							dateNote;
	@SerializedName ("name")
	public String 							title = "";
	@SerializedName ("jpgQ")
	public int 								jpgQuality;
	@SerializedName ("fileType")
	public PSGlobal.PSPageFileType 			fileType;

	@SerializedName ("dateTrash")
	public  Date   							dateTrash;
	@SerializedName ("iOpt")
	public int 								iOpt;
	@SerializedName ("cOpt")
	public String 							cOpt;
	@SerializedName ("status")
	public PSGlobal.PSItemStatus 			status;

	/**
	 * Border detection result; it is kept out of the table, the Parcel and clone, and is persisted
	 * only in process.info.
	 */
	private DocumentProcessInfoModel documentProcessInfo;


	// MARK: ************ Constructors ************
	public Page() {
		// These defaults keep fileType and status non-null, which getContentValue needs for its
		// ordinal calls; dateCreate and dateModify stay null and must be set before that call.
		fileType = PSGlobal.PSPageFileType.JPG;
		status = PSGlobal.PSItemStatus.kStatusNormal;
	}

	public Page(Cursor cursor) {
		this(cursor, 0);
	}

	/**
	 * Reads 23 columns by position starting at startIndex, so a row that has other columns in
	 * front of the page's can be read by passing their count. The column order here must match the
	 * query's select order exactly.
	 */
	public Page(Cursor cursor, int startIndex) {
		int index = startIndex;
		pageID = cursor.getInt(index++);
		storagePath = cursor.getString(index++);
		dateCreate = new Date(cursor.getLong(index++));
		dateModify = new Date(cursor.getLong(index++));
		searchKeyword = cursor.getString(index++);
		pageIndex = cursor.getInt(index++);
		// Stored booleans come back as integers; any nonzero value counts as true.
		isProcessCompleted = cursor.getInt(index++)!= 0;
		documentID = cursor.getInt(index++);
		originalFileName = cursor.getString(index++);

		resultFileSize = cursor.getLong(index++);
		resultImageWidth = cursor.getInt(index++);
		resultImageHeight = cursor.getInt(index++);

		ocr = cursor.getString(index++);
		note = cursor.getString(index++);

		// index is advanced inside the null check so later columns stay aligned whether or not the
		// date is present; index-1 then names the column just tested. A null column leaves the
		// date null.
		if (!cursor.isNull(index++))
			dateOCR = new Date(cursor.getLong(index-1));
		if (!cursor.isNull(index++))
			dateNote = new Date(cursor.getLong(index-1));

		title = cursor.getString(index++);
		jpgQuality = cursor.getInt(index++);
		// JPG is the fallback. In the next statement index++ runs before the array lookup, so an
		// ordinal outside the enum throws only after the column has been consumed, and the
		// remaining columns are still read from the right positions.
		fileType = PSGlobal.PSPageFileType.JPG;
		try
		{
			fileType = PSGlobal.PSPageFileType.values()[cursor.getInt(index++)];
		}
		catch (Exception e) { }

		if (!cursor.isNull(index++))
			dateTrash = new Date(cursor.getLong(index-1));
		iOpt = cursor.getInt(index++);
		cOpt = cursor.getString(index++);

		// Same fallback pattern as fileType: an unknown ordinal keeps kStatusNormal, and the stack
		// trace is printed.
		status = PSGlobal.PSItemStatus.kStatusNormal;
		try
		{
			status = PSGlobal.PSItemStatus.values()[cursor.getInt(index++)];
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with -1 marking a null date or
	 * enum. documentProcessInfo is not read here; getDocumentProcessInfo loads it from disk when
	 * first asked.
	 */
	public Page(Parcel source) {
		pageID = source.readInt();
		storagePath = source.readString();

		long date = source.readLong();
		dateCreate = date == -1 ? null : new Date(date);
		date = source.readLong();
		dateModify = date == -1 ? null : new Date(date);
		searchKeyword = source.readString();

		pageIndex = source.readInt();
		documentID = source.readInt();
		isProcessCompleted = source.readByte() != 0;
		originalFileName = source.readString();

		resultFileSize = source.readLong();
		resultImageWidth = source.readInt();
		resultImageHeight = source.readInt();
		note = source.readString();
		ocr = source.readString();

		date = source.readLong();
		dateOCR = date == -1 ? null : new Date(date);
		date = source.readLong();
		dateNote = date == -1 ? null : new Date(date);

		title = source.readString();
		jpgQuality = source.readInt();

		int index = source.readInt();
		fileType = index != -1 ? PSGlobal.PSPageFileType.values()[index] : null;

		date = source.readLong();
		dateTrash = date == -1 ? null : new Date(date);

		iOpt = source.readInt();
		cOpt = source.readString();

		index = source.readInt();
		status = index != -1 ? PSGlobal.PSItemStatus.values()[index] : null;
	}


	// MARK: ************ Public methods ************
	public java.io.File absoluteStoragePath() {
		// storagePath is relative to the document folder. For example, a storagePath of "p1"
		// resolves to the document folder's p1 subfolder, which holds thumbnail.jpg, result.jpg,
		// etag.json and process.info.
		return new java.io.File(FileUtil.pathForDocumentFolder(), storagePath);
	}

	public java.io.File absoluteThumbnailImagePath(){
		return new java.io.File(absoluteStoragePath(), "thumbnail.jpg");
	}

	public java.io.File absoluteResultImagePath(){
		return new java.io.File(absoluteStoragePath(), "result.jpg");
	}

	public java.io.File absoluteEtagFilePath() {
		return new java.io.File(absoluteStoragePath(), "etag.json");
	}


	public boolean isPrivateKeepOriginalImage() {
		// A name without a leading slash is relative to the private original image folder; one
		// with a leading slash is used as an absolute path. originalFileName must not be null
		// here.
		return !originalFileName.startsWith("/");
	}

	public File absoluteOriginalImagePath(){
		if (isPrivateKeepOriginalImage())
			return new java.io.File(FileUtil.pathForOriginalImageFolder(), originalFileName);
		else
			return new java.io.File(originalFileName);
	}

	public boolean isOriginalImageExist(){
		// The existence test runs first, so CSImageUtil.isBitmap is only reached for a file that
		// exists.
		return absoluteOriginalImagePath().exists() && CSImageUtil.isBitmap(absoluteOriginalImagePath());
	}

	public boolean isResultImageExist(){
		return absoluteResultImagePath().exists();
	}

	public java.io.File absoluteDetectBorderInfoPath() {
		return new java.io.File(absoluteStoragePath(), "process.info");
	}

	private boolean isAlreadyDetectBorder() {
		// The presence of process.info is the only test used to decide whether a detection result
		// can be loaded.
		return absoluteDetectBorderInfoPath().exists();
	}

	/**
	 * Requires dateCreate, dateModify, fileType and status to be non-null. Enums are stored by
	 * ordinal, so reordering PSPageFileType or PSItemStatus constants changes the meaning of rows
	 * already stored.
	 */
	public ContentValues getContentValue() {
		ContentValues values = new ContentValues();
		values.put("i_page_id",                    pageID);
		values.put("c_storage_path",               storagePath);
		values.put("i_date_create",                dateCreate.getTime());
		values.put("i_date_modify",                dateModify.getTime());
		values.put("c_search_keyword",             searchKeyword);
		values.put("i_page_index",                 pageIndex);
		values.put("b_is_process_completed",       isProcessCompleted);
		values.put("i_document_id",                documentID);
		values.put("c_original_file_name",         originalFileName);
		values.put("i_result_file_size",           resultFileSize);
		values.put("i_result_image_width",         resultImageWidth);
		values.put("i_result_image_height",        resultImageHeight);
		values.put("c_note",                       note);
		values.put("c_ocr",                        ocr);
		// Nullable dates are omitted rather than written as null. An update therefore leaves the
		// stored value as it was, and an insert leaves the column at its default.
		if (dateOCR != null)
			values.put("i_date_ocr",                   dateOCR.getTime());
		if (dateNote != null)
			values.put("i_date_note",                  dateNote.getTime());
		values.put("c_title",                      title);
		values.put("i_jpg_quality",                jpgQuality);
		values.put("i_file_type",                  fileType.ordinal());
		if (dateTrash != null)
			values.put("i_date_trash",                dateTrash.getTime());
		values.put("i_opt",                        iOpt);
		values.put("c_opt",                        cOpt);
		values.put("i_status",                     status.ordinal());
		return values;
	}


	@Override
	public int hashCode() {
		// Identity is pageID alone, matching equals; two Page objects with the same ID but
		// different content are treated as the same key in hash-based collections.
		return pageID;
	}


	@Override
	public void writeToParcel(Parcel out, int flag) {
		// Field order must mirror the Parcel constructor exactly; nulls are written as -1.
		out.writeInt(pageID);
		out.writeString(storagePath);
		out.writeLong(dateCreate != null ? dateCreate.getTime() : -1);
		out.writeLong(dateModify != null ? dateModify.getTime() : -1);
		out.writeString(searchKeyword);

		out.writeInt(pageIndex);
		out.writeInt(documentID);
		out.writeByte((byte)(isProcessCompleted ? 1 : 0));
		out.writeString(originalFileName);

		out.writeLong(resultFileSize);
		out.writeInt(resultImageWidth);
		out.writeInt(resultImageHeight);
		out.writeString(note);
		out.writeString(ocr);

		out.writeLong(dateOCR != null ? dateOCR.getTime() : -1);
		out.writeLong(dateNote != null ? dateNote.getTime() : -1);

		out.writeString(title);
		out.writeInt(jpgQuality);
		out.writeInt(fileType == null ? -1 : fileType.ordinal());
		out.writeLong(dateTrash != null ? dateTrash.getTime() : -1);
		out.writeInt(iOpt);
		out.writeString(cOpt);

		out.writeInt(status != null ? status.ordinal() : -1);

		// The cached detection result is not put in the Parcel but saved to process.info, where
		// getDocumentProcessInfo on the rebuilt Page can find it. Failures are only printed, so
		// writing the Parcel never fails because of this step.
		try {
			writeDocumentProcessInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int describeContents() { return 0; }

	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		public Page createFromParcel(Parcel in) {
			return new Page(in);
		}

		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	public boolean equals(Object other) {
		if  ( this == other ) return true;
		if ( !(other instanceof Page) ) return false;
		Page                thatPage = (Page)other;
		return this.pageID == thatPage.pageID;
	}

	public boolean isNoteDone() {
		return !StringUtil.isEmpty(note);
	}

	public boolean isOcrDone() {
		return !StringUtil.isEmpty(ocr);
	}

	public Page clone() {
		// Copies every persisted field by reference, so Date objects are shared with the source.
		// documentProcessInfo is not copied, and the copy reloads it from process.info on demand.
		Page page = new Page();

		page.pageID = pageID;
		page.storagePath = storagePath;
		page.dateCreate = dateCreate;
		page.dateModify = dateModify;
		page.searchKeyword = searchKeyword;
		page.pageIndex = pageIndex;
		page.documentID = documentID;
		page.isProcessCompleted = isProcessCompleted;
		page.originalFileName = originalFileName;
		page.resultFileSize = resultFileSize;
		page.resultImageWidth = resultImageWidth;
		page.resultImageHeight = resultImageHeight;
		page.note = note;
		page.ocr = ocr;
		page.dateOCR = dateOCR;
		page.dateNote = dateNote;
		page.title = title;
		page.jpgQuality = jpgQuality;
		page.fileType = fileType;
		page.dateTrash = dateTrash;
		page.iOpt = iOpt;
		page.cOpt = cOpt;
		page.status = status;

		return page;
	}

	public DocumentProcessInfoModel getDocumentProcessInfo() {
		// Loads once, on the first call when process.info exists. A missing file or a failed read
		// leaves the cache null, so the method returns null and tries again on the next call.
		if (documentProcessInfo == null && isAlreadyDetectBorder()) {
			try {
				readDocumentProcessInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return documentProcessInfo;
	}

	public void setDocumentProcessInfo(DocumentProcessInfoModel processInfo) {
		documentProcessInfo = processInfo;
	}

	private boolean readDocumentProcessInfo() throws PSException {
		// Replaces the cache with the JSON parsed from process.info and wraps any I/O or parse
		// error in PSException. The reader decodes with the platform default charset, and both
		// streams are closed quietly whatever happens.
		FileInputStream in = null;
		InputStreamReader reader = null;

		try {
			in = new FileInputStream(absoluteDetectBorderInfoPath());
			reader = new InputStreamReader(in);

			try {
				Gson json = new Gson();
				documentProcessInfo = json.fromJson(reader, DocumentProcessInfoModel.class);

				return documentProcessInfo != null;
			} catch (Exception e) {
				throw new PSException(e);
			}
		} catch (Exception e) {
			throw new PSException(e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(reader);
		}

	}


	public boolean writeDocumentProcessInfo() throws PSException {
		// Returns false without touching the file when nothing is cached. Otherwise it overwrites
		// process.info with the JSON form and returns true, wrapping any failure in PSException.
		// getBytes uses the platform default charset, the same one readDocumentProcessInfo decodes
		// with.
		if (documentProcessInfo == null) {
			return false;
		}

		FileOutputStream out = null;

		try {
			Gson json = new Gson();
			String jsonString = json.toJson(documentProcessInfo);
			out = new FileOutputStream(absoluteDetectBorderInfoPath());

			try {
				out.write(jsonString.getBytes());
				out.flush();
			} catch (Exception e) {
				throw new PSException(e);
			}
		} catch (Exception e) {
			throw new PSException(e);
		} finally {
			IOUtils.closeQuietly(out);
		}

		return true;
	}

}
