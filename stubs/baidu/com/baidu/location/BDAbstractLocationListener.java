// Stand-in for the Baidu location SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
