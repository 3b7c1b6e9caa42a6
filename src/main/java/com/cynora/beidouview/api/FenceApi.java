package com.cynora.beidouview.api;

import android.util.Log;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class FenceApi {
    public static HttpRequest getFences(HttpRequest result, String fence, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null)
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/guf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("f", fence);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONARRAY);
        result.run();
        return result;
    }

    public static HttpRequest deleteFence(HttpRequest result, String tid, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                tid == null || tid.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/df");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("n", tid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONBOOL);
        result.run();
        return result;
    }

    public static HttpRequest saveFence(HttpRequest result,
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
        if (result == null ||
                tid == null || tid.trim().isEmpty() ||
                name == null || name.trim().isEmpty()
                )
            return null;
        if (centerX == -999999 || centerY == -999999 || radius < 0) {
            Log.d("saveFence", "Invalid double");
            return null;
        }
        if (isUpdate) result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/uf");
        else result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/cf");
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
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONBOOL);
        result.run();
        return result;
    }

    public static HttpRequest renameFence(HttpRequest result,
                                          String tid,
                                          String fid,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                tid == null || tid.trim().isEmpty() ||
                fid == null || fid.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/rf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", tid);
        postParam.put("f", fid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONBOOL);
        result.run();
        return result;
    }

    public static HttpRequest getUserFences(HttpRequest result, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null)
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/utf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_JSONARRAY);
        result.run();
        return result;
    }
    public static HttpRequest addFenceSubscription(HttpRequest result, String tid, String fid, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (result == null ||
                tid == null || tid.trim().isEmpty() ||
                fid == null || fid.trim().isEmpty()
                )
            return null;
        result.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/afs");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", tid);
        postParam.put("f", fid);
        postParam.put("op", op);
        result.setParams(postParam);
        result.setMode(HttpRequest.MODE_INT);
        result.run();
        return result;
    }
}
