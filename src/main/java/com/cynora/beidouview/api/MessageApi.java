/*
 * Issues message requests for terminals: fetching a terminal's messages, listing messages, sending
 * text, marking one message read, counting unread messages and checking a subscription level. All
 * methods follow one pattern: return null if Settings lacks login credentials or the request is
 * null, then validate their own required strings. They then set the endpoint URL, put ct, ci, u,
 * ap and op into a new map, add their payload fields, choose a response mode, run the request and
 * return it. Optional numeric or text filters are left out of the map entirely rather than sent as
 * empty values.
 */
package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class MessageApi {
    public static HttpRequest fetchMessages(HttpRequest request,
                                          String terminal,
                                          int limit,
                                          long lastReadTime,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        // Only terminal is checked; op is put into the map as given, including null.
        if (request == null ||
                terminal == null || terminal.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/m");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminal);
        // a is sent only for a positive lastReadTime and m only for a positive limit; for example
        // limit 20 with lastReadTime 0 sends m="20" and no a.
        if (lastReadTime > 0)
            postParam.put("a", lastReadTime+"");
        if (limit > 0)
            postParam.put("m", limit+"");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
    /**
     * terminals is optional here: null or blank omits t, so the request carries only the
     * credentials and op.
     */
    public static HttpRequest listMessages(HttpRequest request,
                                          String terminals,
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
        // The trim is used only for the test; a non-blank value is sent untrimmed, so " a " goes
        // out with its spaces.
        if (terminals != null && !terminals.trim().isEmpty())
            postParam.put("t", terminals);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
    /**
     * urgent is sent as the literal string true or false under g. The text goes under m, the key
     * fetchMessages uses for its limit on a different endpoint.
     */
    public static HttpRequest sendMessage(HttpRequest request,
                                          String terminal,
                                          boolean urgent,
                                          String text,
                                           String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                terminal == null || terminal.trim().isEmpty()  ||
                text == null || text.trim().isEmpty()
                )
            return null;
        // The URL is set only after both terminal and text pass the blank checks, so a rejected
        // call leaves the request untouched.
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/s");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminal);
        postParam.put("g", urgent?"true":"false");
        postParam.put("m", text);
        postParam.put("op", op);
        request.setParams(postParam);
        // The send result is read in MODE_INT, as readMessage does.
        request.setMode(HttpRequest.MODE_INT);
        request.run();
        return request;
    }

    /**
     * oid is sent under the t key, like the terminal identifiers in the other calls, and must be
     * non-blank.
     */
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

    /**
     * terminals is required here, unlike listMessages; results are read in MODE_JSONARRAY.
     */
    public static HttpRequest getUnreadCounts(HttpRequest request,
                                          String terminals,
                                          String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                terminals == null || terminals.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/ns");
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

    /**
     * Needs a single non-blank terminal and reads a MODE_JSONBOOL result.
     */
    public static HttpRequest getSubscriptionLevel(HttpRequest request,
                                         String terminal,
                                         String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                terminal == null || terminal.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/m/slc");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminal);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }
}
