/*
 * Parses a status sentence keyed by field 1, ignoring case. SMS yields either a cache count bundle
 * or a delete result. BAT yields a battery reading with a text status. Unknown keywords, and BAT
 * sentences with an empty flag, return null.
 */
package com.cynora.beidouview.mate.command2;

import android.os.Bundle;

import com.cynora.beidouview.mate.config.MateConstants;

public class StatusParser {

    public static Bundle parseStatus(String content) {
        String parts[] = content.split(",");

        int total;
        int unread;

        Bundle bundle = new Bundle();
        switch (parts[1].toUpperCase()) {
            case "SMS":
                //短信相关
                if (parts[2] != null && !"".equals(parts[2]) && parts[2].equals("DEL")) {
                    boolean result = "OK".equals(parts[3].split("\\*")[0]);
                    bundle.putString("data_type", MateConstants.MateActions.SMS_CACHE_DELETE);
                    bundle.putBoolean("ok", "OK".equals(parts[3].split("\\*")[0]));
                }else {
                    bundle.putString("data_type", MateConstants.MateActions.SMS_CACHE);
                    //短信缓存信息
                    //字段1：短信缓存总数
                    //字段2：短信缓存未读数目

                    String unreadText = parts[3].split("\\*")[0];

                    // Empty counts become 0. For example, fields "12" and "3" followed by a '*'
                    // checksum give total 12 and unread 3.
                    total = parts[2] != null && !"".equals(parts[2]) ? Integer.valueOf(parts[2]) : 0;
                    unread = unreadText != null && !"".equals(unreadText) ? Integer.valueOf(unreadText) : 0;
                    bundle.putInt("total", total);
                    bundle.putInt("unread", unread);
                }
                break;
            case "BAT":
                //电池状态：NHG、CHG、ALM、OFF

                bundle.putString("data_type", MateConstants.MateActions.BATTERY_CONFIG);
                String flag= parts[2];
                String valueText= parts[3].split("\\*")[0];
                // The value is parsed before the flag is checked, so non-numeric value text throws
                // even when the flag is empty.
                float value = "".equals(valueText) ? 0 : Float.valueOf(valueText);
                if (null == flag || "".equals(flag)) {
                    bundle = null;
                    break;
                }
                // The value and status keys tell this bundle apart from ConfigParser's BAT bundle,
                // which shares the BATTERY_CONFIG data_type but carries alarmValue and offValue.
                bundle.putFloat("value", value);

                // Flags map to codes, and codes map to status strings. An unrecognised flag leaves
                // statusCode at -1, so the bundle holds value but no status key.
                int statusCode = -1;
                switch (flag) {
                    case "NHG":
                        statusCode = 1;
                        break;
                    case "ALM":
                        statusCode = 2;
                        break;
                    case "CHG":
                        statusCode = 0;
                        break;
                    case "OFF":
                        statusCode = 3;
                        break;
                }
                switch (statusCode) {
                    case 1:
                        bundle.putString("status", "not_charging");
                        break;
                    case 0:
                        bundle.putString("status", "charging");
                        break;
                    case 2:
                        bundle.putString("status", "low_battery");
                        break;
                    case 3:
                        bundle.putString("status", "battery_off");
                        break;
                }
                break;
            default:bundle=null;
        }
        return bundle;
    }
}
