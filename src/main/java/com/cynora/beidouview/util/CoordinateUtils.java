/*
 * Converts GPS coordinates to Baidu map coordinates using the Baidu SDK converter.
 */
package com.cynora.beidouview.util;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

public class CoordinateUtils {


    /**
     * gps坐标转百度地图坐标
     */
    public static LatLng gpsToBaidu(Double longitude, Double latitude) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
// sourceLatLng待转换坐标
        converter.coord(new LatLng(latitude, longitude));
        return converter.convert();
    }

}
