package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class MonitorApi {
    public static HttpRequest getMonitor(HttpRequest result, String op){
        return queryMonitorRecord(result, "monitor", op);
    }
    public static HttpRequest queryMonitorRecord(HttpRequest result,
                                                 String tarid,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null)
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gn");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("r", tarid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_STRING);
        result.run();
        return result;
    }

    public static HttpRequest getMonitorTrace(HttpRequest result,
                                                 String mainId,
                                              String infoId,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null || mainId == null || mainId.trim().isEmpty())
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gt");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", mainId);
        postParam.put("r", infoId);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONOBJECT);
        result.run();
        return result;
    }

    public static HttpRequest saveMonitorConfig(HttpRequest result,
                                                 String host,
                                                String email,
                                                String wxid,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null || host == null || host.trim().isEmpty())
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/sc");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", host);
        if (email != null && email.length() > 0)
            postParam.put("h", email);
        if (wxid != null && wxid.length() > 0)
            postParam.put("e", wxid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONBOOL);
        result.run();
        return result;
    }
    public static HttpRequest getMonitorStatus(HttpRequest result,
                                                 String host,
                                                String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null || host == null || host.trim().isEmpty())
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gts");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", host);
        postParam.put("r", "monitor");
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONARRAY);
        result.run();
        return result;
    }
}
