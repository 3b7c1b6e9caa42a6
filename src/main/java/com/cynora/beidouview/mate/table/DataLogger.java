/*
 * Records a bounded log of messages in the MateLog table. Each row is marked as received or sent,
 * tagged with a five-character type cut from the message, and stamped with the epoch-millisecond
 * time of saving. saveLog trims old rows through trimOldRecords before inserting. The type and
 * record_time columns are indexed for lookup by kind and by time.
 */
package com.cynora.beidouview.mate.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.config.MateSettings;

import java.util.Date;

import org.json.JSONObject;

/**
 * 数据日志记录表访问类
 */
public class DataLogger extends BaseTable {

    public static final String[] columnNames={"id","is_receive","type","message","record_time"};

    public static final String[] columnTypes={"INTEGER","BOOLEAN","TEXT","TEXT","DATETIME"};

    public static final String[] columnConstraints={"NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL"};

    public static final String[] indexes={"type","record_time"};

    @Override
    protected String getTableName() {
        return "MateLog";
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
        return "TableMateLog";
    }

    public static void initSchema(SQLiteDatabase database){
        BaseTable.createTable(database,"MateLog",columnNames,columnTypes,columnConstraints,"id",indexes);
    }


    /**
     * Uses the same rule as the other bounded tables, with logRecordLimit. For example, limit 200,
     * margin 20 and 221 rows give 1, so 1+20=21 of the oldest rows by record_time are requested
     * for deletion.
     */
    public static void trimOldRecords(Context context){
        if(context != null){
            DataLogger logs = new DataLogger();

            // 记录数超过上限时，删除超出部分再加上余量
            int deleteCount = getRowCount(context, logs)-MateSettings.logRecordLimit-MateSettings.trimMargin;
            if (deleteCount > 0){
                trimOldRows(context,"MateLog","id","record_time",deleteCount+MateSettings.trimMargin);
            }
        }
    }

    public static boolean saveLog(Context context, boolean isReceive, String log){
        if(context != null && log != null && log.length()>=7 ){
            try {
                trimOldRecords(context);
                // 保存新的数据
                JSONObject newRecord = new JSONObject();
                newRecord.put("is_receive",isReceive);
                // Characters 1 to 5 form the type and the first character is skipped, so "xABCDEy"
                // gives the type "ABCDE". The length check above keeps this index range within the
                // string.
                newRecord.put("type",log.substring(1,6));
                newRecord.put("message",log);
                newRecord.put("record_time",new Date().getTime());

                return insert(context,new DataLogger(),newRecord);
            }
            catch (Exception e){
                Log.e("TableMateLog", e.toString());
                return false;
            }
        }

        return false;
    }

}
