// Stand-in for the Baidu location SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.location;

// A fix as the SDK reports it: speed in km/h, time as "yyyy-MM-dd HH:mm:ss".
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    double latitude;
    double longitude;
    double altitude;
    float speed;
    float direction;
    float radius;
    String time;
    int locType;

    BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    public float getRadius() {
        return radius;
    }

    public String getTime() {
        return time;
    }

    public int getLocType() {
        return locType;
    }
}
