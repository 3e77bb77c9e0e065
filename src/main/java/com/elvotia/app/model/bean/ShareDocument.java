/*
 * Describes one document to share: its pages, an output base name, and the files produced by
 * exporting it. The export methods hand the object to ExportUtil; the directory variants keep the
 * returned paths in fields, and the document-tree variants keep nothing. It travels through a
 * Parcel with its pages reduced to ids. Reading rebuilds the page list from the database, so
 * storage must be reachable wherever the object is unparcelled.
 */
package com.elvotia.app.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareDocument implements Parcelable {
    public static final Parcelable.Creator<ShareDocument> CREATOR = new Parcelable.Creator<ShareDocument>() {
        @Override // android.os.Parcelable.Creator
        public ShareDocument createFromParcel(Parcel parcel) {
            return new ShareDocument(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ShareDocument[] newArray(int i) {
            return new ShareDocument[i];
        }
    };
    public DocumentModel document;
    public File pdfFilePath;
    public ArrayList<File> jpgFilePathList;
    public File txtFilePath;
    public String outputFileNameWithOutExtention;
    public List<Page> PageList;
    public List<Integer> pageIdList;

    public ShareDocument() {
    }

    public void writePdfToDir(File file, PSGlobal.PSShareFileSize psShareFileSize, boolean overwriteExisting) throws PSException {
        this.pdfFilePath = ExportUtil.writePdfToDir(file, this, psShareFileSize, overwriteExisting);
    }

    public void writePdfToDocumentTree(DocumentFile documentFile, PSGlobal.PSShareFileSize psShareFileSize, boolean overwriteExisting) throws PSException {
        ExportUtil.writePdfToDocumentTreeDir(documentFile, this, psShareFileSize, overwriteExisting);
    }

    public void writeJpgToDir(File file, PSGlobal.PSShareFileSize psShareFileSize, boolean overwriteExisting) throws PSException {
        this.jpgFilePathList = ExportUtil.writeJpgToDir(file, this, psShareFileSize, overwriteExisting);
    }

    public void writeJpgToDocumentTree(DocumentFile documentFile, PSGlobal.PSShareFileSize psShareFileSize, boolean overwriteExisting) throws PSException {
        ExportUtil.writeJpgToDocumentTreeDir(documentFile, this, psShareFileSize, overwriteExisting);
    }

    public void writeTxtToDir(File file, boolean overwriteExisting) throws PSException {
        this.txtFilePath = ExportUtil.writeTxtToDir(file, this, overwriteExisting);
    }

    public void writeTxtToDocumentTree(DocumentFile documentFile, boolean overwriteExisting) throws PSException {
        ExportUtil.writeTxtToDocumentTreeDir(documentFile, this, overwriteExisting);
    }

    /**
     * Builds the full joined text on every call, so it costs as much as getOCRText.
     */
    public boolean hasOCRText() {
        return !StringUtil.isEmpty(getOCRText());
    }

    /**
     * Joins the ocr text of pages whose OCR is done, one per line, and trims the result. Pages
     * without finished OCR are skipped, so a document with none yields an empty string.
     */
    public String getOCRText() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("");
        for (int i = 0; i < this.PageList.size(); i++) {
            Page pageModel = this.PageList.get(i);
            if (pageModel.isOcrDone()) {
                stringBuffer.append(pageModel.ocr);
                stringBuffer.append("\n");
            }
        }
        return stringBuffer.toString().trim();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the Parcel constructor's read order, field by field.
        parcel.writeParcelable(this.document, i);
        parcel.writeSerializable(this.pdfFilePath);
        parcel.writeList(this.jpgFilePathList);
        parcel.writeSerializable(this.txtFilePath);
        parcel.writeString(this.outputFileNameWithOutExtention);
        // Pages are parcelled by id only and reloaded from the database on read
        this.pageIdList = new ArrayList();
        // This also replaces pageIdList on this object; a null PageList writes an empty id list.
        if (this.PageList != null) {
            for (int i2 = 0; i2 < this.PageList.size(); i2++) {
                this.pageIdList.add(Integer.valueOf(this.PageList.get(i2).pageID));
            }
        }
        parcel.writeList(this.pageIdList);
    }

    public ShareDocument(Parcel parcel) {
        // Reads in the same order writeToParcel wrote; File values come back through Java
        // serialization.
        this.document = parcel.readParcelable(DocumentModel.class.getClassLoader());
        this.pdfFilePath = (File) parcel.readSerializable();
        this.jpgFilePathList = new ArrayList<>();
        parcel.readList(this.jpgFilePathList, File.class.getClassLoader());
        this.txtFilePath = (File) parcel.readSerializable();
        this.outputFileNameWithOutExtention = parcel.readString();
        this.pageIdList = new ArrayList();
        parcel.readList(this.pageIdList, Integer.class.getClassLoader());
        this.PageList = new ArrayList();
        // Fetches all ids in one query; the loop below restores the parcelled id order rather than
        // relying on the order returned.
        List<Page> selectPagesByIdList = PSStorage.defaultStorage().dbService().selectPagesByIdList(this.pageIdList);
        // A single probe is reused for every lookup and only its pageID is set, so matching
        // depends on Page.equals recognising pages by that id.
        Page pageModel = new Page();
        for (int i = 0; i < this.pageIdList.size(); i++) {
            pageModel.pageID = this.pageIdList.get(i).intValue();
            int indexOf = selectPagesByIdList.indexOf(pageModel);
            // Ids with no stored page are dropped, so PageList can be shorter than pageIdList.
            // Example: ids [4, 9, 2] with page 9 deleted give pages 4 then 2.
            if (indexOf >= 0) {
                this.PageList.add(selectPagesByIdList.get(indexOf));
            }
        }
    }
}
