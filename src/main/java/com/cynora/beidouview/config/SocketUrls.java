/*
 * Builds the WebSocket addresses the client connects to, one method per server endpoint. Each
 * method reads Settings at call time, so a later login or loadSettings changes the next address
 * built. Every address uses ws, Settings.serverHost, an endpoint path, and the same query: user
 * name, the password after SecurityUtils.encrypt, ctype=A, and deviceID as cid.
 */
package com.cynora.beidouview.config;

import com.cynora.beidouview.util.SecurityUtils;

public class SocketUrls {
    /**
     * Values are joined by plain string concatenation. A null user name or device ID therefore
     * appears as the text null in the query. The encrypt call runs anew on each call.
     */
    public static String terminalSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/terminalSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }
    public static String terminalLocationSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/terminalLocationSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }
    public static String terminalStatusSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/terminalStatusSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }
    public static String terminalStatusNumberSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/terminalStatusNumberSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }
    public static String userBdMessageNewForNumberSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/userBdMessageNewForNumberSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }
    public static String userBdMessageNewForMessageSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/userBdMessageNewForMessageSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }
    public static String userBdMessageNewSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/userBdMessageNewSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }
    public static String logSocketUrl() { return "ws://" + Settings.serverHost + "/exampleweb/logSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID; }

    /**
     * Public and mutable, so any class can change the heartbeat text every holder of this field
     * sees.
     */
    public static String heartbeatMessage = "HB";
}
