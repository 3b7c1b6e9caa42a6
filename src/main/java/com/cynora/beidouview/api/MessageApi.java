package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class MessageApi {
    public static HttpRequest sendMessage(HttpRequest result,
                                          String tid,
                                          int mode,
                                          long minAlarmId,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                tid == null || tid.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/m");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", tid);
        if (minAlarmId > 0)
            postParam.put("a", minAlarmId+"");
        if (mode > 0)
            postParam.put("m", mode+"");
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONARRAY);
        result.run();
        return result;
    }
    public static HttpRequest listMessages(HttpRequest result,
                                          String tid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null)
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/lms");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        if (tid != null && !tid.trim().isEmpty())
            postParam.put("t", tid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONARRAY);
        result.run();
        return result;
    }
    public static HttpRequest markMessage(HttpRequest result,
                                          String oid,
                                          boolean good,
                                          String comment,
                                           String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                oid == null || oid.trim().isEmpty()  ||
                comment == null || comment.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/s");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("g", good?"true":"false");
        postParam.put("m", comment);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_INT);
        result.run();
        return result;
    }

    public static HttpRequest readMessage(HttpRequest result,
                                          String oid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                oid == null || oid.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/n");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_INT);
        result.run();
        return result;
    }

    public static HttpRequest getNotices(HttpRequest result,
                                          String oid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                oid == null || oid.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/ns");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONARRAY);
        result.run();
        return result;
    }

    public static HttpRequest getSubscriptionLevel(HttpRequest result,
                                         String oid,
                                         String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                oid == null || oid.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/slc");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONBOOL);
        result.run();
        return result;
    }
}
