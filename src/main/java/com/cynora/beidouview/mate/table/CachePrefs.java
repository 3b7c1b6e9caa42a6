/*
 * Acts as a key/value store on the MateAttribute table, keyed by its key column. putInt and
 * putString write through a database that the caller opens and closes, using SQLite replace so a
 * second write to the same key overwrites the first. saveInt and saveString open their own
 * writable database through DatabaseHelper, write, close it, and turn the returned row id into a
 * success flag.
 */
package com.cynora.beidouview.mate.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.DatabaseHelper;

/**
 * 应用配置数据表访问类
 */
public class CachePrefs extends AppAttributeTable {

    public static final String[] columnNames={"key","value"};

    public static final String[] columnTypes={"TEXT","TEXT"};

    public static final String[] columnConstraints={"NOT NULL",""};

    public static final String[] indexes={};

    @Override
    protected String getTableName() {
        return "MateAttribute";
    }

    @Override
    protected String[] getColumnNames() {
        return columnNames;
    }

    @Override
    protected String[] getColumnTypes() {
        return columnTypes;
    }

    @Override
    protected String getLogTag() {
        return "TableMateAttribute";
    }

    /**
     * The int is written into a TEXT column, so SQLite's text affinity stores it as text and
     * readers get it back as a string.
     */
    public static long putInt(SQLiteDatabase database, String key, int value) {
        // 要保存的数据
        ContentValues values = new ContentValues();
        values.put("key",key);
        values.put("value",value);
        // 插入或替换
        return database.replace("MateAttribute", null, values);
    }

    public static long putString(SQLiteDatabase database, String key, String value) {
        // 要保存的数据
        ContentValues values = new ContentValues();
        values.put("key",key);
        values.put("value",value);
        // 插入或替换
        return database.replace("MateAttribute", null, values);
    }

    public static void initSchema(SQLiteDatabase database){
        BaseTable.createTable(database,
                "MateAttribute",
                columnNames,columnTypes,columnConstraints,"key",indexes);
    }

    /**
     * replace returns the new row id, or -1 when SQLite reports an error, so a non-negative result
     * means the value was stored. The database is closed before returning in either case.
     */
    public static boolean saveInt(Context context, String key, int value){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        long insertRes = putInt(database, key, value);
        database.close();

        return insertRes>=0;
    }

    public static boolean saveString(Context context, String key, String value){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        long insertRes = putString(database, key, value);
        database.close();

        return insertRes>=0;
    }
}
