/*
 * Converts device location fixes into JSON and stores them as rows in a local location table. The
 * two converters turn an Android Location or a Baidu location into a JSON object with the same
 * keys as the table columns. saveLocation then writes the fix only if its record_time is later
 * than the one kept in AppAttributeTable. Before it inserts the row it trims old rows, writes the
 * latest position to both AppAttributeTable and the static Settings fields, and then inserts the
 * JSON as a row.
 */
package com.cynora.beidouview.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ParseUtils;

import org.json.JSONObject;

public class LocalLocationTable extends BaseTable {
    /**
     * columns, columnTypes and columnConstraints go together by index; all three have ten entries,
     * and x, y and record_time are NOT NULL.
     */
    public final static String[] columns = {
            "id", "x", "y", "z", "speed", "direction",
            "record_time", "accuracy", "provider", "coordinate"
    };
    public final static String[] columnTypes = {
            "INTEGER", "DOUBLE", "DOUBLE", "DOUBLE", "DOUBLE", "DOUBLE",
            "DATETIME", "DOUBLE", "TEXT", "TEXT"
    };
    public final static String[] columnConstraints = {
            "NOT NULL", "NOT NULL", "NOT NULL", "", "", "", "", "", "", ""
    };
    public final static String[] indexes = { "record_time" };

    /**
     * Writes longitude to x and latitude to y; returns null for a null Location or when a put
     * throws.
     */
    public static JSONObject gpsLocationToJson(Location location) {
        JSONObject locationJson = null;
        if (location != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("x", location.getLongitude());
                json.put("y", location.getLatitude());
                json.put("z", location.getAltitude());
                json.put("speed", location.getSpeed());
                json.put("direction", location.getBearing());
                // Epoch milliseconds taken directly from the fix.
                json.put("record_time", location.getTime());
                json.put("accuracy", location.getAccuracy());
                json.put("provider", location.getProvider());
                // Marks the fix as raw GPS coordinates, while bdLocationToJson writes bd09ll.
                json.put("coordinate", "gps");
                Log.d("TableLocalLocation", json.toString());
                locationJson = json;
            } catch (Exception e) {
                Log.e("TableLocalLocation", e.toString());
            }
        }
        return locationJson;
    }

    /**
     * Converts a Baidu fix. record_time comes from parsing the SDK's time string with
     * DateUtils.parseDateTime; any exception is logged and null is returned.
     */
    public static JSONObject bdLocationToJson(BDLocation location) {
        JSONObject locationJson = null;
        if (location != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("x", location.getLongitude());
                json.put("y", location.getLatitude());
                json.put("z", location.getAltitude());
                json.put("speed", location.getSpeed());
                json.put("direction", location.getDirection());
                json.put("record_time", DateUtils.parseDateTime(location.getTime()).getTime());
                // Location types other than these three add no provider key.
                switch (location.getLocType()) {
                    case BDLocation.TypeGpsLocation:
                        json.put("provider", "gps");
                        break;
                    case BDLocation.TypeNetWorkLocation:
                        json.put("provider", "network");
                        break;
                    case BDLocation.TypeOffLineLocation:
                        json.put("provider", "offline");
                        break;
                }
                // The SDK's radius is stored as accuracy.
                json.put("accuracy", location.getRadius());
                json.put("coordinate", "bd09ll");
                Log.d("TableLocalLocation", json.toString());
                locationJson = json;
            } catch (Exception e) {
                Log.e("TableLocalLocation", e.toString());
            }
        }
        return locationJson;
    }

    /**
     * Uses id as the key column and indexes record_time.
     */
    public static void createTable(SQLiteDatabase db) {
        createTable(db, "TableLocalLocation",
                columns, columnTypes, columnConstraints,
                "id", indexes);
    }

    @Override
    protected String getTableName() {
        return "TableLocalLocation";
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
        return "TableLocalLocation";
    }

    //截取当前表中的部分数据，删除旧数据
    public static void trimOldRecords(Context context) {
        // A null context skips trimming altogether.
        if (context != null) {
            LocalLocationTable table = new LocalLocationTable();
            // Rows beyond the maximum plus the buffer, used for logging; for example, with 1100
            // rows, max 1000 and buffer 50, this is 50.
            int exceedRows = getRowCount(context, table) - Settings.localLocationMax
                    - Settings.defaultBufferSize; //当前超出的行数
            Log.d("TableLocalLocation", "exceed rows number: " + exceedRows);
            // Passes exceedRows plus the buffer, which equals rowCount minus localLocationMax (100
            // in the example above).
            trimOldRows(context, "TableLocalLocation", "id", "record_time",
                    exceedRows + Settings.defaultBufferSize);
        }
    }

    //保存JSON定位数据到数据库
    public static boolean saveLocation(Context context, JSONObject locationJson) {
        // Stays false when a check fails, when the time is not newer, or when any exception is
        // caught.
        boolean saved = false;
        // coordinate is not checked here; if it is missing, getString throws later and the
        // exception is caught.
        if (context != null && locationJson != null
                && locationJson.has("record_time")
                && locationJson.has("x") && locationJson.has("y")) {
            try {
                long receivedTime = locationJson.getLong("record_time");
                SQLiteDatabase database;
                long storedLocalLocationTime = AppAttributeTable.getLong(context, "LastLocalLocationTime");
                //只存储比上一次记录的定位更新的数据
                if (receivedTime > storedLocalLocationTime) {
                    // Trims before opening the writable database for the insert.
                    trimOldRecords(context);
                    DatabaseHelper helper = new DatabaseHelper(context);
                    database = helper.getWritableDatabase();
                    // Only the values kept in attributes and Settings are rounded to 6 decimals;
                    // the JSON given to insertRow keeps the unrounded x and y.
                    double x = ParseUtils.roundTo(locationJson.getDouble("x"), 6);
                    double y = ParseUtils.roundTo(locationJson.getDouble("y"), 6);
                    long recordTime = locationJson.getLong("record_time");
                    String coordinate = locationJson.getString("coordinate");
                    // These attribute rows and the Settings fields are written before insertRow
                    // runs, so they change even if the insert returns false.
                    AppAttributeTable.putDouble(database, "LastLocalLocationX", x);
                    AppAttributeTable.putDouble(database, "LastLocalLocationY", y);
                    AppAttributeTable.putLong(database, "LastLocalLocationTime", recordTime);
                    AppAttributeTable.putLong(database, "LastLocationTime", recordTime);
                    AppAttributeTable.putString(database, "LocalLocationCoordinate", coordinate);
                    Settings.lastLocalLocationX = x;
                    Settings.lastLocalLocationY = y;
                    Settings.lastLocalLocationTime = recordTime;
                    Settings.localLocationCoordinate = coordinate;
                    //存储数据
                    saved = insertRow(database, new LocalLocationTable(), locationJson);
                    database.close();
                    Log.d("TableLocalLocation", locationJson.toString());
                }
            } catch (Exception e) {
                Log.e("TableLocalLocation", e.toString());
            }
        }
        return saved;
    }
}
