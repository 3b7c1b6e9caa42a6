package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrackApi {
    public static HttpRequest queryTrack(HttpRequest request,
                                      String tid,
                                         int minutes,
                                         Date recentStartDate,
                                        int recentStart,
                                        String op
    ){
        if (Settings.loginUserName == null ||
                Settings.loginUserPassword == null)
            return null;
        if (request == null ||
                tid == null || tid.trim().isEmpty()
                )
            return null;
        request.setUrl("http://" + Settings.serverHost + "/appweb/ws/u/l/glt");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("ct", "A");
        postParam.put("ci", Settings.deviceID);
        postParam.put("u", Settings.loginUserName);
        postParam.put("ap", Settings.loginUserPassword);
        postParam.put("t", tid);
        if (minutes > 0)
            postParam.put("m", minutes+"");
        if (recentStartDate != null)
            postParam.put("a", DateUtils.formatCompact(recentStartDate));
        else
            if (recentStart > 0)
                postParam.put("i", recentStart+"");
        postParam.put("op", op);
        request.setParams(postParam);
        request.setMode(HttpRequest.MODE_JSONARRAY);
        request.run();
        return request;
    }
}
