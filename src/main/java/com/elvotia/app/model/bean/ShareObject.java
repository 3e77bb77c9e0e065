/*
 * Gathers everything for one share action: the documents, file type and size, target folder,
 * overwrite and name-only flags, and the intent used. New instances take their type, size and
 * overwrite defaults from PSSettings. The counting and text methods walk shareDocumentList and its
 * pages. The object is parcelled with its enums as ordinals, and each nested ShareDocument reloads
 * its pages from the database when read back.
 */
package com.elvotia.app.model.bean;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class ShareObject implements Parcelable {
    public static final Parcelable.Creator<ShareObject> CREATOR = new Parcelable.Creator<ShareObject>() {
        @Override // android.os.Parcelable.Creator
        public ShareObject createFromParcel(Parcel parcel) {
            return new ShareObject(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ShareObject[] newArray(int i) {
            return new ShareObject[i];
        }
    };
    public boolean justFileName;
    public boolean overwriteExistingFile;
    public ArrayList<ShareDocument> shareDocumentList;
    public PSGlobal.PSShareFileSize shareFileSize;
    public PSGlobal.PSShareFileType shareFileType;
    public Intent shareIntent;
    public PSGlobal.PSShareType shareType;
    public File tempShareFolder;

    /**
     * shareType, shareDocumentList, tempShareFolder and shareIntent stay null until set;
     * allDocumentCount, allPageCount and getOCRDocument need shareDocumentList to be set.
     */
    public ShareObject() {
        this.shareFileType = PSSettings.sharedInstance().defaultShareFileType;
        this.shareFileSize = PSSettings.sharedInstance().defaultShareFileSize;
        this.overwriteExistingFile = PSSettings.sharedInstance().overwriteExistingFile;
    }

    public int allDocumentCount() {
        return this.shareDocumentList.size();
    }

    public int allOCRDocument() {
        return getOCRDocument().size();
    }

    /**
     * Sums page counts across documents; for example, documents with 3 and 2 pages give 5.
     */
    public int allPageCount() {
        Iterator<ShareDocument> it = this.shareDocumentList.iterator();
        int i = 0;
        while (it.hasNext()) {
            i += it.next().PageList.size();
        }
        return i;
    }

    /**
     * Sums resultFileSize over every page of every document, and yields 0 when shareDocumentList
     * is null or empty.
     */
    public long getActualFileSize() {
        ArrayList<ShareDocument> arrayList = this.shareDocumentList;
        long j = 0;
        if (arrayList != null) {
            Iterator<ShareDocument> it = arrayList.iterator();
            while (it.hasNext()) {
                for (Page pageModel : it.next().PageList) {
                    j += pageModel.resultFileSize;
                }
            }
        }
        return j;
    }

    /**
     * Includes only documents with OCR text, each followed by a newline before the final trim, so
     * documents are separated by line breaks.
     */
    public String getAllOCRText() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("");
        Iterator<ShareDocument> it = getOCRDocument().iterator();
        while (it.hasNext()) {
            ShareDocument next = it.next();
            stringBuffer.append(next.getOCRText());
            stringBuffer.append("\n");
        }
        return stringBuffer.toString().trim();
    }

    /**
     * Runs getOCRText for each document, so every call joins all page text again.
     */
    public ArrayList<ShareDocument> getOCRDocument() {
        ArrayList<ShareDocument> arrayList = new ArrayList<>();
        Iterator<ShareDocument> it = this.shareDocumentList.iterator();
        while (it.hasNext()) {
            ShareDocument next = it.next();
            if (next.hasOCRText()) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    // Byte size of all OCR text as written by a PrintWriter in the default charset
    public long getShareDocumentOcrSize() {
        // Returns 0 if anything throws before the size is read; failures while closing are only
        // printed.
        ByteArrayOutputStream stream = null;
        PrintWriter writer = null;
        long size = 0;
        try {
            stream = new ByteArrayOutputStream();
            writer = new PrintWriter(stream);
            writer.print(getAllOCRText());
            writer.flush();
            size = stream.size();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Each enum is written as its ordinal, with -1 for null. The reader indexes values() with
        // it, so ordinals must mean the same on both sides.
        PSGlobal.PSShareType pSShareType = this.shareType;
        parcel.writeInt(pSShareType == null ? -1 : pSShareType.ordinal());
        PSGlobal.PSShareFileType pSShareFileType = this.shareFileType;
        parcel.writeInt(pSShareFileType == null ? -1 : pSShareFileType.ordinal());
        PSGlobal.PSShareFileSize pSShareFileSize = this.shareFileSize;
        parcel.writeInt(pSShareFileSize != null ? pSShareFileSize.ordinal() : -1);
        // The fields after the enums must be read in exactly this order by the Parcel constructor.
        parcel.writeTypedList(this.shareDocumentList);
        parcel.writeSerializable(this.tempShareFolder);
        // Booleans are written as one byte each: 1 for true and 0 for false.
        parcel.writeByte(this.overwriteExistingFile ? (byte) 1 : 0);
        parcel.writeByte(this.justFileName ? (byte) 1 : 0);
        parcel.writeParcelable(this.shareIntent, i);
    }

    /**
     * Mirrors writeToParcel's order. An ordinal outside an enum's range would throw
     * ArrayIndexOutOfBoundsException.
     */
    public ShareObject(Parcel parcel) {
        int readInt = parcel.readInt();
        this.shareType = readInt == -1 ? null : PSGlobal.PSShareType.values()[readInt];
        int readInt2 = parcel.readInt();
        this.shareFileType = readInt2 == -1 ? null : PSGlobal.PSShareFileType.values()[readInt2];
        int readInt3 = parcel.readInt();
        this.shareFileSize = readInt3 != -1 ? PSGlobal.PSShareFileSize.values()[readInt3] : null;
        // Each ShareDocument is rebuilt through its CREATOR, which queries the database for its
        // pages.
        this.shareDocumentList = parcel.createTypedArrayList(ShareDocument.CREATOR);
        this.tempShareFolder = (File) parcel.readSerializable();
        boolean z = true;
        this.overwriteExistingFile = parcel.readByte() != 0;
        // Any nonzero byte reads as true.
        this.justFileName = parcel.readByte() == 0 ? false : z;
        this.shareIntent = parcel.readParcelable(Intent.class.getClassLoader());
    }
}
