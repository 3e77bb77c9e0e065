/*
 * Holds a mutable pair of floats that travels through a Parcel as x then y and is rebuilt by
 * CREATOR through the Parcel constructor. equals and hashCode both work from the exact float
 * values, so equal points hash alike. clone gives a new object, so changing one copy's fields
 * leaves the other as it was.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A 2-D point in float pixels. Stored as {"x":..,"y":..} by Gson (process.info) and passed
 * between components as a Parcelable. Equality is by value.
 */
public class Point implements Parcelable, Cloneable {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Reads x before y, the order writeToParcel writes them. Changing the order on only one side
     * would swap the coordinates on arrival.
     */
    protected Point(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
    }

    /**
     * A separate Point with the same coordinates.
     */
    @Override
    public Point clone() {
        return new Point(x, y);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Point))
            return false;
        Point other = (Point) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
        // floatToIntBits in hashCode draws the same lines, so the equals and hashCode contract
        // holds for these values too.
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
    }

    public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel source) {
            return new Point(source);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
