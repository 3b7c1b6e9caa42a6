package com.cynora.beidouview.config;

import com.cynora.beidouview.util.SecurityUtils;

public class SocketUrls {
    public static String terminalSocketUrl = "ws://203.0.113.10/exampleweb/terminalSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;
    public static String terminalLocationSocketUrl = "ws://203.0.113.10/exampleweb/terminalLocationSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;
    public static String terminalStatusSocketUrl = "ws://203.0.113.10/exampleweb/terminalStatusSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;
    public static String terminalStatusNumberSocketUrl = "ws://203.0.113.10/exampleweb/terminalStatusNumberSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;
    public static String userBdMessageNewForNumberSocketUrl = "ws://203.0.113.10/exampleweb/userBdMessageNewForNumberSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;
    public static String userBdMessageNewForMessageSocketUrl = "ws://203.0.113.10/exampleweb/userBdMessageNewForMessageSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;
    public static String userBdMessageNewSocketUrl = "ws://203.0.113.10/exampleweb/userBdMessageNewSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;
    public static String logSocketUrl = "ws://203.0.113.10/exampleweb/logSocket?user=" + Settings.loginUserName
            + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword) + "&ctype=A&cid=" + Settings.deviceID;

    public static String heartbeatMessage = "HB";
}
