// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
// Keeps the map's state (overlays, centre and zoom, layers, info window, listeners) for a run to read.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    // Beijing, at the zoom the SDK opens with
    private LatLng center = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean poiShown = true;
    private boolean trafficEnabled = false;
    private boolean buildingsEnabled = true;
    private boolean heatMapEnabled = false;
    private boolean myLocationEnabled = false;
    private InfoWindow infoWindow;
    /**
     * The real map calls these listeners when the user taps; this stub only stores them, so a run
     * must fire them through the getters.
     */
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;

    BaiduMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) {
            center = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        zoom = Math.max(3, Math.min(21, zoom + update.zoomBy));
    }

    // No animation here: the new status applies at once.
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public LatLng getMapCenter() {
        return center;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void showMapPoi(boolean show) {
        poiShown = show;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setBaiduHeatMapEnabled(boolean enabled) {
        heatMapEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mapClickListener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return mapLongClickListener;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    // Removes every overlay and the shown info window.
    public void clear() {
        overlays.clear();
        infoWindow = null;
    }
}
