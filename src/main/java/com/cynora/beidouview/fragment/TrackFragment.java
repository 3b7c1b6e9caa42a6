/*
 * Shows the selected tracking terminals, and optionally this device, on a Baidu map, each with its
 * recent track, a labelled marker and an info popup that opens on tap. On each resume,
 * resetAndReload clears the map and draws the device's own position and stored history when local
 * monitoring is on. It then either finishes at once in local mode or starts a load: runLoad
 * gathers terminal status and tracks from the server or from the cached tables, and showLoadResult
 * draws them. The three WebSockets opened by runLoad feed listeners that change the shared
 * terminalData objects on the UI thread and redraw single markers or track segments. onPause
 * closes the sockets, unregisters the receiver and, after a successful load, rewrites the cached
 * tables.
 */
package com.cynora.beidouview.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.api.TrackApi;
import com.cynora.beidouview.activity.LocatingActivity;
import com.cynora.beidouview.activity.TrackPlayActivity;
import com.cynora.beidouview.activity.TrackSettingActivity;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.MapResources.ServiceActions;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.config.SocketUrls;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.LocalLocationTable;
import com.cynora.beidouview.database.TerminalTable;
import com.cynora.beidouview.database.TerminalLocationTable;
import com.cynora.beidouview.util.CoordinateUtils;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.ServiceHelper;
import com.cynora.beidouview.util.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the template's load hooks: runLoad gathers data and showLoadResult draws it. The busy,
 * loadInProgress and initialized flags shared with the template keep draws and loads from
 * overlapping and decide whether the cache is rewritten.
 */
public class TrackFragment extends TemplateFragment {

    private View rootView;

    private MapView mapView;
    private BaiduMap baiduMap;

    private TextView playView;
    private ImageButton settingButton;
    private ImageButton snapshotButton;

    private CheckBox satelliteBox, controlBox;
    private CheckBox autoPopBox, autoMoveBox;
    private CheckBox markBox, roadBox, buildingBox, hotBox, rotateBox, overlookBox;
    private TextView loadTimeView, previousButton, nextButton, meButton;
    private UiSettings uiSettings;

    /**
     * Holds the most recent API result inside runLoad. It is reused, first for the status query
     * and then for the track query, so after the track query it no longer holds the status result.
     */
    private HttpRequest response;

    /**
     * Keyed by register number. The listeners change these JSON objects in place, adding last_x,
     * last_y, last_status, last_message and a rebuilt info text, so the next onPause caches the
     * live state.
     */
    private Map<String, JSONObject> terminalData = new HashMap<>();
    /**
     * Server order of the terminals. currentIndex points into this list, and the position of each
     * id also picks its color and icon.
     */
    private List<String> terminalIds = new ArrayList<>();
    /**
     * The three overlay maps below are keyed by register number. drawTerminalMarker fills them,
     * and each listener removes a terminal's entries before redrawing it, so every terminal keeps
     * one label and one marker.
     */
    private Map<String, Overlay> terminalTextOverlays = new HashMap<>();
    private Map<String, Overlay> terminalMarkers = new HashMap<>();
    private Map<String, LatLng> terminalLatLngs  = new HashMap<>();
    /**
     * Per-terminal list of track rows, read by drawTerminalTrack. Live location updates add to its
     * end and keep it at no more than Settings.trackMax rows.
     */
    private Map<String, List<JSONObject>> terminalTracks =  new HashMap<>();

    /**
     * Cache tables that onPause rewrites after a successful load. runLoad reads them as its
     * offline fallback.
     */
    private TerminalTable terminalTable = new TerminalTable();
    private TerminalLocationTable terminalTrackTable = new TerminalLocationTable();

    /**
     * Each socket field is set when runLoad creates the socket and is nulled on close, failure or
     * pause.
     */
    private WebSocket locationSocket = null, statusSocket = null, messageSocket = null;
    /**
     * previousLatLng holds the device position drawn before localLatLng, so drawLocationLine can
     * join the two. Both are already in map coordinates.
     */
    private LatLng previousLatLng, localLatLng;
    private Overlay localTextOverlay, localMarker;

    /**
     * The device's own stored fixes, read by drawHistoryTrack.
     */
    private LocalLocationTable trackTable = new LocalLocationTable();
    /**
     * Time of the local fix last drawn. drawLocalLocation skips a fix with the same time, and -1
     * lets the first fix after a reset through.
     */
    private long lastLocalTime = -1L;

    /**
     * Set only while local monitoring is on. onPause unregisters it and sets it back to null, so
     * each resume registers a fresh receiver.
     */
    private DataReceiver dataReceiver = null;
    /**
     * runLoad rebuilds both maps on every load, giving each register number a color and icon. They
     * stay null until the first runLoad.
     */
    private Map<String, Integer> terminalColors;
    private Map<String, BitmapDescriptor> terminalIcons;
    /**
     * -1 stands for the device's own position and 0 or more for an index into terminalIds. The
     * start value of -99 makes moveCenterToTerminal do nothing until a real target is chosen.
     */
    private int currentIndex = -99;

    /**
     * Timestamps of zero or less are ignored. Exceptions are swallowed, for example the
     * IllegalStateException that getString throws once the fragment has been detached.
     */
    private void showLastDataTime(long timestamp){
        if(timestamp > 0) {
            try {
                loadTimeView.setText(getString(R.string.last_data) + DateUtils.formatDateTime( new Date(timestamp) ));
            }
            catch (Exception e) {}
        }
    }

    /**
     * Hides any open popup first, so at most one is shown at a time. It shows a popup only when
     * the marker's extra bundle carries a non-empty "info" string. The returned flag doubles as
     * the marker-click result: true consumes the click, false leaves the map's default handling.
     */
    private boolean showMarkerInfo(Marker marker){
        boolean shown = false;
        baiduMap.hideInfoWindow();

        if(marker.getExtraInfo() != null){
            String info = marker.getExtraInfo().getString("info");
            if(info != null && !info.isEmpty()){
                TextView text = new TextView(getContext());
                text.setBackgroundColor(Color.WHITE);
                text.setPadding(10,10,10,10);
                text.setTextColor(Color.BLACK);
                text.setText(info);
                text.setTextSize(10);
                LatLng point = marker.getPosition();

                // The -47 is the popup's vertical pixel offset, which lifts it above the marker's
                // anchor point.
                InfoWindow window = new InfoWindow(text, point, -47);
                // Tapping the popup itself closes it.
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        baiduMap.hideInfoWindow();
                    }
                });
                baiduMap.showInfoWindow(window);
                shown = true;
            }
        }

        return shown;
    }

    /**
     * Toggles every map-option box, but not controlBox itself, so the user can always bring the
     * options back.
     */
    private void setControlsVisible(boolean visible){
        int visibility = visible ? View.VISIBLE : View.GONE;
        satelliteBox.setVisibility(visibility);
        markBox.setVisibility(visibility);
        roadBox.setVisibility(visibility);
        buildingBox.setVisibility(visibility);
        hotBox.setVisibility(visibility);
        rotateBox.setVisibility(visibility);
        overlookBox.setVisibility(visibility);
        autoPopBox.setVisibility(visibility);
        autoMoveBox.setVisibility(visibility);
    }

    /**
     * With save true the current time is stored under "LastTrackTime" and shown. With save false
     * the stored value is read and shown instead, and the fresh timestamp is discarded.
     */
    private void syncLastTrackTime(boolean save){
        long value = new Date().getTime();
        if(save)
            AppAttributeTable.saveLong(getContext(), "LastTrackTime", value);
        else
            value = AppAttributeTable.getLong(getContext(), "LastTrackTime");
        showLastDataTime(value);
    }

    /**
     * Finds every view and wires its listener. Each option box is first set from its Settings
     * field and applied to the map. Its listener applies the new state, copies it to Settings and
     * saves it in AppAttributeTable under a fixed key, so the choice survives a restart.
     */
    private void initViews(){
        mapView = rootView.findViewById(R.id.track_map_view);
        mapView.showZoomControls(true);
        mapView.removeViewAt(1);
        mapView.showScaleControl(true);
        baiduMap = mapView.getMap();
        uiSettings = baiduMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        // Starting zoom level 15. Later centering only pans and keeps the zoom the user chose.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15f));

        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return showMarkerInfo(marker);
            }
        });
        // A tap on empty map closes the popup. POI taps return false, so the map's own POI
        // handling still runs.
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                baiduMap.hideInfoWindow();
            }
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        settingButton = rootView.findViewById(R.id.track_button_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), TrackSettingActivity.class);
                // Request code 300 is only logged by onActivityResult. Changed settings take
                // effect through the resetAndReload on the next onResume.
                startActivityForResult(intent, 300);
            }
        });
        playView = rootView.findViewById(R.id.track_play);
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), TrackPlayActivity.class);
                startActivity(intent);
            }
        });
        snapshotButton = rootView.findViewById(R.id.track_button_snapshot);
        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSnapshot();
            }
        });
        // The snapshot button starts hidden, so saveSnapshot runs only if the button is made
        // visible.
        snapshotButton.setVisibility(View.GONE);

        meButton = rootView.findViewById(R.id.track_me);
        meButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToLocalLocation();
            }
        });
        previousButton = rootView.findViewById(R.id.track_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousTerminal();
            }
        });
        nextButton = rootView.findViewById(R.id.track_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextTerminal();
            }
        });
        // The navigation buttons stay hidden until finishSetup knows whether any terminals or a
        // device position exist.
        meButton.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        satelliteBox = rootView.findViewById(R.id.track_satelite);
        satelliteBox.setChecked(Settings.trackSatellite);
        if(Settings.trackSatellite)
            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        else
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        satelliteBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(satelliteBox.isChecked())
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                else
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

                Settings.trackSatellite = satelliteBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "TrackSatellite", satelliteBox.isChecked());
            }
        });
        autoPopBox = rootView.findViewById(R.id.track_auto_pop);
        autoPopBox.setChecked(Settings.mapAutoPop);
        autoPopBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.mapAutoPop = autoPopBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "MapPopInfo", autoPopBox.isChecked());
                if(!Settings.mapAutoPop) baiduMap.hideInfoWindow();
            }
        });
        // Besides saving the flag, the listener recomputes the navigation buttons with the same
        // rule as finishSetup: previous and next when terminals exist, me when the device position
        // is known.
        autoMoveBox = rootView.findViewById(R.id.track_auto_move);
        autoMoveBox.setChecked(Settings.mapAutoMove);
        autoMoveBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.mapAutoMove = autoMoveBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "MapAutoMove", autoMoveBox.isChecked());
                meButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                if(terminalIds != null && terminalIds.size() > 0) {
                    previousButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
                if(localLatLng != null){
                    meButton.setVisibility(View.VISIBLE);
                }
            }
        });
        markBox = rootView.findViewById(R.id.track_mark);
        markBox.setChecked(Settings.trackMark);
        baiduMap.showMapPoi(Settings.trackMark);
        markBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.showMapPoi(markBox.isChecked());
                Settings.trackMark = markBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "TrackMark", markBox.isChecked());
            }
        });
        roadBox = rootView.findViewById(R.id.track_road);
        roadBox.setChecked(Settings.trackRoad);
        baiduMap.setTrafficEnabled(Settings.trackRoad);
        roadBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.setTrafficEnabled(roadBox.isChecked());
                Settings.trackRoad = roadBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "TrackRoad", roadBox.isChecked());
            }
        });
        buildingBox = rootView.findViewById(R.id.track_3d);
        buildingBox.setChecked(Settings.track3d);
        baiduMap.setBuildingsEnabled(Settings.track3d);
        buildingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.setBuildingsEnabled(buildingBox.isChecked());
                Settings.track3d = buildingBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "Track3d", buildingBox.isChecked());
            }
        });
        hotBox = rootView.findViewById(R.id.track_hot);
        hotBox.setChecked(Settings.trackHot);
        baiduMap.setBaiduHeatMapEnabled(Settings.trackHot);
        hotBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.setBaiduHeatMapEnabled(hotBox.isChecked());
                Settings.trackHot = hotBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "TrackHot", hotBox.isChecked());
            }
        });
        rotateBox = rootView.findViewById(R.id.track_rotate);
        rotateBox.setChecked(Settings.trackRotate);
        uiSettings.setRotateGesturesEnabled(Settings.trackRotate);
        rotateBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSettings.setRotateGesturesEnabled(rotateBox.isChecked());
                Settings.trackRotate = rotateBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "TrackRotate", rotateBox.isChecked());
            }
        });
        overlookBox = rootView.findViewById(R.id.track_overlook);
        overlookBox.setChecked(Settings.trackOverlook);
        uiSettings.setOverlookingGesturesEnabled(Settings.trackOverlook);
        overlookBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSettings.setOverlookingGesturesEnabled(overlookBox.isChecked());
                Settings.trackOverlook = overlookBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "TrackOverlook", overlookBox.isChecked());
            }
        });
        // setControlsVisible is applied once here with the stored value, so the option boxes open
        // in their last shown or hidden state.
        controlBox = rootView.findViewById(R.id.track_control);
        controlBox.setChecked(Settings.trackControl);
        setControlsVisible(Settings.trackControl);
        controlBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsVisible(controlBox.isChecked());
                Settings.trackControl = controlBox.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "TrackControl", controlBox.isChecked());
            }
        });
        loadTimeView = rootView.findViewById(R.id.track_load_time);
        loadTimeView.setTextColor(Color.BLUE);
    }

    /**
     * Runs on every onResume. The flags are cleared so that a load or draw cut short by a pause
     * cannot block this one. baiduMap.clear() removes every overlay, so all overlay maps and
     * position fields are replaced too; otherwise they would point at objects no longer on the
     * map.
     */
    private void resetAndReload(){
        showProgress(true);
        busy = false;
        loadInProgress = false;
        baiduMap.clear();
        lastLocalTime = -1L;
        localLatLng = null;
        terminalData = new HashMap<>();
        terminalIds = new ArrayList<>();
        terminalTracks =  new HashMap<>();
        terminalTextOverlays = new HashMap<>();
        terminalMarkers = new HashMap<>();
        terminalLatLngs  = new HashMap<>();
        localLatLng = null;
        previousLatLng = null;
        // The device overlays are drawn before any terminal load starts. With lastLocalTime reset
        // to -1, drawLocalLocation draws the last known fix again unless that fix's time is itself
        // -1.
        if(Settings.monitorLocalLocation) {
            drawLocalLocation();
            drawHistoryTrack();

            dataReceiver = new DataReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ServiceActions.actionStopped);
            intentFilter.addAction(ServiceActions.actionNew);
            // Registered on the activity, paired with the unregister in onPause.
            getActivity().registerReceiver(dataReceiver, intentFilter);
        }
        // In local mode no terminal load runs. The terminal lists were just
        // emptied, so only the local position can be shown.
        if(Settings.localMode)
            finishSetup();
        else
            startTrackLoad();
    }

    /**
     * Final step of every reload path, reached directly in local mode, from startTrackLoad with no
     * selected terminals, and from showLoadResult. With neither a device position nor a terminal
     * it shows the no-data toast; otherwise it shows the navigation buttons and centers the map
     * after a delay.
     */
    private void finishSetup(){
        Log.d("TrackFragment", "finalSetting");
        if(localLatLng == null && (terminalIds == null || terminalIds.isEmpty())){
            Log.d("onResume", "no_data");
            Toast.makeText(getContext(), R.string.no_data, Toast.LENGTH_LONG).show();
            showProgress(false);
        }
        else {
            meButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            if(terminalIds != null && ! terminalIds.isEmpty()) {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            if(localLatLng != null){
                meButton.setVisibility(View.VISIBLE);
            }

            TimerTask task = new TimerTask() {
                public void run() {
                    // The Timer fires on a background thread, so the map and views are touched on
                    // the UI thread.
                    // The fragment may have been detached within the 500 ms; then there is
                    // nothing to center.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if(localLatLng != null) {
                                    Log.d("TrackFragment", "localLocation is not null");
                                    moveToLocalLocation();
                                }
                                else if(terminalIds != null && ! terminalIds.isEmpty()){
                                    // With no device position the first terminal becomes the
                                    // target. Index 0 maps to terminalIds.get(0).
                                    currentIndex = 0;
                                    moveCenterToTerminal();
                                }
                                showProgress(false);
                            }
                        });
                    }
                    }
                };

            // A new one-shot Timer is made on each call and fires once after 500 ms. The delay
            // gives the overlays and map time to settle before the pan.
            Timer timer = new Timer();
            timer.schedule(task, 500L);
        }
    }

    /**
     * Steps backward and wraps. With 3 terminals the index goes 2 → 1 → 0 → 2. From -1 (the
     * device) or an index past the end of a shrunken list it jumps to 0.
     */
    private void showPreviousTerminal(){
        if(terminalIds != null && !terminalIds.isEmpty()){
            if (currentIndex < 0 || currentIndex > terminalIds.size() - 1)
                currentIndex = 0;
            else if (currentIndex == 0)
                currentIndex = terminalIds.size() - 1;
            else
                currentIndex -= 1;

            moveCenterToTerminal();
        }
    }

    /**
     * Steps forward and wraps. With 3 terminals the index goes 0 → 1 → 2 → 0. From -1 (the device)
     * it starts at 0.
     */
    private void showNextTerminal(){
        if(terminalIds != null && !terminalIds.isEmpty()){
            if (currentIndex < 0 || currentIndex >= terminalIds.size() - 1)
                currentIndex = 0;
            else
                currentIndex += 1;

            moveCenterToTerminal();
        }
    }

    /**
     * Does nothing until a device position exists; otherwise it sets currentIndex to -1 and pans
     * there.
     */
    private void moveToLocalLocation(){
        if(localLatLng != null) {
            currentIndex = -1;
            moveCenterToTerminal();
        }
    }

    /**
     * Pans to the target chosen by currentIndex and, when auto-popup is on, opens that marker's
     * popup. It returns early for the unset value below -1 and for an index beyond the current
     * terminal list. A terminal whose last position was zero has no entry in terminalLatLngs and
     * is skipped.
     */
    private void moveCenterToTerminal(){
        Log.d("moveCenter", "" + currentIndex);
        if(currentIndex < -1) return;
        if(currentIndex == -1) { // 定位中心
            if(localLatLng != null) {
                MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(localLatLng);
                baiduMap.animateMapStatus(center);
                if(Settings.mapAutoPop)
                    showMarkerInfo((Marker)localMarker);
            }
        }
        else {
            if(terminalIds != null && !terminalIds.isEmpty()){
                if(currentIndex > terminalIds.size() - 1) return;
                LatLng mapCenter = terminalLatLngs.get(terminalIds.get(currentIndex));
                if (mapCenter != null) {
                    MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(mapCenter);
                    baiduMap.animateMapStatus(center);
                    if(Settings.mapAutoPop)
                        showMarkerInfo((Marker)terminalMarkers.get(terminalIds.get(currentIndex)));
                }
            }
        }
    }

    /**
     * Copies the whole window's drawing cache into a bitmap and writes it as a PNG at quality 100
     * to "track.png" in the app's files directory, replacing any earlier snapshot. The cache is
     * switched off again right after the copy. Any exception, such as a detached fragment or an
     * I/O error, is only logged.
     */
    private void saveSnapshot(){
        try{
            View decorView = getActivity().getWindow().getDecorView();
            decorView.setDrawingCacheEnabled(true);
            decorView.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(decorView.getDrawingCache(), 0, 0,
                    decorView.getMeasuredWidth(), decorView.getMeasuredHeight());
            decorView.setDrawingCacheEnabled(false);
            decorView.destroyDrawingCache();

            if (null != bitmap){
                String sdStatus = Environment.getExternalStorageDirectory().getPath();

                String fileName = File.separator + "tmp"+ File.separator + "1.png";
                File file = new File(getContext().getFilesDir(), "track.png");
                FileOutputStream stream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
                Log.d("TrackFragment", file.getAbsolutePath() + " saved.");
                Toast.makeText(getContext(), file.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e){
            Log.d("TrackFragment", e.toString());
        }
    }

    /**
     * loadInProgress stops a second LoadTask from starting while one is running. With no selected
     * terminals nothing is fetched and finishSetup runs at once.
     */
    private void startTrackLoad(){
        if(!loadInProgress) {
            if (Settings.selectedTerminalNames != null && Settings.selectedTerminalNames.size() != 0) {
                loadTask = new LoadTask();
                loadTask.execute();
            } else {
                finishSetup();
            }
        }
    }

    /**
     * Sends the heartbeat text to each socket that is currently set. All three sends share one
     * try, so an exception in one skips the sends after it.
     */
    private void sendHeartbeat(){
        try {
            if (locationSocket != null) locationSocket.send(SocketUrls.heartbeatMessage);
            if (statusSocket != null) statusSocket.send(SocketUrls.heartbeatMessage);
            if (messageSocket != null) messageSocket.send(SocketUrls.heartbeatMessage);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels the heartbeat first and drops the handler, so the next successful showLoadResult
     * creates a new handler and schedules again.
     */
    private void closeSockets(){
        try {
            if (pendingTask != null)
                handler.removeCallbacks(pendingTask);
            pendingTask = null;
            handler = null;

            // 1000 is the WebSocket normal-closure code. The fields are nulled so the next
            // runLoad opens fresh sockets.
            if (locationSocket != null) locationSocket.close(1000, null);
            locationSocket = null;
            if (statusSocket != null) statusSocket.close(1000, null);
            statusSocket = null;
            if (messageSocket != null) messageSocket.close(1000, null);
            messageSocket = null;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Joins one terminal's stored rows into a polyline in the terminal's color. Only rows whose
     * "terminal" matches are used. Rows at (0,0) and rows that repeat the point before them are
     * skipped. Each row is converted to map coordinates unless is_baidu is true. A row whose x or
     * y is not a Double fails the cast and is skipped by the catch. The result is null when no
     * list exists or fewer than two points remain.
     */
    protected Polyline drawTerminalTrack(String terminal){
        Polyline polyline = null;
        List<JSONObject> array = terminalTracks.get(terminal);
        if(array == null)
            return null;

        List<LatLng> track = new ArrayList<>();
        // 9999 lies outside any latitude or longitude, so the first real point never matches it as
        // a repeat. Example: rows A, A, (0,0), B give the points A and B, enough for a line.
        Double preLatitude = 9999.0d;
        Double preLongitude = 9999.0d;
        for (int i = 0; i < array.size(); i++) {
            try {
                JSONObject object = array.get(i);
                if (object.has("x") && object.has("y") && object.has("terminal") && terminal.equals(object.get("terminal"))) {
                    Double longitude = (Double) object.get("x");
                    Double latitude = (Double) object.get("y");

                    if ((longitude == 0 && latitude == 0) || (longitude.equals(preLongitude) && latitude.equals(preLatitude))) {
                        continue;
                    } else {
                        boolean isBaiduCoord = false;
                        try {
                            isBaiduCoord = object.getBoolean("is_baidu");
                        } catch (Exception ee) {}
                        if (isBaiduCoord) {
                            // LatLng takes latitude first, while rows store longitude in x and
                            // latitude in y.
                            track.add(new LatLng(latitude, longitude));
                        } else {
                            track.add(CoordinateUtils.gpsToBaidu(longitude, latitude));
                        }

                        preLatitude = latitude;
                        preLongitude = longitude;
                    }
                }
            }
            catch (Exception e) {}
        }
        if(track.size() < 2) return null;

        PolylineOptions option = new PolylineOptions()
                .width(5).points(track).color(terminalColors.get(terminal));
        polyline = (Polyline)baiduMap.addOverlay(option);

        return polyline;
    }

    /**
     * Draws one two-point segment from the previous row to the new one in the given color. Each
     * end is converted on its own is_baidu flag. It returns null when either row is missing, when
     * either end is (0,0), when the two points are the same, or on any exception such as a missing
     * key.
     */
    protected Polyline drawTrackSegment(JSONObject next, JSONObject pre, int color){
        Polyline polyline = null;
        try {
            if(pre == null || next == null) return null;

            Double preLongitude = (Double)pre.get("x");
            Double preLatitude = (Double)pre.get("y");
            if (preLongitude == 0 && preLatitude == 0) return null;

            Double longitude = (Double)next.get("x");
            Double latitude = (Double)next.get("y");
            if ((longitude == 0 && latitude == 0) || (longitude.equals(preLongitude) && latitude.equals(preLatitude))) return null;

            List<LatLng> track = new ArrayList<>();
            boolean isBaiduCoord = false;
            try {
                isBaiduCoord = pre.getBoolean("is_baidu");
            } catch (Exception ee) {}
            if (isBaiduCoord) {
                track.add(new LatLng(preLatitude, preLongitude));
            } else {
                track.add(CoordinateUtils.gpsToBaidu(preLongitude, preLatitude));
            }

            isBaiduCoord = false;
            try {
                isBaiduCoord = next.getBoolean("is_baidu");
            } catch (Exception ee) {}
            if (isBaiduCoord) {
                track.add(new LatLng(latitude, longitude));
            } else {
                track.add(CoordinateUtils.gpsToBaidu(longitude, latitude));
            }

            PolylineOptions option = new PolylineOptions()
                    .width(5).points(track).color(color);
            polyline = (Polyline)baiduMap.addOverlay(option);
        }
        catch (Exception e) {}

        return polyline;
    }

    /**
     * Adds a text label and a marker for the terminal's last position, records both overlays and
     * the point in the three maps keyed by its register number, and puts the "info" text on the
     * marker for showMarkerInfo. last_x and last_y are always passed through gpsToBaidu. A zero in
     * either coordinate returns null and draws nothing.
     */
    protected LatLng drawTerminalMarker(JSONObject object){
        LatLng locationPoint = null;
        if(object != null){
            if(object.has("last_x") && object.has("last_x")){
                try {
                    String terminal = object.getString("register_number");
                    Double longitude = (Double) object.get("last_x");
                    Double latitude = (Double) object.get("last_y");
                    if(longitude == 0 || latitude == 0) return null;

                    locationPoint = CoordinateUtils.gpsToBaidu(longitude, latitude);
                    TextOptions textOption = new TextOptions()
                            .fontSize(36)
                            .fontColor(terminalColors.get(terminal))
                            .text(terminal)
                            .position(locationPoint);
                    Overlay terminalText = baiduMap.addOverlay(textOption);
                    terminalTextOverlays.put(terminal, terminalText);

                    MarkerOptions markerOption = new MarkerOptions()
                            .position(locationPoint)
                            .icon(terminalIcons.get(terminal));
                    Overlay markerOverlay = baiduMap.addOverlay(markerOption);
                    terminalMarkers.put(terminal, markerOverlay);
                    Bundle bundle = new Bundle();
                    bundle.putString("info", object.getString("info"));
                    ((Marker)markerOverlay).setExtraInfo(bundle);
                    terminalLatLngs.put(terminal, locationPoint);
                }
                catch (Exception e){
                    Log.d("DrawTerminal", e.toString());
                    locationPoint = null;
                }
            }
        }
        return locationPoint;
    }

    /**
     * On failure the toast tells an offline device apart from a server error. On success the first
     * heartbeat is scheduled only when no handler exists, so repeated loads do not stack timers.
     */
    @Override
    protected void showLoadResult(Boolean result){
        if(!result){
            if(!DeviceUtils.isNetworkAvailable(getContext()))
                Toast.makeText(getContext(), R.string.network_unavaliable, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), R.string.server_unavalibale, Toast.LENGTH_LONG).show();
        }
        else{
            if(handler == null) {
                handler = new Handler();
                // Fires every 300000 ms (5 minutes) and schedules itself again only while
                // locationSocket is set. Once the location socket is gone the chain stops until
                // closeSockets and a new successful load restart it.
                pendingTask = new Runnable() {
                    public void run() {
                        if(locationSocket != null) {
                            sendHeartbeat();
                            handler.postDelayed(this, 300000L);
                        }
                    }
                };
                handler.postDelayed(pendingTask, 300000L);
            }
        }

        // Runs on failure too, drawing whatever runLoad gathered, such as terminals and tracks
        // read from the local tables.
        drawAllTracks();
        // Clearing loadInProgress lets the next startTrackLoad run a new LoadTask.
        loadInProgress = false;
        finishSetup();
        showProgress(false);
    }

    /**
     * Runs the whole fetch. It queries the status of the selected terminals, builds terminalData,
     * colors and icons, then queries tracks for those ids and groups the rows per terminal, and
     * finally opens any missing sockets. If the status query fails or the device is offline, it
     * reads the cached tables instead. The return value is initialized, and any exception gives
     * false.
     */
    @Override
    protected boolean runLoad(){
        loadInProgress = true;

        try {
            terminalData = new HashMap<>();
            terminalIds = new ArrayList<>();
            terminalTracks = new HashMap<>();
            terminalColors = new HashMap<>();
            terminalIcons = new HashMap<>();

            response = null;
            // Offline, response stays null, so initialized is false and the cached-table branch
            // below runs.
            if (DeviceUtils.isNetworkAvailable(getContext()))
                response = MonitorApi.getMonitorStatus(new HttpRequest(), ParseUtils.joinStrings(Settings.selectedTerminalNames), "TrackFragment");

            // initialized also decides whether onPause rewrites the cached tables.
            initialized = response != null && response.isSuccess();
            if(initialized && response.getResult() != null) {
                JSONArray array = (JSONArray) response.getResult();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject terminal = array.getJSONObject(i);
                        String registerNumber = terminal.getString("register_number");
                        terminalIds.add(registerNumber);
                        // The info text is built once here and rebuilt by each listener whenever
                        // the object changes.
                        terminal.put("info", TextFormatter.getTerminalInformation(getContext(), terminal));
                        if (terminal.has("last_status"))
                            terminal.put("terminal_status", terminal.getJSONObject("last_status").getString("status_type"));

                        terminalData.put(registerNumber, terminal);

                        // Colors and icons cycle by position. Example: with 4 colors, the terminal
                        // at index 5 gets entry 5 % 4 = 1.
                        terminalColors.put(registerNumber, MapResources.trackColors.get(i % MapResources.trackColors.size()));
                        terminalIcons.put(registerNumber, MapResources.trackMarkers.get(i % MapResources.trackColors.size()));
                    }
                }

                if (!terminalIds.isEmpty()) {
                    String monitoringTerminals = ParseUtils.joinStrings(terminalIds);
                    Log.d("requestDataActions", "reading locations");
                    // Each time mode selects different query arguments: "Last" passes
                    // Settings.trackLast, "After" passes the parsed Settings.trackAfter date, and
                    // "NoLimit" passes neither. All three pass the trackMax cap.
                    switch (Settings.trackTimeType) {
                        case "Last":
                            response = TrackApi.queryTrack(new HttpRequest(), monitoringTerminals, Settings.trackMax, null, Settings.trackLast, "TrackFragment");
                            break;
                        case "After":
                            response = TrackApi.queryTrack(new HttpRequest(), monitoringTerminals, Settings.trackMax, DateUtils.parseDateTime(Settings.trackAfter), -1, "TrackFragment");
                            break;
                        case "NoLimit":
                            response = TrackApi.queryTrack(new HttpRequest(), monitoringTerminals, Settings.trackMax, null, -1, "TrackFragment");
                            break;
                    }

                    // If the track query fails, initialized turns false, so onPause will not
                    // replace the cache. The local-table fallback does not run either, since it
                    // only follows a failed status query. The sockets below are still opened.
                    initialized = response != null && response.isSuccess();
                    if (initialized && response.getResult() != null) {
                        array = (JSONArray) response.getResult();
                        if (array != null && array.length() > 0) {
                            // Scans the whole result once per terminal. Inserting at index 0
                            // reverses the server order within each terminal: rows r1, r2, r3
                            // become r3, r2, r1. Live updates then add new fixes at the end of the
                            // list. Terminals with no rows get no entry.
                            for (String terminal : terminalIds) {
                                List<JSONObject> objects = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    if (terminal.equals(object.get("terminal")))
                                        objects.add(0, object);
                                }
                                if (!objects.isEmpty())
                                    terminalTracks.put(terminal, objects);
                            }
                        }
                    }
                }

                // Each socket is created only when its field is null, and its field is set as soon
                // as it is created. A reload while a socket connects or is open therefore does not
                // start a second one, and a pause closes it either way.
                if (locationSocket == null) {
                    Request request = new Request.Builder()
                            .url(SocketUrls.terminalLocationSocketUrl() + "&op=TrackFragment")
                            .build();

                    OkHttpClient client = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS).build();
                    locationSocket = client.newWebSocket(request, new TrackFragment.TerminalLocationListener());
                    // shutdown() still lets the already-queued connect call run but refuses new
                    // calls, so this client's dispatcher threads end once idle. Each client here
                    // serves only its one socket.
                    client.dispatcher().executorService().shutdown();
                }

                if (statusSocket == null) {
                    Request request = new Request.Builder()
                            .url(SocketUrls.terminalStatusSocketUrl() + "&op=TrackFragment")
                            .build();

                    OkHttpClient client = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS).build();
                    statusSocket = client.newWebSocket(request, new TrackFragment.TerminalStatusListener());
                    client.dispatcher().executorService().shutdown();
                }

                if (messageSocket == null) {
                    Request request = new Request.Builder()
                            .url(SocketUrls.userBdMessageNewForMessageSocketUrl() + "&op=TrackFragment")
                            .build();

                    OkHttpClient client = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS).build();
                    messageSocket = client.newWebSocket(request, new TrackFragment.TerminalMessageListener());
                    client.dispatcher().executorService().shutdown();
                }
            }
            else if(!initialized){
                // Offline fallback: terminals and tracks come from the tables that onPause wrote
                // after the last successful load.
                List<JSONObject> records = BaseTable.queryList(getContext(), terminalTable, " WHERE register_number IN ( " + ParseUtils.joinQuoted(Settings.selectedTerminalNames) + " ) ");
                if(records != null && !records.isEmpty()){
                    for(int i = 0; i < records.size(); i++) {
                        try {
                            JSONObject object = records.get(i);
                            String registerNumber = object.getString("register_number");
                            terminalIds.add(registerNumber);
                            terminalData.put(registerNumber, object);
                            terminalColors.put(registerNumber, MapResources.trackColors.get(i % MapResources.trackColors.size()));
                            terminalIcons.put(registerNumber, MapResources.trackMarkers.get(i % MapResources.trackColors.size()));
                            // The single quote is doubled for the SQL literal: an id A'1 becomes
                            // 'A''1'. Each terminal reads at most trackMax rows.
                            List<JSONObject> array = BaseTable.queryList(getContext(), terminalTrackTable, " WHERE terminal = '" + registerNumber.replace("'", "''") + "'  LIMIT " + Settings.trackMax);
                            if(array != null)
                                Log.d(registerNumber, array.size() + "");
                            // A null result is stored as is, and drawTerminalTrack then returns
                            // null for that terminal.
                            terminalTracks.put(registerNumber, array);
                        }
                        catch (Exception e){
                            Log.d("requestDataActions", e.toString());
                        }
                    }
                }
            }

            // The fallback branch leaves initialized false, so showLoadResult shows the failure
            // toast even when cached data is drawn.
            return initialized;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws the last device fix held in Settings and returns true only when a new marker was
     * placed. Coordinates above 1000 lie outside any latitude or longitude and are rejected, as
     * are a fix with the same time as the last one drawn and a fix equal to the current position.
     * Any exception is logged and gives false.
     */
    protected boolean drawLocalLocation(){
        try {
            Double x = Settings.lastLocalLocationX;
            Double y = Settings.lastLocalLocationY;
            long time = Settings.lastLocalLocationTime;
            if ((x > 1000.0 || y > 1000.0) || time == lastLocalTime || (localLatLng != null && (x == localLatLng.longitude && y == localLatLng.latitude)))
                return false;

            // The old position is kept before replacing it, so drawLocationLine can join the old
            // and new points.
            previousLatLng = localLatLng;
            lastLocalTime = time;
            // "bd09ll" coordinates are already in the map's system; any other datum is converted
            // from GPS.
            if("bd09ll".equals(Settings.localLocationCoordinate))
                localLatLng = new LatLng(y, x);
            else
                localLatLng = CoordinateUtils.gpsToBaidu(x, y);

            Log.d("DrawLocalLocation", Settings.localLocationCoordinate);

            // The old label and marker are removed so only one device marker exists at a time.
            if (localTextOverlay != null) localTextOverlay.remove();
            if (localMarker != null) localMarker.remove();

            int color = MapResources.localColor;
            BitmapDescriptor markerIcon = MapResources.myLocationMarker;
            TextOptions textOption = new TextOptions()
                    .fontSize(36)
                    .fontColor(color)
                    .text(getString(R.string.current_device))
                    .position(localLatLng);
            localTextOverlay = baiduMap.addOverlay(textOption);

            MarkerOptions markerOption = new MarkerOptions()
                    .position(localLatLng)
                    .icon(markerIcon);
            localMarker = baiduMap.addOverlay(markerOption);

            Bundle bundle = new Bundle();
            String info = getString(R.string.last_location) + ": " + x + ", " + y + "\n";
            info += getString(R.string.last_location_time) + ": " + DateUtils.formatTimestamp(Settings.lastLocalLocationTime) + "\n";
            info += getString(R.string.coordinate) + ": " + Settings.localLocationCoordinate;
            bundle.putString("info", info);
            ((Marker)localMarker).setExtraInfo(bundle);

            // A device fix does not update the stored track time; the time from the last terminal
            // update or successful load is shown again.
            syncLastTrackTime(false);
            return true;
        }
        catch (Exception e){
            Log.d("DrawLocalLocation", e.toString());
        }

        return false;
    }

    /**
     * Draws the device's stored fixes as one polyline in the local color and returns it, or null
     * when fewer than two distinct points remain. The WHERE clause follows the same time mode as
     * the terminal query, and the row cap is always added.
     */
    protected Polyline drawHistoryTrack(){
        Polyline polyline = null;
        String condition = "";
        switch (Settings.trackTimeType){
            case "Last":
                // trackLast is taken as minutes. Example: with trackLast 30 the cutoff is now
                // minus 30 × 60 × 1000 = 1,800,000 ms.
                condition += " WHERE record_time >= " + ((new Date()).getTime() - Settings.trackLast * 1000L * 60);
                break;
            case "After":
                condition += " WHERE record_time >= " + DateUtils.parseDateTime(Settings.trackAfter).getTime();
                break;
            case "NoLimit":
                condition = "";
                break;
        }
        // DESC with LIMIT keeps the newest trackMax rows. The loop below reads them from the end,
        // so points run from oldest to newest.
        condition += " ORDER BY record_time DESC LIMIT " + Settings.trackMax;

        List<JSONObject> array = BaseTable.queryList(getContext(), trackTable, condition);

        if(array == null || array.isEmpty())
            return null;

        int max = array.size();

        List<LatLng> track = new ArrayList<>();
        Double preLongitude = 9999.0d;
        Double preLatitude = 9999.0d;
        for(int i=0; i<max; i++) {
            try {
                // Index max - i - 1 walks the descending list backward. With 3 rows it reads rows
                // 2, 1, 0.
                JSONObject object = array.get(max - i - 1);

                Double longitude = (Double) object.get("x");
                Double latitude = (Double) object.get("y");
                if ((longitude == 0 && latitude == 0) || (longitude.equals(preLongitude) && latitude.equals(preLatitude)))
                    continue;

                // Local rows name their datum in "coordinate": "bd09ll" is already in the map's
                // system, anything else is treated as GPS and converted.
                boolean isBaiduCoord = "bd09ll".equals(object.optString("coordinate"));

                if (isBaiduCoord) {
                    track.add(new LatLng(latitude, longitude));
                } else {
                    track.add(CoordinateUtils.gpsToBaidu(longitude, latitude));
                }

                preLatitude = latitude;
                preLongitude = longitude;
            }
            catch (Exception e){}
        }
        if(track.size() < 2) return null;

        PolylineOptions option = new PolylineOptions()
                .width(5).points(track).color(MapResources.localColor);
        polyline = (Polyline)baiduMap.addOverlay(option);

        return polyline;
    }

    /**
     * Adds a single segment from previousLatLng to localLatLng. It is called after each new device
     * fix, so the segments build up into a live trail. Both points are already in map coordinates,
     * so no conversion is done. It returns null when either point is missing, when either is at
     * (0,0), or when they are equal.
     */
    protected Polyline drawLocationLine(){
        Polyline polyline = null;
        try {
            if(localLatLng == null || previousLatLng == null) return null;

            Double preLongitude = previousLatLng.longitude;
            Double preLatitude = previousLatLng.latitude;
            if (preLongitude == 0 && preLatitude == 0) return null;

            Double longitude = localLatLng.longitude;
            Double latitude = localLatLng.latitude;
            if ((longitude == 0 && latitude == 0) || (longitude.equals(preLongitude) && latitude.equals(preLatitude))) return null;

            List<LatLng> track = new ArrayList<>();
            track.add(previousLatLng);
            track.add(localLatLng);

            PolylineOptions option = new PolylineOptions()
                    .width(5).points(track).color(MapResources.localColor);
            polyline = (Polyline)baiduMap.addOverlay(option);
        }
        catch (Exception e) {}

        return polyline;
    }

    /**
     * The busy flag keeps this from running twice at once. The overlay maps are replaced because
     * drawTerminalMarker refills them. Each terminal's track is drawn before its marker, so the
     * marker sits on top of the line.
     */
    protected void drawAllTracks(){
        if(!busy) {
            Log.d("drawTerminalsTracks", "start");
            busy = true;
            terminalTextOverlays = new HashMap<>();
            terminalMarkers = new HashMap<>();
            terminalLatLngs  = new HashMap<>();
            if(!(terminalData == null || terminalData.isEmpty())) {
                for (String item : terminalIds) {
                    drawTerminalTrack(item);
                    drawTerminalMarker(terminalData.get(item));
                }
                // After a successful load the current time is stored and shown. Otherwise the
                // time stored by the last successful load or update is shown.
                syncLastTrackTime(initialized);
            }

            busy = false;
            Log.d("drawTerminalsTracks", "end");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("requestCode:" + requestCode, "resultCode:" + resultCode);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Settings.selectedTab = 2;

        // Must run before runLoad, which reads MapResources.trackMarkers.
        rootView = inflater.inflate(R.layout.fragment_track, container, false);
        // Must run before runLoad, which reads MapResources.trackMarkers.
        MapResources.initTrackMarkers(getContext());

        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards the destroy call to the MapView, as the Baidu map view needs the host's
        // lifecycle calls passed on. The same is done in onPause and onResume.
        if(mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup)rootView.getParent()).removeView(rootView);
    }

    /**
     * Undoes what resetAndReload and runLoad set up: map pause, sockets and heartbeat, the
     * broadcast receiver and the busy flags. It then saves the cache.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(mapView != null)
            mapView.onPause();

        closeSockets();

        if(dataReceiver != null)
            getActivity().unregisterReceiver(dataReceiver);
        dataReceiver = null;
        // Clearing busy and loadInProgress lets the reload in onResume draw and load again.
        busy = false;
        loadInProgress = false;
        showProgress(false);

        // Runs only after a successful load. The tables are cleared and rewritten with the current
        // data, which the offline fallback in runLoad and TrackPlayActivity read. This is done
        // on pause, because the playback screen reads them in its onResume, before this screen
        // stops.
        if(initialized) {
            Context context = getContext();
            BaseTable.clearTable(context, terminalTable);
            BaseTable.clearTable(context, terminalTrackTable);
            Log.d("saveData", "cleared");
            BaseTable.insertMap(context, terminalTable, terminalData);
            Log.d("saveData", "terminalLocations");
            BaseTable.insertGrouped(context, terminalTrackTable, terminalTracks);
            Log.d("saveData", "saved");
        }
    }

    @Override
    public void onResume(){
        Log.d("TrackFragment", "onResume");
        super.onResume();
        // Starts at the first terminal. finishSetup still picks the device position first when one
        // exists.
        currentIndex = 0;

        // Opens LocatingActivity at most once, because locatingOpened is set right after and
        // later resumes skip it.
        if(!Settings.locatingOpened && Settings.localMode && ! ServiceHelper.isLocationServiceRunning(getContext())){
            Intent intent = new Intent();
            intent.setClass(getActivity(), LocatingActivity.class);
            startActivity(intent);
            Settings.locatingOpened = true;
        }

        if(mapView != null)
            mapView.onResume();
        // Every resume rebuilds the map from scratch, which picks up settings changed on other
        // screens.
        resetAndReload();
    }

    /**
     * Handles live position fixes. Each fix updates the terminal's JSON object, replaces its label
     * and marker, adds one track segment, caps the stored track, and then pans or opens the popup
     * according to the auto settings.
     */
    private class TerminalLocationListener extends WebSocketListener {
        /**
         * Holds the last parsed message; it is written from the socket thread.
         */
        JSONObject message;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A socket closed on pause may end after the next one is stored.
            if (locationSocket == webSocket) locationSocket = null;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            webSocket.close(1000, null);
            if (locationSocket == webSocket) locationSocket = null;
        }

        @Override
        public void onMessage(WebSocket webSocket, String data) {
            try {
                message = new JSONObject(data);
            }
            catch (Exception e){
                return;
            }
            // The posted task reads this copy, as the next message may replace the field first.
            final JSONObject message = this.message;

            // Messages that arrive after the fragment has left its activity are dropped.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String terminal = message.getString("terminal");
                            JSONObject object = terminalData.get(terminal);
                            // Fixes for terminals not in terminalData are ignored.
                            if (object != null) {
                                object.put("last_x", message.getDouble("x"));
                                object.put("last_y", message.getDouble("y"));

                                // Optional fields missing from a fix are removed, so the info text
                                // does not show the previous fix's height, speed or direction.
                                if(message.has("z"))
                                    object.put("last_z", message.getDouble("z"));
                                else
                                    object.remove("last_z");

                                if(message.has("speed"))
                                    object.put("last_speed", message.getDouble("speed"));
                                else
                                    object.remove("last_speed");

                                if(message.has("direction"))
                                    object.put("last_direction", message.getDouble("direction"));
                                else
                                    object.remove("last_direction");

                                object.put("last_location_time", message.getLong("record_time"));
                                object.put("info", TextFormatter.getTerminalInformation(getContext(), object));

                                terminalData.put(terminal, object);

                                // The old overlays must go before drawTerminalMarker adds new
                                // ones, or each update would stack another label and marker.
                                if (terminalTextOverlays.get(terminal) != null) {
                                    terminalTextOverlays.get(terminal).remove();
                                    terminalTextOverlays.remove(terminal);
                                }
                                if (terminalMarkers.get(terminal) != null) {
                                    terminalMarkers.get(terminal).remove();
                                    terminalMarkers.remove(terminal);
                                }
                                LatLng locationPoint = drawTerminalMarker(object);
                                // Stores null when the new fix has a zero coordinate, and
                                // moveCenterToTerminal then skips that terminal.
                                terminalLatLngs.put(terminal, locationPoint);

                                // The oldest rows are dropped before adding the new one, so the
                                // list never exceeds trackMax. Example: with trackMax 100 and 100
                                // rows, one is removed and the new fix makes 100 again.
                                List<JSONObject> array = terminalTracks.get(terminal);
                                if (array == null)
                                    array = new ArrayList<>();
                                else
                                    while (array.size() >= Settings.trackMax)
                                        array.remove(0);

                                // The segment joins the last stored row to the new fix, so it must
                                // be drawn before the fix is added.
                                if (!array.isEmpty())
                                    drawTrackSegment(message, array.get(array.size() - 1), terminalColors.get(terminal));
                                array.add(message);

                                terminalTracks.put(terminal, array);

                                // Auto-move pans to the updated terminal and may open its popup.
                                // Otherwise only the popup opens, if auto-popup is on.
                                if(Settings.mapAutoMove) {
                                    currentIndex = terminalIds.indexOf(terminal);
                                    moveCenterToTerminal();
                                }
                                else if(Settings.mapAutoPop)
                                    showMarkerInfo((Marker)terminalMarkers.get(terminal));

                                syncLastTrackTime(true);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject message = new JSONObject();
            try {
                message.put("SessionLanguage", "zh_CN");
                message.put("MonitoringTerminals", ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(message.toString());
            } catch (JSONException e) {
                Log.d("LocationListener", e.toString());
                webSocket.close(1003, "初始化参数错误");
                locationSocket = null;
            }
        }
    }

    /**
     * Handles status records. "new" and "updated" store the record as last_status and copy its
     * status_type. "cleared" and "deleted" remove last_status only when its dataid matches, so
     * deleting an older record keeps the current one. Any other updateType returns before the
     * redraw.
     */
    private class TerminalStatusListener extends WebSocketListener {
        JSONObject message;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A socket closed on pause may end after the next one is stored.
            if (statusSocket == webSocket) statusSocket = null;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            webSocket.close(1000, null);
            if (statusSocket == webSocket) statusSocket = null;
        }

        @Override
        public void onMessage(WebSocket webSocket, String data) {
            try {
                message = new JSONObject(data);
            }
            catch (Exception e){
                return;
            }
            // The posted task reads this copy, as the next message may replace the field first.
            final JSONObject message = this.message;

            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String terminal = message.getString("terminal");
                            JSONObject object = terminalData.get(terminal);
                            if (object != null && message.has("updateType")) {
                                String type = message.getString("updateType");
                                if (type.equals("cleared") || type.equals("deleted")) {
                                    if (object.has("last_status")) {
                                        JSONObject last = object.getJSONObject("last_status");
                                        if (last.getInt("dataid") == message.getInt("dataid"))
                                            object.remove("last_status");
                                    }
                                } else if (type.equals("updated") || type.equals("new")) {
                                    object.put("last_status", message);
                                    object.put("terminal_status", message.getString("status_type"));
                                } else
                                    return;

                                // The info text and marker are rebuilt even when a clear or delete
                                // removed nothing.
                                object.put("info", TextFormatter.getTerminalInformation(getContext(), object));

                                terminalData.put(terminal, object);

                                if (terminalTextOverlays.get(terminal) != null) {
                                    terminalTextOverlays.get(terminal).remove();
                                    terminalTextOverlays.remove(terminal);
                                }
                                if (terminalMarkers.get(terminal) != null) {
                                    terminalMarkers.get(terminal).remove();
                                    terminalMarkers.remove(terminal);
                                }
                                LatLng locationPoint = drawTerminalMarker(object);
                                terminalLatLngs.put(terminal, locationPoint);

                                syncLastTrackTime(true);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject message = new JSONObject();
            try {
                message.put("SessionLanguage", "zh_CN");
                message.put("MonitoringTerminals", ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(message.toString());
            } catch (JSONException e) {
                Log.d("TerminalStatusListener", e.toString());
                webSocket.close(1003, "初始化参数错误");
                statusSocket = null;
            }
        }
    }

    /**
     * Handles text messages from terminals. It stores the latest message and its time on the
     * terminal object, then rebuilds the info text and marker in the same way as the other
     * listeners.
     */
    private class TerminalMessageListener extends WebSocketListener {
        JSONObject message;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A socket closed on pause may end after the next one is stored.
            if (messageSocket == webSocket) messageSocket = null;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            webSocket.close(1000, null);
            if (messageSocket == webSocket) messageSocket = null;
        }

        @Override
        public void onMessage(WebSocket webSocket, String data) {
            try {
                message = new JSONObject(data);
            }
            catch (Exception e){
                return;
            }
            // The posted task reads this copy, as the next message may replace the field first.
            final JSONObject message = this.message;

            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String terminal = message.getString("terminal");
                            JSONObject object = terminalData.get(terminal);
                            // Messages for terminals not in terminalData are ignored.
                            if (object != null) {
                                object.put("last_message", message.getString("message"));
                                object.put("last_message_time", message.getLong("record_time"));
                                object.put("info", TextFormatter.getTerminalInformation(getContext(), object));

                                terminalData.put(terminal, object);

                                if (terminalTextOverlays.get(terminal) != null) {
                                    terminalTextOverlays.get(terminal).remove();
                                    terminalTextOverlays.remove(terminal);
                                }
                                if (terminalMarkers.get(terminal) != null) {
                                    terminalMarkers.get(terminal).remove();
                                    terminalMarkers.remove(terminal);
                                }
                                LatLng locationPoint = drawTerminalMarker(object);
                                terminalLatLngs.put(terminal, locationPoint);

                                syncLastTrackTime(true);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject message = new JSONObject();
            try {
                message.put("SessionLanguage", "zh_CN");
                message.put("MonitoringTerminals", ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(message.toString());
            } catch (JSONException e) {
                Log.d("TerminalMessageListener", e.toString());
                webSocket.close(1003, "初始化参数错误");
                messageSocket = null;
            }
        }
    }

    /**
     * Listens for the location service's broadcasts while local monitoring is on. It is registered
     * without a handler, so onReceive runs on the main thread and may touch the map directly.
     */
    protected class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TrackFragment", "DataReceiver:" + action);
            if(ServiceActions.actionNew.equals(action)){
                // A segment, a pan or popup and the me button follow only when drawLocalLocation
                // actually placed a new marker; repeated or out-of-range fixes change nothing.
                if(drawLocalLocation()) {
                    drawLocationLine();
                    if(Settings.mapAutoMove) {
                        // -1 selects the device position in moveCenterToTerminal.
                        currentIndex = -1;
                        moveCenterToTerminal();
                    }
                    else if(Settings.mapAutoPop)
                        showMarkerInfo((Marker)localMarker);
                    meButton.setVisibility(View.VISIBLE);
                }
            }
            else if(ServiceActions.actionStopped.equals(action)){
                Toast.makeText(getContext(), "位置服务停止了！", Toast.LENGTH_LONG).show();
            }
        }
    }
}
