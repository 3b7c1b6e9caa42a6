package com.cynora.beidouview.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Defines the schema of the terminal table: one row per terminal with its latest position, status
 * and message. The arrays hold thirteen entries each, and register_number is passed as the key
 * column.
 */
public class TerminalTable extends BaseTable {
    public final static String[] columns = {
            "register_number", "BD_card", "last_x", "last_y", "last_z",
            "last_speed", "last_direction", "last_location_time", "terminal_status",
            "last_status_time", "last_message", "last_message_time", "info"
    };
    public final static String[] columnTypes = {
            "TEXT", "TEXT", "DOUBLE", "DOUBLE", "DOUBLE",
            "DOUBLE", "INTEGER", "DATETIME", "TEXT",
            "DATETIME", "TEXT", "DATETIME", "TEXT"
    };
    /**
     * Only register_number is NOT NULL.
     */
    public final static String[] columnConstraints = {
            "NOT NULL", "", "", "", "",
            "", "", "", "", "", "", "", ""
    };
    /**
     * Empty, so createTable is given no extra indexes.
     */
    public final static String[] indexes = { };

    public static void createTable(SQLiteDatabase db) {
        createTable(db, "terminal",
                columns, columnTypes,
                columnConstraints, "register_number", indexes);
    }

    @Override
    protected String getTableName() {
        return "terminal";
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
        return "TableTerminal";
    }
}
