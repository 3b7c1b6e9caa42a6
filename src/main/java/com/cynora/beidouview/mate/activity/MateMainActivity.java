/*
 * Hosts the mate screens as fragments in fragment_mate_container. The bottom tab fragment sets
 * MateSettings.currentTab and calls onTabInteraction, which adds the matching fragment. Static
 * per-tab timestamps drop a second tap on the same tab within 1000 ms. onCreate resets and loads
 * MateSettings only on first creation. onResume closes the activity two seconds after finding no
 * Bluetooth support.
 */
package com.cynora.beidouview.mate.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.mate.fragment.MateBluetoothFragment;
import com.cynora.beidouview.mate.fragment.MateBottomTabFragment;
import com.cynora.beidouview.mate.fragment.MateFunctionsFragment;
import com.cynora.beidouview.mate.fragment.MateLocationFragment;
import com.cynora.beidouview.mate.fragment.MateMessageFragment;
import com.cynora.beidouview.mate.fragment.MateSosFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 北斗伴侣的Activity with BottomTabs
 */
public class MateMainActivity extends FragmentActivity implements MateBottomTabFragment.OnTabInteractionListener {
    protected ProgressDialog progressDialog = null;
    /**
     * Time of the last accepted tap for each tab. These are static, so they are shared by every
     * instance in the process. Starting at 0 lets the first tap through.
     */
    private static long lastFunctionsTime = 0; //阻止多次点击切换界面
    private static long lastBluetoothTime = 0;
    private static long lastLocationTime = 0;
    private static long lastSosTime = 0;
    private static long lastMessageTime = 0;
    /**
     * Static holder for the current tap time, overwritten on each tab interaction.
     */
    private static long currentTime = 0;

    @Override
    public void onTabInteraction() { //处理界面点击响应
        Log.d("mateTabSelected", "" + MateSettings.currentTab);
        // Debounce example for one tab: an accepted tap at 5000 ms stores 5000; a tap at 5600
        // gives 600 < 1000 and is ignored; a tap at 6000 gives 1000 and is accepted. Each tab has
        // its own timestamp, so switching tabs is not delayed.
        currentTime = System.currentTimeMillis();
        // The tab to show is chosen from MateSettings.currentTab. Values outside 0 to 4 do
        // nothing.
        switch (MateSettings.currentTab) {
            case 0: //功能界面
                if (currentTime - lastFunctionsTime >= 1000) {
                    lastFunctionsTime = currentTime;
                    // add is used rather than replace, so each accepted tap puts a new fragment
                    // instance into the container on top of the earlier ones.
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_mate_container, new MateFunctionsFragment()).commit();
                }
                break;
            case 1: //蓝牙界面
                if (currentTime - lastBluetoothTime >= 1000) {
                    lastBluetoothTime = currentTime;
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_mate_container, new MateBluetoothFragment()).commit();
                }
                break;
            case 2: //定位界面
                if (currentTime - lastLocationTime >= 1000) {
                    lastLocationTime = currentTime;
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_mate_container, new MateLocationFragment()).commit();
                }
                break;
            case 3: //SOS界面
                if (currentTime - lastSosTime >= 1000) {
                    lastSosTime = currentTime;
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_mate_container, new MateSosFragment()).commit();
                }
                break;
            case 4: //消息界面
                if (currentTime - lastMessageTime >= 1000) {
                    lastMessageTime = currentTime;
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_mate_container, new MateMessageFragment()).commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MateMainActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mate_main);
        // Settings are reset and reloaded only on first creation, not when the activity is
        // recreated with saved state, and only when the layout has the fragment container.
        if (savedInstanceState == null) {
            // 仅在首次创建时初始化设置
            if (findViewById(R.id.fragment_mate_container) != null) {
                MateSettings.reset();
                MateSettings.loadSettings(getApplicationContext()); //读取本地设置
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Context applicationContext = getApplicationContext();
        if (!DeviceUtils.hasBluetoothFeature(applicationContext)
                || !DeviceUtils.isBluetoothSupported(applicationContext)) { //没有蓝牙
            Toast.makeText(applicationContext, R.string.bluetooth_not_supported, Toast.LENGTH_LONG).show();
            // Shows the toast and then calls finish() on the Timer's own thread 2000 ms later; the
            // check runs again on every resume, scheduling a new Timer each time.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000); //关闭Activity
        }
    }
}
