/*
 * Represents one row of the paper_size_group table, read by position from a Cursor and written
 * back by column name, with identity given by paperSizeGroupID alone.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * *****************************************************************************
 * 						DB Class (table class to store DB rows)
 * *****************************************************************************
 */

public class PaperSizeGroup {
	// MARK: ************ Constants ************
	public static final String 				TABLE_NAME = "paper_size_group";
	/**
	 * Matches the two columns the Cursor constructor reads.
	 */
	public static       int                 columnCount = 2;

	// MARK: ************ Member ************
	public int                              paperSizeGroupID;
	public String                           paperSizeGroupName;

	// MARK: ************ Constructors ************
	public PaperSizeGroup() {
	}

	public PaperSizeGroup(Cursor cursor) {
		this(cursor, 0);
	}

	public PaperSizeGroup(Cursor cursor, int startIndex) {
		// Reads the ID and then the name, starting at startIndex, so the query must select them in
		// that order.
		int index = startIndex;
		paperSizeGroupID = cursor.getInt(index++);
		paperSizeGroupName = cursor.getString(index++);
	}


	// MARK: ************ Public methods ************
	public boolean equals(Object other) {
		// Only the ID is compared, consistent with hashCode.
		if  ( this == other ) return true;
		if ( !(other instanceof PaperSizeGroup) ) return false;
		PaperSizeGroup thatPaperSizeGroup = (PaperSizeGroup)other;
		return this.paperSizeGroupID == thatPaperSizeGroup.paperSizeGroupID;
	}

	public int hashCode() {
		return paperSizeGroupID;
	}

	public ContentValues getContentValue() {
		ContentValues values = new ContentValues();
		values.put("i_paper_size_group_id",       paperSizeGroupID);
		values.put("c_paper_size_group_name",     paperSizeGroupName);
		return values;
	}
}
