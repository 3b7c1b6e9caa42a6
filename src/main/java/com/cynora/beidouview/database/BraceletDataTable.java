/*
 * Describes the braceletData table, one row per bracelet reading keyed by dataid, holding the
 * terminal, an x/y pair, activity counts, vital signs and environment readings, with record_time.
 * Its parallel arrays give each column's name, type and constraint for BaseTable's create, insert
 * and query helpers. Only dataid and terminal are NOT NULL, so an insertRow record may omit any
 * other field.
 */
package com.cynora.beidouview.database;

import android.database.sqlite.SQLiteDatabase;

public class BraceletDataTable extends BaseTable {
    @Override
    protected String getTableName()
    {
        return "braceletData";
    }
    public static final String[] columnNames = {"dataid", "terminal", "x", "y"
            , "steps", "calorie", "sleep", "pulse"
            , "body_temperature", "env_temperature", "humidity", "pressure"
            , "record_time"};
    @Override
    protected String[] getColumnNames()
    {
        return columnNames;
    }
    public static final String[] columnTypes = {"INTEGER", "TEXT", "DOUBLE", "DOUBLE"
            , "INTEGER", "INTEGER", "DOUBLE", "INTEGER"
            , "DOUBLE", "INTEGER", "INTEGER", "DOUBLE"
            , "DATETIME"};
    @Override
    protected String[] getColumnTypes()
    {
        return columnTypes;
    }
    public static final String[] columnConstraints = {"NOT NULL", "NOT NULL", "", ""
            , "", "", "", ""
            , "", "", "", ""
            , ""};
    /**
     * Speeds up lookups of one terminal's readings ordered by time.
     */
    public static final String[] indexes = {"terminal, record_time"};
    @Override
    protected String getLogTag()
    {
        return "TableBraceletData";
    }
    /**
     * Drops and recreates braceletData, so every stored reading is lost.
     */
    public static void initSchema(SQLiteDatabase db)
    {
        createTable(db, "braceletData", columnNames, columnTypes, columnConstraints, "dataid", indexes);
    }
}
