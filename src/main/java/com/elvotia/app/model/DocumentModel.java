/*
 * Holds one row of the document table and moves it between storage, JSON and Android parcels. A
 * Cursor constructor reads 19 columns in a fixed order starting at an offset. getContentValue
 * writes the same fields back under their column names. writeToParcel and the Parcel constructor
 * carry them across components in a matching order. Enums are stored by ordinal in both the
 * database and the parcel, so reordering their constants changes how existing rows and parcels
 * decode. Identity is the document id alone, and equals and hashCode both use it.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.util.StringUtil;

import java.util.Date;

/**
 * DTO class for `document`
 */
public class DocumentModel implements Parcelable {
    public static final String TABLE_NAME = "document";
    @SerializedName("iOpt")
    public int iOpt;
    @SerializedName("cOpt")
    public String cOpt;
    @SerializedName("id")
    public int documentID;
    @SerializedName("title")
    public String documentTitle;
    @SerializedName("created")
    public Date dateCreate;
    @SerializedName("modified")
    public Date dateModify;
    @SerializedName("keyword")
    public String searchKeyword;
    @SerializedName("paperId")
    public int paperSizeID;
    @SerializedName("group")
    public int documentGroupID;
    @SerializedName("scaleType")
    public PSGlobal.PSDocumentPageContentMode pageContentMode;
    @SerializedName("orientation")
    public PSGlobal.PSDocumentPageOrientation pageOrientation;
    @SerializedName("marginTop")
    public int pageMarginTop;
    @SerializedName("marginLeft")
    public int pageMarginLeft;
    @SerializedName("marginBottom")
    public int pageMarginBottom;
    @SerializedName("marginRight")
    public int pageMarginRight;

    @SerializedName("dateTrash")
    public Date dateTrash;

    @SerializedName("isFolder")
    public boolean isDirectory;
    @SerializedName("folderId")
    public int directoryId;

    @SerializedName("status")
    public PSGlobal.PSItemStatus status;

    /**
     * A fresh document takes its title, paper size, content mode and orientation from the shared
     * settings. One Date instance is used for both timestamps so they start equal, and dateTrash
     * stays null.
     */
    public DocumentModel() {
        Date date = new Date();
        documentTitle = StringUtil.defaultNewDocumentName();
        dateCreate = date;
        dateModify = date;
        searchKeyword = "";
        paperSizeID = PSSettings.sharedInstance().getDefaultPaperSizeID();
        documentGroupID = 0;
        pageContentMode = PSSettings.sharedInstance().getDefaultPageContentMode();
        pageOrientation = PSSettings.sharedInstance().getDefaultPageOrientation();
        pageMarginTop = 0;
        pageMarginLeft = 0;
        pageMarginBottom = 0;
        pageMarginRight = 0;

        isDirectory = false;
        directoryId = 0;
        status = PSGlobal.PSItemStatus.kStatusNormal;
    }

    /**
     * Two models are equal when their document ids match, whatever the other fields hold; two
     * models that both keep the default id 0 therefore compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof DocumentModel) {
            DocumentModel documentModel = (DocumentModel) obj;
            return documentID == documentModel.documentID;
        }
        return false;
    }

    /**
     * This is the number of columns the Cursor constructor consumes, from documentID through
     * status; adding it to an offset gives the first column after this model's block in a joined
     * row.
     */
    public static int columnCount = 19;

    /**
     * Keys here are the database column names, and the enums are written as ordinals that the
     * Cursor constructor reads back by index. dateCreate, dateModify, pageContentMode,
     * pageOrientation and status must be non-null, since each is dereferenced.
     */
    public ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_document_id", documentID);
        values.put("c_document_title", documentTitle);
        values.put("i_date_create", dateCreate.getTime());
        values.put("i_date_modify", dateModify.getTime());
        values.put("c_search_keyword", searchKeyword);
        values.put("i_paper_size_id", paperSizeID);
        values.put("i_document_group_id", documentGroupID);
        values.put("i_page_content_mode", pageContentMode.ordinal());
        values.put("i_page_orientation", pageOrientation.ordinal());
        values.put("i_page_margin_top", pageMarginTop);
        values.put("i_page_margin_left", pageMarginLeft);
        values.put("i_page_margin_bottom", pageMarginBottom);
        values.put("i_page_margin_right", pageMarginRight);

        values.put("i_is_directory", isDirectory); // boolean
        values.put("i_directory_id", directoryId);
        // The trash date is left out when null, so an update through these values keeps the
        // column's current value instead of clearing it.
        if (dateTrash != null)
            values.put("i_date_trash", dateTrash.getTime());
        values.put("i_opt", iOpt);
        values.put("c_opt", cOpt);

        values.put("i_status", status.ordinal());
        return values;
    }

    /**
     * These values hold only the id and the page layout settings, so an update with them changes
     * paper size, content mode and orientation and leaves the rest of the row alone.
     */
    public ContentValues getPdfSettingsContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_document_id", documentID);
        values.put("i_paper_size_id", paperSizeID);
        values.put("i_page_content_mode", pageContentMode.ordinal());
        values.put("i_page_orientation", pageOrientation.ordinal());
        return values;
    }

    @Override
    public int hashCode() {
        return documentID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. Null dates and null enums are
     * encoded as -1, which the reader turns back into null, and the boolean goes as a single byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.documentID);
        dest.writeString(this.documentTitle);
        dest.writeLong(this.dateCreate != null ? this.dateCreate.getTime() : -1);
        dest.writeLong(this.dateModify != null ? this.dateModify.getTime() : -1);
        dest.writeString(this.searchKeyword);
        dest.writeInt(this.paperSizeID);
        dest.writeInt(this.documentGroupID);
        dest.writeInt(this.pageContentMode == null ? -1 : this.pageContentMode.ordinal());
        dest.writeInt(this.pageOrientation == null ? -1 : this.pageOrientation.ordinal());

        dest.writeInt(this.pageMarginTop);
        dest.writeInt(this.pageMarginLeft);
        dest.writeInt(this.pageMarginBottom);
        dest.writeInt(this.pageMarginRight);

        dest.writeByte(this.isDirectory ? (byte) 1 : (byte) 0);
        dest.writeInt(this.directoryId);

        dest.writeLong(this.dateTrash != null ? this.dateTrash.getTime() : -1);
        dest.writeInt(this.iOpt);
        dest.writeString(this.cOpt);
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
    }

    /**
     * Reads fields in writeToParcel's order. A -1 sentinel restores null for dates and enums, and
     * any other enum value is used as an index into that enum's values().
     */
    public DocumentModel(Parcel in) {
        this.documentID = in.readInt();
        this.documentTitle = in.readString();
        long tmpDateCreate = in.readLong();
        this.dateCreate = tmpDateCreate == -1 ? null : new Date(tmpDateCreate);
        long tmpDateModify = in.readLong();
        this.dateModify = tmpDateModify == -1 ? null : new Date(tmpDateModify);
        this.searchKeyword = in.readString();
        this.paperSizeID = in.readInt();
        this.documentGroupID = in.readInt();
        int tmpPageContentMode = in.readInt();
        this.pageContentMode = tmpPageContentMode == -1 ? null : PSGlobal.PSDocumentPageContentMode.values()[tmpPageContentMode];
        int tmpPageOrientation = in.readInt();
        this.pageOrientation = tmpPageOrientation == -1 ? null : PSGlobal.PSDocumentPageOrientation.values()[tmpPageOrientation];
        this.pageMarginTop = in.readInt();
        this.pageMarginLeft = in.readInt();
        this.pageMarginBottom = in.readInt();
        this.pageMarginRight = in.readInt();
        this.isDirectory = in.readByte() != 0;
        this.directoryId = in.readInt();

        long tmpDataTrash = in.readLong();
        this.dateTrash = tmpDataTrash == -1 ? null : new Date(tmpDataTrash);
        this.iOpt = in.readInt();
        this.cOpt = in.readString();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : PSGlobal.PSItemStatus.values()[tmpStatus];
    }

    /**
     * Android uses this creator to rebuild models, and arrays of them, from a parcel.
     */
    public static final Creator<DocumentModel> CREATOR = new Creator<DocumentModel>() {
        @Override
        public DocumentModel createFromParcel(Parcel source) {
            return new DocumentModel(source);
        }

        @Override
        public DocumentModel[] newArray(int size) {
            return new DocumentModel[size];
        }
    };

    /**
     * Copies every field into a new model; the Date fields are shared references rather than
     * copies, and the settings read by the no-arg constructor are overwritten.
     */
    @Override
    public DocumentModel clone() {
        DocumentModel clonedDocumentModel = new DocumentModel();
        clonedDocumentModel.documentID = documentID;
        clonedDocumentModel.documentTitle = documentTitle;
        clonedDocumentModel.dateCreate = dateCreate;
        clonedDocumentModel.dateModify = dateModify;
        clonedDocumentModel.searchKeyword = searchKeyword;
        clonedDocumentModel.paperSizeID = paperSizeID;
        clonedDocumentModel.documentGroupID = documentGroupID;
        clonedDocumentModel.pageContentMode = pageContentMode;
        clonedDocumentModel.pageOrientation = pageOrientation;
        clonedDocumentModel.pageMarginTop = pageMarginTop;
        clonedDocumentModel.pageMarginLeft = pageMarginLeft;
        clonedDocumentModel.pageMarginBottom = pageMarginBottom;
        clonedDocumentModel.pageMarginRight = pageMarginRight;

        clonedDocumentModel.isDirectory = isDirectory;
        clonedDocumentModel.directoryId = directoryId;
        clonedDocumentModel.dateTrash = dateTrash;
        clonedDocumentModel.iOpt = iOpt;
        clonedDocumentModel.cOpt = cOpt;
        clonedDocumentModel.status = status;
        return clonedDocumentModel;
    }

    public DocumentModel(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Reads 19 consecutive columns beginning at offset, in the same order as getContentValue, so a
     * query's projection must list them in that order. For example, with offset 5, documentID
     * comes from column 5 and status from column 23.
     */
    public DocumentModel(Cursor cursor, int offset) {
        // super() is Object's constructor, so the defaults of the no-arg constructor are not
        // applied here; dateTrash stays null unless its column holds a value.
        super();
        int i = offset;
        documentID = cursor.getInt(i++);
        documentTitle = cursor.getString(i++);
        dateCreate = new Date(cursor.getLong(i++));
        dateModify = new Date(cursor.getLong(i++));
        searchKeyword = cursor.getString(i++);
        paperSizeID = cursor.getInt(i++);
        documentGroupID = cursor.getInt(i++);
        // The default stands when the stored ordinal is outside the enum's range. Because i++ is
        // evaluated before the lookup fails, the following columns stay aligned.
        pageContentMode = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;
        try {
            pageContentMode = PSGlobal.PSDocumentPageContentMode.values()[cursor.getInt(i++)];
        } catch (Exception e) {

        }
        pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait;
        try {
            pageOrientation = PSGlobal.PSDocumentPageOrientation.values()[cursor.getInt(i++)];
        } catch (Exception e) {

        }
        pageMarginTop = cursor.getInt(i++);
        pageMarginLeft = cursor.getInt(i++);
        pageMarginBottom = cursor.getInt(i++);
        pageMarginRight = cursor.getInt(i++);

        // The directory flag is stored as an integer, and any non-zero value counts as true.
        isDirectory = cursor.getInt(i++) != 0;
        directoryId = cursor.getInt(i++);
        // The index advances during the null check, so the date is read from i - 1, which is the
        // same column.
        if (!cursor.isNull(i++))
            dateTrash = new Date(cursor.getLong(i - 1));
        iOpt = cursor.getInt(i++);
        cOpt = cursor.getString(i++);
        // Status falls back to normal when the stored ordinal has no matching constant; the stack
        // trace is printed but the row still loads.
        status = PSGlobal.PSItemStatus.kStatusNormal;
        try {
            status = PSGlobal.PSItemStatus.values()[cursor.getInt(i++)];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
