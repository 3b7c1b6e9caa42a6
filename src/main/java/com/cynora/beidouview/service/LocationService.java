/*
 * Keeps a started service that registers location sources and turns each fix into a stored row
 * plus a broadcast. onStartCommand reads the interval and three source flags from Settings, lets
 * intent extras override them, and removes whatever an earlier start registered. It then registers
 * a GPS listener, a network listener and a Baidu client as the flags ask, and fixes from all three
 * meet in saveFix. onDestroy removes the same registrations, and START_STICKY lets the system
 * restart the service with a null intent.
 */
package com.cynora.beidouview.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.LocalLocationTable;

import org.json.JSONObject;

/**
 * Collects this device's own fixes from the sources LocatingActivity chose (GPS, network, Baidu),
 * stores each one in LocalLocationTable and announces it with MapResources.ServiceActions.
 * The interval extra is in seconds.
 */
public class LocationService extends Service {
    /**
     * Kept as a field because removeListeners must unregister from the manager the listeners were
     * registered with; it is fetched anew on each start.
     */
    private LocationManager locationManager;
    private LocationListener gpsListener;
    private LocationListener networkListener;
    /**
     * Non-null only while Baidu locating runs; removeListeners stops and clears it.
     */
    private LocationClient baiduClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent (a restart by the system) the stored settings are used.
        int interval = Settings.localLocationInterval;
        boolean isNetwork = Settings.networkLocating;
        boolean isGPS = Settings.gpsLocating;
        boolean isBaidu = Settings.baiduLocating;
        if (intent != null) {
            // Each extra defaults to the stored setting, so an intent carrying only isGPS=true
            // still takes its interval and the other two flags from Settings.
            interval = intent.getIntExtra("interval", interval);
            isNetwork = intent.getBooleanExtra("isNetwork", isNetwork);
            isGPS = intent.getBooleanExtra("isGPS", isGPS);
            isBaidu = intent.getBooleanExtra("isBaidu", isBaidu);
        }

        // A second start replaces the listeners of the first.
        removeListeners();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (isGPS) {
            gpsListener = new FixListener();
            // Seconds become milliseconds as a long, so an interval of 30 asks for updates every
            // 30000 ms; the minimum distance of 0 makes time the only limit.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    interval * 1000L, 0, gpsListener);
        }
        if (isNetwork) {
            networkListener = new FixListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    interval * 1000L, 0, networkListener);
        }
        if (isBaidu) {
            LocationClientOption option = new LocationClientOption();
            // bd09ll asks the Baidu SDK for latitude and longitude in Baidu's own coordinate
            // system, which is why these fixes go through bdLocationToJson rather than
            // gpsLocationToJson.
            option.setCoorType("bd09ll");
            option.setScanSpan(interval * 1000);
            option.setOpenGps(true);
            baiduClient = new LocationClient(getApplicationContext());
            baiduClient.setLocOption(option);
            baiduClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    saveFix(LocalLocationTable.bdLocationToJson(location));
                }
            });
            baiduClient.start();
        }

        // Sent on every start, including a repeated start that only replaced the listeners.
        sendBroadcast(new Intent(MapResources.ServiceActions.actionStarted));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeListeners();
        sendBroadcast(new Intent(MapResources.ServiceActions.actionStopped));
        super.onDestroy();
    }

    private void removeListeners() {
        // Each source is unregistered only if it was registered, so on the first start this does
        // nothing.
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
        if (baiduClient != null) {
            baiduClient.stop();
            baiduClient = null;
        }
    }

    private void saveFix(JSONObject locationJson) {
        LocalLocationTable.saveLocation(getApplicationContext(), locationJson);
        sendBroadcast(new Intent(MapResources.ServiceActions.actionNew));
    }

    /**
     * Shared by the GPS and network providers. Only new fixes are handled; status changes and
     * providers being switched on or off are ignored.
     */
    private class FixListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            saveFix(LocalLocationTable.gpsLocationToJson(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
