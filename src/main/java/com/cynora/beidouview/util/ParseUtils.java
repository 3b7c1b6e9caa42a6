/*
 * Converts between strings, lists and numbers: rounding, comma joining and splitting, JSON array
 * to list, list reversal, and lenient boolean and number parsing. Most methods map null or
 * unparsable input to a fallback (null, an empty string, false or -999999) that callers must
 * recognise.
 */
package com.cynora.beidouview.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据转换工具
 */
public class ParseUtils {

    /**
     * 四舍五入
     */
    public static double roundTo(double source, int precision) {
        // Precision outside 0..10 returns the input unrounded.
        if (precision < 0 || precision > 10) {
            return source;
        }
        long intermediate = 1;
        for (int i = 0; i < precision; i++) {
            intermediate = intermediate * 10;
        }
        // Example: roundTo(3.14159, 2) scales by 100 to 314.159, Math.round gives 314, and
        // dividing by 100.0 returns 3.14.
        return Math.round((source * intermediate)) / (double) intermediate;

    }


    /**
     * 拼接成,格式
     */
    public static String joinStrings(List<String> beforeJoined) {
        String returnString;
        if (beforeJoined == null) {
            return null;
        }
        if (beforeJoined.size() == 0) {
            return "";
        }

        returnString = beforeJoined.get(0);
        for (int i = 1; i < beforeJoined.size(); i++) {
            returnString = returnString + "," + beforeJoined.get(i);
        }
        return returnString;

    }


    /**
     * 拼接成带引号的,格式
     */
    public static String joinQuoted(List<String> beforeJoined) {
        if (beforeJoined == null) {
            return null;
        }
        if (beforeJoined.size() == 0) {
            return "";
        }

        String returnString;
        // Each element is wrapped in double quotes, so ["a", "b"] becomes "a","b"; quotes inside
        // elements are not escaped.
        returnString = "\"" + beforeJoined.get(0) + "\"";
        for (int i = 1; i < beforeJoined.size(); i++) {
            returnString = returnString + ",\"" + beforeJoined.get(i) + "\"";
        }
        return returnString;

    }


    public static List<String> splitByComma(String source) {
        return splitToList(source, ",");
    }

    public static List<String> splitToList(String source, String separator) {
        List<String> returnList = null;
        // Null or empty input gives null rather than an empty list.
        if (source == null || source.length() == 0) {
            return returnList;
        }
        returnList = new ArrayList<>();
        // String.split treats the separator as a regular expression and drops trailing empty
        // strings, so "a,b,," yields [a, b].
        returnList.addAll(Arrays.asList(source.split(separator)));
        return returnList;
    }

    public static List<JSONObject> toJsonObjectList(JSONArray jsonArray) {
        List<JSONObject> returnList = null;
        if (jsonArray == null) {
            return returnList;
        }
        List<JSONObject> objects = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // If any element is not a JSON object, getJSONObject throws and the whole result
                // is null, not a partial list.
                objects.add(jsonArray.getJSONObject(i));
            }
            returnList = objects;
        } catch (Exception e) {

        }
        return returnList;
    }

    public static List<JSONObject> reverseList(List<JSONObject> listObjects) {
        List<JSONObject> returnList = null;
        if (listObjects == null) {
            return returnList;
        }
        try {
            List<JSONObject> reversed = new ArrayList<>();
            // Builds a new list; the input list keeps its original order.
            int count = listObjects.size();
            for (int i = count - 1; i >= 0; i--) {
                reversed.add(listObjects.get(i));
            }
            returnList = reversed;
        } catch (Exception e) {

        }
        return returnList;
    }

    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        // Accepts "true" in any case or exactly "1"; everything else, such as "yes", is false.
        return "true".equals(value.toLowerCase()) || "1".equals(value);
    }

    public static int parseInt(String value) {
        // -999999 is returned when parsing fails, including for null, so a genuine -999999 cannot
        // be told apart from a failure.
        int result = -999999;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return result;
    }

    public static double parseDouble(String value) {
        double result = -999999;
        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {
        }
        return result;
    }

    public static long parseLong(String value) {
        long result = -999999;
        try {
            result = Long.parseLong(value);
        } catch (Exception e) {
        }
        return result;
    }
}
