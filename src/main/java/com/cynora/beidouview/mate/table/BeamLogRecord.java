/*
 * Stores one row per beam report in the MateBeams table: a response beam, a time beam and ten
 * numbered beam values, stamped with the epoch-millisecond time of saving. saveBeams first trims
 * the table through trimOldRecords. It then maps list positions to columns and passes the JSON row
 * to the inherited insert, logging any failure under the table's tag and returning false.
 */
package com.cynora.beidouview.mate.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.config.MateSettings;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 北斗信号数据表访问类
 */
public class BeamLogRecord extends BaseTable {

    /**
     * This array, columnTypes and columnConstraints run in parallel, so entry i of each describes
     * the same column, and adding a column means extending all three.
     */
    public static final String[] columnNames={"id","record_time","response_beam","time_beam","beam1","beam2","beam3","beam4","beam5","beam6","beam7","beam8","beam9","beam10"};

    public static final String[] columnTypes={"INTEGER","DATETIME","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER"};

    public static final String[] columnConstraints={"NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL","NOT NULL"};

    public static final String[] indexes={"record_time"};

    @Override
    protected String getTableName() {
        return "MateBeams";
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
        return "TableMateBeams";
    }

    public static void initSchema(SQLiteDatabase database){
        BaseTable.createTable(database,"MateBeams",columnNames,columnTypes,columnConstraints,"id",indexes);
    }

    /**
     * Uses the same trimming rule as the other bounded tables, driven by beamRecordLimit. Nothing
     * happens until the count exceeds beamRecordLimit plus trimMargin. Then count minus
     * beamRecordLimit of the oldest rows by record_time are requested. For example, limit 50 and
     * margin 5 with 56 rows gives 1, so 1+5=6 rows are requested.
     */
    public static void trimOldRecords(Context context){
        if(context != null ){
            BeamLogRecord records = new BeamLogRecord();

            // 记录数超过上限时，删除超出部分再加上余量
            int deleteCount = getRowCount(context, records)-MateSettings.beamRecordLimit-MateSettings.trimMargin;
            if (deleteCount > 0){
                trimOldRows(context,"MateBeams","id","record_time",deleteCount+MateSettings.trimMargin);
            }
        }
    }

    /**
     * beamReport needs at least 12 entries: index 0 is the response beam, 1 is the time beam, and
     * 2 to 11 are beams 1 to 10. A shorter list throws inside the try and returns false, although
     * the trim has already run.
     */
    public static boolean saveBeams(Context context, List<Integer> beamReport){
        if(context != null && beamReport != null){
            try {
                trimOldRecords(context);

                JSONObject newRecord = new JSONObject();
                newRecord.put("response_beam",beamReport.get(0));
                newRecord.put("time_beam",beamReport.get(1));
                newRecord.put("beam1",beamReport.get(2));
                newRecord.put("beam2",beamReport.get(3));
                newRecord.put("beam3",beamReport.get(4));
                newRecord.put("beam4",beamReport.get(5));
                newRecord.put("beam5",beamReport.get(6));
                newRecord.put("beam6",beamReport.get(7));
                newRecord.put("beam7",beamReport.get(8));
                newRecord.put("beam8",beamReport.get(9));
                newRecord.put("beam9",beamReport.get(10));
                newRecord.put("beam10",beamReport.get(11));
                // The record time comes from the device clock at save time rather than from the
                // report, so it shows when the row was written.
                newRecord.put("record_time",new Date().getTime());

                return insert(context,new BeamLogRecord(),newRecord);
            }
            catch (Exception e){
                Log.e("TableMateBeams", e.toString());
                return false;
            }
        }

        return false;
    }
}
