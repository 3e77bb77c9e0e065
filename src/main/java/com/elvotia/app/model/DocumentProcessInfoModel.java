/*
 * Bundles an image's width and height, a fit flag, two rectangles, four line lists, a rotation
 * angle and enhance and color types so they can travel in a Parcel. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;

import java.util.List;

public class DocumentProcessInfoModel implements Parcelable {
    public float width;
    public float height;

    public boolean fixToFitImage;

    public Rect autoDetectRect;
    public Rect userSelectRect;
    public List<Line> leftLines;
    public List<Line> topLines;
    public List<Line> bottomLines;
    public List<Line> rightLines;
    public float userRotateDegree;

    /**
     * The field starts as undefined, but a parcel that carried null reads back as null rather than
     * undefined. colorType has no default and starts null.
     */
    public PSGlobal.PSEnhanceType enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
    public PSGlobal.PSColorType colorType;

    public DocumentProcessInfoModel() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. A null list written by
     * writeTypedList comes back as null from createTypedArrayList, and -1 marks a null enum.
     */
    public DocumentProcessInfoModel(Parcel in) {
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.fixToFitImage = in.readByte() != 0;
        this.autoDetectRect = in.readParcelable(Rect.class.getClassLoader());
        this.userSelectRect = in.readParcelable(Rect.class.getClassLoader());
        this.leftLines = in.createTypedArrayList(Line.CREATOR);
        this.topLines = in.createTypedArrayList(Line.CREATOR);
        this.bottomLines = in.createTypedArrayList(Line.CREATOR);
        this.rightLines = in.createTypedArrayList(Line.CREATOR);
        this.userRotateDegree = in.readFloat();
        int tmpEnhance = in.readInt();
        this.enhanceType = tmpEnhance == -1 ? null : PSGlobal.PSEnhanceType.values()[tmpEnhance];
        int tmpColor = in.readInt();
        this.colorType = tmpColor == -1 ? null : PSGlobal.PSColorType.values()[tmpColor];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeByte(this.fixToFitImage ? (byte) 1 : (byte) 0);
        // writeParcelable also writes each rectangle's class name, so readParcelable can rebuild
        // it with Rect's class loader.
        dest.writeParcelable(this.autoDetectRect, flags);
        dest.writeParcelable(this.userSelectRect, flags);
        dest.writeTypedList(this.leftLines);
        dest.writeTypedList(this.topLines);
        dest.writeTypedList(this.bottomLines);
        dest.writeTypedList(this.rightLines);
        dest.writeFloat(this.userRotateDegree);
        dest.writeInt(this.enhanceType == null ? -1 : this.enhanceType.ordinal());
        dest.writeInt(this.colorType == null ? -1 : this.colorType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DocumentProcessInfoModel> CREATOR = new Parcelable.Creator<DocumentProcessInfoModel>() {
        @Override
        public DocumentProcessInfoModel createFromParcel(Parcel source) {
            return new DocumentProcessInfoModel(source);
        }

        @Override
        public DocumentProcessInfoModel[] newArray(int size) {
            return new DocumentProcessInfoModel[size];
        }
    };
}
