// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
// Answers from a small table of Chinese cities (approximate BD-09 centres) instead of Baidu's
// servers; an address not in the table gets a RESULT_NOT_FOUND result. The answer is posted on
// the main looper, as the SDK answers asynchronously.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class GeoCoder {
    private static final Map<String, LatLng> CITIES = new HashMap<>();

    static {
        CITIES.put("北京", new LatLng(39.915, 116.404));
        CITIES.put("上海", new LatLng(31.236, 121.480));
        CITIES.put("广州", new LatLng(23.135, 113.271));
        CITIES.put("深圳", new LatLng(22.549, 114.066));
        CITIES.put("武汉", new LatLng(30.599, 114.312));
        CITIES.put("成都", new LatLng(30.663, 104.072));
        CITIES.put("西安", new LatLng(34.347, 108.947));
        CITIES.put("南京", new LatLng(32.064, 118.803));
        CITIES.put("杭州", new LatLng(30.280, 120.162));
        CITIES.put("重庆", new LatLng(29.568, 106.559));
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void geocode(GeoCodeOption option) {
        String place = option.address != null ? option.address : option.city;
        if (place != null) {
            place = place.trim();
            if (place.endsWith("市")) {
                place = place.substring(0, place.length() - 1);
            }
        }
        final GeoCodeResult result = new GeoCodeResult(CITIES.get(place));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetGeoCodeResult(result);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
