/*
 * Shows the selected terminals and this device's own position on a Baidu map and keeps them
 * current. Each resume runs startRealtimeUpdates, which clears the map and all per-terminal maps,
 * draws the stored local position, and then either builds navigation at once in local mode or
 * requests a load. runLoad fills terminalDataMap and terminalIds from the server, or from the
 * TerminalTable cache when offline, and opens three WebSockets; showLoadResult then draws every
 * terminal, starts a five-minute heartbeat and picks a starting position. Socket listeners patch
 * terminalDataMap on the UI thread and redraw only the affected terminal. onPause closes the
 * sockets and the receiver, and onStop writes terminalDataMap back to the cache.
 */
package com.cynora.beidouview.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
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
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.LocatingActivity;
import com.cynora.beidouview.activity.TerminalActivity;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.config.SocketUrls;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.TerminalTable;
import com.cynora.beidouview.util.CoordinateUtils;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.TextFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFragment extends TemplateFragment {

    private TextView loadTimeView;
    private View rootView;
    private TextView myLocationButton;
    private TextView previousButton;
    private TextView nextButton;
    private ImageButton terminalButton;
    private CheckBox controlCheck;
    private CheckBox satelliteCheck;
    private CheckBox autoPopCheck;
    private CheckBox autoMoveCheck;
    private CheckBox markCheck;
    private CheckBox roadCheck;
    private CheckBox buildingCheck;
    private CheckBox hotCheck;
    private CheckBox rotateCheck;
    private CheckBox overlookCheck;
    private MapView mapView;
    private BaiduMap baiduMap;
    private UiSettings uiSettings;
    /**
     * Response of the most recent monitor status call; runLoad resets it to null so a stale
     * success is never reused when offline.
     */
    private HttpRequest apiResponse;
    private Overlay deviceTextOverlay;
    private Overlay deviceMarker;
    /**
     * Device position in Baidu map coordinates, set only by drawLocalLocation; null means the "my
     * location" entry is absent from navigation.
     */
    private LatLng currentLatLng;
    /**
     * One JSON object per register_number. Besides the server fields it carries the derived "info"
     * popup text and "terminal_status", which drawTerminal reads to choose colours.
     */
    private Map<String, JSONObject> terminalDataMap = new HashMap<>();
    /**
     * Terminal ids in server or cache order; this order is what previous and next step through.
     */
    private List<String> terminalIds = new ArrayList<>();
    /**
     * Drawn Baidu positions per terminal; a null value means the last draw failed, and
     * moveToSelectedTerminal then skips that terminal.
     */
    private Map<String, LatLng> terminalPositions = new HashMap<>();
    /**
     * Text labels and markers currently on the map per terminal, kept so a single terminal can be
     * removed and redrawn when a socket update arrives.
     */
    private Map<String, Overlay> terminalTextOverlays = new HashMap<>();
    private Map<String, Overlay> terminalMarkers = new HashMap<>();
    private TerminalTable terminalTable = new TerminalTable();
    private WebSocket locationSocket = null;
    private WebSocket statusSocket = null;
    private WebSocket messageSocket = null;
    /**
     * Timestamp of the local reading last drawn; drawLocalLocation skips a reading whose time
     * equals this, and -1 forces the next reading to draw.
     */
    private long lastLocationTime = -1;
    private DataReceiver dataReceiver = null;
    /**
     * Navigation cursor: -1 selects the device's own position, 0 and up index terminalIds, and the
     * initial -99 selects nothing, which moveToSelectedTerminal ignores.
     */
    private int currentIndex = -99;

    /**
     * Writes the "last data" label; a time of zero or below leaves the label unchanged, and any
     * formatting failure is swallowed so the label keeps its previous text.
     */
    private void showLastTime(long locationTime) {
        if (locationTime > 0) {
            try {
                loadTimeView.setText(getString(R.string.last_data) + DateUtils.formatDateTime(
                        new Date(locationTime)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pops the marker's "info" extra in a white text window and returns whether a window was
     * shown; this flag becomes the marker click listener's return value. Markers without extra
     * info or with empty text only close the current window and return false.
     */
    private boolean showMarkerInfo(Marker marker) {
        boolean result = false;
        // Hiding first keeps at most one popup open, including when the new marker has no text to
        // show.
        baiduMap.hideInfoWindow();
        if (marker.getExtraInfo() != null) {
            String info = marker.getExtraInfo().getString("info");
            if (info != null && !info.isEmpty()) {
                TextView popLayout = new TextView(getContext());
                popLayout.setBackgroundColor(Color.WHITE);
                popLayout.setPadding(10, 10, 10, 10);
                popLayout.setTextColor(Color.BLACK);
                popLayout.setText(info);
                popLayout.setTextSize(10);
                LatLng latLng = marker.getPosition();
                // The third argument is the window's y offset from the marker position; the
                // negative value lifts it above the point.
                InfoWindow infoWindow = new InfoWindow(popLayout, latLng, -47);
                // Tapping the popup itself dismisses it, in addition to the map-click handler
                // below.
                popLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        baiduMap.hideInfoWindow();
                    }
                });
                baiduMap.showInfoWindow(infoWindow);
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows or hides the map option boxes as a group. controlCheck is not in the list, so it stays
     * visible and can turn the group back on.
     */
    private void setControlsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the boxes' layout space, so surrounding views do not
        // shift when toggled.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        satelliteCheck.setVisibility(visibility);
        markCheck.setVisibility(visibility);
        roadCheck.setVisibility(visibility);
        buildingCheck.setVisibility(visibility);
        hotCheck.setVisibility(visibility);
        rotateCheck.setVisibility(visibility);
        overlookCheck.setVisibility(visibility);
        autoPopCheck.setVisibility(visibility);
        autoMoveCheck.setVisibility(visibility);
    }

    /**
     * With save true it stores the current time as LastLocationTime and shows it; with false it
     * shows the stored value instead. Both branches use a local variable, so the field of the same
     * name that drawLocalLocation compares against is not changed here.
     */
    private void updateLastLocationTime(boolean save) {
        long lastLocationTime = new Date().getTime();
        if (save) {
            AppAttributeTable.saveLong(getContext(), "LastLocationTime", lastLocationTime);
        } else {
            lastLocationTime = AppAttributeTable.getLong(getContext(), "LastLocationTime");
        }
        showLastTime(lastLocationTime);
    }

    /**
     * Finds the map and every control in rootView and wires them up; it must run before any
     * drawing or navigation, because those methods use baiduMap and the buttons without null
     * checks. Each option box follows the same pattern: start from the static Settings value,
     * apply it to the map, and on click apply the new state, store it in Settings and persist it
     * under its own AppAttributeTable key.
     */
    private void initMapView() {
        mapView = (MapView) rootView.findViewById(R.id.location_map_view);
        mapView.showZoomControls(true);
        mapView.removeViewAt(1);
        mapView.showScaleControl(true);
        baiduMap = mapView.getMap();
        uiSettings = baiduMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);

        // Sets the starting zoom; later moves use newLatLng, which changes only the centre, so the
        // user's zoom is kept while navigating.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15.0f));

        // A marker tap shows its info popup; markers without info text return false from the
        // listener.
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return showMarkerInfo(marker);
            }
        });
        // Tapping empty map closes any open popup; POI taps return false and get no handling here.
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                baiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        terminalButton = (ImageButton) rootView.findViewById(R.id.location_button_terminal);
        // localMode decides which activity the terminal button opens. Its result is only
        // logged in onActivityResult.
        if (Settings.localMode) {
            terminalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LocatingActivity.class);
                    startActivityForResult(intent, 200);
                }
            });
        } else {
            terminalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TerminalActivity.class);
                    startActivityForResult(intent, 200);
                }
            });
        }

        // The three navigation buttons step the cursor: own position, previous terminal and next
        // terminal.
        myLocationButton = (TextView) rootView.findViewById(R.id.location_me);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyLocation();
            }
        });
        previousButton = (TextView) rootView.findViewById(R.id.location_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousTerminal();
            }
        });
        nextButton = (TextView) rootView.findViewById(R.id.location_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextTerminal();
            }
        });
        // All three stay hidden until refreshNavigation or the auto-move box finds something to
        // navigate to.
        myLocationButton.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        // The satellite box switches between satellite and normal map types.
        satelliteCheck = (CheckBox) rootView.findViewById(R.id.location_satelite);
        satelliteCheck.setChecked(Settings.locationSatellite);
        if (Settings.locationSatellite) {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        } else {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        }
        satelliteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (satelliteCheck.isChecked()) {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
                Settings.locationSatellite = satelliteCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "LocationSatellite", satelliteCheck.isChecked());
            }
        });

        // Auto-pop makes navigation and incoming updates open the marker popup automatically; it
        // is stored under the key "MapPopInfo".
        autoPopCheck = (CheckBox) rootView.findViewById(R.id.location_auto_pop);
        autoPopCheck.setChecked(Settings.mapAutoPop);
        autoPopCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.mapAutoPop = autoPopCheck.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "MapPopInfo",
                        autoPopCheck.isChecked());
                // Turning auto-pop off also closes a popup that is already open.
                if (!Settings.mapAutoPop) {
                    baiduMap.hideInfoWindow();
                }
            }
        });
        // Auto-move makes location updates recentre the map on the terminal that moved, and local
        // updates on the device.
        autoMoveCheck = (CheckBox) rootView.findViewById(R.id.location_auto_move);
        autoMoveCheck.setChecked(Settings.mapAutoMove);
        autoMoveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.mapAutoMove = autoMoveCheck.isChecked();
                AppAttributeTable.saveBoolean(getContext(), "MapAutoMove",
                        autoMoveCheck.isChecked());
                // Recomputes button visibility with the same rule as refreshNavigation, previous
                // and next when any terminal exists and "my location" when a local position
                // exists, but without moving the map.
                myLocationButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                if (terminalIds != null && terminalIds.size() > 0) {
                    previousButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
                if (currentLatLng != null) {
                    myLocationButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // The mark box toggles map POI labels.
        markCheck = (CheckBox) rootView.findViewById(R.id.location_mark);
        markCheck.setChecked(Settings.locationMark);
        baiduMap.showMapPoi(Settings.locationMark);
        markCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.showMapPoi(markCheck.isChecked());
                Settings.locationMark = markCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "LocationMark", markCheck.isChecked());
            }
        });
        // The road box toggles the traffic layer.
        roadCheck = (CheckBox) rootView.findViewById(R.id.location_road);
        roadCheck.setChecked(Settings.locationRoad);
        baiduMap.setTrafficEnabled(Settings.locationRoad);
        roadCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.setTrafficEnabled(roadCheck.isChecked());
                Settings.locationRoad = roadCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "LocationRoad", roadCheck.isChecked());
            }
        });
        // The 3D box toggles building rendering.
        buildingCheck = (CheckBox) rootView.findViewById(R.id.location_3d);
        buildingCheck.setChecked(Settings.location3d);
        baiduMap.setBuildingsEnabled(Settings.location3d);
        buildingCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.setBuildingsEnabled(buildingCheck.isChecked());
                Settings.location3d = buildingCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "Location3d", buildingCheck.isChecked());
            }
        });
        // The hot box toggles the heat map layer.
        hotCheck = (CheckBox) rootView.findViewById(R.id.location_hot);
        hotCheck.setChecked(Settings.locationHot);
        baiduMap.setBaiduHeatMapEnabled(Settings.locationHot);
        hotCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduMap.setBaiduHeatMapEnabled(hotCheck.isChecked());
                Settings.locationHot = hotCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "LocationHot", hotCheck.isChecked());
            }
        });

        // Rotate and overlook only enable or disable the gestures; the current rotation or tilt is
        // not reset.
        rotateCheck = (CheckBox) rootView.findViewById(R.id.location_rotate);
        rotateCheck.setChecked(Settings.locationRotate);
        uiSettings.setRotateGesturesEnabled(Settings.locationRotate);
        rotateCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSettings.setRotateGesturesEnabled(rotateCheck.isChecked());
                Settings.locationRotate = rotateCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "LocationRotate", rotateCheck.isChecked());
            }
        });

        overlookCheck = (CheckBox) rootView.findViewById(R.id.location_overlook);
        overlookCheck.setChecked(Settings.locationOverlook);
        uiSettings.setOverlookingGesturesEnabled(Settings.locationOverlook);
        overlookCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSettings.setOverlookingGesturesEnabled(overlookCheck.isChecked());
                Settings.locationOverlook = overlookCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "LocationOverlook", overlookCheck.isChecked());
            }
        });

        // The control box shows or hides the other option boxes through setControlsVisible and is
        // applied once at start from Settings.
        controlCheck = (CheckBox) rootView.findViewById(R.id.location_control);
        controlCheck.setChecked(Settings.locationControl);
        setControlsVisible(Settings.locationControl);
        controlCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsVisible(controlCheck.isChecked());
                Settings.locationControl = controlCheck.isChecked();
                AppAttributeTable
                        .saveBoolean(getContext(), "LocationControl", controlCheck.isChecked());
            }
        });

        // Label for the last data time, written by showLastTime.
        loadTimeView = (TextView) rootView.findViewById(R.id.location_load_time);
        loadTimeView.setTextColor(Color.BLUE);
    }

    /**
     * Resets all map and terminal state on every resume. The overlays drawn later are the only
     * ones that exist. busy and loadInProgress are cleared, so state left from before a pause cannot
     * block redrawing or loading.
     */
    private void startRealtimeUpdates() {
        busy = false;
        loadInProgress = false;
        baiduMap.clear();
        // After clear the local marker is gone, so resetting the time to -1 lets drawLocalLocation
        // redraw the same stored reading.
        lastLocationTime = -1;
        currentLatLng = null;
        terminalDataMap = new HashMap<>();
        terminalIds = new ArrayList<>();
        terminalPositions = new HashMap<>();
        terminalTextOverlays = new HashMap<>();
        terminalMarkers = new HashMap<>();
        // The local position is drawn before any terminal load so that refreshNavigation, which
        // runs after the load or right away in local mode, already sees currentLatLng.
        if (Settings.monitorLocalLocation) {
            drawLocalLocation();
            dataReceiver = new DataReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MapResources.ServiceActions.actionStopped);
            intentFilter.addAction(MapResources.ServiceActions.actionNew);
            // The receiver is registered only in this branch; onPause unregisters it only when
            // dataReceiver is set.
            getActivity().registerReceiver(dataReceiver, intentFilter);
        }
        // In local mode no terminal load happens and only the local position can be
        // navigated to.
        if (Settings.localMode) {
            refreshNavigation();
        } else {
            requestTerminalData();
        }
    }

    /**
     * Shows the navigation buttons that apply and centres the map on a starting point: the own
     * position when known, otherwise the first terminal. With neither it only shows the no-data
     * toast and leaves the button visibility unchanged.
     */
    private void refreshNavigation() {
        if (currentLatLng == null && (terminalIds == null || terminalIds.isEmpty())) {
            Toast.makeText(getContext(), R.string.no_data, Toast.LENGTH_LONG).show();
        } else {
            myLocationButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            if (terminalIds != null && !terminalIds.isEmpty()) {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            if (currentLatLng != null) {
                myLocationButton.setVisibility(View.VISIBLE);
            }
            // The own position wins over terminals as the starting point, so the cursor starts at
            // -1 whenever a local reading exists.
            if (currentLatLng != null) {
                currentIndex = -1;
                moveToSelectedTerminal();
            } else if (terminalIds != null && !terminalIds.isEmpty()) {
                currentIndex = 0;
                moveToSelectedTerminal();
            }
        }
    }

    /**
     * Steps backward with wrap-around. With three terminals: 2 goes to 1, 0 wraps to 2, and -1
     * (own position) or an out-of-range index goes to 0 rather than the last entry.
     */
    private void showPreviousTerminal() {
        if (terminalIds != null && !terminalIds.isEmpty()) {
            if (currentIndex < 0 || currentIndex > terminalIds.size() - 1) {
                currentIndex = 0;
            } else {
                if (currentIndex == 0) {
                    currentIndex = terminalIds.size() - 1;
                } else {
                    currentIndex = currentIndex - 1;
                }
            }
            moveToSelectedTerminal();
        }
    }

    /**
     * Steps forward with wrap-around. With three terminals: 0 goes to 1, 2 wraps to 0, and -1 or
     * an out-of-range index goes to 0.
     */
    private void showNextTerminal() {
        if (terminalIds != null && !terminalIds.isEmpty()) {
            if (currentIndex < 0 || currentIndex >= terminalIds.size() - 1) {
                currentIndex = 0;
            } else {
                currentIndex = currentIndex + 1;
            }
            moveToSelectedTerminal();
        }
    }

    /**
     * Selects the own position only when one has been drawn; otherwise the click does nothing.
     */
    private void showMyLocation() {
        if (currentLatLng != null) {
            currentIndex = -1;
            moveToSelectedTerminal();
        }
    }

    /**
     * Animates the map to whatever currentIndex selects and, with auto-pop on, opens that marker's
     * popup. Values below -1, such as the initial -99, do nothing.
     */
    private void moveToSelectedTerminal() {
        if (currentIndex >= -1) {
            if (currentIndex == -1) {
                if (currentLatLng != null) {
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(currentLatLng);
                    baiduMap.animateMapStatus(mapStatusUpdate);
                    if (Settings.mapAutoPop) {
                        showMarkerInfo((Marker) deviceMarker);
                    }
                }
            } else {
                // The bounds check guards against an index left over from a longer list, since
                // terminalIds is rebuilt on every load.
                if (terminalIds != null
                        && !terminalIds.isEmpty()
                        && currentIndex <= terminalIds.size() - 1) {
                    LatLng latLng = terminalPositions.get(terminalIds.get(currentIndex));
                    // A terminal without valid coordinates has no position or a null one and is
                    // passed over without moving the map.
                    if (latLng != null) {
                        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
                        baiduMap.animateMapStatus(mapStatusUpdate);
                        if (Settings.mapAutoPop) {
                            showMarkerInfo((Marker) (terminalMarkers.get(terminalIds.get(currentIndex))));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a load unless one is running. With no terminals selected nothing is fetched and
     * navigation is built from the local position alone.
     */
    private void requestTerminalData() {
        if (!loadInProgress) {
            if (Settings.selectedTerminalNames == null
                    || Settings.selectedTerminalNames.size() == 0) {
                refreshNavigation();
            } else {
                loadTask = new LoadTask();
                loadTask.execute(new Void[0]);
            }
        }
    }

    /**
     * Sends the heartbeat text on every socket that is still set; any failure is printed and the
     * remaining sends are skipped.
     */
    private void sendHeartbeat() {
        try {
            if (locationSocket != null) {
                locationSocket.send(SocketUrls.heartbeatMessage);
            }
            if (statusSocket != null) {
                statusSocket.send(SocketUrls.heartbeatMessage);
            }
            if (messageSocket != null) {
                messageSocket.send(SocketUrls.heartbeatMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the heartbeat and closes all three sockets, nulling each field so runLoad creates
     * fresh ones on the next resume.
     */
    private void closeSockets() {
        try {
            if (pendingTask != null) {
                handler.removeCallbacks(pendingTask);
            }
            pendingTask = null;
            // Nulling handler is what lets showLoadResult start a new heartbeat later, as it only
            // does so when handler is null.
            handler = null;
            if (locationSocket != null) {
                // Close code 1000 is the WebSocket normal-closure code.
                locationSocket.close(1000, null);
            }
            locationSocket = null;
            if (statusSocket != null) {
                statusSocket.close(1000, null);
            }
            statusSocket = null;
            if (messageSocket != null) {
                messageSocket.close(1000, null);
            }
            messageSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one terminal's label and marker from its JSON and records them in the tracking maps.
     * It returns the Baidu position, or null when the data has no coordinates, either coordinate
     * is 0, or any step fails.
     */
    protected LatLng drawTerminal(JSONObject terminalData) {
        LatLng latLng = null;
        if (terminalData != null && terminalData.has("last_x") && terminalData.has("last_y")) {
            try {
                String terminal = terminalData.getString("register_number");
                // The cast needs the values stored as Double; any other type throws, the catch
                // below logs it, and null is returned.
                Double lastX = (Double) terminalData.get("last_x");
                Double lastY = (Double) terminalData.get("last_y");
                // A coordinate of exactly 0 on either axis is treated as "no fix" and nothing is
                // drawn.
                if (lastX != 0 && lastY != 0) {
                    // The x value is passed as the first argument, matching drawLocalLocation,
                    // where x is used as longitude.
                    latLng = CoordinateUtils.gpsToBaidu(lastX, lastY);
                    // The default colour and icon apply when terminal_status is absent or matches
                    // neither keyword.
                    int color = MapResources.mapColor2;
                    BitmapDescriptor bitmapDescriptor = MapResources.markerPoint2;
                    try {
                        if (terminalData.has("terminal_status")) {
                            String terminalStatus = terminalData.getString("terminal_status");
                            // Alert is tested first, so a status containing both words is drawn as
                            // an alert.
                            if (terminalStatus.contains("Alert")) {
                                color = MapResources.mapColor1;
                                bitmapDescriptor = MapResources.markerPoint1;
                            } else if (terminalStatus.contains("Notice")) {
                                color = MapResources.mapColor6;
                                bitmapDescriptor = MapResources.markerPoint6;
                            }
                        }
                    } catch (Exception e) {
                        Log.d("DrawTerminal", e.toString());
                    }
                    //构建TextOptions对象
                    OverlayOptions overlayOptions = new TextOptions()
                            .fontSize(36)
                            .fontColor(color)
                            .text(terminal)
                            .position(latLng);
                    Overlay overlay = baiduMap.addOverlay(overlayOptions);
                    // Overlays are keyed by register_number, so drawing the same terminal twice
                    // leaves only the newer overlay tracked.
                    terminalTextOverlays.put(terminal, overlay);
                    //设定Marker覆盖物的位置坐标
                    OverlayOptions markerOptions =
                            new MarkerOptions()
                                    .position(latLng)
                                    .icon(bitmapDescriptor);
                    overlay = baiduMap.addOverlay(markerOptions);
                    terminalMarkers.put(terminal, overlay);
                    Bundle bundle = new Bundle();
                    // The popup text comes from the "info" field that runLoad and the socket
                    // listeners compute; when it is missing getString throws, and the text label
                    // already added stays on the map untracked by a marker.
                    bundle.putString("info", terminalData.getString("info"));
                    ((Marker) overlay).setExtraInfo(bundle);
                    terminalPositions.put(terminal, latLng);
                }
            } catch (Exception e) {
                Log.d("DrawTerminal", e.toString());
                latLng = null;
            }
        }
        return latLng;
    }

    /**
     * Reports a failed load with a network or server toast, yet always redraws, because runLoad
     * may have filled the maps from the cache. It then releases the load guard and rebuilds
     * navigation.
     */
    @Override
    protected void showLoadResult(Boolean success) {
        if (!success) {
            if (!DeviceUtils.isNetworkAvailable(getContext())) {
                Toast.makeText(getContext(),
                        R.string.network_unavaliable, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(),
                        R.string.server_unavalibale, Toast.LENGTH_LONG).show();
            }
        } else {
            // The heartbeat runs every 300000 ms, five minutes. The task reschedules itself only
            // while locationSocket is set; once that socket is gone the chain stops, and since
            // handler stays non-null no new chain starts until closeSockets resets it.
            if (handler == null) {
                handler = new Handler();
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        if (locationSocket != null) {
                            sendHeartbeat();
                            handler.postDelayed(this, 300000L);
                        }
                    }
                };
                handler.postDelayed(pendingTask, 300000L);
            }
        }
        // Terminals are drawn before refreshNavigation so terminalPositions already holds the
        // positions it moves to.
        redrawTerminals();
        // Clearing loadInProgress re-enables requestTerminalData for the next load.
        loadInProgress = false;
        refreshNavigation();
        showProgress(false);
    }

    /**
     * Runs the initial load. Setting loadInProgress to true makes requestTerminalData ignore further
     * requests until showLoadResult clears it. When online, the status of every selected terminal
     * is fetched and the three sockets are opened. When offline or when the call fails, the cached
     * TerminalTable rows are loaded instead. The return value is true only for a successful online
     * load, yet cached rows are still drawn by showLoadResult.
     */
    @Override
    protected boolean runLoad() {
        loadInProgress = true;
        boolean result = false;
        try {
            // The id list and data map are rebuilt on each load, so a terminal removed from the
            // selection disappears.
            terminalDataMap = new HashMap<>();
            terminalIds = new ArrayList<>();
            apiResponse = null;
            // Offline, no request is made, apiResponse stays null, and the cache branch below is
            // taken.
            if (DeviceUtils.isNetworkAvailable(getContext())) {
                apiResponse = MonitorApi.getMonitorStatus(new HttpRequest(),
                        ParseUtils.joinStrings(Settings.selectedTerminalNames),
                        "LocationFragment");
            }
            // initialized records whether the server call succeeded; onStop uses it to decide
            // whether to overwrite the cache.
            initialized = apiResponse != null && apiResponse.isSuccess();
            // A success with a null result takes neither path: no server data and no cache
            // fallback, so the lists stay empty.
            if (initialized && apiResponse.getResult() != null) {
                JSONArray terminalDataArray = (JSONArray) apiResponse.getResult();
                if (terminalDataArray != null) {
                    String terminal;
                    JSONObject jsonObject;
                    // A register_number repeated in the array adds two list entries but only one
                    // map entry, so navigation visits that terminal twice.
                    for (int i = 0; i < terminalDataArray.length(); ++i) {
                        jsonObject = terminalDataArray.getJSONObject(i);
                        terminal = jsonObject.getString("register_number");
                        terminalIds.add(terminal);
                        // The popup text is computed once here and recomputed by each socket
                        // update that changes the record.
                        jsonObject.put("info", TextFormatter
                                .getTerminalInformation(getContext(), jsonObject));
                        // The status type is copied to the top-level terminal_status key, which
                        // drawTerminal reads to pick colours.
                        if (jsonObject.has("last_status")) {
                            jsonObject
                                    .put("terminal_status",
                                            jsonObject.getJSONObject("last_status")
                                                    .getString("status_type"));
                        }
                        terminalDataMap.put(terminal, jsonObject);
                    }
                }
                // Each socket is stored as soon as it is created, so a pause before it opens still
                // closes it, and this check sees it while it connects.
                if (locationSocket == null) {
                    // The tag is appended with "&", so it joins the query string of the configured
                    // URL.
                    Request locationRequest =
                            new Request.Builder().url(SocketUrls.terminalLocationSocketUrl() + "&op=LocationFragment").build();
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS).build();
                    locationSocket = okHttpClient.newWebSocket(locationRequest, new LocationFragment.TerminalLocationListener());
                    // Shutting down the client's executor stops it from taking new calls; as
                    // ExecutorService.shutdown lets already-submitted tasks run, the connection
                    // just started continues.
                    okHttpClient.dispatcher().executorService().shutdown();
                }

                // The status socket is opened the same way; TerminalStatusListener applies its
                // updates to terminal_status and last_status.
                if (statusSocket == null) {
                    Request statusRequest =
                            new Request.Builder().url(SocketUrls.terminalStatusSocketUrl() + "&op=LocationFragment").build();
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS).build();
                    statusSocket = okHttpClient.newWebSocket(statusRequest, new LocationFragment.TerminalStatusListener());
                    okHttpClient.dispatcher().executorService().shutdown();
                }

                // The message socket is opened the same way; TerminalMessageListener applies its
                // updates to last_message fields.
                if (messageSocket == null) {
                    Request messageRequest =
                            new Request.Builder().url(SocketUrls.userBdMessageNewForMessageSocketUrl() + "&op=LocationFragment").build();
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS).build();
                    messageSocket = okHttpClient.newWebSocket(messageRequest, new LocationFragment.TerminalMessageListener());
                    okHttpClient.dispatcher().executorService().shutdown();
                }

            } else {
                // Falls back to the cached rows that onStop wrote, limited to the currently
                // selected terminals; rows that lack register_number are logged and skipped.
                if (!initialized) {
                    // Builds an SQL IN list from the selected names, quoted by
                    // ParseUtils.joinQuoted.
                    String dbCondition = " WHERE register_number IN ( "
                            + ParseUtils.joinQuoted(Settings.selectedTerminalNames) + " ) ";
                    List<JSONObject> records =
                            BaseTable.queryList(getContext(), terminalTable, dbCondition);
                    if (records != null && !records.isEmpty()) {
                        String terminal;
                        for (int i = 0; i < records.size(); ++i) {
                            try {
                                JSONObject jsonObject = records.get(i);
                                terminal = jsonObject.getString("register_number");
                                terminalIds.add(terminal);
                                terminalDataMap.put(terminal, jsonObject);
                            } catch (Exception e) {
                                Log.d("requestDataActions", e.toString());
                            }
                        }
                    }
                }
            }
            // Any exception before this point leaves result false even if initialized was already
            // set, and the lists keep whatever was added before the failure.
            result = initialized;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Draws the latest local reading held in Settings as the device marker and label, returning
     * true only when it drew. A reading is skipped when either coordinate is above 1000, when its
     * time equals the last drawn time, or when it matches currentLatLng exactly.
     */
    protected boolean drawLocalLocation() {
        boolean drawn = false;
        try {
            Double lastX = Settings.lastLocalLocationX;
            Double lastY = Settings.lastLocalLocationY;
            long lastLocationTime = Settings.lastLocalLocationTime;
            // Unboxing a null coordinate throws, which the catch turns into a false return.
            if (!(lastX > 1000) && !(lastY > 1000) && lastLocationTime != this.lastLocationTime) {
                // This comparison uses the raw reading against the stored Baidu position; in this
                // branch lastLocationTime is not updated, so the same reading is checked again on
                // the next call.
                if (currentLatLng != null && lastX == currentLatLng.longitude
                        && lastY == currentLatLng.latitude) {
                } else {
                    this.lastLocationTime = lastLocationTime;
                    Log.d("LocationFragment", "draw:" + lastX + "," + lastY + this.lastLocationTime);
                    // Readings already in Baidu's bd09ll system are used as they are; anything
                    // else is converted from GPS, with y as latitude and x as longitude.
                    if ("bd09ll".equals(Settings.localLocationCoordinate)) {
                        currentLatLng = new LatLng(lastY, lastX);
                    } else {
                        currentLatLng = CoordinateUtils.gpsToBaidu(lastX, lastY);
                    }
                    // Removing the previous overlays keeps a single device marker and label on the
                    // map.
                    if (deviceTextOverlay != null) {
                        deviceTextOverlay.remove();
                    }
                    if (deviceMarker != null) {
                        deviceMarker.remove();
                    }
                    int color = MapResources.localColor;
                    BitmapDescriptor bitmapDescriptor = MapResources.myLocationMarker;
                    //构建TextOptions对象
                    OverlayOptions overlayOptions = new TextOptions()
                            .fontSize(36)
                            .fontColor(color)
                            .text(getString(R.string.current_device))
                            .position(currentLatLng);
                    deviceTextOverlay = baiduMap.addOverlay(overlayOptions);
                    //设定Marker覆盖物的位置坐标
                    OverlayOptions markerOptions =
                            new MarkerOptions()
                                    .position(currentLatLng)
                                    .icon(bitmapDescriptor);
                    deviceMarker = baiduMap.addOverlay(markerOptions);
                    Bundle bundle = new Bundle();
                    // The popup shows the raw reading, not the converted position, plus the
                    // reading's own timestamp.
                    bundle.putString("info",
                            getString(R.string.last_location) + ": " + lastX + ", " + lastY + "\n"
                                    + getString(R.string.last_location_time) + ": " +
                                    DateUtils.formatTimestamp(Settings.lastLocalLocationTime));
                    ((Marker) deviceMarker).setExtraInfo(bundle);
                    // Shows the stored LastLocationTime, not the current time, since save is
                    // false.
                    updateLastLocationTime(false);
                    drawn = true;
                }
            }
        } catch (Exception e) {
            Log.d("DrawLocalLocation", e.toString());
            drawn = false;
        }
        return drawn;
    }

    /**
     * Redraws every loaded terminal in terminalIds order, guarded by busy so it does not run while
     * a redraw is already in progress. Only the tracking maps are replaced; overlays already on
     * the map are not removed, so callers rely on the map having been cleared by
     * startRealtimeUpdates.
     */
    protected void redrawTerminals() {
        if (!busy) {
            busy = true;
            terminalTextOverlays = new HashMap<>();
            terminalMarkers = new HashMap<>();
            terminalPositions = new HashMap<>();
            JSONObject jsonObject;
            if (terminalDataMap != null && !terminalDataMap.isEmpty()) {
                // Iterating terminalIds rather than the map keeps the drawing order equal to the
                // navigation order.
                for (String terminal : terminalIds) {
                    jsonObject = terminalDataMap.get(terminal);
                    drawTerminal(jsonObject);
                }
                // The data time is stored only when something was loaded; an empty load leaves the
                // label as it was.
                updateLastLocationTime(true);
            }
            busy = false;
        }
    }

    /**
     * Both terminal buttons start an activity with request code 200; only result code 100 is
     * logged, and no data from the result is read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 100) {
            Log.d("onActivityResult", "" + resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Marks tab 1 as selected in the shared Settings.
        Settings.selectedTab = 1;
        rootView = inflater.inflate(R.layout.fragment_location, container, false);
        // Marker bitmaps and colours must be ready before initMapView and before any draw in
        // onResume, since drawTerminal and drawLocalLocation read them from MapResources.
        MapResources.initMapMarkers(getContext());
        initMapView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view follows the fragment lifecycle: onResume, onPause and onDestroy each
        // forward to it.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    @Override
    public void onPause() {
        Log.d("LocationFragment", "onPause");
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Sockets, the heartbeat and the receiver are all released on pause, mirroring
        // startRealtimeUpdates on resume, so nothing keeps updating a hidden map.
        closeSockets();
        if (dataReceiver != null) {
            getActivity().unregisterReceiver(dataReceiver);
        }
        dataReceiver = null;
        busy = false;
        // Clearing both flags here lets the next resume start a load even if a load was in
        // progress when paused.
        loadInProgress = false;
        showProgress(false);
    }

    @Override
    public void onResume() {
        Log.d("LocationFragment", "onResume");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        startRealtimeUpdates();
    }

    /**
     * After a successful online load, replaces the cache with the current data map, including
     * socket updates received since, so the offline fallback in runLoad sees the newest records.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (initialized) {
            BaseTable.clearTable(getContext(), terminalTable);
            BaseTable.insertMap(getContext(), terminalTable, terminalDataMap);
        }
    }

    /**
     * Applies pushed text messages to the matching terminal: stores the message and its record
     * time, refreshes the popup text and redraws that terminal. Messages for terminals not in
     * terminalDataMap are ignored.
     */
    private class TerminalMessageListener extends WebSocketListener {

        JSONObject message;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A socket closed on pause may end after the next one is stored.
            if (messageSocket == webSocket) {
                messageSocket = null;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            webSocket.close(1000, null);
            if (messageSocket == webSocket) {
                messageSocket = null;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String response) {
            // Messages that are not valid JSON are dropped.
            try {
                message = new JSONObject(response);
            } catch (Exception e) {
                return;
            }
            // The posted task reads this copy, as the next message may replace the field first.
            final JSONObject message = this.message;
            // After the fragment is detached there is no activity, and the update is dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String terminalId = message.getString("terminal");
                            JSONObject terminalData = terminalDataMap.get(terminalId);
                            if (terminalData != null) {
                                terminalData.put("last_message", message.getString("message"));
                                terminalData
                                        .put("last_message_time", message.getLong("record_time"));
                                terminalData.put("info", TextFormatter
                                        .getTerminalInformation(getContext(), terminalData));
                                terminalDataMap.put(terminalId, terminalData);
                                // The old label and marker are removed before drawTerminal adds
                                // new ones, so each terminal keeps one pair on the map.
                                if (terminalTextOverlays.get(terminalId) != null) {
                                    terminalTextOverlays.get(terminalId).remove();
                                    terminalTextOverlays.remove(terminalId);
                                }
                                if (terminalMarkers.get(terminalId) != null) {
                                    terminalMarkers.get(terminalId).remove();
                                    terminalMarkers.remove(terminalId);
                                }
                                LatLng latLng = drawTerminal(terminalData);
                                // The returned position may be null when drawing fails, which
                                // makes navigation skip this terminal.
                                terminalPositions.put(terminalId, latLng);
                                updateLastLocationTime(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Once connected, sends the session language and the selected terminal list as one JSON
         * object; if building it fails the socket is closed with code 1003 and the field cleared.
         */
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("SessionLanguage", "zh_CN");
                jsonObject.put("MonitoringTerminals",
                        ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(jsonObject.toString());
            } catch (JSONException e) {
                Log.d("TerminalMessageListener", e.toString());
                webSocket.close(1003, "初始化参数错误");
                messageSocket = null;
            }
        }
    }


    /**
     * Applies pushed status changes to the matching terminal's last_status and terminal_status,
     * then refreshes its popup text and redraws it. Messages without updateType, or for unknown
     * terminals, are ignored.
     */
    private class TerminalStatusListener extends WebSocketListener {

        JSONObject message;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A socket closed on pause may end after the next one is stored.
            if (statusSocket == webSocket) {
                statusSocket = null;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            webSocket.close(1000, null);
            if (statusSocket == webSocket) {
                statusSocket = null;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String response) {
            try {
                message = new JSONObject(response);
            } catch (Exception e) {
                return;
            }
            // The posted task reads this copy, as the next message may replace the field first.
            final JSONObject message = this.message;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String terminalId = message.getString("terminal");
                            JSONObject terminalData = terminalDataMap.get(terminalId);
                            if (terminalData != null && message.has("updateType")) {
                                String updateType = message.getString("updateType");
                                // A cleared or deleted status removes last_status only when its
                                // dataid matches the message, so removing an older status does not
                                // wipe a newer one. terminal_status is left as it was.
                                if (updateType.equals("cleared") || updateType.equals("deleted")) {
                                    if (terminalData.has("last_status") && terminalData
                                            .getJSONObject("last_status").getInt("dataid") ==
                                            message.getInt("dataid")) {
                                        terminalData.remove("last_status");
                                    }
                                } else if (!(updateType.equals("updated") || updateType.equals("new"))){
                                    return;
                                } else {
                                    // The whole message becomes the new last_status, and its
                                    // status_type drives the marker colour on redraw.
                                    terminalData.put("last_status", message);
                                    terminalData
                                            .put("terminal_status", message.getString("status_type"));
                                }
                                terminalData.put("info", TextFormatter
                                        .getTerminalInformation(getContext(), terminalData));
                                terminalDataMap.put(terminalId, terminalData);
                                if (terminalTextOverlays.get(terminalId) != null) {
                                    terminalTextOverlays.get(terminalId).remove();
                                    terminalTextOverlays.remove(terminalId);
                                }
                                if (terminalMarkers.get(terminalId) != null) {
                                    terminalMarkers.get(terminalId).remove();
                                    terminalMarkers.remove(terminalId);
                                }
                                LatLng latLng = drawTerminal(terminalData);
                                terminalPositions.put(terminalId, latLng);
                                updateLastLocationTime(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("SessionLanguage", "zh_CN");
                jsonObject.put("MonitoringTerminals",
                        ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(jsonObject.toString());
            } catch (JSONException e) {
                Log.d("TerminalStatusListener", e.toString());
                webSocket.close(1003, "初始化参数错误");
                statusSocket = null;
            }
        }
    }

    /**
     * Applies pushed positions to the matching terminal, redraws it, and then follows it on the
     * map or pops its info, depending on the auto-move and auto-pop settings.
     */
    private class TerminalLocationListener extends WebSocketListener {

        JSONObject message;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A socket closed on pause may end after the next one is stored.
            if (locationSocket == webSocket) {
                locationSocket = null;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            webSocket.close(1000, null);
            if (locationSocket == webSocket) {
                locationSocket = null;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String response) {
            try {
                message = new JSONObject(response);
            } catch (Exception e) {
                return;
            }
            // The posted task reads this copy, as the next message may replace the field first.
            final JSONObject message = this.message;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String terminalId = message.getString("terminal");
                            JSONObject terminalData = terminalDataMap.get(terminalId);
                            if (terminalData != null) {
                                // x and y are required; when either is missing the exception is
                                // printed and the terminal is not redrawn.
                                terminalData.put("last_x", message.getDouble("x"));
                                terminalData.put("last_y", message.getDouble("y"));
                                // Optional fields absent from a message are removed, so values
                                // from an earlier fix do not show in the popup.
                                if (message.has("z")) {
                                    terminalData.put("last_z", message.getDouble("z"));
                                } else {
                                    terminalData.remove("last_z");
                                }
                                if (message.has("speed")) {
                                    terminalData.put("last_speed", message.getDouble("speed"));
                                } else {
                                    terminalData.remove("last_speed");
                                }
                                if (message.has("direction")) {
                                    terminalData
                                            .put("last_direction", message.getDouble("direction"));
                                } else {
                                    terminalData.remove("last_direction");
                                }
                                terminalData
                                        .put("last_location_time", message.getLong("record_time"));
                                terminalData.put("info", TextFormatter
                                        .getTerminalInformation(getContext(), terminalData));
                                terminalDataMap.put(terminalId, terminalData);
                                if (terminalTextOverlays.get(terminalId) != null) {
                                    terminalTextOverlays.get(terminalId).remove();
                                    terminalTextOverlays.remove(terminalId);
                                }
                                if (terminalMarkers.get(terminalId) != null) {
                                    terminalMarkers.get(terminalId).remove();
                                    terminalMarkers.remove(terminalId);
                                }
                                LatLng latLng = drawTerminal(terminalData);
                                terminalPositions.put(terminalId, latLng);
                                // Auto-move takes precedence: it recentres on the terminal that
                                // moved and, through moveToSelectedTerminal, also pops its info
                                // when auto-pop is on.
                                if (Settings.mapAutoMove) {
                                    // terminalIds and terminalDataMap are filled together in
                                    // runLoad, so a terminal found in the map also has an index
                                    // here.
                                    currentIndex = terminalIds.indexOf(terminalId);
                                    moveToSelectedTerminal();
                                } else if (Settings.mapAutoPop) {
                                    showMarkerInfo((Marker) (terminalMarkers.get(terminalId)));
                                }
                                updateLastLocationTime(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("SessionLanguage", "zh_CN");
                jsonObject.put("MonitoringTerminals",
                        ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(jsonObject.toString());
            } catch (JSONException e) {
                Log.d("LocationListener", e.toString());
                webSocket.close(1003, "初始化参数错误");
                locationSocket = null;
            }
        }
    }

    /**
     * Receives broadcasts from the local location service: a new reading is drawn, and a stop
     * notice is shown as a toast.
     */
    protected class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("LocationFragment", "DataReceiver:" + action);
            if (MapResources.ServiceActions.actionNew.equals(action)) {
                // Follow-up actions run only when a new marker was drawn, so repeated broadcasts
                // of the same reading do not move the map.
                if (drawLocalLocation()) {
                    if (Settings.mapAutoMove) {
                        currentIndex = -1;
                        moveToSelectedTerminal();
                    } else if (Settings.mapAutoPop) {
                        showMarkerInfo((Marker) deviceMarker);
                    }
                    // A drawn local position makes the own-location button usable, even before
                    // refreshNavigation has run.
                    myLocationButton.setVisibility(View.VISIBLE);
                }
            } else if (MapResources.ServiceActions.actionStopped.equals(action)) {
                Toast.makeText(getContext(), "位置服务停止了！", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
