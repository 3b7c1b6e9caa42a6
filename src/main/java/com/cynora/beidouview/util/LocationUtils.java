package com.cynora.beidouview.util;

import android.util.Log;

import org.json.JSONObject;

public class LocationUtils {

    public static boolean isStringEqual(String firstString, String secondString) {
        if (firstString == null) {
            return secondString == null;
        } else {

            return firstString.equals(secondString);
        }
    }

    /**
     * 如果location比currentBestLocation更好，则返回true
     */
    public static boolean isBetterLocation(JSONObject location, JSONObject currentBestLocation) {
        try {
            if (currentBestLocation == null) {
                // A new location is always better than no location
                Log.d("isBetterLocation", "currentBestLocation == null");
                return true;
            }

            // Check whether the new location fix is newer or older
            long timeDelta = location.getLong("record_time") - currentBestLocation.getLong("record_time");
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                Log.d("isBetterLocation", "isSignificantlyNewer");
                return true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                Log.d("isBetterLocation", "isSignificantlyOlder");
                return false;
            }

            // Check whether the new location fix is more or less accurate
            double accuracyDelta = location.getDouble("accuracy") - currentBestLocation.getDouble("accuracy");
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isStringEqual(location.getString("provider"),
                    currentBestLocation.getString("provider"));

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                Log.d("isBetterLocation", "isMoreAccurate");
                return true;
            } else if (isNewer && !isLessAccurate) {
                Log.d("isBetterLocation", "isNewer && !isLessAccurate");
                return true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                Log.d("isBetterLocation", "isNewer && !isSignificantlyLessAccurate " +
                        "&& isFromSameProvider");
                return true;
            } else {
                Log.d("isBetterLocation", "else");
                return false;
            }
        } catch (Exception e) {
            Log.d("isBetterLocation", e.toString());
            return false;
        }
    }

}
