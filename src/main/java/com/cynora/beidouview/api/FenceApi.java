/*
 * Sends fence management requests: listing assignments and the user's fences, creating or
 * updating, deleting, subscribing terminals and removing an assignment. Every method first needs
 * Settings.loginUserName and loginUserPassword to be set and a non-null HttpRequest. It then fills
 * a new parameter map with the credential fields and op, adds its own fields, picks a response
 * mode and runs the request. The caller gets the same request back, or null when a check fails; in
 * that case nothing is set on the request and run() is never called.
 */
package com.cynora.beidouview.api;

import android.util.Log;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class FenceApi {
    /**
     * fence is not validated and goes into f as given, so a null fence is sent as a null map
     * value.
     */
    public static HttpRequest getFenceAssignments(HttpRequest request, String fence, String op){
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
        // Assignments come back in MODE_JSONARRAY, the same mode getUserFences uses.
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }

    /**
     * fenceName is sent under n, the same key saveFence uses for the name.
     */
    public static HttpRequest deleteFence(HttpRequest request, String fenceName, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                fenceName == null || fenceName.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/df");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("n", fenceName);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    /**
     * name and type must be non-blank. centerX, centerY and radius are sent as Java double
     * strings, so 12.5 becomes "12.5" and 3 becomes "3.0".
     */
    public static HttpRequest saveFence(HttpRequest request,
                                        String name,
                                        String type,
                                        double centerX,
                                        double centerY,
                                        double radius,
                                        boolean isUpdate,
                                        String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                type == null || type.trim().isEmpty() ||
                name == null || name.trim().isEmpty()
                )
            return null;
        // Rejects only coordinates exactly equal to -999999 and negative radii; a radius of 0
        // passes and is sent as "0.0".
        if (centerX == -999999 || centerY == -999999 || radius < 0) {
            Log.d("saveFence", "Invalid double");
            return null;
        }
        // isUpdate selects the uf path, otherwise cf; the parameters are the same for both.
        if (isUpdate) request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/uf");
        else request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/cf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", type);
        postParam.put("n", name);
        // x and y carry centerX and centerY as given; no range check is applied beyond the -999999
        // test.
        postParam.put("x", centerX+"");
        postParam.put("y", centerY+"");
        postParam.put("s", radius+"");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    public static HttpRequest removeFenceAssignment(HttpRequest request,
                                          String terminal,
                                          String fence,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        // Both terminal and fence must be non-blank; either failing returns null before the URL is
        // set.
        if (request == null ||
                terminal == null || terminal.trim().isEmpty() ||
                fence == null || fence.trim().isEmpty()
                )
            return null;
        // terminal goes under t and fence under f, the same keys addFenceSubscription uses for its
        // terminal list and fence.
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/rf");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminal);
        postParam.put("f", fence);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }

    /**
     * Takes no arguments beyond op, so only the credential fields are sent.
     */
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
    /**
     * terminals and fence are both required. Unlike the other write calls in this class, this one
     * reads its result in MODE_INT.
     */
    public static HttpRequest addFenceSubscription(HttpRequest request, String terminals, String fence, String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                terminals == null || terminals.trim().isEmpty() ||
                fence == null || fence.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/f/afs");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminals);
        postParam.put("f", fence);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_INT);
        request.run();
        return request;
    }
}
