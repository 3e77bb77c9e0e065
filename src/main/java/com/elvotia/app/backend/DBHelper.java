package com.elvotia.app.backend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvotia.app.model.PaperSize;
import com.elvotia.app.model.PaperSizeGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app database at <path>/<name> and owns its whole schema.
 *
 * DBService and DBServiceBackUp read rows with "select *" and hand the cursor to the model
 * classes, which read columns BY POSITION (DocumentModel, Page, PaperSize, PaperSizeGroup,
 * DocumentGroupModel, SyncHistoryModel, SyncStatusDocumentModel, SyncStatusPageModel). The column
 * lists below must therefore stay in exactly the order those constructors read, and have as many
 * columns as their columnCount.
 *
 * Dates are epoch milliseconds, booleans 0/1 and enums their ordinal.
 */
public class DBHelper extends SQLiteOpenHelper {

    // ---- table name, then each column with its declaration, in cursor order ----

    private static final String[][] DOCUMENT = {
            {"document"},
            {"i_document_id", "INTEGER PRIMARY KEY"},
            {"c_document_title", "TEXT"},
            {"i_date_create", "INTEGER"},
            {"i_date_modify", "INTEGER"},
            {"c_search_keyword", "TEXT"},
            {"i_paper_size_id", "INTEGER"},
            {"i_document_group_id", "INTEGER DEFAULT 0"},
            {"i_page_content_mode", "INTEGER DEFAULT 0"},
            {"i_page_orientation", "INTEGER DEFAULT 0"},
            {"i_page_margin_top", "INTEGER DEFAULT 0"},
            {"i_page_margin_left", "INTEGER DEFAULT 0"},
            {"i_page_margin_bottom", "INTEGER DEFAULT 0"},
            {"i_page_margin_right", "INTEGER DEFAULT 0"},
            {"i_is_directory", "INTEGER DEFAULT 0"},
            {"i_directory_id", "INTEGER DEFAULT 0"},
            {"i_date_trash", "INTEGER"},
            {"i_opt", "INTEGER DEFAULT 0"},
            {"c_opt", "TEXT"},
            {"i_status", "INTEGER DEFAULT 0"},
    };

    private static final String[][] PAGE = {
            {"page"},
            {"i_page_id", "INTEGER PRIMARY KEY"},
            {"c_storage_path", "TEXT"},
            {"i_date_create", "INTEGER"},
            {"i_date_modify", "INTEGER"},
            {"c_search_keyword", "TEXT"},
            {"i_page_index", "INTEGER DEFAULT 0"},
            {"b_is_process_completed", "INTEGER DEFAULT 0"},
            {"i_document_id", "INTEGER"},
            {"c_original_file_name", "TEXT"},
            {"i_result_file_size", "INTEGER DEFAULT 0"},
            {"i_result_image_width", "INTEGER DEFAULT 0"},
            {"i_result_image_height", "INTEGER DEFAULT 0"},
            {"c_ocr", "TEXT"},
            {"c_note", "TEXT"},
            {"i_date_ocr", "INTEGER"},
            {"i_date_note", "INTEGER"},
            {"c_title", "TEXT"},
            {"i_jpg_quality", "INTEGER DEFAULT 0"},
            {"i_file_type", "INTEGER DEFAULT 0"},
            {"i_date_trash", "INTEGER"},
            {"i_opt", "INTEGER DEFAULT 0"},
            {"c_opt", "TEXT"},
            {"i_status", "INTEGER DEFAULT 0"},
    };

    private static final String[][] PAPER_SIZE = {
            {"paper_size"},
            {"i_paper_size_id", "INTEGER PRIMARY KEY"},
            {"c_paper_size_name", "TEXT"},
            {"i_width_in_point", "INTEGER"},
            {"i_height_in_point", "INTEGER"},
            {"b_is_builtin", "INTEGER DEFAULT 0"},
            {"b_is_show_in_select_list", "INTEGER DEFAULT 1"},
            {"i_paper_size_group_id", "INTEGER"},
            {"c_unit_display", "TEXT"},
    };

    private static final String[][] PAPER_SIZE_GROUP = {
            {"paper_size_group"},
            {"i_paper_size_group_id", "INTEGER PRIMARY KEY"},
            {"c_paper_size_group_name", "TEXT"},
    };

    private static final String[][] DOCUMENT_GROUP = {
            {"document_group"},
            {"i_document_group_id", "INTEGER PRIMARY KEY"},
            {"c_document_group_name", "TEXT"},
            {"i_date_create", "INTEGER"},
            {"i_date_modify", "INTEGER"},
            {"i_order", "INTEGER DEFAULT 0"},
    };

    private static final String[][] SYNC_HISTORY = {
            {"sync_history"},
            {"i_sync_history_id", "INTEGER PRIMARY KEY"},
            {"i_sync_cloud_type", "INTEGER"},
            {"c_account_id", "TEXT"},
            {"i_date_created", "INTEGER"},
            {"i_date_start", "INTEGER"},
            {"i_date_end", "INTEGER"},
            {"i_connection_status", "INTEGER"},
            {"i_sync_status", "INTEGER"},
            {"c_error_message", "TEXT"},
            {"i_total_dir", "INTEGER DEFAULT 0"},
            {"i_total_doc", "INTEGER DEFAULT 0"},
            {"i_total_page", "INTEGER DEFAULT 0"},
            {"i_local_dir_add", "INTEGER DEFAULT 0"},
            {"i_local_dir_update", "INTEGER DEFAULT 0"},
            {"i_local_dir_trash", "INTEGER DEFAULT 0"},
            {"i_local_doc_add", "INTEGER DEFAULT 0"},
            {"i_local_doc_update", "INTEGER DEFAULT 0"},
            {"i_local_doc_trash", "INTEGER DEFAULT 0"},
            {"i_local_page_add", "INTEGER DEFAULT 0"},
            {"i_local_page_update", "INTEGER DEFAULT 0"},
            {"i_local_page_trash", "INTEGER DEFAULT 0"},
            {"i_remote_dir_add", "INTEGER DEFAULT 0"},
            {"i_remote_dir_update", "INTEGER DEFAULT 0"},
            {"i_remote_dir_trash", "INTEGER DEFAULT 0"},
            {"i_remote_doc_add", "INTEGER DEFAULT 0"},
            {"i_remote_doc_update", "INTEGER DEFAULT 0"},
            {"i_remote_doc_trash", "INTEGER DEFAULT 0"},
            {"i_remote_page_add", "INTEGER DEFAULT 0"},
            {"i_remote_page_update", "INTEGER DEFAULT 0"},
            {"i_remote_page_trash", "INTEGER DEFAULT 0"},
    };

    private static final String[][] SYNC_STATS_DOCUMENT = {
            {"sync_stats_document"},
            {"i_document_id", "INTEGER PRIMARY KEY"},
            {"etag_model_local", "TEXT"},
            {"etag_model_remote", "TEXT"},
    };

    private static final String[][] SYNC_STATS_PAGE = {
            {"sync_stats_page"},
            {"i_page_id", "INTEGER PRIMARY KEY"},
            {"etag_model_local", "TEXT"},
            {"etag_model_remote", "TEXT"},
            {"etag_image_local", "TEXT"},
            {"etag_image_remote", "TEXT"},
    };

    private static final String[][][] TABLES = {
            DOCUMENT, PAGE, PAPER_SIZE, PAPER_SIZE_GROUP, DOCUMENT_GROUP,
            SYNC_HISTORY, SYNC_STATS_DOCUMENT, SYNC_STATS_PAGE,
    };

    // ---- built-in paper sizes ----
    // Ids are fixed: documents and settings store them, PSGlobal names A4 (5) and Letter (35), and
    // ExportUtil.getSize maps exactly these ids to PDF page sizes (any other id is written as A4).
    // Sizes are in PDF points (1/72 inch), portrait except Ledger and Business Card, whose usual
    // definition is landscape.

    public static final int GROUP_ISO_A = 1;
    public static final int GROUP_ISO_B = 2;
    public static final int GROUP_NORTH_AMERICA = 3;
    public static final int GROUP_ANSI = 4;
    public static final int GROUP_OTHER = 5;
    public static final int GROUP_CUSTOM = 6;

    /**
     * Id of the built-in "Custom" entry. It is listed for documents but left out of the default
     * paper size choice in the settings screen; the PDF writer has no page size for it and uses A4,
     * so its stored size is A4's.
     */
    public static final int PAPER_SIZE_CUSTOM_ID = 999;

    private static final Object[][] BUILTIN_PAPER_SIZE_GROUPS = {
            {GROUP_ISO_A, "ISO A"},
            {GROUP_ISO_B, "ISO B"},
            {GROUP_NORTH_AMERICA, "North America"},
            {GROUP_ANSI, "ANSI"},
            {GROUP_OTHER, "Other"},
            {GROUP_CUSTOM, "Custom"},
    };

    // id, name, width pt, height pt, group, unit shown to the user
    private static final Object[][] BUILTIN_PAPER_SIZES = {
            {4, "A3", 842, 1191, GROUP_ISO_A, "mm"},
            {5, "A4", 595, 842, GROUP_ISO_A, "mm"},
            {6, "A5", 420, 595, GROUP_ISO_A, "mm"},
            {14, "B4", 709, 1001, GROUP_ISO_B, "mm"},
            {15, "B5", 499, 709, GROUP_ISO_B, "mm"},
            {35, "Letter", 612, 792, GROUP_NORTH_AMERICA, "in"},
            {36, "Legal", 612, 1008, GROUP_NORTH_AMERICA, "in"},
            {37, "Ledger", 1224, 792, GROUP_NORTH_AMERICA, "in"},
            {38, "Tabloid", 792, 1224, GROUP_NORTH_AMERICA, "in"},
            {39, "Executive", 522, 756, GROUP_NORTH_AMERICA, "in"},
            {40, "ANSI C", 1224, 1584, GROUP_ANSI, "in"},
            {41, "ANSI D", 1584, 2448, GROUP_ANSI, "in"},
            {42, "ANSI E", 2448, 3168, GROUP_ANSI, "in"},
            {62, "Business Card", 252, 144, GROUP_OTHER, "in"},
            {PAPER_SIZE_CUSTOM_ID, "Custom", 595, 842, GROUP_CUSTOM, "pt"},
    };

    /**
     * @param name    database file name, e.g. "app.db"
     * @param path    folder that holds the file (the storage folder)
     * @param version schema version; PSStorage passes 4
     */
    public DBHelper(Context context, String name, String path, int version) {
        super(context, new File(path, name).getAbsolutePath(), null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ensureSchema(db);
    }

    /**
     * Brings any older database to the current schema. Every step checks the current state first,
     * so it can run again on a database where it already took effect; DBService relies on that
     * when it reruns the upgrade from version 1. Missing tables are created, missing trailing
     * columns are appended, a table whose columns are not in the expected order is rebuilt with
     * its data copied by column name, and missing built-in paper sizes are added. Rows that exist
     * are never changed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ensureSchema(db);
    }

    private void ensureSchema(SQLiteDatabase db) {
        for (String[][] table : TABLES) {
            ensureTable(db, table);
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_page_document ON page (i_document_id, i_status)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_document_directory ON document (i_directory_id)");
        insertBuiltinPaperSizes(db);
    }

    private static void ensureTable(SQLiteDatabase db, String[][] table) {
        String name = table[0][0];
        List<String> existing = columnNames(db, name);
        if (existing.isEmpty()) {
            db.execSQL(createTableSql(name, table));
            return;
        }

        int expectedCount = table.length - 1;
        boolean isPrefix = existing.size() <= expectedCount;
        for (int i = 0; isPrefix && i < existing.size(); i++) {
            isPrefix = existing.get(i).equalsIgnoreCase(table[i + 1][0]);
        }
        if (isPrefix) {
            for (int i = existing.size(); i < expectedCount; i++) {
                db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + table[i + 1][0] + " " + addableDeclaration(table[i + 1][1]));
            }
            return;
        }

        // Columns out of order or unknown: rebuild so that "select *" yields the expected order.
        String tempName = name + "_rebuild";
        db.execSQL("DROP TABLE IF EXISTS " + tempName);
        db.execSQL(createTableSql(tempName, table));
        StringBuilder common = new StringBuilder();
        for (int i = 1; i < table.length; i++) {
            for (String column : existing) {
                if (column.equalsIgnoreCase(table[i][0])) {
                    if (common.length() > 0) {
                        common.append(", ");
                    }
                    common.append(table[i][0]);
                    break;
                }
            }
        }
        if (common.length() > 0) {
            db.execSQL("INSERT INTO " + tempName + " (" + common + ") SELECT " + common + " FROM " + name);
        }
        db.execSQL("DROP TABLE " + name);
        db.execSQL("ALTER TABLE " + tempName + " RENAME TO " + name);
    }

    private static String createTableSql(String name, String[][] table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (");
        for (int i = 1; i < table.length; i++) {
            if (i > 1) {
                sql.append(", ");
            }
            sql.append(table[i][0]).append(' ').append(table[i][1]);
        }
        return sql.append(')').toString();
    }

    /**
     * SQLite cannot add a PRIMARY KEY column to an existing table; such a column is added plain.
     */
    private static String addableDeclaration(String declaration) {
        return declaration.replace(" PRIMARY KEY", "");
    }

    private static List<String> columnNames(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * Adds each built-in group and paper size whose id is not present yet. Existing rows, including
     * a user's changes to the show/hide flag, are kept.
     */
    private static void insertBuiltinPaperSizes(SQLiteDatabase db) {
        for (Object[] row : BUILTIN_PAPER_SIZE_GROUPS) {
            PaperSizeGroup group = new PaperSizeGroup();
            group.paperSizeGroupID = (Integer) row[0];
            group.paperSizeGroupName = (String) row[1];
            db.insertWithOnConflict(PaperSizeGroup.TABLE_NAME, null, group.getContentValue(), SQLiteDatabase.CONFLICT_IGNORE);
        }
        for (Object[] row : BUILTIN_PAPER_SIZES) {
            PaperSize paperSize = new PaperSize();
            paperSize.paperSizeID = (Integer) row[0];
            paperSize.paperSizeName = (String) row[1];
            paperSize.widthInPoint = (Integer) row[2];
            paperSize.heightInPoint = (Integer) row[3];
            paperSize.isBuiltin = true;
            paperSize.isShowInSelectList = true;
            paperSize.paperSizeGroupID = (Integer) row[4];
            paperSize.unitDisplay = (String) row[5];
            db.insertWithOnConflict(PaperSize.TABLE_NAME, null, paperSize.getContentValue(), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
}
