// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.mapapi.map.offline;

// A local (started) offline map: size downloaded so far, serversize the full size (bytes),
// ratio the percent done.
public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public long size;
    public long serversize;
    public int ratio;
    public int status;
}
