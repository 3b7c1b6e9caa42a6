package com.cynora.beidouview.api;

import android.util.Log;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class FenceApi {
    public static HttpRequest getFences(HttpRequest request, String fence, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/guf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("f", fence);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }

    public static HttpRequest deleteFence(HttpRequest request, String tid, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                tid == null || tid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/df");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("n", tid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    public static HttpRequest saveFence(HttpRequest request,
                                        String name,
                                        String tid,
                                        double centerX,
                                        double centerY,
                                        double radius,
                                        boolean isUpdate,
                                        String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                tid == null || tid.trim().isEmpty() ||
                name == null || name.trim().isEmpty()
                )
            return null;
        if (centerX == -999999 || centerY == -999999 || radius < 0) {
            Log.d("saveFence", "Invalid double");
            return null;
        }
        if (isUpdate) request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/uf");
        else request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/cf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", tid);
        postParam.put("n", name);
        postParam.put("x", centerX+"");
        postParam.put("y", centerY+"");
        postParam.put("s", radius+"");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    public static HttpRequest renameFence(HttpRequest request,
                                          String tid,
                                          String fid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                tid == null || tid.trim().isEmpty() ||
                fid == null || fid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/rf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", tid);
        postParam.put("f", fid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    public static HttpRequest getUserFences(HttpRequest request, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/utf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
    public static HttpRequest addFenceSubscription(HttpRequest request, String tid, String fid, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                tid == null || tid.trim().isEmpty() ||
                fid == null || fid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/afs");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", tid);
        postParam.put("f", fid);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_INT);
        request.run();
        return request;
    }
}
