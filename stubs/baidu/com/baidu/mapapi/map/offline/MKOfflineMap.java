// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
// Downloads nothing: a started city advances 10% per step, each step posted on the main looper,
// and each step is reported to the listener as (TYPE_DOWNLOAD_UPDATE, cityID).
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simulates offline maps from a fixed table of eight cities, the first four returned as hot
 * cities, rather than the SDK's own city data. Progress lives in a static map shared by every
 * instance, and start, pause, remove and destroy add or cancel one pending handler step per city.
 */
public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final long STEP_MILLIS = 200;

    private final ArrayList<MKOLSearchRecord> cities = new ArrayList<>();
    private final ArrayList<MKOLSearchRecord> hotCities = new ArrayList<>();
    // The local maps outlive an instance, as the files on a device would.
    private static final Map<Integer, MKOLUpdateElement> locals = new LinkedHashMap<>();
    private final Map<Integer, Runnable> steps = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public MKOfflineMap() {
        cities.add(new MKOLSearchRecord(131, "北京市", 41943040L));
        cities.add(new MKOLSearchRecord(289, "上海市", 36700160L));
        cities.add(new MKOLSearchRecord(257, "广州市", 26214400L));
        cities.add(new MKOLSearchRecord(340, "深圳市", 22020096L));
        cities.add(new MKOLSearchRecord(218, "武汉市", 17825792L));
        cities.add(new MKOLSearchRecord(75, "成都市", 19922944L));
        cities.add(new MKOLSearchRecord(233, "西安市", 12582912L));
        cities.add(new MKOLSearchRecord(315, "南京市", 14680064L));
        hotCities.addAll(cities.subList(0, 4));
    }

    public void init(MKOfflineMapListener listener) {
        this.listener = listener;
    }

    public ArrayList<MKOLSearchRecord> getHotCityList() {
        return new ArrayList<>(hotCities);
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>(cities);
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return new ArrayList<>(locals.values());
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return locals.get(cityID);
    }

    public void start(final int cityID) {
        MKOLSearchRecord city = null;
        for (MKOLSearchRecord record : cities) {
            if (record.cityID == cityID) {
                city = record;
            }
        }
        if (city == null || steps.containsKey(cityID)) {
            return;
        }
        MKOLUpdateElement element = locals.get(cityID);
        if (element == null) {
            element = new MKOLUpdateElement();
            element.cityID = cityID;
            element.cityName = city.cityName;
            element.serversize = city.size;
            locals.put(cityID, element);
        }
        // A city already at 100% is not restarted and gets no further callback.
        if (element.ratio >= 100) {
            return;
        }
        element.status = MKOLUpdateElement.DOWNLOADING;
        final MKOLUpdateElement downloading = element;
        Runnable step = new Runnable() {
            @Override
            public void run() {
                downloading.ratio = Math.min(100, downloading.ratio + 10);
                downloading.size = downloading.serversize * downloading.ratio / 100;
                if (downloading.ratio >= 100) {
                    downloading.status = MKOLUpdateElement.FINISHED;
                    steps.remove(cityID);
                } else {
                    handler.postDelayed(this, STEP_MILLIS);
                }
                if (listener != null) {
                    listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
                }
            }
        };
        steps.put(cityID, step);
        handler.postDelayed(step, STEP_MILLIS);
    }

    public void pause(int cityID) {
        Runnable step = steps.remove(cityID);
        if (step != null) {
            handler.removeCallbacks(step);
            locals.get(cityID).status = MKOLUpdateElement.SUSPENDED;
        }
    }

    public void remove(int cityID) {
        Runnable step = steps.remove(cityID);
        if (step != null) {
            handler.removeCallbacks(step);
        }
        locals.remove(cityID);
    }

    public void destroy() {
        for (Integer cityID : new ArrayList<>(steps.keySet())) {
            pause(cityID);
        }
        listener = null;
    }
}
