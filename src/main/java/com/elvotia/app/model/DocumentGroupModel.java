package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * Row model for the document_group table. Its identity is documentGroupID alone.
 */
public class DocumentGroupModel {
    public static final String TABLE_NAME = "document_group";

    public int documentGroupID;
    public String documentGroupName;
    public Date dateCreate;
    public Date dateModify;
    public int order;

    public DocumentGroupModel() {
    }

    /**
     * Parse actually fetched fields from a given {@link Cursor}.
     * The loader project to all the fields of the TABLE_NAME kind table
     *
     * @param cursor the cursor to load from
     */
    public DocumentGroupModel(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Parse actually fetched fields from a given {@link Cursor}.
     * The loader project to a subset of all the fields of the TABLE_NAME table / view
     * and parse fields from it by the given offset
     *
     * @param cursor the cursor to load from
     * @param offset offset to load from
     */
    public DocumentGroupModel(Cursor cursor, int offset) {
        // Columns must come in this order: id, name, create, modify, order. Reading a joined row
        // at offset 5 takes columns 5 through 9.
        int column = offset;
        documentGroupID = cursor.getInt(column++);
        documentGroupName = cursor.getString(column++);
        dateCreate = new Date(cursor.getLong(column++));
        dateModify = new Date(cursor.getLong(column++));
        order = cursor.getInt(column++);
    }

    /**
     * Number of columns the cursor constructor consumes. The next model in a joined row starts at
     * offset + columnCount.
     */
    public static int columnCount = 5;

    public ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_document_group_id", documentGroupID);
        values.put("c_document_group_name", documentGroupName);
        // Dates are stored as milliseconds since the epoch, and a null date here throws.
        values.put("i_date_create", dateCreate.getTime());
        values.put("i_date_modify", dateModify.getTime());
        values.put("i_order", order);
        return values;
    }

    @Override
    public int hashCode() {
        // This must stay consistent with equals, which also compares only the ID.
        return documentGroupID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof DocumentGroupModel) {
            DocumentGroupModel documentGroupModel = (DocumentGroupModel) obj;
            return documentGroupID == documentGroupModel.documentGroupID;
        }
        return false;
    }
}
