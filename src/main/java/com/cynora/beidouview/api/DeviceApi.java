/*
 * Wraps three device endpoints (clearing an alert, fetching alerts for terminals, and reading
 * device info), each as one configured HttpRequest. They share the credential check against
 * Settings and the common ct, ci, u, ap, op parameters. They differ in the t and d payload and the
 * response mode, and return null rather than sending whenever a required argument is missing or
 * blank.
 */
package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class DeviceApi {
    public static HttpRequest clearAlert(HttpRequest request, String terminal, int dataId, String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        // A dataId of zero is accepted and any negative value aborts. It is sent as its decimal
        // string, so 42 becomes "42".
        if (request == null ||
                terminal == null ||
                terminal.trim().isEmpty() || dataId < 0)
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/s/csd");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminal);
        postParam.put("d", dataId+"");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    /**
     * terminals goes into t exactly as given, with no splitting or trimming; only a null or
     * all-whitespace value is rejected.
     */
    public static HttpRequest getAlerts(HttpRequest request, String terminals, String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                terminals == null ||
                terminals.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/s/gv");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminals);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
    public static HttpRequest getDeviceInfo(HttpRequest request, String deviceId, String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                deviceId == null ||
                deviceId.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/s/gn");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        // The deviceId argument is sent as t, separate from the Settings.deviceID sent as ci; the
        // response is read in MODE_INT.
        postParam.put("t", deviceId);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_INT);
        request.run();
        return request;
    }
}
