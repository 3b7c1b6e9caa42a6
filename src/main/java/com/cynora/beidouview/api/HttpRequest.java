/*
 * Performs one blocking HTTP GET through OkHttp and turns the response body into a value chosen by
 * a mode code. A caller sets the URL, the parameters and the mode, then calls run(). run() builds
 * the query URL once from these and dispatches on the mode to a typed getter. Each getter goes
 * through httpGet, which records success, status code and error message in fields. run() caches
 * its result behind the loaded flag, so later calls return the same object until setLoaded(false)
 * is called.
 */
package com.cynora.beidouview.api;

import android.util.Log;

import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.ParseUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 网络请求
 * 要使用的话
 * 请使用RequestBuilder构造实例
 */

public class HttpRequest {
    //请求模式
    public static final int MODE_INT = 0;
    public static final int MODE_JSONBOOL = 1;
    public static final int MODE_STRING = 2;
    public static final int MODE_JSONARRAY = 3;
    public static final int MODE_JSONOBJECT = 4;
    public static final int MODE_XML = 5;
    public static final int MODE_DOUBLE = 6;

    private String url;
    private HashMap<String, String> params;
    /**
     * Switched on in run(). A value outside MODE_INT..MODE_DOUBLE makes run() return null, and an
     * unset mode is 0 (MODE_INT) because int fields start at zero.
     */
    private int mode;
    /**
     * Set to -1 at the start of each httpGet attempt. It then holds the server status, 404 after a
     * socket timeout, or stays -1 after any other IOException.
     */
    private int responseCode;
    /**
     * Built on the first buildQueryUrl call and never cleared, so later setUrl or setParams calls
     * do not change the address used.
     */
    private String queryUrl;
    private Object result;
    private boolean loaded;
    /**
     * Only httpGet writes this. A 2xx response whose body then fails JSON parsing therefore still
     * reads as success.
     */
    private boolean success;
    private String errorMessage;

    public HttpRequest() {
        params = new HashMap<>();
        queryUrl = null;
        result = null;
        loaded = false;
        success = false;
        errorMessage = "";
    }

    private boolean parseBoolean(String value) {
        return ParseUtils.parseBoolean(value);
    }

    private int parseInt(String value) {
        return ParseUtils.parseInt(value);
    }

    private double parseDouble(String value) {
        return ParseUtils.parseDouble(value);
    }

    /**
     * Returns null when url or header is null or empty, or on an IOException. header is sent as
     * both Content-Type and Accept. A new client with the Settings timeouts is built on every
     * call, and execute() blocks the calling thread until a response arrives or a timeout fires.
     */
    private String httpGet(String url, String header) {
        String result = null;
        if (url == null || url.length() == 0)
            return result;
        if (header == null || header.length() == 0)
            return result;
        responseCode = -1;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)//设置连接超时时间
                    .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS)//设置写入超时时间
                    .retryOnConnectionFailure(false)//设置失败不重新连接
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", header)
                    .addHeader("Accept", header)
                    .addHeader("Accept-Charset", "UTF-8")
                    .addHeader("Charset", "UTF-8")
                    .build();
            Response response = client.newCall(request).execute();
            success = response.isSuccessful();
            responseCode = response.code();
            // The body is read even for non-2xx responses, so an error page's text comes back and
            // callers must check success.
            result = response.body().string();
        } catch (SocketTimeoutException e) {
            Log.e("h", e.toString());
            errorMessage = e.getLocalizedMessage();
            success = false;
            responseCode = 404;
        } catch (IOException e) {
            Log.e("h", e.toString());
            errorMessage = e.getLocalizedMessage();
            success = false;
            return result;
        }
        return result;
    }

    /**
     * These getters parse the plain-text body with ParseUtils, so a failed request hands null to
     * the parser.
     */
    private boolean getBoolean(String url) {
        return this.parseBoolean(this.getText(url));
    }

    private int getInt(String url) {
        return this.parseInt(this.getText(url));
    }

    private double getDouble(String url) {
        return this.parseDouble(this.getText(url));
    }

    private String getText(String url) {
        return this.httpGet(url, "text/plain");
    }

    /**
     * Returns null for a null or empty body. It also returns null, after printing the stack trace,
     * for a body that is not a JSON object; errorMessage is left unchanged in both cases.
     */
    private JSONObject getJsonObject(String url) {
        JSONObject result = null;
        try {
            String body = this.httpGet(url, "application/json");
            if (body != null && !body.isEmpty())
                result = new JSONObject(body);
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Same null rules as getJsonObject, but the body must be a JSON array.
     */
    private JSONArray getJsonArray(String url) {
        JSONArray result = null;
        try {
            String body = this.httpGet(url, "application/json");
            if (body != null && !body.isEmpty())
                result = new JSONArray(body);
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    private String getXml(String url) {
        String result = null;
        try {
            result = this.httpGet(url, "application/xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String buildQueryUrl() {
        if (this.queryUrl != null)
            return this.queryUrl;
        else if (getUrl() == null || getUrl().length() == 0)
            return null;
        else
            this.queryUrl = getUrl();
        if (this.params == null || this.params.size() == 0)
            return this.queryUrl;
        try {
            boolean first = true;
            Iterator iterator = this.params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = this.params.get(key);
                // A skipped null value leaves first true, so the next real pair still gets "?".
                if (value == null)
                    continue;
                if (first) {
                    this.queryUrl += "?" + key + "=" + URLEncoder.encode(value, "UTF-8");
                    first = false;
                } else
                    this.queryUrl += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this.queryUrl;
    }

    /**
     * 启动请求
     *
     * @return 响应结果：出错为null，已加载时返回上次的结果
     */
    public Object run() {
        // A second run() returns the earlier object without any network call.
        if (loaded)
            return result;
        try {
            // Every case uses the same buildQueryUrl result. A null URL makes httpGet return null
            // without a request.
            switch (mode) {
                case MODE_JSONARRAY: {
                    result = getJsonArray(buildQueryUrl());
                }
                break;
                case MODE_JSONOBJECT: {
                    result = getJsonObject(buildQueryUrl());
                }
                break;
                case MODE_STRING: {
                    result = getText(buildQueryUrl());
                }
                break;
                // Boolean, int and double results are autoboxed into the Object field.
                case MODE_JSONBOOL: {
                    result = getBoolean(buildQueryUrl());
                }
                break;
                case MODE_INT: {
                    result = getInt(buildQueryUrl());
                }
                break;
                case MODE_XML: {
                    result = getXml(buildQueryUrl());
                }
                break;
                case MODE_DOUBLE: {
                    result = getDouble(buildQueryUrl());
                }
                break;
                default: {
                    result = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            result = null;
        }
        // Set even when result is null, so a failed request is not retried until setLoaded(false).
        // Even then queryUrl stays cached.
        loaded = true;
        return result;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HashMap<String, String> getParams() {
        // Returns the live map, so edits through it change params. They have no effect once
        // queryUrl is cached.
        return this.params;
    }

    public void setParams(Map<String, String> params) {
        // Copies the given map. A null argument throws NullPointerException from the HashMap
        // constructor.
        this.params = new HashMap<>(params);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Object getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }
}
