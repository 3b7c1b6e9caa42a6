/*
 * Answers device capability questions (active network, Bluetooth and BLE availability, hardware
 * serial) and starts Bluetooth bonding. isNetworkAvailable reduces to getActiveNetworkInfo
 * returning non-null; the other checks are independent single calls. Failures are logged or
 * swallowed and reported as null or false rather than thrown.
 */
package com.cynora.beidouview.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/** 系统工具 */
public class DeviceUtils {

    /**
     * 返回连接状态
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {

        if (context == null) {
            return null;
        }

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;

            } else {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Info is returned only when the network is both connected and in the CONNECTED
                // state; any other case falls through to null.
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                        Log.d("DeviceTools", networkInfo.getTypeName() + " is active");
                        return networkInfo;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("DeviceTools", e.toString());
            return null;
        }

        return null;
    }

    /**
     * 获取设备序列号
     * @return 如果无法获取 返回null
     */
    public static String getSerialNumber() {
        String serial = null;
        // Treats the literal "unknown" from Build.SERIAL the same as no value and returns null.
        if (android.os.Build.SERIAL != null && !android.os.Build.SERIAL.equals("unknown")) {
            serial = android.os.Build.SERIAL;
        }
        return serial;
    }

    /**
     * 配对蓝牙设备
     * @return 是否配对成功
     */
    public static boolean pairDevice(BluetoothDevice device) {
        boolean result = false;

        try {
            // From KitKat createBond is a public method; older releases reach it by reflection,
            // and any exception there, such as the method being absent, gives false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                result = device.createBond();
            } else {
                Method createBondMethod = device.getClass().getMethod("createBond");
                result = (Boolean) createBondMethod.invoke(device);
            }

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * 是否可以连接网络
     */
    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetworkInfo(context) != null;
    }

    /**
     * 检测蓝牙支持
     */
    public static boolean isBluetoothSupported(Context context) {
        // Only checks that a default adapter exists; the context argument is not used.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean hasBluetoothFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * 检测BLE支持（API 18及以上）
     */
    public static boolean isBleSupported(Context context) {
        // Decides by API level alone (18 and above), without querying the package manager for a
        // BLE feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }



}
