// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean initialized = false;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
