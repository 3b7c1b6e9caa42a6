/*
 * Describes LastBDMessage, which uses terminal as its primary key. BaseTable.insertRow writes with
 * replace, so saving a message for a terminal overwrites the one already stored, and the table
 * keeps only the latest message for each terminal. The columns mirror BDMessage without its id.
 */
package com.cynora.beidouview.database;

import android.database.sqlite.SQLiteDatabase;

public class LastBDMessageTable extends BaseTable {
    @Override
    protected String getTableName()
    {
        return "LastBDMessage";
    }
    public static final String[] columnNames = {"terminal", "dataid", "from_terminal", "user", "phone", "message", "is_urgent", "is_success", "record_time"};
    @Override
    protected String[] getColumnNames()
    {
        return columnNames;
    }
    public static final String[] columnTypes = {"TEXT", "INTEGER", "BOOLEAN", "TEXT", "TEXT", "TEXT", "BOOLEAN", "BOOLEAN", "DATETIME"};
    @Override
    protected String[] getColumnTypes()
    {
        return columnTypes;
    }
    public static final String[] columnConstraints = {"NOT NULL", "", "NOT NULL", "", "", "NOT NULL", "NOT NULL", "NOT NULL", "NOT NULL"};
    public static final String[] indexes = {"terminal, record_time"};
    @Override
    protected String getLogTag()
    {
        return "TableLastBDMessage";
    }
    /**
     * Drops any existing LastBDMessage table before creating it, discarding the stored latest
     * messages.
     */
    public static void initSchema(SQLiteDatabase db)
    {
        createTable(db, "LastBDMessage", columnNames, columnTypes, columnConstraints, "terminal", indexes);
    }
}
