package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class DeviceApi {
    public static HttpRequest setDelay(HttpRequest result, String deviceId, int delay, String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                deviceId == null ||
                deviceId.trim().isEmpty() || delay < 0)
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/s/csd");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", deviceId);
        postParam.put("d", delay+"");
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONBOOL);
        result.run();
        return result;
    }

    public static HttpRequest getVersion(HttpRequest result, String deviceId, String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                deviceId == null ||
                deviceId.trim().isEmpty())
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/s/gv");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", deviceId);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONARRAY);
        result.run();
        return result;
    }
    public static HttpRequest getDeviceInfo(HttpRequest result, String deviceId, String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                deviceId == null ||
                deviceId.trim().isEmpty())
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/s/gn");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", deviceId);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_INT);
        result.run();
        return result;
    }
}
