/*
 * Is the base for table classes: each subclass describes its table through the abstract name,
 * columns, types and log tag, and the static helpers do the SQLite work from that description.
 * createTable builds and runs the DDL from parallel arrays of names, types and constraints, then
 * adds indexes. insertRow turns a JSONObject into a row by converting each value by its declared
 * column type. queryOne, queryList and queryAsJsonArray reverse that, turning rows into
 * JSONObjects by the same types. Almost every helper opens its own DatabaseHelper connection,
 * closes it before returning, and catches exceptions, which it logs or ignores, returning null,
 * false, 0 or nothing.
 */
package com.cynora.beidouview.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ParseUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseTable {
    /**
     * 表名
     */
    protected abstract String getTableName();

    /**
     * 列名
     */
    protected abstract String[] getColumnNames();

    /**
     * 列的类型
     * 只能是如下的类型
     * TEXT
     * INTEGER
     * DOUBLE
     * BOOLEAN
     * DATETIME
     */
    protected abstract String[] getColumnTypes();

    // 日志标签
    protected abstract String getLogTag();

    /**
     * The three arrays are parallel, and the indexes argument is not used here. Returns null for
     * an empty name, no columns, or a length mismatch, and columnTypes and columnConstraints must
     * not be null. Example: t, {a,b}, {TEXT,INTEGER}, {"NOT NULL",""} with key a gives "CREATE
     * TABLE IF NOT EXISTS t (a TEXT NOT NULL, b INTEGER , PRIMARY KEY (a))".
     */
    public static String buildCreateTableSql(
            String tableName,
            String[] columnNames,
            String[] columnTypes,
            String[] columnConstraints,
            String primaryKey,
            String[] indexes
    )
    {
        String sql = null;
        if (tableName == null || tableName.isEmpty() ||
                columnNames == null || columnNames.length == 0 ||
                columnNames.length != columnTypes.length ||
                columnNames.length != columnConstraints.length)
        {
            return sql;
        }
        sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
        for (int i = 0; i < columnNames.length; i ++)
        {
            if (i > 0)
            {
                sql += ", ";
            }
            sql += columnNames[i] + " " + columnTypes[i] + " " + columnConstraints[i];
        }
        if (primaryKey != null)
        {
            sql += ", PRIMARY KEY (" + primaryKey + ")";
        }
        sql += ")";
        return sql;
    }

    /**
     * Any error from the drop is swallowed.
     */
    public static void dropTable(SQLiteDatabase db, String tableName)
    {
        String sql = "DROP TABLE IF EXISTS " + tableName;
        try {
            db.execSQL(sql);
        }
        catch (Exception E)
        {
            // 忽略
        }
    }

    /**
     * Each entry is a comma-separated column list that becomes one index, named by its position,
     * for example BDMessage_index0 ON BDMessage(terminal, record_time). There is no IF NOT EXISTS,
     * so running this again on an existing table throws. createTable avoids that by dropping the
     * table first.
     */
    public static void createIndexes(SQLiteDatabase db, String tableName, String[] indexes)
    {
        if (indexes == null)
        {
            return;
        }
        for (int i = 0; i < indexes.length; i ++)
        {
            String sql = "CREATE INDEX " + tableName + "_index" + i + " ON " + tableName + "(" + indexes[i] + ");";
            db.execSQL(sql);
            Log.i(tableName, sql);
        }
    }
    /**
     * Recreates the table from scratch: dropping first discards every existing row, and CREATE
     * INDEX then meets no old names. Any exception, such as a null statement from
     * buildCreateTableSql, is swallowed without logging, and only the Log.i lines show progress.
     */
    public static void createTable(
            SQLiteDatabase db,
            String tableName,
            String[] columnNames,
            String[] columnTypes,
            String[] columnConstraints,
            String primaryKey,
            String[] indexes
    )
    {
        try {
            String tag = "Table";
            Log.i(tag, "Create table " + tableName + ":");
            //删除已存在的表
            dropTable(db, tableName);

            //创建表
            String sql = buildCreateTableSql(tableName, columnNames, columnTypes, columnConstraints, primaryKey, indexes);
            db.execSQL(sql);
            Log.i(tag, sql);

            //创建索引
            createIndexes(db, tableName, indexes);

        }
        catch(Exception E)
        {
            // 忽略
        }
    }
    /**
     * Returns 0 for a null table, a null name, or any error, so 0 does not prove that the table is
     * empty.
     */
    public static int getRowCount(Context context, BaseTable table)
    {
        int count = 0;
        SQLiteDatabase db = null;
        if (table == null)
        {
            return count;
        }
        try
        {
            String tableName = table.getTableName();
            if (tableName != null)
            {
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                db = dbHelper.getReadableDatabase();
                Cursor c = db.rawQuery("SELECT count(*) AS tSize FROM " + tableName, null);
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
                c.close();
                db.close();
            }
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
            if (db != null)
            {
                db.close();
            }
        }
        return count;
    }
    /**
     * Writes one record on its own connection. Returns false on null input, on an exception, or
     * when insertRow reports failure.
     */
    public static boolean insert(Context context, BaseTable table, JSONObject record)
    {
        boolean ok = false;
        SQLiteDatabase db = null;
        if (record == null || table == null)
        {
            return ok;
        }
        try
        {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            ok = BaseTable.insertRow(db, table, record);
            db.close();
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
            if (db != null)
            {
                db.close();
            }
            ok = false;
        }
        return ok;
    }
    /**
     * where is appended after a space and must carry its own WHERE keyword. For example, "WHERE
     * terminal='A'" gives "DELETE FROM t WHERE terminal='A'", and an empty string deletes every
     * row.
     */
    public static void deleteWhere(Context context, String tableName, String where)
    {
        try {
            if (tableName != null)
            {
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sql = "DELETE FROM " + tableName + " " + where;
                db.execSQL(sql);
                db.close();
            }
        }
        catch (Exception E)
        {
            Log.d("clearData", E.toString());
        }
    }
    /**
     * Only the map values are inserted, and the keys are ignored. All rows share one transaction,
     * and insertRow reports most failures by returning false, so bad rows are skipped while the
     * rest are still committed.
     */
    public static void insertMap(Context context, BaseTable table, Map<String, JSONObject> records)
    {
        SQLiteDatabase db = null;
        if (records == null || table == null)
        {
            return;
        }
        try {
            List<JSONObject> recordsList = new ArrayList<>();
            recordsList.addAll(records.values());
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            db.beginTransaction(); // 手动设置开始事务

            //数据插入操作循环
            try
            {
                for (int i = 0; i < recordsList.size(); i++)
                {
                    try
                    {
                        BaseTable.insertRow(db, table, recordsList.get(i));
                    }
                    catch (Exception E)
                    {
                        //跳过错误记录
                    }
                }

                db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            }
            finally
            {
                db.endTransaction(); //处理完成
            }

            db.close();
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * Behaves like insertMap but keeps list order and logs the record count under the table's log
     * tag.
     */
    public static void insertList(Context context, BaseTable table, List<JSONObject> records)
    {
        SQLiteDatabase db = null;
        if (records == null)
        {
            return;
        }
        if (table == null)
        {
            return;
        }
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            Log.d(table.getLogTag(), records.size() + "");
            db = dbHelper.getWritableDatabase();
            db.beginTransaction(); // 手动设置开始事务

            //数据插入操作循环
            try
            {
                for (int i = 0; i < records.size(); i++)
                {
                    try
                    {
                        BaseTable.insertRow(db, table, records.get(i));
                    }
                    catch (Exception E)
                    {
                        //跳过错误记录
                    }
                }

                db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            }
            finally
            {
                db.endTransaction(); //处理完成
            }

            db.close();
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
            if (db != null)
            {
                db.close();
            }
        }
    }
    /**
     * Inserts every list of every group in one transaction.
     */
    public static void insertGrouped(Context context, BaseTable table, Map<String, List<JSONObject>> records)
    {
        SQLiteDatabase db = null;
        if (records == null || table == null) {
            return;
        }
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            db.beginTransaction(); //手动设置开始事务
            //数据插入操作循环
            try
            {
                for (String groupKey : records.keySet())
                {
                    // A null list for a key throws outside the per-row guard. endTransaction then
                    // runs without the success mark, so the whole batch rolls back, and the outer
                    // catch logs it.
                    List<JSONObject> data = records.get(groupKey);
                    Log.d(groupKey, data.size() + "");
                    for (int i = 0; i < data.size(); i++)
                    {
                        try
                        {
                            BaseTable.insertRow(db, table, data.get(i));
                        }
                        catch (Exception E)
                        {
                            //跳过错误记录
                        }
                    }
                }

                db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
            }
            finally
            {
                db.endTransaction(); //处理完成
            }

            db.close();
        } catch (Exception E) {
            Log.d("Table", E.toString());
            if (db != null)
            {
                db.close();
            }
        }
    }
    /**
     * Deletes the deleteCount rows with the smallest orderColumnASC values, found through
     * identifyColumn. A count below 1 or any null argument does nothing. Example: BDMessage, id,
     * record_time, 5 removes the 5 oldest messages.
     */
    public static void trimOldRows(Context context, String tableName, String identifyColumn, String orderColumnASC, int deleteCount)
    {
        SQLiteDatabase db = null;
        if (tableName == null || identifyColumn == null || orderColumnASC == null || deleteCount < 1) {
            return;
        }
        try {
            new BDMessageTable();
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            String deleteSql = "DELETE FROM " + tableName + " WHERE " + identifyColumn + " IN ( SELECT " + identifyColumn
                    + " FROM " + tableName + " ORDER BY " + orderColumnASC + " ASC LIMIT  "
                    + deleteCount + " )";
            Log.d("deleteOldRows", deleteSql);
            db.execSQL(deleteSql);

            db.close();
        } catch (Exception E) {
            Log.d("Table", E.toString());
            if (db != null)
            {
                db.close();
            }
        }
    }
    /**
     * Removes all rows but keeps the table and its indexes. A failure is logged under clearData.
     */
    public static void clearTable(Context context, BaseTable table)
    {
        try {
            if (table != null)
            {
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String clearSql = "DELETE FROM " + table.getTableName();
                db.execSQL(clearSql);
                db.close();
            }
        }
        catch (Exception E)
        {
            Log.d("clearData", E.toString());
        }
    }
    /**
     * Maps a JSONObject onto a row, using the primary key through replace, so a row with a
     * matching key is overwritten. Only columns present in record are set, and the rest are left
     * to SQLite, so a missing NOT NULL column makes replace return -1 and this returns false. A
     * column whose type is not one of the five listed is skipped.
     */
    public static boolean insertRow(SQLiteDatabase db, BaseTable table, JSONObject record)
    {
        boolean ok = false;
        if (record == null || table == null || db == null)
        {
            return ok;
        }
        try {
            //获取表结构
            String[] columnNames = table.getColumnNames();
            String[] columnTypes = table.getColumnTypes();
            if (columnNames == null || columnTypes == null)
            {
                return ok;
            }

            ContentValues values = new ContentValues();
            for (int i = 0; i < columnNames.length; i ++)
            {
                if (record.has(columnNames[i]))
                {
                    // Every value is stringified and then parsed by type, so the JSON number 7 and
                    // the string "7" are stored the same way in an INTEGER column. JSON null
                    // becomes the text "null".
                    String val = record.get(columnNames[i]).toString();
                    switch (columnTypes[i])
                    {
                        case "TEXT":
                            values.put(columnNames[i], val);
                            break;
                        case "INTEGER":
                            values.put(columnNames[i], ParseUtils.parseInt(val));
                            break;
                        case "BOOLEAN":
                            values.put(columnNames[i], ParseUtils.parseBoolean(val));
                            break;
                        case "DOUBLE":
                            values.put(columnNames[i], ParseUtils.parseDouble(val));
                            break;
                        case "DATETIME":
                            // DATETIME is stored as a long parsed from the value, not as a date
                            // string.
                            values.put(columnNames[i], ParseUtils.parseLong(val));
                            break;
                        default:
                            break;
                    }
                }
            }
            //replace是插入，成功会返回行号，失败返回-1
            long ret = db.replace(table.getTableName(), null, values);
            ok = (ret >= 0);
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
        }
        return ok;
    }

    /**
     * where is inserted after the WHERE keyword, so it must not repeat it. For example,
     * "terminal='A'" gives "SELECT * FROM  t WHERE terminal='A' LIMIT 1". Returns null when
     * nothing matches or on any error, such as a declared column missing from the result.
     */
    public static JSONObject queryOne(Context context, BaseTable table, String where)
    {
        JSONObject record = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        if (table == null) {
            return record;
        }

        try {
            String tableName = table.getTableName();
            //获取列名
            String[] columnNames = table.getColumnNames();
            //获取列类型
            String[] columnTypes = table.getColumnTypes();

            //表名、列名或类型为空 直接返回
            if (tableName == null || columnNames == null || columnTypes == null) {
                return record;
            }
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            String sql = "SELECT * FROM  " + tableName + " WHERE " + where + " LIMIT 1";
            c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                c.close();
                db.close();
                return record;
            }
            record = new JSONObject();

            c.moveToFirst();
            int index;
            String val;
            for (int i = 0; i < columnNames.length; i ++)
            {
                index = c.getColumnIndex(columnNames[i]);
                val = c.getString(index);
                switch (columnTypes[i])
                {
                    case "TEXT":
                        // org.json's put with a null value removes the key, so a NULL TEXT column
                        // leaves the field out.
                        record.put(columnNames[i], val);
                        break;
                    case "INTEGER":
                        record.put(columnNames[i], c.getInt(index));
                        break;
                    case "DOUBLE":
                        record.put(columnNames[i], c.getDouble(index));
                        break;
                    case "BOOLEAN":
                        // BOOLEAN columns are read back as 1 for true, and any other value is
                        // false.
                        record.put(columnNames[i], (c.getInt(index) == 1));
                        break;
                    case "DATETIME":
                        record.put(columnNames[i], c.getLong(index));
                        break;
                    default:
                        break;
                }
            }
            c.close();
            db.close();
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
            if (c != null)
            {
                c.close();
            }
            if (db != null)
            {
                db.close();
            }
            record = null;
        }
        return record;
    }
    /**
     * where is the whole tail of the statement, so it may hold WHERE, ORDER BY or LIMIT, or be
     * empty for every row. For example, "WHERE terminal='A' ORDER BY record_time DESC". Returns
     * null, not an empty list, when no rows match or on error.
     */
    public static List<JSONObject> queryList(Context context, BaseTable table, String where)
    {
        List<JSONObject> recordList = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        if (table == null) {
            return recordList;
        }

        try {
            String tableName = table.getTableName();
            //获取列名
            String[] columnNames = table.getColumnNames();
            //获取列类型
            String[] columnTypes = table.getColumnTypes();

            //表名、列名或类型为空 直接返回
            if (tableName == null || columnNames == null || columnTypes == null) {
                return recordList;
            }
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            String sql = "SELECT * FROM  " + tableName + " " + where;
            c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                c.close();
                db.close();
                return recordList;
            }
            recordList = new ArrayList<>();

            c.moveToFirst();
            int index;
            String val;
            while (!c.isAfterLast()) {
                JSONObject record = new JSONObject();
                for (int i = 0; i < columnNames.length; i++) {
                    index = c.getColumnIndex(columnNames[i]);
                    val = c.getString(index);
                    switch (columnTypes[i]) {
                        case "TEXT":
                            record.put(columnNames[i], val);
                            break;
                        case "INTEGER":
                            record.put(columnNames[i], c.getInt(index));
                            break;
                        case "DOUBLE":
                            record.put(columnNames[i], c.getDouble(index));
                            break;
                        case "BOOLEAN":
                            record.put(columnNames[i], (c.getInt(index) == 1));
                            break;
                        case "DATETIME":
                            record.put(columnNames[i], c.getLong(index));
                            break;
                        default:
                            break;
                    }
                }
                recordList.add(record);
                c.moveToNext();
            }
            c.close();
            db.close();
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
            if (c != null)
            {
                c.close();
            }
            if (db != null)
            {
                db.close();
            }
            recordList = null;
        }
        return recordList;
    }
    /**
     * Reads every row. orderBy is passed without the ORDER BY keyword, and null leaves the order
     * to SQLite. An empty table gives an empty array, and only an error gives null.
     */
    public static JSONArray queryAsJsonArray(Context context, BaseTable table, String orderBy)
    {
        SQLiteDatabase db = null;
        Cursor c = null;
        if (table == null) {
            return null;
        }

        try {
            String tableName = table.getTableName();
            //获取列名
            String[] columnNames = table.getColumnNames();
            //获取列类型
            String[] columnTypes = table.getColumnTypes();

            //表名、列名或类型为空 直接返回
            if (tableName == null || columnNames == null || columnTypes == null) {
                return null;
            }

            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();

            c = db.query(tableName,null,null,null,null,null,orderBy);

            JSONArray records = new JSONArray();
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                JSONObject record = new JSONObject();
                for (int i = 0; i < columnNames.length; i ++)
                {
                    int index = c.getColumnIndex(columnNames[i]);
                    String val = c.getString(index);
                    // SQL NULL columns are left out of the object, unlike queryList, which turns
                    // them into typed defaults.
                    if (val == null)
                    {
                        continue;
                    }
                    switch (columnTypes[i])
                    {
                        case "TEXT":
                            record.put(columnNames[i], val);
                            break;
                        case "INTEGER":
                            record.put(columnNames[i], c.getInt(index));
                            break;
                        case "DOUBLE":
                            record.put(columnNames[i], c.getDouble(index));
                            break;
                        case "BOOLEAN":
                            record.put(columnNames[i], (c.getInt(index) == 1));
                            break;
                        case "DATETIME":
                            // Unlike queryOne and queryList, DATETIME is turned into a date
                            // through DateUtils.toDate rather than left as a long.
                            record.put(columnNames[i], DateUtils.toDate(c.getLong(index)));
                            break;
                        default:
                            break;
                    }
                }
                records.put(record);
                c.moveToNext();
            }
            c.close();
            db.close();
            return records;
        }
        catch (Exception E)
        {
            Log.d("Table", E.toString());
            if (c != null)
            {
                c.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
        return null;
    }
}
