// Stand-in for the Baidu location SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
// Positions by the host's own GPS (LocationManager.GPS_PROVIDER; under Robolectric fed by
// ShadowLocationManager.simulateLocation) and reports each fix as a BDLocation in bd09ll, of type
// TypeGpsLocation, with the time in China's time zone. Without setOpenGps(true) it reports nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LocationClient {
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationListener gpsListener;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (gpsListener != null || !option.openGps) {
            return;
        }
        gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                report(location);
            }
        };
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, gpsListener);
    }

    public void stop() {
        if (gpsListener != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(gpsListener);
            gpsListener = null;
        }
    }

    private void report(Location fix) {
        LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(fix.getLatitude(), fix.getLongitude())).convert();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        BDLocation location = new BDLocation();
        location.latitude = bd.latitude;
        location.longitude = bd.longitude;
        location.altitude = fix.getAltitude();
        location.speed = fix.getSpeed() * 3.6f;
        location.direction = fix.getBearing();
        location.radius = fix.getAccuracy();
        location.time = format.format(fix.getTime());
        location.locType = BDLocation.TypeGpsLocation;
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
