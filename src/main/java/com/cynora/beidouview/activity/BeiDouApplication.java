/*
 * Application subclass that initializes the Baidu map SDK with the application context when the
 * application is created.
 */
package com.cynora.beidouview.activity;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class BeiDouApplication extends Application{
	@Override  
	public void onCreate() {  
	    super.onCreate();
	    SDKInitializer.initialize(this);       
	}
}
