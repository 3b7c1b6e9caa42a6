package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class MonitorApi {
    public static HttpRequest getMonitor(HttpRequest request, String op){
        return queryMonitorRecord(request, "monitor", op);
    }
    public static HttpRequest queryMonitorRecord(HttpRequest request,
                                                 String tarid,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gn");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("r", tarid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_STRING);
        request.run();
        return request;
    }

    public static HttpRequest getMonitorTrace(HttpRequest request,
                                                 String mainId,
                                              String infoId,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null || mainId == null || mainId.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gt");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", mainId);
        postParam.put("r", infoId);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONOBJECT);
        request.run();
        return request;
    }

    public static HttpRequest saveMonitorConfig(HttpRequest request,
                                                 String host,
                                                String email,
                                                String wxid,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null || host == null || host.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/sc");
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
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }
    public static HttpRequest getMonitorStatus(HttpRequest request,
                                                 String host,
                                                String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null || host == null || host.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gts");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", host);
        postParam.put("r", "monitor");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
}
