/*
 * Stores short messages in the MateMessage table, each with an urgent flag, a status flag, a
 * contact id, the text, an optional location type and a send time. The table is trimmed before
 * every save to stay bounded. Writes either go through the inherited insert, or open a
 * DatabaseHelper connection, run raw SQL and close it again, also on failure. queryLatestMessages
 * builds a one-row-per-contact summary ordered by newest activity. It converts each cursor row to
 * JSON using the same column and type arrays that define the schema.
 */
package com.cynora.beidouview.mate.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.DatabaseHelper;
import com.cynora.beidouview.mate.config.MateSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 短消息数据表访问类
 */
public class MateMessageDao extends BaseTable {

    public static final String[] columnNames={"id","is_urgent","flag","contact","message","location_type","send_time"};

    public static final String[] columnTypes={"INTEGER","BOOLEAN","INTEGER","INTEGER","TEXT","INTEGER","DATETIME"};

    public static final String[] columnConstraints={"NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","",""};

    public static final String[] indexes={"flag","contact"};

    @Override
    protected String getTableName() {
        return "MateMessage";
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
        return "TableMateMessage";
    }

    public static void initSchema(SQLiteDatabase database){
        BaseTable.createTable(database,"MateMessage",columnNames,columnTypes,columnConstraints,"id",indexes);
    }

    /**
     * Trims by send_time, since this table has no record_time column. With messageRecordLimit 100,
     * margin 10 and 115 rows, deleteCount is 5, so 5+10=15 of the oldest messages are requested
     * for deletion.
     */
    public static void trimOldRecords(Context context){
        if(context != null){
            MateMessageDao messages = new MateMessageDao();

            // 记录数超过上限时，删除超出部分再加上余量
            int deleteCount = getRowCount(context, messages)-MateSettings.messageRecordLimit-MateSettings.trimMargin;
            if (deleteCount > 0){
                trimOldRows(context,"MateMessage","id","send_time",deleteCount+MateSettings.trimMargin);
            }
        }
    }

    public static void markMessagesRead(Context context, int contactId){
        if(context != null && contactId>= 0){
            SQLiteDatabase database = null;
            try{
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                database = databaseHelper.getWritableDatabase();

                // Only this contact's rows whose flag is 3 are changed to 0, and rows with other
                // flag values are left as they are.
                database.execSQL("UPDATE MateMessage SET flag=0 WHERE contact="+contactId+" AND flag=3");
                database.close();
            }
            catch (Exception e){
                Log.d("TableMateMessage",e.toString());
                if(database != null){
                    database.close();
                }
            }
        }
    }

    /**
     * The caller's JSON object is passed to insert unchanged, so its keys decide which columns are
     * filled. Nothing is checked beyond the null tests.
     */
    public static boolean saveMessage(Context context, JSONObject message){
        if(context != null && message != null){
            try {
                trimOldRecords(context);
                return insert(context,new MateMessageDao(),message);
            }
            catch (Exception e){
                Log.e("TableMateMessage", e.toString());
                return false;
            }
        }

        return false;
    }

    /**
     * Deletes the row with this id. Negative ids and a null context do nothing, and errors are
     * only logged at debug level.
     */
    public static void deleteMessage(Context context, int messageId){
        if(context != null && messageId>=0) {
            SQLiteDatabase database = null;
            try{
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                database = databaseHelper.getWritableDatabase();

                database.execSQL("DELETE FROM MateMessage WHERE id="+messageId);
                database.close();
            }
            catch (Exception e){
                Log.d("TableMateMessage",e.toString());
                if(database != null){
                    database.close();
                }
            }
        }
    }

    /**
     * Returns one row per contact, newest first, or an empty list when the table is empty. It
     * returns null for a null context or on any exception.
     */
    public static List<JSONObject> queryLatestMessages(Context context){
        if(context != null){
            SQLiteDatabase database = null;
            try {
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                database = databaseHelper.getReadableDatabase();

                // 每个联系人取最新的一条消息，按时间倒序
                Cursor cursor = database.rawQuery("SELECT *, MAX(send_time) FROM  MateMessage GROUP BY contact ORDER BY send_time DESC",null);
                List<JSONObject> queryResults = new ArrayList<>();
                cursor.moveToFirst();

                // 转成JSON存储
                while (!cursor.isAfterLast()){
                    JSONObject line = new JSONObject();
                    for(int i=0; i<columnNames.length;i++){
                        int column   = cursor.getColumnIndex(columnNames[i]);
                        String value = cursor.getString(column);
                        // Each value is read with the getter that matches its declared type.
                        // BOOLEAN columns become true only when stored as 1, and DATETIME columns
                        // come back as epoch milliseconds.
                        switch (columnTypes[i]){
                            case "TEXT":{
                                line.put(columnNames[i],value);
                                break;
                            }
                            case "INTEGER":{
                                line.put(columnNames[i],cursor.getInt(column));
                                break;
                            }
                            case "DOUBLE":{
                                line.put(columnNames[i],cursor.getDouble(column));
                                break;
                            }
                            case "BOOLEAN":{
                                line.put(columnNames[i],cursor.getInt(column)==1);
                                break;
                            }
                            case "DATETIME":{
                                line.put(columnNames[i],cursor.getLong(column));
                                break;
                            }
                        }
                    }

                    queryResults.add(line);
                    cursor.moveToNext();
                }

                cursor.close();
                database.close();
                return queryResults;
            }
            catch (Exception e){
                Log.d("TableMateMessage",e.toString());
                if(database != null){
                    database.close();
                }
            }
        }
        return null;
    }
}
