package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A line segment from p1 to p2, e.g. an edge candidate found by border detection. Stored by Gson
 * as {"p1":{..},"p2":{..}} and parcelled as a typed list inside DocumentProcessInfoModel.
 */
public class Line implements Parcelable, Cloneable {
    public Point p1;
    public Point p2;

    public Line() {
    }

    public Line(Point p1, Point p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    protected Line(Parcel in) {
        this.p1 = in.readParcelable(Point.class.getClassLoader());
        this.p2 = in.readParcelable(Point.class.getClassLoader());
    }

    /**
     * A separate Line with its own copies of both end points.
     */
    @Override
    public Line clone() {
        return new Line(p1 == null ? null : p1.clone(), p2 == null ? null : p2.clone());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Line))
            return false;
        Line other = (Line) obj;
        return (p1 == null ? other.p1 == null : p1.equals(other.p1))
                && (p2 == null ? other.p2 == null : p2.equals(other.p2));
    }

    @Override
    public int hashCode() {
        return 31 * (p1 == null ? 0 : p1.hashCode()) + (p2 == null ? 0 : p2.hashCode());
    }

    @Override
    public String toString() {
        return "Line(" + p1 + " - " + p2 + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.p1, flags);
        dest.writeParcelable(this.p2, flags);
    }

    public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
        @Override
        public Line createFromParcel(Parcel source) {
            return new Line(source);
        }

        @Override
        public Line[] newArray(int size) {
            return new Line[size];
        }
    };
}
