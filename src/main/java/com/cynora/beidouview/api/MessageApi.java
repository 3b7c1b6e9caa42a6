package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class MessageApi {
    public static HttpRequest sendMessage(HttpRequest request,
                                          String tid,
                                          int mode,
                                          long minAlarmId,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                tid == null || tid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/m");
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
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
    public static HttpRequest listMessages(HttpRequest request,
                                          String tid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/lms");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        if (tid != null && !tid.trim().isEmpty())
            postParam.put("t", tid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
    public static HttpRequest markMessage(HttpRequest request,
                                          String oid,
                                          boolean good,
                                          String comment,
                                           String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                oid == null || oid.trim().isEmpty()  ||
                comment == null || comment.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/s");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("g", good?"true":"false");
        postParam.put("m", comment);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_INT);
        request.run();
        return request;
    }

    public static HttpRequest readMessage(HttpRequest request,
                                          String oid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                oid == null || oid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/n");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_INT);
        request.run();
        return request;
    }

    public static HttpRequest getNotices(HttpRequest request,
                                          String oid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                oid == null || oid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/ns");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }

    public static HttpRequest getSubscriptionLevel(HttpRequest request,
                                         String oid,
                                         String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                oid == null || oid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/slc");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", oid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }
}
