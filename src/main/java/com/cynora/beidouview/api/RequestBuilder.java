/*
 * Static helpers that set up a caller-supplied HttpRequest for one server endpoint, run it on the
 * calling thread and return the same instance. Each method checks its inputs first and returns
 * null without touching the instance when a check fails. Otherwise it sets a URL under
 * Settings.serverHost, a new parameter map and a response mode. Every map includes the terminal
 * type, Settings.deviceID and the caller's tag. Callers read the outcome through getResult() and
 * isSuccess(); because run() caches, passing an instance that has already run returns its earlier
 * result.
 */
package com.cynora.beidouview.api;

import android.util.Log;

import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.SecurityUtils;

import java.util.Date;
import java.util.HashMap;

/*
 * 请求构造器
 */

public class RequestBuilder{

    /**
     * Requires stored credentials in Settings, though empty strings pass the null check. It sends
     * Settings.loginUserPassword as stored and expects a boolean reply.
     */
    public static HttpRequest buildStatusRequest(HttpRequest instance, String tag){
        if(Settings.loginUserName == null || Settings.loginUserPassword == null)
            return null;
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/ic");
        HashMap<String,String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    /**
     * Works without stored credentials, taking the user name and password from its arguments.
     * Whitespace-only values are rejected, but accepted values are sent untrimmed. This is the
     * only builder that passes the password through SecurityUtils.encrypt. The other builders fill
     * the same key with Settings.loginUserPassword unchanged.
     */
    public static HttpRequest buildLoginRequest(HttpRequest instance,String loginUserName,String loginUserPassword,String tag){
        if (instance == null || loginUserName == null || loginUserName.trim().isEmpty() || loginUserPassword == null || loginUserPassword.trim().isEmpty()) {
            return null;
        }
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/li");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", loginUserName);//用户名
        params.put("ap", SecurityUtils.encrypt(loginUserPassword));//密码
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    /**
     * Checks in two stages: stored credentials first, then the arguments. Dates must be non-null
     * because DateUtils.formatCompact turns them into the strings sent.
     */
    public static HttpRequest buildSaveAuthRequest (HttpRequest instance,String user,String operate,String terminal,boolean valid,Date start,Date end,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if (instance == null || user == null || user.trim().isEmpty() || operate == null || operate.trim().isEmpty() || terminal == null || terminal.trim().isEmpty() || start == null || end == null) {
            return null;
        }
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/at");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("s", user);
        params.put("r", operate);
        params.put("t", terminal);
        // String concatenation turns the flag into "true" or "false".
        params.put("i", valid + "");
        params.put("v", DateUtils.formatCompact(start));//开始时间
        params.put("e", DateUtils.formatCompact(end));//结束时间
        params.put("op", tag);//操作标签
        // Logs the unformatted Date.toString of start, not the compact value that is sent.
        Log.d("v", start.toString());
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    /**
     * Uses MODE_JSONARRAY, so getResult() yields a JSONArray, or null on an empty, failed or
     * unparsable reply.
     */
    public static HttpRequest buildGetMyAuthRequest(HttpRequest instance,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if(instance == null)
            return null;
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/gd");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONARRAY);
        instance.run();
        return instance;
    }

    /**
     * Requires stored credentials but sends no stored password, only the old password given.
     * newPassword fills both the new and repeat keys, so the two always match.
     */
    public static HttpRequest buildChangePasswordRequest(HttpRequest instance,String password,String newPassword,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if (instance == null || password == null || password.trim().isEmpty() || newPassword == null || newPassword.trim().isEmpty()) {
            return null;
        }
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/cp");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("p", password);//原密码
        params.put("n", newPassword);//新密码
        params.put("a", newPassword);//重复
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    /**
     * Same inputs and JSONARRAY handling as buildGetMyAuthRequest; only the endpoint path differs.
     */
    public static HttpRequest buildGetOthersAuthRequest(HttpRequest instance,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if(instance == null)
            return null;
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/ga");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONARRAY);
        instance.run();
        return instance;
    }

    /**
     * Needs no stored credentials. The given password is sent as passed, under both the password
     * key and the repeat key.
     */
    public static HttpRequest buildRegisterRequest(HttpRequest instance,String loginUserName,String loginUserPassword,String tag){
        if (instance == null || loginUserName == null || loginUserName.trim().isEmpty() || loginUserPassword == null || loginUserPassword.trim().isEmpty()) {
            return null;
        }
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/ru");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", loginUserName);//用户名
        params.put("p", loginUserPassword);//密码
        params.put("a", loginUserPassword);//重复密码
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    /**
     * Identifies the grant to remove by the user and terminal strings. Both must contain a
     * non-whitespace character.
     */
    public static HttpRequest buildDeleteAuthRequest(HttpRequest instance,String user,String terminal,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if (instance == null || user == null || user.trim().isEmpty() || terminal == null || terminal.trim().isEmpty()) {
            return null;
        }
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/ra");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("s", user);
        params.put("t", terminal);//终端
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    /**
     * Unlike buildSaveAuthRequest, the "i" flag is fixed at "true" rather than taken from an
     * argument.
     */
    public static HttpRequest buildAuthRequest(HttpRequest instance,String terminal,String code,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if(instance == null || code == null || code.trim().isEmpty() || terminal == null || terminal.trim().isEmpty())
            return null;
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/au");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("k", code);//键值
        params.put("t", terminal);//终端
        params.put("i", "true");
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }
}
