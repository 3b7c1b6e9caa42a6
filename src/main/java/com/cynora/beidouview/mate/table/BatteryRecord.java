/*
 * Keeps a bounded history of battery readings in the MateBattery table, each a value with its
 * epoch-millisecond record time. initSchema creates the table and its record_time index.
 * saveBattery checks a reading, calls trimOldRecords to keep the table near its configured limit,
 * then builds a JSON row and hands it to the inherited insert.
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
 * 电池数据表访问类
 */
public class BatteryRecord extends BaseTable {

    public static final String[] columnNames={"id","value","record_time"};

    public static final String[] columnTypes={"INTEGER","DOUBLE","DATETIME"};

    public static final String[] columnConstraints={"NOT NULL","NOT NULL","NOT NULL"};

    public static final String[] indexes={"record_time"};

    @Override
    protected String getTableName() {
        return "MateBattery";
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
        return "TableMateBattery";
    }

    public static void initSchema(SQLiteDatabase database){
        BaseTable.createTable(database,"MateBattery",columnNames,columnTypes,columnConstraints,"id",indexes);
    }


    /**
     * Rows are removed only once the count exceeds batteryRecordLimit plus trimMargin, and then
     * count minus batteryRecordLimit of the oldest rows by record_time are requested from
     * trimOldRows. With limit 100 and margin 10, 110 rows give 0 and nothing happens, while 111
     * rows give 1, so 1+10=11 rows are requested.
     */
    public static void trimOldRecords(Context context){
        if(context != null){
            BatteryRecord records = new BatteryRecord();

            // 记录数超过上限时，删除超出部分再加上余量
            int deleteCount = getRowCount(context, records)-MateSettings.batteryRecordLimit-MateSettings.trimMargin;
            if (deleteCount > 0){
                trimOldRows(context,"MateBattery","id","record_time",deleteCount+MateSettings.trimMargin);
            }
        }
    }

    public static boolean saveBattery(Context context, double value){
        // Accepts 0 to 100 inclusive. NaN passes both comparisons, but JSONObject.put rejects
        // non-finite doubles, so the catch returns false after the trim has already run.
        if(context != null && !(value<0.) && !(value>100.) ){
            try {
                trimOldRecords(context);
                // 构建保存的表单
                JSONObject newRecord = new JSONObject();
                newRecord.put("value",value);
                newRecord.put("record_time",new Date().getTime());

                return insert(context,new BatteryRecord(),newRecord);
            }
            catch (Exception e){
                Log.e("TableMateBattery", e.toString());
                return false;
            }
        }

        return false;
    }
}
