/*
 * Dispatches a comma-separated configuration sentence on the keyword in field 1 and builds a
 * Bundle whose data_type names the kind of setting. BAT, SOS, WAA and BTU put their parsed values
 * into the bundle. MOD and SYS instead write MateSettings.mode or the system version fields, and
 * their bundles carry only data_type. Any other keyword returns null, so callers must check for
 * it. In each branch, the last field read has its '*' checksum suffix removed first.
 */
package com.cynora.beidouview.mate.command2;

import android.os.Bundle;

import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;

public class ConfigParser {

    public static Bundle parseConfig(String content) {
        String parts[] = content.split(",");
        float alarmValue;
        float offValue;

        String cardNumber;
        int sosInterval;
        String sosContent;

        int bluetoothInterval;

        String mode;

        Bundle bundle = new Bundle();
        // toUpperCase makes only the keyword case-insensitive; values such as the MOD mode are
        // compared exactly as received.
        switch (parts[1].toUpperCase()) {
            case "BAT":
                //电池电量告警设定
                alarmValue = "".equals(parts[2]) ? 0 : Float.valueOf(parts[2]);
                offValue = "".equals(parts[3].split("\\*")[0]) ? 0 : Float.valueOf(parts[3].split("\\*")[0]);
                bundle.putString("data_type", MateConstants.MateActions.BATTERY_CONFIG);
                bundle.putFloat("alarmValue", alarmValue);
                bundle.putFloat("offValue", offValue);

                break;
            case "MOD":
                // 工作模式，取值为 : SOS,WAA,NON
                mode = "".equals(parts[2]) ? "NON" : parts[2].split("\\*")[0];
                int modeCode;
                switch (mode) {
                    case "NON":
                        modeCode = 2;
                        break;
                    case "SOS":
                        modeCode = 1;
                        break;
                    case "WAA":
                        modeCode = 0;
                        break;
                    default:
                        modeCode = -1;
                        break;
                }
                switch (modeCode) {
                    case 0:
                        MateSettings.mode = MateSettings.MateMode.MODE_LOCATING;
                        break;
                    case 1:
                        MateSettings.mode = MateSettings.MateMode.MODE_SOS;
                        break;
                    default:
                        MateSettings.mode = MateSettings.MateMode.MODE_IDLE;
                }
                bundle.putString("data_type", MateConstants.MateActions.MODE_TYPE);

                break;
            case "SOS":
                //紧急求救设定
                cardNumber = parts[2];
                //sos发送频度
                sosInterval = "".equals(parts[4]) ? 0 : Integer.valueOf(parts[4]);
                //sos发送内容
                sosContent = parts[5].split("\\*")[0];

                bundle.putString("data_type", MateConstants.MateActions.SOS_CONFIG);
                bundle.putString("card", cardNumber);

                // Both branches store "phone", so every SOS bundle carries the key, with an empty
                // string when field 3 is empty.
                if (parts[3] != null && !parts[3].isEmpty()) {
                    bundle.putString("phone", parts[3]);
                } else {
                    bundle.putString("phone", "");
                }

                bundle.putInt("interval", sosInterval);
                bundle.putString("message", sosContent);
                break;
            case "SYS":
                //系统信息
                bundle.putString("data_type", MateConstants.MateActions.SYSTEM_INFO);
                // SYS skips field 2. Product, hardware and firmware come from fields 3 to 5 and
                // are kept in MateSettings, not in the bundle.
                MateSettings.systemProduct = parts[3];
                MateSettings.systemHardware = parts[4];
                MateSettings.systemFirmware = parts[5].split("\\*")[0];
                break;
            case "WAA":
                //定位上报设定
                int configuredPosition;
                int configuredInterval;

                cardNumber = parts[2];
                // An empty position count defaults to 1 and an empty interval defaults to 0.
                configuredPosition = !"".equals(parts[3]) ? Integer.valueOf(parts[3]) : 1;
                configuredInterval = !"".equals(parts[4]) ? Integer.valueOf(parts[4].split("\\*")[0]) : 0;

                bundle.putString("data_type", MateConstants.MateActions.LOCATION_CONFIG);
                bundle.putString("card", cardNumber);
                bundle.putInt("positions", configuredPosition);
                bundle.putInt("interval", configuredInterval);
                break;
            case "BTU":
                //蓝牙设定
                //字段2为蓝牙名字，字段3为蓝牙配对码

                String bluetoothSuffix = parts[4].split("\\*")[0];
                // Only the interval is converted; the name and pairing code are passed on as the
                // raw strings from fields 2 and 3.
                bluetoothInterval = !bluetoothSuffix.equals("") ? Integer.valueOf(bluetoothSuffix) : 0;
                bundle.putString("data_type", MateConstants.MateActions.BLUETOOTH_CONFIG);
                bundle.putString("BLUE_TOOTH_NAME", parts[2]);
                bundle.putString("BLUE_TOOTH_PWD", parts[3]);
                bundle.putInt("BLUE_TOOTH_INT", bluetoothInterval);
                break;
            default:
                bundle = null;
                break;
        }
        return bundle;
    }
}
