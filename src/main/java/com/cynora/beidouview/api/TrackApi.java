/*
 * Builds one track-query request for a set of terminals, attaching optional point-limit and
 * time-window filters before running it on the caller's HttpRequest. Returns null when login
 * credentials are missing, the request is null or terminals is blank.
 */
package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrackApi {
    public static HttpRequest queryTrack(HttpRequest request,
                                      String terminals,
                                         int maxPoints,
                                         Date afterDate,
                                        int lastMinutes,
                                        String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                terminals == null || terminals.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/l/glt");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", terminals);
        if (maxPoints > 0)
            postParam.put("m", maxPoints+"");
        // afterDate takes precedence: when set, it is sent as a via DateUtils.formatCompact and
        // lastMinutes is ignored. Only when afterDate is null does a positive lastMinutes go out
        // as i, so 30 becomes "30". A maxPoints of 0 omits m.
        if (afterDate != null)
            postParam.put("a", DateUtils.formatCompact(afterDate));
        else
            if (lastMinutes > 0)
                postParam.put("i", lastMinutes+"");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
}
