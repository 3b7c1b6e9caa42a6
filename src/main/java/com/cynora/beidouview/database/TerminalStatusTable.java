/*
 * Defines the schema of the terminal status table as parallel arrays of eighteen column names,
 * types and constraints, keyed by id, and gives BaseTable the table name, column names and column
 * types. Only id, dataid and terminal are NOT NULL. The flag columns are declared BOOLEAN.
 */
package com.cynora.beidouview.database;

import android.database.sqlite.SQLiteDatabase;

public class TerminalStatusTable extends BaseTable {
    public final static String[] columns = {
            "id", "dataid", "terminal", "status_type", "record_x", "record_y",
            "record_z", "record_time", "fence", "alert_message", "email_sent",
            "message_sent", "feedback_sent", "cleared", "cleared_time",
            "repeats", "last_record_time", "info"
    };
    public final static String[] columnTypes = {
            "INTEGER", "INTEGER", "TEXT", "TEXT", "DOUBLE", "DOUBLE",
            "DOUBLE", "DATETIME", "TEXT", "TEXT", "BOOLEAN",
            "BOOLEAN", "BOOLEAN", "BOOLEAN", "DATETIME",
            "INTEGER", "DATETIME", "TEXT"
    };
    public final static String[] columnConstraints = {
            "NOT NULL", "NOT NULL", "NOT NULL", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
    };
    /**
     * A single index entry whose string lists two columns, unlike TerminalLocationTable, which
     * gives each column its own entry.
     */
    public final static String[] indexes = { "terminal, record_time" };

    public static void createTable(SQLiteDatabase db) {
        // Same table name as getTableName; the two must stay equal.
        createTable(db, "terminalStatus",
                columns, columnTypes,
                columnConstraints, "id", indexes);
    }

    @Override
    protected String getTableName() {
        return "terminalStatus";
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
        return "TableTerminalStatus";
    }
}
