// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.mapapi.map.offline;

// A city whose offline map can be downloaded; size in bytes.
public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public long size;

    MKOLSearchRecord(int cityID, String cityName, long size) {
        this.cityID = cityID;
        this.cityName = cityName;
        this.size = size;
    }
}
