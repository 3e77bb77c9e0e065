package com.elvotia.app.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of the device's media store, as the gallery picker lists it and hands it back to its
 * caller in "imageEntryList". path is the image file on disk.
 */
public class ImageEntryModel implements Parcelable {
    public long imageId;
    public String path;
    public long dateModified;
    /**
     * Whether the image is currently picked on the picker screen.
     */
    public boolean isPicked;

    public ImageEntryModel(long imageId, String path, long dateModified) {
        this.imageId = imageId;
        this.path = path;
        this.dateModified = dateModified;
    }

    /**
     * Images are equal by path, so the same file found again matches a picked entry.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof ImageEntryModel) {
            ImageEntryModel other = (ImageEntryModel) obj;
            return path == null ? other.path == null : path.equals(other.path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads the fields in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.imageId);
        dest.writeString(this.path);
        dest.writeLong(this.dateModified);
        dest.writeByte(this.isPicked ? (byte) 1 : (byte) 0);
    }

    protected ImageEntryModel(Parcel in) {
        this.imageId = in.readLong();
        this.path = in.readString();
        this.dateModified = in.readLong();
        this.isPicked = in.readByte() != 0;
    }

    public static final Creator<ImageEntryModel> CREATOR = new Creator<ImageEntryModel>() {
        @Override
        public ImageEntryModel createFromParcel(Parcel source) {
            return new ImageEntryModel(source);
        }

        @Override
        public ImageEntryModel[] newArray(int size) {
            return new ImageEntryModel[size];
        }
    };
}
