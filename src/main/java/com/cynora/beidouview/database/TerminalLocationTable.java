/*
 * Defines the schema of the terminal location table, with parallel arrays of nine column names,
 * types and constraints, and gives BaseTable the table name and columns. Rows are keyed by id, and
 * terminal and record_time are given as two separate index entries.
 */
package com.cynora.beidouview.database;

import android.database.sqlite.SQLiteDatabase;

public class TerminalLocationTable extends BaseTable {
    public final static String[] columns = {
            "id", "terminal", "x", "y", "z", "speed", "direction", "record_time", "info"
    };
    public final static String[] columnTypes = {
            "INTEGER", "TEXT", "DOUBLE", "DOUBLE", "DOUBLE",
            "DOUBLE", "INTEGER", "DATETIME", "TEXT"
    };
    /**
     * id, terminal, x and y are NOT NULL; the rest may be empty.
     */
    public final static String[] columnConstraints = {
            "NOT NULL", "NOT NULL", "NOT NULL", "NOT NULL", "", "", "", "", ""
    };
    public final static String[] indexes = { "terminal", "record_time" };

    public static void createTable(SQLiteDatabase db) {
        createTable(db, "terminalLocation",
                columns, columnTypes,
                columnConstraints, "id", indexes);
    }

    @Override
    protected String getTableName() {
        return "terminalLocation";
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
        // The log tag differs from the table name passed to createTable.
        return "TableTerminalLocation";
    }
}
