package com.cynora.beidouview.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Defines a per-user key/value table and passes the combined user, key string as its key columns.
 */
public class UserAttributeTable extends BaseTable {
    public final static String[] columns = { "user", "key", "value" };
    /**
     * The value column has an empty type string.
     */
    public final static String[] columnTypes = { "TEXT", "TEXT", "" };
    public final static String[] columnConstraints = { "NOT NULL", "NOT NULL", "" };
    public final static String[] indexes = { };

    public static void createTable(SQLiteDatabase db) {
        createTable(db, "userAttribute",
                columns, columnTypes, columnConstraints,
                "user, key", indexes);
    }

    @Override
    protected String getTableName() {
        return "userAttribute";
    }

    @Override
    protected String[] getColumnNames() {
        return columns;
    }

    @Override
    protected String[] getColumnTypes() {
        return columnTypes;
    }

    @Override
    protected String getLogTag() {
        return "TableUserAttribute";
    }
}
