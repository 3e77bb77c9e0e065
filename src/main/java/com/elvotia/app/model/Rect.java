/*
 * Holds four Points as the labelled corners of a quadrilateral. The four-point constructor accepts
 * corners in any order and assigns them by sorting on y, so the two smallest y values form the top
 * edge, and then it orders each pair by x. The Parcel constructor and writeToParcel move the
 * corners in the same fixed order.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Rect implements Parcelable
{
	public Point topLeft;
	public Point topRight;
	public Point bottomLeft;
	public Point bottomRight;


	public static Rect rectFromPoint(Point p1, Point p2, Point p3, Point p4) {
		return new Rect(p1, p2, p3, p4);
	}

	public Rect() {
	}

	public Rect(Point p1, Point p2, Point p3, Point p4) {
		// Example: (0,0), (10,1), (0,10) and (10,9) sort by y to (0,0), (10,1), (10,9), (0,10).
		// The top pair gives topLeft (0,0) and topRight (10,1). In the bottom pair, 10 is not less
		// than 0, so bottomLeft is (0,10) and bottomRight is (10,9). When x is equal, the second
		// point of the pair becomes the left one.
		List<Point> sortedList = new ArrayList<Point>();
		sortedList.add(p1);
		sortedList.add(p2);
		sortedList.add(p3);
		sortedList.add(p4);

		// order by y, then split into the top pair and the bottom pair
		Collections.sort(sortedList, new Comparator<Point>() {
			@Override
			public int compare(Point lhs, Point rhs) {
				return lhs.y - rhs.y > 0 ? 1 : -1;
			}
		});

		Point left1 = sortedList.get(0);
		Point right1 = sortedList.get(1);
		Point left2 = sortedList.get(2);
		Point right2 = sortedList.get(3);

		if (left1.x < right1.x) {
			topLeft = left1;
			topRight = right1;
		} else {
			topLeft = right1;
			topRight = left1;
		}
		if (left2.x < right2.x) {
			bottomLeft = left2;
			bottomRight = right2;
		} else {
			bottomLeft = right2;
			bottomRight = left2;
		}
	}


	public Rect(Parcel in) {
		// Reads corners in the order writeToParcel writes them.
		topLeft = in.readParcelable(Point.class.getClassLoader());
		topRight = in.readParcelable(Point.class.getClassLoader());
		bottomLeft = in.readParcelable(Point.class.getClassLoader());
		bottomRight = in.readParcelable(Point.class.getClassLoader());
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(topLeft, flags);
		dest.writeParcelable(topRight, flags);
		dest.writeParcelable(bottomLeft, flags);
		dest.writeParcelable(bottomRight, flags);
	}

	public static final Parcelable.Creator<Rect> CREATOR = new Parcelable.Creator<Rect>() {
		public Rect createFromParcel(Parcel in) {
			return new Rect(in);
		}

		public Rect[] newArray(int size) {
			return new Rect[size];
		}
	};
}
