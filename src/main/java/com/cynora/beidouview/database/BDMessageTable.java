/*
 * Stores the message history in BDMessage, keyed by id and capped at a maximum row count. Single
 * messages and lists go through one saveMessages path, which uses Settings.maxMessagesSaved unless
 * the caller passes a cap. When the cap would be passed, it clears the table or deletes the oldest
 * rows by record_time before inserting. The rows themselves are written by BaseTable.insertList.
 */
package com.cynora.beidouview.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.cynora.beidouview.config.Settings;
import org.json.JSONObject;

public class BDMessageTable extends BaseTable {
    @Override
    protected String getTableName()
    {
        return "BDMessage";
    }
    public static final String[] columnNames = {"id", "dataid", "from_terminal", "terminal", "user", "phone", "message", "is_urgent", "is_success", "record_time"};
    @Override
    protected String[] getColumnNames()
    {
        return columnNames;
    }
    public static final String[] columnTypes = {"INTEGER", "INTEGER", "BOOLEAN", "TEXT", "TEXT", "TEXT", "TEXT", "BOOLEAN", "BOOLEAN", "DATETIME"};
    @Override
    protected String[] getColumnTypes()
    {
        return columnTypes;
    }
    public static final String[] columnConstraints = {"NOT NULL", "", "NOT NULL", "NOT NULL", "", "", "NOT NULL", "NOT NULL", "NOT NULL", "NOT NULL"};
    /**
     * Each entry becomes one composite index, here on (terminal, record_time).
     */
    public static final String[] indexes = {"terminal, record_time"};
    @Override
    protected String getLogTag()
    {
        return "TableBDMessage";
    }
    public static void initSchema(SQLiteDatabase db)
    {
        createTable(db, "BDMessage", columnNames, columnTypes, columnConstraints, "id", indexes);
    }
    public static void saveMessage(Context context, String terminal, JSONObject msg)
    {
        List<JSONObject> msgArr = new ArrayList<>();
        msgArr.add(msg);
        saveMessages(context, terminal, msgArr, Settings.maxMessagesSaved);
    }
    public static void saveMessages(Context context, String terminal, List<JSONObject> messages)
    {
        saveMessages(context, terminal, messages, Settings.maxMessagesSaved);
    }
    /**
     * Does nothing for a null terminal or for a null or empty list. The terminal argument is only
     * checked, never written, so each JSONObject must carry its own terminal field. Exceptions are
     * logged under TableBDMessage and are not passed to the caller.
     */
    public static void saveMessages(Context context, String terminal, List<JSONObject> messages, int maxNum)
    {
        if (messages == null || terminal == null || messages.isEmpty())
        {
            return;
        }
        SQLiteDatabase db = null;
        try {
            BDMessageTable table = new BDMessageTable();
            //插入消息记录
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            int len = messages.size();

            //新添记录已经达到最多记录数，清除旧表
            if (len == maxNum)
            {
                BaseTable.clearTable(context, table);
                BaseTable.insertList(context, table, messages);

                db.close();

            }
            //新添记录数超过允许的最多记录数，清除旧表添加部分新记录
            else if (len > maxNum)
            {
                BaseTable.clearTable(context, table);
                // Only the first maxNum entries of the list are kept. For example, 120 messages
                // with a cap of 100 store entries 0 to 99.
                BaseTable.insertList(context, table, messages.subList(0, maxNum));

                db.close();

            }
            else
            {
                // Because insertRow uses replace, an incoming id that already exists replaces a
                // row instead of adding one, so the final count can fall below maxNum.
                int tableSize = BaseTable.getRowCount(context, table);
                if (len + tableSize <= maxNum)//不必删除旧消息
                {
                    BaseTable.insertList(context, table, messages);
                }
                else//删除掉超出长度的旧消息
                {
                    //超出长度
                    int overNum = len + tableSize - maxNum;
                    String sql = "DELETE FROM " + table.getTableName() + " WHERE "
                            +" id IN ( SELECT id"
                            +" FROM " + table.getTableName() + ""
                            +" ORDER BY record_time ASC LIMIT "
                            +" " + overNum + " )";
                    db.execSQL(sql);

                    BaseTable.insertList(context, table, messages);
                }
                db.close();
            }
        }
        catch (Exception E)
        {
            Log.d("TableBDMessage", E.toString());
            if (db != null)
            {
                db.close();
            }
        }
    }
}
