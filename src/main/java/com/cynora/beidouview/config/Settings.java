/*
 * Holds the app's configuration in public static fields that any class can read or write. Each
 * field starts with a built-in value. loadSettings reads every stored attribute row through
 * AppAttributeTable, matches its key in a switch, and parses the text value with ParseUtils into
 * the matching field. It then resets out-of-range or null values to defaults. A field whose key is
 * not stored keeps whatever it held before, so the initializers act as defaults and a second call
 * only overwrites stored keys. Of the final repairs, only the four track settings are written back
 * to storage.
 */
package com.cynora.beidouview.config;

import android.content.Context;
import android.util.Log;

import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings {
    // 服务器地址 host[:port]
    public static String serverHost = "203.0.113.10";

    /**
     * Starts at -1 and nothing in this class changes it.
     */
    public static double latestVersion = -1;

    /**
     * Reset to false at the start of every loadSettings call and never read from storage, so its
     * value does not survive a reload.
     */
    public static boolean localMode = false;

    /**
     * Like localMode, this is forced to false on each load and has no stored key.
     */
    public static boolean locatingOpened = false;

    /**
     * Loaded from the LoginOK row through ParseUtils.parseBoolean.
     */
    public static boolean loginOK = false;

    public static String loginUserName = null;

    /**
     * loadSettings writes it to the debug log only as ***. SocketUrls passes it through
     * SecurityUtils.encrypt before it goes into a socket address.
     */
    public static String loginUserPassword = null;

    /**
     * Set from DeviceUtils.getSerialNumber() when a DeviceID row exists. Otherwise it stays null,
     * and SocketUrls then appends the literal text null as cid, because Java string concatenation
     * converts null that way.
     */
    public static String deviceID = null;

    public static boolean uploadLocalLocation = false;

    public static boolean monitorLocalLocation = true;

    public static boolean networkLocating = true;

    public static boolean gpsLocating = true;

    public static boolean baiduLocating = true;

    /**
     * A loaded value of zero or below is replaced by 5 after all rows are read.
     */
    public static int localLocationInterval = 5;

    /**
     * A loaded value of zero or below is replaced by 100000 after loading.
     */
    public static int localLocationMax = 100000;

    public static int defaultBufferSize = 100;

    /**
     * Both coordinates start at 9999 and lastLocalLocationTime starts at -1. Each changes only
     * when its own stored row is loaded.
     */
    public static double lastLocalLocationX = 9999;

    public static double lastLocalLocationY = 9999;

    public static long lastLocalLocationTime = -1;

    public static String localLocationCoordinate = "gps";

    public static int selectedTab = 0;

    /**
     * After loading, a non-positive connect timeout falls back to 10, not this initial 5. Read and
     * write timeouts fall back to 15.
     */
    public static int connectTimeout = 5;

    public static int readTimeout = 15;

    public static int writeTimeout = 15;

    public static String defaultCity = "南京市";

    /**
     * After loading, a value exactly equal to -999999 is replaced with this same initial
     * coordinate. defaultCityY gets the same treatment.
     */
    public static double defaultCityX = 118.77807440803;

    public static double defaultCityY = 32.057235501806;

    public static boolean newMessageScrollPage = true;

    /**
     * maxMessagesSaved and maxMessagesRead fall back to 100000 and 2000 when loaded as zero or
     * below.
     */
    public static int maxMessagesSaved = 100000;
    public static int maxMessagesRead = 2000;
    /**
     * Kept only within 1 to 200. For example, 250 or 0 becomes 50, while 200 stays.
     */
    public static int messagesPageSize = 50;

    public static boolean mapAutoPop = true;
    public static boolean mapAutoMove = true;

    public static boolean locationSatellite = false;
    public static boolean locationControl = false;
    public static boolean locationMark = true;
    public static boolean locationRoad = false;
    public static boolean location3d = false;
    public static boolean locationHot = false;
    public static boolean locationRotate = true;
    public static boolean locationOverlook = true;

    public static boolean trackSatellite = false;
    public static boolean trackControl = false;
    public static boolean trackMark = true;
    public static boolean trackRoad = false;
    public static boolean track3d = false;
    public static boolean trackHot = false;
    public static boolean trackRotate = true;
    public static boolean trackOverlook = true;
    /**
     * Valid range is 1 to 100000. Anything outside it is reset to 100 and saved back.
     */
    public static int trackMax = 100;

    public static String trackTimeType = "Last";
    public static int trackLast = 30;
    /**
     * Computed once when the class is initialized, from the clock at that moment, formatted by
     * DateUtils.formatDateTime. A stored TrackAfter row replaces it.
     */
    public static String trackAfter = DateUtils.formatDateTime(new Date());

    public static boolean fenceSatellite = false;
    public static boolean fenceControl = false;
    public static boolean fenceMark = true;
    public static boolean fenceRoad = false;
    public static boolean fence3d = false;
    public static boolean fenceHot = false;
    public static boolean fenceAutoAlert = true;
    public static boolean fenceVisible = true;

    /**
     * Null until loadSettings runs. Afterwards it holds the comma-split stored value or an empty
     * list, never null.
     */
    public static List<String> selectedTerminalNames = null;

    /**
     * Rows are applied in the order the query returns them. If a key appears twice, the later row
     * wins, since each case simply overwrites the field. The validation block at the end runs
     * after every row, so it also covers fields whose keys were never stored.
     */
    public static void loadSettings(Context context) {
        localMode = false;
        locatingOpened = false;

        BaseTable attrs = new AppAttributeTable();
        // Fetches all attribute rows as a JSONArray. Each element is read through its string key
        // and value entries.
        JSONArray attributes = AppAttributeTable.queryAsJsonArray(context, attrs, null);

        for (int i = 0; i < attributes.length(); i++) {
            // The try sits inside the loop, so any exception from one row only skips that row.
            // Later rows still load, and the error is logged under the tag SystemValues.
            try {
                JSONObject attr = attributes.getJSONObject(i);
                // Logs every key with its value at debug level, using the key itself as the log
                // tag and *** in place of the password.
                Log.d(attr.getString("key"), "LoginUserPassword".equals(attr.getString("key"))
                        ? "***" : attr.getString("value"));
                // A key with no matching case falls through and changes nothing.
                switch (attr.getString("key")) {
                    case "LoginOK":
                    	loginOK = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LoginUserName":
                    	loginUserName = attr.getString("value");
                        break;
                    case "LoginUserPassword":
                    	loginUserPassword = attr.getString("value");
                        break;
                    case "DeviceID":
                    	deviceID = DeviceUtils.getSerialNumber();
                        break;
                    case "LocalLocationInterval":
                    	localLocationInterval = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "LocalLocationMax":
                    	localLocationMax = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "LastLocalLocationX":
                    	lastLocalLocationX = ParseUtils.parseDouble(attr.getString("value"));
                        break;
                    case "LastLocalLocationY":
                        lastLocalLocationY = ParseUtils.parseDouble(attr.getString("value"));
                        break;
                    case "LastLocalLocationTime":
                    	lastLocalLocationTime = ParseUtils.parseLong(attr.getString("value"));
                        break;
                    case "LocalLocationCoordinate":
                    	localLocationCoordinate = attr.getString("value");
                        break;
                    case "MonitorLocalLocation":
                    	monitorLocalLocation = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "UploadLocalLocation":
                    	uploadLocalLocation = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "NetworkLocating":
                        networkLocating = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "BaiduLocating":
                        baiduLocating = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "GpsLocating":
                        gpsLocating = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    // The parsed list replaces the whole previous list rather than adding to it.
                    case "SelectedTerminalNames":
                        selectedTerminalNames = ParseUtils.splitByComma(attr.getString("value"));
                        break;
                    case "SettingConnectTimeout":
                        connectTimeout = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "SettingReadTimeout":
                        readTimeout = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "SettingWriteTimeout":
                        writeTimeout = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "SettingDefaultCity":
                        defaultCity = attr.getString("value");
                        break;
                    case "SettingCityX":
                        defaultCityX = ParseUtils.parseDouble(attr.getString("value"));
                        break;
                    case "SettingCityY":
                        defaultCityY = ParseUtils.parseDouble(attr.getString("value"));
                        break;
                    case "NewMessageScrollPage":
                        newMessageScrollPage = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "MaxMessagesSaved":
                        maxMessagesSaved = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "MaxMessagesRead":
                        maxMessagesRead = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "MessagesPageSize":
                        messagesPageSize = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    // The stored key MapPopInfo feeds the field mapAutoPop.
                    case "MapPopInfo":
                        mapAutoPop = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "MapAutoMove":
                        mapAutoMove = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LocationSatellite":
                        locationSatellite = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LocationControl":
                        locationControl = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LocationMark":
                        locationMark = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LocationRoad":
                        locationRoad = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LocationRotate":
                        locationRotate = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LocationOverlook":
                        locationOverlook = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "Location3d":
                        location3d = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "LocationHot":
                        locationHot = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackSatellite":
                        trackSatellite = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackControl":
                        trackControl = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackMark":
                        trackMark = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackRoad":
                        trackRoad = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "Track3d":
                        track3d = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackRotate":
                        trackRotate = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackOverlook":
                        trackOverlook = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackHot":
                        trackHot = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "TrackMax":
                        trackMax = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    case "TrackTimeType":
                        trackTimeType = attr.getString("value");
                        break;
                    case "TrackLast":
                        trackLast = ParseUtils.parseInt(attr.getString("value"));
                        break;
                    // Taken as raw text, with no date parsing or check here.
                    case "TrackAfter":
                        trackAfter = attr.getString("value");
                        break;
                    case "FenceSatellite":
                        fenceSatellite = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "FenceControl":
                        fenceControl = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "FenceMark":
                        fenceMark = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "FenceRoad":
                        fenceRoad = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "Fence3d":
                        fence3d = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                    case "FenceHot":
                        fenceHot = ParseUtils.parseBoolean(attr.getString("value"));
                        break;
                }
            } catch (Exception e) {
                Log.e("SystemValues", e.toString());
            }
        }

        if (localLocationInterval <= 0) localLocationInterval = 5;
        if (localLocationMax <= 0) localLocationMax = 100000;
        // Guarantees a non-null list, so code running after loadSettings can iterate it without a
        // null check.
        if (selectedTerminalNames == null) selectedTerminalNames = new ArrayList<>();

        // These fallbacks change memory only. The stored row keeps its bad value and is repaired
        // again on every load.
        if (connectTimeout <= 0) connectTimeout = 10;
        if (readTimeout <= 0) readTimeout = 15;
        if (writeTimeout <= 0) writeTimeout = 15;
        // A null city becomes a fixed placeholder text that differs from the field's initializer.
        if (defaultCity == null) defaultCity = "示例市示例区示例大厦";
        // -999999 works as an unset marker: a stored coordinate equal to it restores the built-in
        // default.
        if (defaultCityX == -999999) defaultCityX = 118.77807440803;
        if (defaultCityY == -999999) defaultCityY = 32.057235501806;

        if (maxMessagesSaved <= 0) maxMessagesSaved = 100000;
        if (maxMessagesRead <= 0) maxMessagesRead = 2000;

        if (messagesPageSize <= 0 || messagesPageSize > 200) messagesPageSize = 50;

        // Unlike the repairs above, these four also save the corrected value through
        // AppAttributeTable, so the next load finds a valid row.
        if (trackTimeType == null) {
            trackTimeType = "Last";
            AppAttributeTable.saveString(context, "TrackTimeType", trackTimeType);
        }
        if (trackAfter == null) {
            trackAfter = DateUtils.formatDateTime(new Date());
            AppAttributeTable.saveString(context, "TrackAfter", trackAfter);
        }
        // For example, a stored 0 or 150000 becomes 100 here and is written back as 100.
        if (trackMax <= 0 || trackMax > 100000) {
            trackMax = 100;
            AppAttributeTable.saveInt(context, "TrackMax", trackMax);
        }
        // Zero passes this check. Only a negative value is reset to 30 and saved.
        if (trackLast < 0) {
            trackLast = 30;
            AppAttributeTable.saveInt(context, "TrackLast", trackLast);
        }
    }

}
