// Stand-in for the Baidu location SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.location;

public class LocationClientOption {
    String coorType = "gcj02";
    int scanSpan = 0;
    boolean openGps = false;

    // The stand-in client reports bd09ll only, the type the app asks for.
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    // Milliseconds between fixes.
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
