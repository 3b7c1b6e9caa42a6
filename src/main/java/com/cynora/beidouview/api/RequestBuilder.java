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

    public static HttpRequest buildAttendanceRequest (HttpRequest instance,String taskId,String message,String category,boolean signIn,Date start,Date end,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if (instance == null || taskId == null || taskId.trim().isEmpty() || message == null || message.trim().isEmpty() || category == null || category.trim().isEmpty() || start == null || end == null) {
            return null;
        }
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/at");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("s", taskId);
        params.put("r", message);
        params.put("t", category);
        params.put("i", signIn + "");
        params.put("v", DateUtils.formatCompact(start));//开始时间
        params.put("e", DateUtils.formatCompact(end));//结束时间
        params.put("op", tag);//操作标签
        Log.d("v", start.toString());
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    public static HttpRequest buildGetDataRequest(HttpRequest instance,String tag){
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

    public static HttpRequest buildProfileRequest(HttpRequest instance,String password,String newPassword,String tag){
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

    public static HttpRequest buildGetAccountRequest(HttpRequest instance,String tag){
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

    public static HttpRequest buildRecordRequest(HttpRequest instance,String name,String type,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if (instance == null || name == null || name.trim().isEmpty() || type == null || type.trim().isEmpty()) {
            return null;
        }
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/ra");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("s", name);
        params.put("t", type);//类型
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }

    public static HttpRequest buildAuthRequest(HttpRequest instance,String type,String key,String tag){
        if (Settings.loginUserName == null || Settings.loginUserPassword == null) {
            return null;
        }
        if(instance == null || key == null || key.trim().isEmpty() || type == null || type.trim().isEmpty())
            return null;
        instance.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/u/au");
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "A");//终端机型
        params.put("ci", Settings.deviceID);//标识
        params.put("u", Settings.loginUserName);//用户名
        params.put("ap", Settings.loginUserPassword);//密码
        params.put("k", key);//键值
        params.put("t", type);//类型
        params.put("i", "true");
        params.put("op", tag);//操作标签
        instance.setParams(params);
        instance.setMode(HttpRequest.MODE_JSONBOOL);
        instance.run();
        return instance;
    }
}
