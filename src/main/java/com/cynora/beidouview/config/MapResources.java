/*
 * Builds shared map and tab resources and holds them in public static fields for any screen to
 * read. Each init method fills or replaces one group of fields from the given Context. The fields
 * stay null until the init method that fills them has run. Name lists and icon lists are meant to
 * be read by matching index, as are the track colour and track marker lists. Several init methods
 * write the same fields again: clickableColor, functionIconsBlue, localColor and myLocationMarker.
 */
package com.cynora.beidouview.config;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.cynora.beidouview.R;

import java.util.ArrayList;
import java.util.List;

public class MapResources {
    /**
     * Resolved colour value from R.color.mapColorLocal, set by both initMapMarkers and
     * initTrackMarkers.
     */
    public static int localColor;
    public static BitmapDescriptor myLocationMarker;
    public static BitmapDescriptor markerPoint1;
    public static BitmapDescriptor markerPoint2;
    public static BitmapDescriptor markerPoint6;
    public static int mapColor1;
    public static int mapColor2;
    public static int mapColor6;
    /**
     * Ten resolved colours in the same index order as trackMarkers; for example, index 2 pairs
     * mapColor9 with ic_map_point_9.
     */
    public static List<Integer> trackColors;
    /**
     * Ten marker bitmaps, built fresh on every initTrackMarkers call.
     */
    public static List<BitmapDescriptor> trackMarkers;

    /**
     * Holds a colour resource id, not a resolved colour value, so readers must resolve it before
     * drawing.
     */
    public static int clickableColor;
    /**
     * Five tab labels; entry i goes with functionIcons i and functionIconsBlue i.
     */
    public static List<String> functionNames;
    /**
     * Five tab labels; entry i goes with mateIcons i and mateIconsBlue i.
     */
    public static List<String> mateNames;
    public static List<Integer> functionIconsBlue;
    public static List<Integer> functionIcons;
    public static List<Integer> mateIconsBlue;
    public static List<Integer> mateIcons;

    /**
     * Instance field, unlike every other field here, so it is reachable only through an object of
     * this class via getBannedCodes.
     */
    private final List<Integer> bannedCodes = new ArrayList<Integer>() {{
        add(13);
        add(10);
        add(36);
        add(42);
        add(44);
        add(92);
        add(94);
        add(126);
        add(127);
    }};

    /**
     * Action strings are public and not final, so any code can reassign them.
     */
    public static class ServiceActions {
        public static String actionStarted = "BeidouView.LocationService.Started";
        public static String actionStopped = "BeidouView.LocationService.Stopped";
        public static String actionNew = "BeidouView.LocationService.New";
    }

    /**
     * The Context is not read; only the resource id is stored.
     */
    public static void initClickableColor(Context context) {
        clickableColor = R.color.clickableBlue;
    }

    /**
     * Builds three parallel lists of five entries each, with new list objects on every call.
     */
    public static void initFunctionTabs(Context context) {
        initClickableColor(context);
        functionNames = new ArrayList<>();
        functionNames.add("functions");
        functionNames.add("location");
        functionNames.add("track");
        functionNames.add("alerts");
        functionNames.add("messages");
        functionIcons = new ArrayList<>();
        functionIcons.add(R.drawable.ic_action_functions);
        functionIcons.add(R.drawable.ic_action_location);
        functionIcons.add(R.drawable.ic_action_track);
        functionIcons.add(R.drawable.ic_action_alerts);
        functionIcons.add(R.drawable.ic_action_messages);
        //蓝色
        functionIconsBlue = new ArrayList<>();
        functionIconsBlue.add(R.drawable.ic_action_functions_blue);
        functionIconsBlue.add(R.drawable.ic_action_location_blue);
        functionIconsBlue.add(R.drawable.ic_action_track_blue);
        functionIconsBlue.add(R.drawable.ic_action_alerts_blue);
        functionIconsBlue.add(R.drawable.ic_action_messages_blue);
    }

    /**
     * Fills the mate lists and resets functionIconsBlue, but leaves functionNames and
     * functionIcons as they were.
     */
    public static void initMateTabs(Context context) {
        initClickableColor(context);
        // Same five blue function icons as in initFunctionTabs.
        functionIconsBlue = new ArrayList<>();
        functionIconsBlue.add(R.drawable.ic_action_functions_blue);
        functionIconsBlue.add(R.drawable.ic_action_location_blue);
        functionIconsBlue.add(R.drawable.ic_action_track_blue);
        functionIconsBlue.add(R.drawable.ic_action_alerts_blue);
        functionIconsBlue.add(R.drawable.ic_action_messages_blue);

        mateNames = new ArrayList<>();
        mateNames.add("functions");
        mateNames.add("bluetooth");
        mateNames.add("location");
        mateNames.add("sos");
        mateNames.add("messages");
        mateIcons = new ArrayList<>();
        mateIcons.add(R.drawable.ic_action_functions);
        mateIcons.add(R.drawable.ic_action_bluetooth);
        mateIcons.add(R.drawable.ic_action_mate_location);
        mateIcons.add(R.drawable.ic_action_mate_sos);
        mateIcons.add(R.drawable.ic_action_mate_message);
        mateIconsBlue = new ArrayList<>();
        mateIconsBlue.add(R.drawable.ic_action_functions_blue);
        mateIconsBlue.add(R.drawable.ic_action_bluetooth_blue);
        mateIconsBlue.add(R.drawable.ic_action_mate_location_blue);
        mateIconsBlue.add(R.drawable.ic_action_mate_sos_blue);
        mateIconsBlue.add(R.drawable.ic_action_mate_message_blue);
    }

    /**
     * Loads single marker bitmaps and resolved colours for points 1, 2 and 6.
     */
    public static void initMapMarkers(Context context) {
        initClickableColor(context);
        localColor = ContextCompat.getColor(context, R.color.mapColorLocal);
        myLocationMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_my_green);
        markerPoint1 = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_1);
        markerPoint2 = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_2);
        markerPoint6 = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_6);

        mapColor1 = ContextCompat.getColor(context, R.color.mapColor1);
        mapColor2 = ContextCompat.getColor(context, R.color.mapColor2);
        mapColor6 = ContextCompat.getColor(context, R.color.mapColor6);
    }

    /**
     * Builds trackColors and trackMarkers in the same order: 1, 2, 9, 4, 5, 6, 7, 8, 10, 3.
     */
    public static void initTrackMarkers(Context context) {
        initClickableColor(context);
        localColor = ContextCompat.getColor(context, R.color.mapColorLocal);
        myLocationMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_my_green);

        trackColors = new ArrayList<>();
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor1));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor2));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor9));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor4));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor5));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor6));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor7));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor8));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor10));
        trackColors.add(ContextCompat.getColor(context, R.color.mapColor3));

        trackMarkers = new ArrayList<>();
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_1));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_2));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_9));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_4));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_5));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_6));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_7));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_8));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_10));
        trackMarkers.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point_3));
    }

    /**
     * Returns the field itself, so changes a caller makes to the list show up in later calls on
     * the same object.
     */
    public List<Integer> getBannedCodes() {
        return bannedCodes;
    }
}
