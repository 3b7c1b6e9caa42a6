/*
 * Initializes the Baidu map SDK when the application process starts, logging any exception instead
 * of letting startup fail.
 */
package com.cynora.beidouview;

import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;

public class BeidouViewApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SDKInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            Log.e("BeidouViewApplication", e.toString());
        }
    }


}
