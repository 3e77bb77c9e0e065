/*
 * Represents one row of the paper_size table. The Cursor constructor reads its eight columns by
 * position starting at startIndex, and getContentValue writes the same fields back keyed by column
 * name. Equality and hashing use paperSizeID only, and paperSizeGroupID carries the same kind of
 * ID that PaperSizeGroup uses as its identity.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * *****************************************************************************
 * 						DB Class (table class to store DB rows)
 * *****************************************************************************
 */

public class PaperSize {
	// MARK: ************ Constants ************
	public static final String 				TABLE_NAME = "paper_size";
	/**
	 * Matches the eight columns the Cursor constructor reads; update both when adding a column.
	 */
	public static       int                 columnCount = 8;

	// MARK: ************ Member ************
	public int                              paperSizeID;
	public String                           paperSizeName;
	public int                              widthInPoint;
	public int                              heightInPoint;
	public boolean                          isBuiltin;
	public boolean                          isShowInSelectList;
	public int                              paperSizeGroupID;
	public String                           unitDisplay;

	// MARK: ************ Constructors ************
	public PaperSize() {
	}

	public PaperSize(Cursor cursor) {
		this(cursor, 0);
	}

	public PaperSize(Cursor cursor, int startIndex) {
		// Column order must match the query's select order. Booleans are read as integers, where
		// any nonzero value is true, which is the form a ContentValues boolean takes once stored
		// in SQLite.
		int index = startIndex;
		paperSizeID = cursor.getInt(index++);
		paperSizeName = cursor.getString(index++);
		widthInPoint = cursor.getInt(index++);
		heightInPoint = cursor.getInt(index++);
		isBuiltin = cursor.getInt(index++) != 0;
		isShowInSelectList = cursor.getInt(index++)!= 0;
		paperSizeGroupID = cursor.getInt(index++);
		unitDisplay = cursor.getString(index++);
	}


	// MARK: ************ Public methods ************
	public boolean equals(Object other) {
		// Two sizes with the same paperSizeID are equal even if their names or dimensions differ;
		// hashCode uses the same ID, so the two stay consistent.
		if  ( this == other ) return true;
		if ( !(other instanceof PaperSize) ) return false;
		PaperSize thatPaperSize = (PaperSize)other;
		return this.paperSizeID == thatPaperSize.paperSizeID;
	}

	public int hashCode() {
		return paperSizeID;
	}

	public ContentValues getContentValue() {
		// Keys are column names, so put order does not matter here, unlike the positional reads in
		// the Cursor constructor.
		ContentValues values = new ContentValues();
		values.put("i_paper_size_id",                  paperSizeID);
		values.put("c_paper_size_name",                paperSizeName);
		values.put("i_width_in_point",                 widthInPoint);
		values.put("i_height_in_point",                heightInPoint);
		values.put("b_is_builtin",                isBuiltin);
		values.put("b_is_show_in_select_list",                   isShowInSelectList);
		values.put("i_paper_size_group_id",            paperSizeGroupID);
		values.put("c_unit_display",                   unitDisplay);
		return values;
	}
}
