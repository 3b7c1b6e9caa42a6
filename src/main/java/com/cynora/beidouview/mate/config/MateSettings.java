/*
 * Keeps the shared Mate state in static fields: connection and mode, device system versions, card
 * details written by the parsers, record limits, icon thresholds, and report and SOS settings.
 * reset returns the connection, mode, system and card fields to their defaults. loadSettings reads
 * key/value rows from the CachePrefs table into the report, SOS and cache-read fields, then
 * repairs intervals and counts that are zero or less.
 */
package com.cynora.beidouview.mate.config;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.table.CachePrefs;
import com.cynora.beidouview.util.ParseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MateSettings {

    /**
     * Modes are plain strings; ConfigParser assigns MODE_LOCATING, MODE_SOS or MODE_IDLE from a
     * MOD sentence.
     */
    public static class MateMode {
        public static String MODE_LOCATING = "Locating";
        public static String MODE_SOS = "SOS";
        public static String MODE_IDLE = "Idle";
        public static String MODE_EXCEPTION = "Exception";
    }



    //当前显示的标签页
    public static  int currentTab=0;
    //蓝牙设备
    public static BluetoothDevice bluetoothDevice = null;
    //蓝牙连接状态
    public static boolean connected=false;
    //模式
    public static String mode= MateMode.MODE_IDLE;
    //最近一次消息时间戳
    public static long lastTime=-1;
    //产品型号
    public static String systemProduct = "";
    //硬件版本
    public static String systemHardware= "";
    //固件版本
    public static String systemFirmware = "";

    /**
     * The report, SOS, threshold and record-limit fields are not touched here and keep their
     * current values.
     */
    public static void reset(){
        bluetoothDevice=null;
        connected = false;
        mode = MateMode.MODE_IDLE;
        lastTime = -1;
        systemProduct = "";
        systemHardware= "";
        systemFirmware = "";
        // cardNumber becomes null here, while its initial value is an empty string, so code
        // reading it must handle both.
        cardNumber = null;
        cardSerial = "";
        cardBroadcastId = "";
        cardUserType = "";
        cardFrequency = 60;
        cardLevel = 0;
        cardEncrypted = false;
        cardSubUsers=0;
    }

    //上报时间间隔
    public static int reportTimeout=10*1000;
    //定位图标阈值
    public static int locationThreshold=100;
    //电池图标阈值
    public static int batteryThreshold=100;
    //RDSS图标阈值
    public static int rdssThreshold=100;
    //短信缓存超时
    public static int smsTimeout= 10 * 1000;

    //本地记录上限，超出时多删除trimMargin条
    public static int batteryRecordLimit = 1000;
    public static int beamRecordLimit = 1000;
    public static int logRecordLimit = 2000;
    public static int messageRecordLimit = 100000;
    public static int trimMargin = 100;

    //卡号
    public static String cardNumber="";
    //序列号
    public static String cardSerial="";
    //通播地址
    public static String cardBroadcastId="";
    //用户类型
    public static String cardUserType="";
    //服务频度（秒）
    public static int cardFrequency=60;
    //通信等级
    public static int cardLevel=0 ;
    //是否加密
    public static boolean cardEncrypted=false;
    //下属用户数
    public static int cardSubUsers=0;



    /**
     * The try sits inside the loop, so a row missing its key or value is logged and skipped while
     * later rows are still applied. Rows with keys not listed below are ignored.
     */
    public static void loadSettings(Context context){
        JSONArray array= BaseTable.queryAsJsonArray(context,new CachePrefs(),null);
        Log.d("MateSystemValues",array.toString());
        for(int i=0;i<array.length();i++){
            try{
                JSONObject object=array.getJSONObject(i);
                Log.d(object.getString("key"),object.getString("value"));
                switch (object.getString("key")){
                    case "ReportTargetCard":
                        reportTargetCard=object.getString("value");
                        break;
                    // Keys are matched literally, so stored rows must use exactly "ReportInteval".
                    case "ReportInteval":
                        reportInterval= ParseUtils.parseInt(object.getString("value"));
                        break;
                    case "ReportNumber":
                        reportNumber=ParseUtils.parseInt(object.getString("value"));
                        break;
                    case "SOSTargetCard":
                        sosTargetCard=object.getString("value");
                        break;
                    case "SOSInterval":
                        sosInterval=ParseUtils.parseInt(object.getString("value"));
                        break;
                    case "SOSPhone":
                        sosPhone=object.getString("value");
                        break;
                    case "SOSMessage":
                        sosMessage=object.getString("value");
                        break;
                    case "CacheRead":
                        cacheRead=ParseUtils.parseInt(object.getString("value"));
                        Log.d("CacheRead",""+cacheRead);
                        break;
                }
            }catch (Exception e){
                Log.e("MateSystemValues",e.toString());
            }
        }
        // The repair runs after all rows, so a stored value that parses to 0 or less falls back to
        // 60 for the intervals and to 1 for the report count. For example, a ReportNumber of "0"
        // ends as 1. cacheRead gets no such repair.
        if(reportInterval<=0){
            reportInterval=60;
        }
        if(reportNumber<=0){
            reportNumber=1;
        }
        if(sosInterval<=0){
            sosInterval=60;
        }
    }

    /**
     * These initialisers run when the class loads, so they are the values kept when the table has
     * no row for a key.
     */
    public static String reportTargetCard="0166762";
    public static int reportInterval=60;
    public static int reportNumber=1;

    public static String sosTargetCard="0166762";
    public static int sosInterval=60;
    public static String sosPhone="";
    public static String sosMessage="";
    public static int cacheRead=0;
}
