/*
 * Builds and starts account-level requests against Settings.serverHost: latest version lookup,
 * feedback submission, customer status and comments. Each method needs a logged-in user in
 * Settings and a caller-supplied HttpRequest, and returns null before touching the request when
 * either is missing. Otherwise it sets the URL and a fresh parameter map holding the shared
 * credential fields ct, ci, u, ap plus op. It then selects a response mode, calls run() and
 * returns the same request so the caller can read its result.
 */
package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class AccountApi {
    /**
     * Returns null when no login credentials are stored or request is null; op is passed through
     * unchecked. Uses MODE_DOUBLE, unlike the other methods in this class.
     */
    public static HttpRequest getLatestVersion(HttpRequest request, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/c/s/lvn");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        // ci comes from Settings.deviceID without a null check; HashMap stores a null value if it
        // is unset.
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("s", "AndroidApp");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_DOUBLE);
        request.run();
        return request;
    }
    public static HttpRequest submitFeedback(HttpRequest request,
                                             String type,
                                             String title,
                                             String detail,
                                             String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        // All three text fields must be non-null and contain something other than whitespace; for
        // example a title of "  " makes the method return null without sending anything.
        if (request == null ||
                type == null || type.trim().isEmpty()
                || title == null || title.trim().isEmpty()
                || detail == null || detail.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/e/sf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", type);
        postParam.put("s", title);
        postParam.put("d", detail);
        // b and r are sent as the same fixed literal on every call, not taken from the arguments.
        postParam.put("b", "安卓客户端");
        postParam.put("r", "安卓客户端");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }
    /**
     * Sends exactly the same parameters as getComments; only the endpoint path differs.
     */
    public static HttpRequest getCustomerStatus(HttpRequest request, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/cst");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    public static HttpRequest getComments(HttpRequest request, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/cmt");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

}
