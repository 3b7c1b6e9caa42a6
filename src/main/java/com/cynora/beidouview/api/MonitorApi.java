/*
 * Issues terminal monitoring requests: terminal names for a role string, one terminal's details,
 * saving its contact phones and emails, and batch status. getMonitorTerminals calls
 * getTerminalNames with the role "monitor", and getMonitorStatus hard-codes the same role, while
 * getTerminalInfo takes the role from the caller. Each method checks the stored login credentials
 * and its required arguments and returns null on failure. Otherwise it configures the URL,
 * parameters and response mode on the given request, runs it and returns it.
 */
package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;

import java.util.HashMap;
import java.util.Map;

public class MonitorApi {
    /**
     * Delegates entirely, so it inherits the credential and null-request checks of
     * getTerminalNames.
     */
    public static HttpRequest getMonitorTerminals(HttpRequest request, String op){
        return getTerminalNames(request, "monitor", op);
    }
    /**
     * operate is sent under r without validation, so a null operate becomes a null map value.
     * Results are read in MODE_STRING, the only method in this class to use it.
     */
    public static HttpRequest getTerminalNames(HttpRequest request,
                                                 String operate,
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
        postParam.put("r", operate);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_STRING);
        request.run();
        return request;
    }

    public static HttpRequest getTerminalInfo(HttpRequest request,
                                                 String terminal,
                                              String operate,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        // Only terminal is required; operate is passed through as r unchecked.
        if (request == null || terminal == null || terminal.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gt");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminal);
        postParam.put("r", operate);
        postParam.put("op", op);
        request.setParams(postParam);
        // Details are read in MODE_JSONOBJECT, the only object-mode call in this class.
        request.setMode(HttpRequest.MODE_JSONOBJECT);
        request.run();
        return request;
    }

    public static HttpRequest saveTerminalContacts(HttpRequest request,
                                                 String terminal,
                                                String phones,
                                                String emails,
                                                 String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        // terminal is the only required argument, and its blank check runs before any setter is
        // called.
        if (request == null || terminal == null || terminal.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/sc");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminal);
        // Phones and emails are each added only when non-null and non-empty. Because length() is
        // used instead of trim(), a value of spaces counts as present. With both omitted the
        // request still runs and carries just t plus the shared fields.
        if (phones != null && phones.length() > 0)
            postParam.put("h", phones);
        if (emails != null && emails.length() > 0)
            postParam.put("e", emails);
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONBOOL);
        request.run();
        return request;
    }
    public static HttpRequest getMonitorStatus(HttpRequest request,
                                                 String terminals,
                                                String op){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        // terminals must be non-blank; the role is fixed to monitor whatever the caller wants.
        if (request == null || terminals == null || terminals.trim().isEmpty())
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/t/gts");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminals);
        postParam.put("r", "monitor");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
}
