// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.mapapi.map;

// A marker image: here just the drawable resource id it was made from.
public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
