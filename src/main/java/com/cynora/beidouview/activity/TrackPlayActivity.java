/*
 * Plays back stored location tracks on a Baidu map: the device's own fixes and those of each
 * terminal named in Settings.selectedTerminalNames, read from local database tables. Every
 * onResume runs resetState, which clears the map, reloads tracks through loadLocalData and
 * loadTerminals and sets up the navigation buttons. The play button then starts a Handler runnable
 * that draws one segment per tick for every track, raising playIndex until it passes
 * maxTrackLength. Drawn points are cached per terminal by register number, and previous/next use
 * them via selectedIndex to recentre the camera. Map layer check boxes write through to static
 * Settings fields and persist each choice with AppAttributeTable.
 */
package com.cynora.beidouview.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;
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
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.cynora.beidouview.R;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.LocalLocationTable;
import com.cynora.beidouview.database.TerminalLocationTable;
import com.cynora.beidouview.database.TerminalTable;
import com.cynora.beidouview.util.CoordinateUtils;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.TextFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 轨迹播放Activity
 */
public class TrackPlayActivity extends TemplateActivity {

    /**
     * 设备颜色
     */
    Map<String, Integer> terminalColors;

    /**
     * 设备图标
     */
    Map<String, BitmapDescriptor> terminalIcons;

    /**
     * 最大的轨迹长度
     */
    private int maxTrackLength = 0;

    /**
     * 播放速度
     */
    private RadioGroup speedGroup;

    /**
     * 回放index
     */
    private int playIndex = 0;

    /**
     * 已暂停
     */
    private boolean paused = false;

    /**
     * 暂停按钮
     */
    private TextView pauseButton;

    /**
     * 播放按钮
     */
    private TextView playButton;

    /**
     * 播放间隔（毫秒）
     */
    private int playIntervalMs = 500;

    /**
     * Gesture settings of baiduMap; the rotate and overlook check boxes switch those two gestures
     * on and off through it.
     */
    private UiSettings uiSettings;

    private BaiduMap baiduMap;

    /**
     * Its onResume, onPause and onDestroy are forwarded from this activity's own lifecycle methods
     * at the end of the class.
     */
    private MapView mapView;

    /**
     * Shows or hides the other layer check boxes through setControlsVisible, and its own state is
     * saved under TrackControl.
     */
    private CheckBox controlCheck;

    private CheckBox satelliteCheck;

    private CheckBox markCheck;

    private CheckBox roadCheck;

    private CheckBox buildingCheck;

    private CheckBox heatCheck;

    private CheckBox rotateCheck;

    private CheckBox overlookCheck;

    /**
     * Mirrors Settings.mapAutoPop; when set, each playback tick and each navigation jump opens the
     * info window of the marker it moved to.
     */
    private CheckBox autoPopCheck;

    /**
     * Mirrors Settings.mapAutoMove; when set, the camera follows every drawn point instead of only
     * the first one after startTimer.
     */
    private CheckBox autoMoveCheck;

    /**
     * 当前终端数据
     */
    private Map<String, JSONObject> terminalData = new HashMap<>();

    /**
     * 当前终端 List
     */
    private List<String> terminalNumbers = new ArrayList<>();

    /**
     * 终端覆盖物 Map
     */
    private Map<String, Overlay> terminalTextOverlays = new HashMap<>();

    /**
     * 终端标记物 Map
     */
    private Map<String, Overlay> terminalMarkers = new HashMap<>();

    /**
     * 终端对应的点
     */
    private Map<String, LatLng> terminalLatLngs = new HashMap<>();

    /**
     * 终端轨迹
     */
    private Map<String, List<JSONObject>> terminalTracks = new HashMap<>();

    /**
     * Table handles handed to BaseTable.queryList: terminal rows here, their recorded positions in
     * positionDao and the device's own fixes in localTrackDao.
     */
    private TerminalTable terminalDao = new TerminalTable();

    private TerminalLocationTable positionDao = new TerminalLocationTable();

    private LocalLocationTable localTrackDao = new LocalLocationTable();

    /**
     * The device's own fixes in playback order. It is null until loadLocalData first runs and
     * empty when no rows match, and the code treats both as having no local data.
     */
    private List<JSONObject> localTrack = null;

    /**
     * Lets getCurrentLocation skip redrawing while Settings.lastLocalLocationTime still equals the
     * time it last drew.
     */
    private long lastTimestamp = -1;

    /**
     * 当前设备覆盖物
     */
    private Overlay currentLabelOverlay;

    /**
     * 当前设备标记物
     */
    private Overlay currentMarker;

    /**
     * 当前选中终端序号：-1 为本机地址
     */
    private int selectedIndex = -99;

    /**
     * 本机定位按钮
     */
    private TextView meButton;

    /**
     * 后退一个
     */
    private TextView previousButton;

    /**
     * 前进一个
     */
    private TextView nextButton;

    /**
     * 当前坐标
     */
    private LatLng currentLatLng;

    private LatLng lastLatLng;

    /**
     * The step task built by startTimer. It reposts itself, so stopTimer must remove it from
     * handler to halt playback.
     */
    private Runnable playRunnable;

    /**
     * Created afresh by each startTimer on the thread that calls it, which is the UI thread for
     * every caller here, and set back to null by stopTimer.
     */
    private Handler handler = null;

    /**
     * False after each startTimer, so the first drawn point of a run or a resume recentres the map
     * even when auto move is off.
     */
    private boolean cameraMoved = false;

    /**
     * Only builds views and listeners; track data is loaded later by onResume through resetState,
     * which Android runs after onCreate on every start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_play);
        initViews();
    }

    /**
     * 显示 Marker 信息
     */
    private boolean showMarkerInfo(Marker marker) {
        // Returns true only when the marker's extra bundle holds a non-empty info string and a
        // window was shown; the marker click listener returns this as whether the click was
        // handled.
        boolean result = false;
        // Closing the open window first keeps at most one info window on screen, and a marker
        // without info still closes the previous one.
        baiduMap.hideInfoWindow();
        if (marker.getExtraInfo() != null) {
            String text = marker.getExtraInfo().getString("info");
            if (text != null && !text.isEmpty()) {
                TextView title = new TextView(getApplicationContext());
                title.setBackgroundColor(Color.WHITE);
                title.setPadding(10, 10, 10, 10);
                title.setTextColor(Color.BLACK);
                title.setText(text);
                title.setTextSize(10);
                LatLng ll = marker.getPosition();
                // The text view is built in code on every call, so the window's colours, padding
                // and text size are set here rather than in a layout.
                InfoWindow infoWindow = new InfoWindow(title, ll, -47);
                //添加InfoWindow的点击事件
                title.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //让infowindow不可见
                                baiduMap.hideInfoWindow();
                            }
                        }
                );
                //点击显示infowindow
                baiduMap.showInfoWindow(infoWindow);
                result = true;
            }
        }
        return result;
    }

    private void setControlsVisible(boolean visible) {
        // View.INVISIBLE, so hidden controls keep their layout space. The control check box
        // itself is never hidden here.
        int visibility = View.INVISIBLE;
        if (visible) {
            visibility = View.VISIBLE;
        }
        satelliteCheck.setVisibility(visibility);
        markCheck.setVisibility(visibility);
        roadCheck.setVisibility(visibility);
        buildingCheck.setVisibility(visibility);
        heatCheck.setVisibility(visibility);
        rotateCheck.setVisibility(visibility);
        overlookCheck.setVisibility(visibility);
        autoPopCheck.setVisibility(visibility);
        autoMoveCheck.setVisibility(visibility);
    }

    /**
     * 初始化界面
     */
    private void initViews() {

        // Looks up every view, applies the saved Settings to the map and wires all listeners. It
        // loads no data, so the navigation and pause buttons start hidden until resetState and
        // play reveal them.
        mapView = findViewById(R.id.track_play_map_view);
        mapView.showZoomControls(true);
        mapView.removeViewAt(1);

        mapView.showScaleControl(true);
        baiduMap = mapView.getMap();

        uiSettings = baiduMap.getUiSettings();

        uiSettings.setCompassEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);

        // Sets only the initial zoom; later camera moves in playback and navigation use newLatLng,
        // which changes the centre and leaves the zoom level as it is.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15f));

        baiduMap.setOnMarkerClickListener(
                new BaiduMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Passing on the showMarkerInfo result reports the tap as handled only
                        // when a window actually opened.
                        return showMarkerInfo(marker);
                    }
                }
        );

        // Tapping empty map closes any open info window; POI taps return false and are not
        // consumed here.
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            /**
             * 地图单击事件回调函数
             *
             * @param point 点击的地理坐标
             */
            @Override
            public void onMapClick(LatLng point) {
                baiduMap.hideInfoWindow();
            }

            /**
             * 地图内 Poi 单击事件回调函数
             *
             * @param mapPoi 点击的 poi 信息
             */
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        //我的位置
        meButton = findViewById(R.id.track_play_me);
        // Centres on the device's own last drawn fix; showCurrent does nothing while currentLatLng
        // is null.
        meButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCurrent();
                    }
                }
        );

        previousButton = findViewById(R.id.track_play_previous);
        previousButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPrevious();
                    }
                }
        );

        nextButton = findViewById(R.id.track_play_next);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNext();
                    }
                }
        );

        // All three navigation buttons start hidden; updateButtons and the auto move listener show
        // them once data exists.
        meButton.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        // Every layer check box below follows one pattern: apply the saved Settings value when the
        // screen opens, and on click update the map, the static Settings field and the stored
        // attribute under its key, so the choice survives restarts.
        satelliteCheck = findViewById(R.id.track_play_satelite);
        satelliteCheck.setChecked(Settings.trackSatellite);
        if (Settings.trackSatellite) {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        } else {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        }
        satelliteCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (satelliteCheck.isChecked()) {
                            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                        } else {
                            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                        }
                        Settings.trackSatellite = satelliteCheck.isChecked();
                        //保存
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "TrackSatellite", satelliteCheck.isChecked()
                        );
                    }
                }
        );

        autoPopCheck = findViewById(R.id.track_play_auto_pop);
        autoPopCheck.setChecked(Settings.mapAutoPop);
        // Turning auto pop off also closes any open window at once; turning it on waits for the
        // next tick or jump to open one.
        autoPopCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //保存
                        Settings.mapAutoPop = autoPopCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "MapPopInfo", autoPopCheck.isChecked()
                        );
                        if (!Settings.mapAutoPop) {
                            baiduMap.hideInfoWindow();
                        }
                    }
                }
        );

        autoMoveCheck = findViewById(R.id.track_play_auto_move);
        autoMoveCheck.setChecked(Settings.mapAutoMove);
        // Besides saving the flag it recomputes the navigation buttons: previous and next show
        // when terminals are loaded, and the locate button shows when a device fix has been drawn.
        autoMoveCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //保存
                        Settings.mapAutoMove = autoMoveCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "MapAutoMove", autoMoveCheck.isChecked()
                        );
                        //定位按钮
                        meButton.setVisibility(View.GONE);
                        //后退按钮
                        previousButton.setVisibility(View.GONE);
                        //前进按钮
                        nextButton.setVisibility(View.GONE);
                        if (terminalNumbers != null && terminalNumbers.size() > 0) {
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                        if (currentLatLng != null) {
                            meButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );

        markCheck = findViewById(R.id.track_play_mark);
        markCheck.setChecked(Settings.trackMark);
        baiduMap.showMapPoi(Settings.trackMark);
        markCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        baiduMap.showMapPoi(markCheck.isChecked());
                        Settings.trackMark = markCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "TrackMark", markCheck.isChecked()
                        );
                    }
                }
        );

        roadCheck = findViewById(R.id.track_play_road);
        roadCheck.setChecked(Settings.trackRoad);
        // The road box drives the map's live traffic layer.
        baiduMap.setTrafficEnabled(Settings.trackRoad);
        roadCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        baiduMap.setTrafficEnabled(roadCheck.isChecked());
                        Settings.trackRoad = roadCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "TrackRoad", roadCheck.isChecked()
                        );
                    }
                }

        );

        buildingCheck = findViewById(R.id.track_play_3d);
        buildingCheck.setChecked(Settings.track3d);
        baiduMap.setBuildingsEnabled(Settings.track3d);
        buildingCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        baiduMap.setBuildingsEnabled(buildingCheck.isChecked());
                        Settings.track3d = buildingCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "Track3d", buildingCheck.isChecked()
                        );
                    }
                }

        );

        heatCheck = findViewById(R.id.track_play_hot);
        heatCheck.setChecked(Settings.trackHot);
        // The heat box switches Baidu's heat map layer on the base map.
        baiduMap.setBaiduHeatMapEnabled(Settings.trackHot);
        heatCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        baiduMap.setBaiduHeatMapEnabled(heatCheck.isChecked());
                        Settings.trackHot = heatCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "TrackHot", heatCheck.isChecked()
                        );
                    }
                }

        );

        rotateCheck = findViewById(R.id.track_play_rotate);
        rotateCheck.setChecked(Settings.trackRotate);
        uiSettings.setRotateGesturesEnabled(Settings.trackRotate);
        rotateCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uiSettings.setRotateGesturesEnabled(rotateCheck.isChecked());
                        Settings.trackRotate = rotateCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "TrackRotate", rotateCheck.isChecked()
                        );
                    }
                }

        );

        overlookCheck = findViewById(R.id.track_play_overlook);
        overlookCheck.setChecked(Settings.trackOverlook);
        uiSettings.setOverlookingGesturesEnabled(Settings.trackOverlook);
        overlookCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uiSettings.setOverlookingGesturesEnabled(overlookCheck.isChecked());
                        Settings.trackOverlook = overlookCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "TrackOverlook", overlookCheck.isChecked()
                        );
                    }
                }

        );


        // Applied before the listener is set, so hidden controls stay hidden from the first frame;
        // the control box itself stays visible so the panel can be reopened.
        controlCheck = findViewById(R.id.track_play_control);
        controlCheck.setChecked(Settings.trackControl);
        setControlsVisible(Settings.trackControl);
        controlCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setControlsVisible(controlCheck.isChecked());
                        Settings.trackControl = controlCheck.isChecked();
                        AppAttributeTable.saveBoolean(
                                getApplicationContext(),
                                "TrackControl", controlCheck.isChecked()
                        );
                    }
                }

        );

        // Default of 500 ms, the same value the speed_0_5 button sets; the listener below changes
        // it only when a button is checked.
        playIntervalMs = 500;
        speedGroup = findViewById(R.id.track_play_speed);
        speedGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Reads the group's checked id, not the checkedId argument. The runnable
                        // reads playIntervalMs on every repost, so a change applies from the next
                        // tick without a restart. Example: the speed_0_01 button gives 10 ms
                        // steps, so a 300-point track plays in about 3 seconds.
                        switch (speedGroup.getCheckedRadioButtonId()) {
                            case R.id.track_play_speed_0_1:
                                playIntervalMs = 100;
                                break;
                            case R.id.track_play_speed_0_01:
                                playIntervalMs = 10;
                                break;
                            case R.id.track_play_speed_0_5:
                                playIntervalMs = 500;
                                break;
                            case R.id.track_play_speed_1:
                                playIntervalMs = 1000;
                                break;
                            case R.id.track_play_speed_3:
                                playIntervalMs = 3000;
                                break;
                            case R.id.track_play_speed_10:
                                playIntervalMs = 10000;
                                break;
                            // An unknown id keeps the current interval.
                            default:
                        }
                    }
                }
        );

        //开始播放
        playButton = findViewById(R.id.track_play_play_button);
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playback needs a non-empty local track or at least one terminal; a
                        // terminal without track rows still counts and is drawn at its last
                        // position on each tick.
                        if ((localTrack != null && !localTrack.isEmpty()) ||
                                (terminalNumbers != null && !terminalNumbers.isEmpty())) {
                            // Any running loop is removed first so two runnables never post at
                            // once; the run then restarts at index 0 on a cleared map.
                            stopTimer();
                            playIndex = 0;
                            playButton.setVisibility(View.INVISIBLE);
                            pauseButton.setVisibility(View.VISIBLE);
                            paused = false;
                            pauseButton.setText(getString(R.string.pause));
                            startPlayback();
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_data,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                    }
                }
        );

        //暂停播放
        paused = false;
        pauseButton = findViewById(R.id.track_play_pause_button);
        pauseButton.setVisibility(View.GONE);
        pauseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pausing removes the runnable but keeps playIndex, and resuming builds a
                        // new one that continues from that index. Play stays visible while paused,
                        // so the user can also restart from the beginning.
                        paused = !paused;
                        stopTimer();
                        if (paused) {
                            playButton.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.VISIBLE);
                            pauseButton.setText(getString(R.string.resume));

                        } else {
                            startTimer();
                            playButton.setVisibility(View.INVISIBLE);
                            pauseButton.setVisibility(View.VISIBLE);
                            pauseButton.setText(getString(R.string.pause));

                        }
                    }
                }
        );

        //返回
        ImageButton backButton = findViewById(R.id.track_play_back_button);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns result code 100 with the launching intent to the caller before
                        // closing.
                        TrackPlayActivity.this.setResult(100, getIntent());
                        TrackPlayActivity.this.finish();
                    }
                }
        );
    }

    /**
     * 重置
     */
    private void resetState() {
        // Runs on every resume. It clears all drawings and per-terminal lookups and reloads from
        // the database. Terminals load only while Settings.localMode is false, and the step
        // runnable checks the same flag.
        baiduMap.clear();
        // With the map cleared, forgetting the last drawn fix time and point lets
        // getCurrentLocation draw the device marker again.
        lastTimestamp = -1;
        currentLatLng = null;
        // The loads below raise it again to the longest track they read.
        maxTrackLength = 0;
        //当前终端 List
        terminalNumbers = new ArrayList<>();
        //终端轨迹
        terminalTracks = new HashMap<>();
        //终端覆盖物 Map
        terminalTextOverlays = new HashMap<>();
        //终端标记物 Map
        terminalMarkers = new HashMap<>();
        //终端对应的点
        terminalLatLngs = new HashMap<>();
        currentLatLng = null;
        lastLatLng = null;

        // localTrack is not reset in this method, so when monitoring is off it keeps the list from
        // an earlier load, or null if none ran.
        if (Settings.monitorLocalLocation) {
            loadLocalData();
        }
        if (!Settings.localMode) {
            loadTerminals();
        }
        //更新按钮状态
        updateButtons();
    }

    /**
     * 按钮状态
     */
    private void updateButtons() {
        // A toast is the only outcome when there is no device fix, no local track and no terminal.
        // Otherwise the navigation buttons are disabled until startPlayback enables them, and only
        // their visibility is set here.
        if (currentLatLng == null &&
                ((localTrack == null || localTrack.isEmpty())) &&
                (terminalNumbers == null || terminalNumbers.isEmpty())) {
            Toast.makeText(
                    getApplicationContext(),
                    R.string.no_data,
                    Toast.LENGTH_LONG
            ).show();
        } else {
            //上一个按钮
            previousButton.setEnabled(false);
            //下一个按钮
            nextButton.setEnabled(false);
            //定位按钮
            meButton.setEnabled(false);

            //定位按钮
            meButton.setVisibility(View.GONE);
            //后退按钮
            previousButton.setVisibility(View.GONE);
            //前进按钮
            nextButton.setVisibility(View.GONE);
            if (terminalNumbers != null && !terminalNumbers.isEmpty()) {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            // With local data the locate button shows and showCurrent is tried, which acts only if
            // currentLatLng is already set; with terminals only, the selection starts at the first
            // terminal so previous and next step on from it.
            if (currentLatLng != null || (localTrack != null && !localTrack.isEmpty())) {
                meButton.setVisibility(View.VISIBLE);
                showCurrent();
            } else if (terminalNumbers != null && !terminalNumbers.isEmpty()) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * 加载终端数据
     */
    private void loadTerminals() {
        // Rebuilds every per-terminal map. maxTrackLength, set back to 0 by resetState, is only
        // raised, here and in loadLocalData.
        terminalData = new HashMap<>();
        terminalNumbers = new ArrayList<>();
        terminalTracks = new HashMap<>();
        terminalColors = new HashMap<>();
        terminalIcons = new HashMap<>();
        // Only the terminals named in Settings.selectedTerminalNames are read, with
        // ParseUtils.joinQuoted building the IN list; a null query result leaves every map empty.
        String condition = " WHERE register_number IN ( " +
                ParseUtils.joinQuoted(Settings.selectedTerminalNames) + " ) ";
        List<JSONObject> terminalList = BaseTable.queryList(
                getApplicationContext(), terminalDao, condition
        );
        if (terminalList != null) {
            String where = "";
            //获取轨迹时间类型
            switch (Settings.trackTimeType) {
                // 'Last' keeps rows from the past Settings.trackLast minutes: with 30 the bound is
                // now minus 30 * 60 * 1000 = 1,800,000 ms, and 60L keeps the product in long
                // arithmetic. 'After' uses the parsed Settings.trackAfter time, and any other type
                // adds no bound.
                case "Last":
                    where = " AND record_time >= " +
                            (new Date().getTime() - Settings.trackLast * 60L * 1000);
                    break;
                case "After":
                    where = " AND record_time >= " +
                            DateUtils.parseDateTime(Settings.trackAfter).getTime();
                    break;
                case "NoLimit":
                    where = " ";
                    break;
                default:
            }
            where = where + " ORDER BY record_time DESC LIMIT " +
                    Settings.trackMax;

            // Each terminal's colour comes from MapResources.trackColors at its position modulo
            // the list size, so with four colours the fifth terminal (i = 4) reuses the first; the
            // icon is picked with the same index.
            for (int i = 0; i < terminalList.size(); i++) {
                try {
                    // A failure on one terminal is logged and the loop goes on, so one bad row
                    // does not stop the others from loading.
                    JSONObject terminal = terminalList.get(i);
                    String name = terminal.getString("register_number");
                    terminalNumbers.add(name);
                    terminalData.put(name, terminal);

                    //放入颜色
                    terminalColors.put(
                            name,
                            MapResources.trackColors.get(i % MapResources.trackColors.size())
                    );

                    //放入 Icon
                    terminalIcons.put(
                            name,
                            MapResources.trackMarkers.get(i % MapResources.trackColors.size())
                    );

                    //转义单引号，防止 SQL 注入
                    condition = " WHERE terminal = '" + name.replace("'", "''") + "' " + where;
                    // The DESC order with LIMIT Settings.trackMax keeps the newest rows, e.g. the
                    // latest 500 when 2,000 exist; the list then goes through
                    // ParseUtils.reverseList before being stored for playback.
                    List<JSONObject> positions = BaseTable.queryList(
                            getApplicationContext(), positionDao, condition
                    );
                    // Terminals with no positions get no entry in terminalTracks, and the step
                    // runnable then draws them from their terminal row instead.
                    if (positions != null && !positions.isEmpty()) {
                        positions = ParseUtils.reverseList(positions);
                        terminalTracks.put(name, positions);
                        // Playback length follows the longest track, so shorter tracks finish
                        // early and then stay at their final position.
                        if (positions.size() > maxTrackLength) {
                            maxTrackLength = positions.size();
                        }
                    }
                } catch (Exception e) {
                    Log.d("loadTerminalsData", e.toString());
                }
            }
        }
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        //清除屏幕
        baiduMap.clear();
        //终端覆盖物 Map
        terminalTextOverlays = new HashMap<>();
        //终端标记物 Map
        terminalMarkers = new HashMap<>();

        // Navigation buttons become usable only once playback begins. The overlay maps were
        // replaced above because clear took every overlay off the map, and drawing refills them.
        meButton.setEnabled(true);
        //下一个按钮
        nextButton.setEnabled(true);
        //上一个按钮
        previousButton.setEnabled(true);

        // playIndex is not touched here; the play button sets it to 0 before calling.
        startTimer();
    }

    /**
     * 开始计时
     */
    private void startTimer() {
        // Builds the step loop: each tick draws every track's step at playIndex, then increments
        // playIndex and reposts itself after playIntervalMs.
        cameraMoved = false;
        handler = new Handler();
        playRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends once playIndex exceeds maxTrackLength, leaving play visible for a
                // restart and pause hidden. Example: with a longest track of 3 points, ticks 0 to
                // 3 draw and the fifth call, at index 4, stops.
                if (playIndex > maxTrackLength) {
                    paused = false;
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    pauseButton.setText(getString(R.string.resume));
                    handler.removeCallbacks(playRunnable);
                } else {
                    String terminal = null;
                    LatLng ll = null;
                    // Terminals draw only outside local mode; when several draw in one tick, the
                    // last in terminalNumbers decides the point the camera follows.
                    if (!Settings.localMode) {
                        for (String name : terminalNumbers) {
                            try {
                                List<JSONObject> positions = terminalTracks.get(name);
                                // At a track's last index (size equals playIndex + 1), or with no
                                // track, the terminal is drawn from its terminal row. Example with
                                // three points: tick 0 draws segment 0 to 1 with the marker at 1,
                                // tick 1 draws 1 to 2, tick 2 draws the row's position, and from
                                // tick 3 on nothing.
                                if (positions == null || positions.size() == (playIndex + 1)) {
                                    ll = drawTerminalFromJson(terminalData.get(name));
                                    terminal = name;
                                } else if (positions.size() >= (playIndex + 1)) {
                                    if (positions.size() > (playIndex + 1)) {
                                        drawTrack(
                                                positions.get((playIndex + 1)),
                                                positions.get(playIndex),
                                                terminalColors.get(name)
                                        );
                                        ll = drawTerminalPosition(positions.get((playIndex + 1)));
                                        terminal = name;
                                    }
                                }
                            } catch (Exception e) {
                                // An error on one terminal is logged and the remaining terminals
                                // still draw this tick.
                                Log.d("TrackPlayActivity", e.toString());
                            }
                        }
                    }
                    // The device's own track runs after the terminals, so it replaces ll and
                    // clears terminal. At its last index, or with no local track, the live fix
                    // from Settings is shown through getCurrentLocation, which returns null when
                    // nothing changed.
                    if (Settings.monitorLocalLocation) {
                        if (localTrack == null || localTrack.size() == (playIndex + 1)) {
                            ll = getCurrentLocation();
                            terminal = null;
                        } else if (localTrack != null && localTrack.size() > (playIndex + 1)) {
                            drawTrack(
                                    localTrack.get((playIndex + 1)),
                                    localTrack.get(playIndex),
                                    MapResources.localColor
                            );
                            ll = drawLocalFromJson(localTrack.get((playIndex + 1)));
                            terminal = null;
                        }
                    }
                    if (ll != null) {
                        // With auto move off, only the first drawn point of the run recentres the
                        // camera; with it on, the camera follows the point of every tick.
                        if (Settings.mapAutoMove || !cameraMoved) {
                            //设置中心点
                            MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(ll);
                            baiduMap.animateMapStatus(status);
                            cameraMoved = true;
                        }
                        // The window opened is the device marker's when the local track drew last,
                        // otherwise the chosen terminal's marker.
                        if (Settings.mapAutoPop) {
                            if (terminal == null) {
                                if (currentMarker != null) {
                                    showMarkerInfo((Marker) currentMarker);
                                }
                            } else {
                                if (terminalMarkers.get(terminal) != null) {
                                    showMarkerInfo((Marker) terminalMarkers.get(terminal));
                                }
                            }
                        }
                    }
                    // The index advances and the task reposts even when nothing was drawn, so the
                    // loop keeps running until the longest track ends.
                    playIndex++;
                    handler.postDelayed(this, playIntervalMs);
                }
            }
        };
        // A zero delay queues the first step on the handler's message queue rather than running it
        // inside the click handler.
        handler.postDelayed(playRunnable, 0);
    }

    /**
     * 停止计时
     */
    private void stopTimer() {
        // Also called when nothing runs; the null check covers a handler never created, and
        // afterwards startTimer must build a new handler and runnable.
        try {
            if (handler != null) {
                handler.removeCallbacks(playRunnable);
            }
            playRunnable = null;
            handler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 上一个
     */
    private void showPrevious() {
        // Wraps around: with three terminals, 2 goes to 1 and 0 goes to 2. An index outside the
        // list, such as -1 for the device or the initial -99, restarts at 0.
        if (terminalNumbers == null || terminalNumbers.isEmpty()) {
            return;
        }
        if (selectedIndex >= 0 && selectedIndex <= terminalNumbers.size() - 1) {
            if (selectedIndex == 0) {
                selectedIndex = terminalNumbers.size() - 1;
            } else {
                selectedIndex = selectedIndex - 1;
            }
        } else {
            selectedIndex = 0;
        }
        moveToSelected();
    }

    /**
     * -1 selects the device's own fix; without a drawn fix the selection is left unchanged.
     */
    private void showCurrent() {
        if (currentLatLng != null) {
            selectedIndex = -1;
            moveToSelected();
        }
    }

    /**
     * 下一个
     */
    private void showNext() {
        // With three terminals, 0 goes to 1, 1 to 2 and 2 back to 0; the device index -1 or any
        // out-of-range index also goes to 0.
        if (terminalNumbers == null || terminalNumbers.isEmpty()) {
            return;
        }
        if (selectedIndex >= 0 && selectedIndex < terminalNumbers.size() - 1) {
            selectedIndex = selectedIndex + 1;
        } else {
            selectedIndex = 0;
        }
        moveToSelected();
    }

    /**
     * Index -1 recentres on the device's fix, and 0 or more on that terminal's cached point in
     * terminalLatLngs; a terminal not yet drawn in this run has no entry, so nothing moves. Any
     * index below -1 does nothing.
     */
    private void moveToSelected() {
        if (selectedIndex >= -1) {
            if (selectedIndex == -1) {
                if (currentLatLng != null) {
                    //设置中心点
                    MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(currentLatLng);
                    baiduMap.animateMapStatus(status);
                    if (Settings.mapAutoPop) {
                        showMarkerInfo((Marker) currentMarker);
                    }
                }
            } else {
                if (terminalNumbers != null && !terminalNumbers.isEmpty()
                        && selectedIndex <= terminalNumbers.size() - 1) {
                    LatLng ll = terminalLatLngs.get(terminalNumbers.get(selectedIndex));
                    if (ll != null) {
                        //设置中心点
                        MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(ll);
                        baiduMap.animateMapStatus(status);
                        if (Settings.mapAutoPop) {
                            showMarkerInfo((Marker) terminalMarkers.get(
                                    terminalNumbers.get(selectedIndex)
                            ));
                        }
                    }
                }
            }
        }
    }


    /**
     * 绘制轨迹线
     *
     * @param last  终点定位消息
     * @param start 起点定位消息
     * @param color 颜色
     */
    protected Polyline drawTrack(JSONObject last, JSONObject start, int color) {
        // Draws one 5-pixel polyline from start to last and returns it. It returns null when
        // either end is missing, unlocated, identical to the other or not held as Double, and
        // every error is swallowed.
        if (last == null || start == null) {
            return null;
        }
        try {
            // x is longitude and y latitude, as the LatLng(y, x) calls show; the casts need the
            // JSON to hold Double values, and any other number type ends in the catch.
            Double x1 = (Double) start.get("x");
            Double y1 = (Double) start.get("y");
            if (x1 == 0 && y1 == 0) {
                //未定位
                return null;
            }

            Double x2 = (Double) last.get("x");
            Double y2 = (Double) last.get("y");
            if (x2 == 0 && y2 == 0) {
                //未定位
                return null;
            }
            // Identical ends would make a zero-length line, so nothing is added when the device
            // did not move between the two rows.
            if (x1.equals(x2) && y1.equals(y2)) {
                return null;
            }
            List<LatLng> points = new ArrayList<LatLng>();
            boolean isBd09;
            try {
                // Each end reads its own is_baidu flag, or for a local row its "coordinate". A
                // missing flag means the point goes through gpsToBaidu.
                isBd09 = start.getBoolean("is_baidu");
            } catch (Exception e) {
                isBd09 = "bd09ll".equals(start.optString("coordinate"));
            }
            //标记起点
            if (isBd09) {
                // BD-09 points go straight into LatLng, and others go through
                // CoordinateUtils.gpsToBaidu, so both ends are in the map's system even when their
                // flags differ.
                points.add(new LatLng(y1, x1));
            } else {
                points.add(CoordinateUtils.gpsToBaidu(x1, y1));
            }
            try {
                isBd09 = last.getBoolean("is_baidu");
            } catch (Exception e) {
                isBd09 = "bd09ll".equals(last.optString("coordinate"));
            }
            //标记终点
            if (isBd09) {
                points.add(new LatLng(y2, x2));
            } else {
                points.add(CoordinateUtils.gpsToBaidu(x2, y2));
            }
            OverlayOptions polylineOption =
                    new PolylineOptions().width(5).points(points).color(color);
            return (Polyline) baiduMap.addOverlay(polylineOption);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 绘制本地设备定位
     */
    protected LatLng drawLocalLocation(Double x, Double y, long t, String coordinate) {
        // Replaces the device's label and marker with new ones at the fix and sets currentLatLng,
        // which the locate button and showCurrent use. Returns the drawn point, or null on error
        // or when x or y exceeds 1000.
        LatLng result = null;
        try {
            if (x > 1000 || y > 1000) {
                return null;
            }

            // Only the coordinate name bd09ll is used as is; any other value, null included, is
            // converted with gpsToBaidu.
            if ("bd09ll".equals(coordinate)) {
                result = new LatLng(y, x);
            } else {
                result = CoordinateUtils.gpsToBaidu(x, y);
            }

            currentLatLng = result;

            // The old overlays are removed before new ones are added, so the device shows a single
            // marker and label.
            if (currentLabelOverlay != null) {
                currentLabelOverlay.remove();
            }
            if (currentMarker != null) {
                currentMarker.remove();
            }
            int color = MapResources.localColor;
            BitmapDescriptor icon = MapResources.myLocationMarker;

            OverlayOptions textOption = new TextOptions()
                    .fontSize(36)
                    .fontColor(color)
                    .text(getString(R.string.current_device))
                    .position(currentLatLng);
            currentLabelOverlay = baiduMap.addOverlay(textOption);

            OverlayOptions markerOption = new MarkerOptions()
                    .position(currentLatLng)
                    .icon(icon);
            currentMarker = (Marker) baiduMap.addOverlay(markerOption);

            // The info text shows the raw x and y passed in, not the converted point, plus the
            // formatted time and the coordinate name; showMarkerInfo reads it back under the key
            // info.
            Bundle extInfo = new Bundle();
            extInfo.putString(
                    "info",
                    getString(R.string.last_location) + ": " + x + ", " + y + "\n" +
                            getString(R.string.last_location_time) + ": " +
                            DateUtils.formatTimestamp(t) + "\n" +
                            getString(R.string.coordinate) + ": " + coordinate
            );
            ((Marker) currentMarker).setExtraInfo(extInfo);
        } catch (Exception e) {
            Log.d("DrawLocalLocation", e.toString());
            result = null;
        }
        return result;
    }

    /**
     * 绘制设备定位
     */
    protected LatLng drawTerminal(
            String terminal,
            Double x,
            Double y,
            String text,
            boolean isBaidu
    ) {
        // Each terminal has at most one label and one marker, and old ones are removed before
        // redrawing. The point is cached in terminalLatLngs for previous/next navigation. A track
        // point passes its is_baidu flag, as drawTrack reads it; a terminal row passes false.
        LatLng result = null;
        if (terminal == null) {
            return null;
        }
        try {
            if (terminalTextOverlays.get(terminal) != null) {
                terminalTextOverlays.get(terminal).remove();
                terminalTextOverlays.remove(terminal);
            }
            if (terminalMarkers.get(terminal) != null) {
                terminalMarkers.get(terminal).remove();
                terminalMarkers.remove(terminal);
            }
            // With isBaidu true, x and y are taken as BD-09 already and used directly as LatLng(y,
            // x).
            if (isBaidu) {
                result = new LatLng(y, x);
            } else {
                result = CoordinateUtils.gpsToBaidu(x, y);
            }
            // The label takes the terminal's colour from terminalColors, so loadTerminals must
            // have filled that map for this name; the name itself is the label text.
            OverlayOptions textOption = new TextOptions()
                    .fontSize(36)
                    .fontColor(terminalColors.get(terminal))
                    .text(terminal)
                    .position(result);
            terminalTextOverlays.put(terminal, baiduMap.addOverlay(textOption));

            OverlayOptions markerOption = new MarkerOptions()
                    .position(result)
                    .icon(terminalIcons.get(terminal));
            Overlay markerOverlay = baiduMap.addOverlay(markerOption);
            terminalMarkers.put(terminal, markerOverlay);

            Bundle extInfo = new Bundle();
            extInfo.putString("info", text);
            ((Marker) markerOverlay).setExtraInfo(extInfo);

            //缓存标记，供定位使用
            terminalLatLngs.put(terminal, result);
        } catch (Exception e) {
            // On error null is returned and the point is not cached in terminalLatLngs.
            Log.d("DrawLocation", e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Turns a local track row into the device marker. The row needs x, y, record_time and
     * coordinate, and a missing one is logged and yields null.
     */
    protected LatLng drawLocalFromJson(JSONObject location) {
        LatLng result = null;
        if (location == null || !location.has("x") || !location.has("y")) {
            return null;
        }
        boolean isBd09;
        try {
            isBd09 = location.getBoolean("is_baidu");
        } catch (Exception e) {
            isBd09 = false;
        }
        try {
            result = drawLocalLocation(
                    location.getDouble("x"),
                    location.getDouble("y"),
                    location.getLong("record_time"),
                    location.getString("coordinate")
            );
        } catch (Exception e) {
            Log.d("DrawLocalLocation", e.toString());
        }
        return result;
    }

    /**
     * Draws a terminal row at its last_x and last_y with its info text; these always go through
     * gpsToBaidu because isBaidu is passed as false.
     */
    protected LatLng drawTerminalFromJson(JSONObject location) {
        LatLng result = null;
        if (location == null || !location.has("last_x") || !location.has("last_x")) {
            return null;
        }
        try {
            result = drawTerminal(
                    location.getString("register_number"),
                    (Double) location.get("last_x"),
                    (Double) location.get("last_y"),
                    location.getString("info"),
                    false
            );
        } catch (Exception e) {
            Log.d("DrawTerminal", e.toString());
        }
        return result;
    }

    /**
     * Draws one track row of a terminal. Its text comes from TextFormatter.getLocationInformation,
     * and a row without is_baidu counts as not BD-09, since optBoolean gives false.
     */
    protected LatLng drawTerminalPosition(JSONObject location) {
        LatLng result = null;
        if (location == null || !location.has("x") || !location.has("y")) {
            return null;
        }
        try {
            result = drawTerminal(
                    location.getString("terminal"),
                    (Double) location.get("x"),
                    (Double) location.get("y"),
                    TextFormatter.getLocationInformation(getApplicationContext(), location),
                    location.optBoolean("is_baidu")
            );
        } catch (Exception e) {
            Log.d("DrawLocation", e.toString());
        }
        return result;
    }

    /**
     * 加载本机数据
     */
    protected void loadLocalData() {
        // Starting from an empty list means a failed or empty query leaves localTrack empty rather
        // than keeping an older track.
        localTrack = new ArrayList<>();
        String where = "";
        //获取轨迹时间类型
        switch (Settings.trackTimeType) {
            case "Last":
                where = " WHERE record_time >= " +
                        (new Date().getTime() - Settings.trackLast * 60L * 1000);
                break;
            case "After":
                where = " WHERE record_time >= " +
                        DateUtils.parseDateTime(Settings.trackAfter).getTime();
                break;
            case "NoLimit":
            default:
                where = "";
        }
        where = where + " ORDER BY record_time DESC LIMIT " +
                Settings.trackMax;
        // Reads the newest Settings.trackMax rows, which go through ParseUtils.reverseList before
        // playback uses them.
        List<JSONObject> track = BaseTable.queryList(
                getApplicationContext(), localTrackDao, where
        );
        if (track != null && !track.isEmpty()) {
            Log.d("loadLocalData", track.toString());
            localTrack = ParseUtils.reverseList(track);
            // Raises maxTrackLength so the run lasts as long as the longest of the device's track
            // and the terminals' tracks.
            if (localTrack.size() > maxTrackLength) {
                maxTrackLength = localTrack.size();
            }
        }
    }

    /**
     * Draws the live fix held in Settings only when its time differs from the last drawn one and
     * its x or y differs from currentLatLng. Otherwise it returns null, and the step runnable then
     * skips camera and popup work. Example: two ticks with an unchanged fix time draw once.
     */
    protected LatLng getCurrentLocation() {
        LatLng result = null;
        Double x = Settings.lastLocalLocationX;
        Double y = Settings.lastLocalLocationY;
        long t = Settings.lastLocalLocationTime;
        // Values above 1000 yield null without drawing, the same bound drawLocalLocation checks.
        if (x > 1000 || y > 1000) {
            return null;
        }
        if (t != lastTimestamp &&
                (currentLatLng == null ||
                        x != currentLatLng.longitude ||
                        y != currentLatLng.latitude
                )
        ) {
            // The time is recorded before drawing, so a failed draw is not retried until the fix
            // time changes.
            lastTimestamp = t;
            result = drawLocalLocation(
                    x, y,
                    Settings.lastLocalLocationTime, Settings.localLocationCoordinate
            );
        }
        return result;
    }

    /**
     * MapView needs the activity's lifecycle calls forwarded: onDestroy here, and onPause and
     * onResume below.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Stopping the loop on pause keeps the runnable from drawing while the screen is away.
        // Since onResume reloads everything, playback does not continue on return and must be
        // started again with play.
        stopTimer();
        setLoading(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Every return to the screen reloads data from the database, so changes made to Settings
        // elsewhere take effect here.
        resetState();
    }
}
