/*
 * Lets the user pick a circular fence, a centre and a radius, on a Baidu map and hands it back to
 * the screen that opened it. The x, y and radius extras fill three fields kept in GPS coordinates;
 * values are converted to map coordinates only for drawing, and map touches are turned back with
 * baiduToGps. A tap sets a new centre and clears the radius, while a long press sets the radius
 * from the centre once one exists. Typed values go through validateInput before the check or
 * confirm buttons use them. Layer check boxes switch map layers and store their state in Settings
 * and AppAttributeTable.
 */
package com.cynora.beidouview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.cynora.beidouview.R;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.util.CoordinateUtils;
import com.cynora.beidouview.util.ParseUtils;

/**
 * Result code 100 carries the confirmed fence in the x, y and radius extras; result code 101 hands
 * back the launching intent.
 */
public class FenceMapActivity extends TemplateActivity {
    // -999999.0 marks an unset value; the centre is kept in GPS coordinates, as fences are
    private double longitude;
    private double latitude;
    private double radius;
    private EditText xInput;
    private EditText yInput;
    private EditText radiusInput;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private CheckBox controlCheck;
    private CheckBox satelliteCheck;
    private CheckBox markCheck;
    private CheckBox roadCheck;
    private CheckBox buildingCheck;
    private CheckBox hotCheck;
    private BaiduMap baiduMap;
    private MapView mapView;

    /**
     * Moves the camera at once, without animation, to a GPS point converted to map coordinates;
     * any exception is logged and reported as false.
     */
    private boolean centerMap(double longitude, double latitude) {
        boolean ret = false;

        try {
            MapStatusUpdate update = MapStatusUpdateFactory.
                    newLatLng(CoordinateUtils.gpsToBaidu(longitude, latitude));
            baiduMap.setMapStatus(update);
            ret = true;
        } catch (Exception e) {
            Log.d("map center", e.toString());
        }

        return ret;
    }

    /**
     * The GPS point that CoordinateUtils.gpsToBaidu maps onto the given map (Baidu) point. Each
     * step corrects by the offset still left; the offset changes slowly, so three steps suffice.
     */
    private static LatLng baiduToGps(LatLng point) {
        double longitude = point.longitude;
        double latitude = point.latitude;
        for (int i = 0; i < 3; i++) {
            LatLng baidu = CoordinateUtils.gpsToBaidu(longitude, latitude);
            longitude += point.longitude - baidu.longitude;
            latitude += point.latitude - baidu.latitude;
        }
        // LatLng takes latitude first, so the two values swap order relative to the loop
        // variables.
        return new LatLng(latitude, longitude);
    }

    /**
     * Redraws the whole overlay for one fence: clearing first means at most one marker and one
     * circle are ever on the map.
     */
    private boolean drawFence(double longitude, double latitude, double radius) {
        boolean ret = false;

        if (longitude != -999999.0 && latitude != -999999.0) {
            try {
                baiduMap.clear();

                // The stored centre is GPS, so it is converted here; marker, circle and camera all
                // use the converted point.
                LatLng centerPoint = CoordinateUtils.gpsToBaidu(longitude, latitude);
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_location);
                MarkerOptions marker = new MarkerOptions().position(centerPoint).icon(icon);
                baiduMap.addOverlay(marker);

                // With no positive radius, such as the unset marker after a tap, only the centre
                // marker is drawn, the camera stays put and the method returns false.
                if (!(radius <= 0)) {
                    CircleOptions circle = new CircleOptions().
                            fillColor(0x66FFAAAA).
                            center(centerPoint).
                            stroke(new Stroke(2, 0xAAFF0000)).
                            radius((int) radius);
                    baiduMap.addOverlay(circle);

                    MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(centerPoint);
                    baiduMap.animateMapStatus(update);

                    ret = true;
                }
            } catch (Exception e) {
                Log.d("map circle", e.toString());
            }
        }

        return ret;
    }

    /**
     * Needs longitude, latitude and radius already set, as onCreate does, because the fields fill
     * the inputs and decide the first drawing.
     */
    private void initViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.fence_map_layout);
        layout.setOnTouchListener(new HideKeyboardTouchListener());

        xInput = (EditText) findViewById(R.id.fence_map_x);
        // Java's double string is used, so very small or very large values show in exponent form,
        // e.g. 0.0001 becomes "1.0E-4".
        String value = "" + longitude;
        if (longitude != -999999.0) {
            xInput.setText(value);
        }

        yInput = (EditText) findViewById(R.id.fence_map_y);
        value = "" + latitude;
        if (latitude != -999999.0) {
            yInput.setText(value);
        }

        radiusInput = (EditText) findViewById(R.id.fence_map_radius);
        value = "" + radius;
        if (radius != -999999.0) {
            radiusInput.setText(value);
        }

        mapView = (MapView) findViewById(R.id.fence_map_view);
        mapView.showZoomControls(false);
        mapView.showScaleControl(true);

        baiduMap = mapView.getMap();
        // Zoom is set before centring so the first view of the fence or default city opens at
        // level 15.
        MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(15);
        baiduMap.setMapStatus(update);
        baiduMap.clear();

        if (longitude != -999999.0 && latitude != -999999.0) {
            centerMap(longitude, latitude);
            drawFence(longitude, latitude, radius);
        } else {
            // With no centre given, the view falls back to the configured default city, passed as
            // GPS longitude and latitude like any other centre.
            centerMap(Settings.defaultCityX, Settings.defaultCityY);
        }

        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            // Replaces the centre with the tapped point, converted back to GPS, and drops the
            // radius, so only a marker shows until a long press or typed radius adds the circle.
            private void selectPoint(LatLng point) {
                point = baiduToGps(point);
                latitude = point.latitude;
                longitude = point.longitude;
                xInput.setText("" + longitude);
                yInput.setText("" + latitude);

                radius = -999999.0;
                radiusInput.setText("");

                drawFence(longitude, latitude, radius);
            }

            @Override
            public void onMapClick(LatLng point) {
                selectPoint(point);
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Returning true reports the place-of-interest tap as handled after it is used as
                // a plain centre.
                selectPoint(mapPoi.getPosition());
                return true;
            }
        });

        // A long press sets the radius when a centre exists; otherwise it acts like a tap and sets
        // the centre.
        baiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                LatLng clickPoint = baiduToGps(point);
                double clickLatitude = clickPoint.latitude;
                double clickLongitude = clickPoint.longitude;

                if (longitude != -999999.0 && latitude != -999999.0) {
                    LatLng center = CoordinateUtils.gpsToBaidu(longitude, latitude);
                    // Both points are in map coordinates here, the converted centre and the raw
                    // press, so they match; a press about 200 m from the centre gives a radius of
                    // about 200, shown in full precision.
                    radius = DistanceUtil.getDistance(center, point);
                    radiusInput.setText("" + radius);

                    drawFence(longitude, latitude, radius);
                } else {
                    longitude = clickLongitude;
                    latitude = clickLatitude;
                    xInput.setText("" + longitude);
                    yInput.setText("" + latitude);

                    radius = -999999.0;
                    radiusInput.setText("");

                    drawFence(longitude, latitude, radius);
                }
            }
        });

        zoomInButton = (ImageButton) findViewById(R.id.fence_button_zoomin);
        zoomOutButton = (ImageButton) findViewById(R.id.fence_button_zoomout);
        controlCheck = (CheckBox) findViewById(R.id.fence_control);
        satelliteCheck = (CheckBox) findViewById(R.id.fence_satellite);
        markCheck = (CheckBox) findViewById(R.id.fence_mark);
        roadCheck = (CheckBox) findViewById(R.id.fence_road);
        buildingCheck = (CheckBox) findViewById(R.id.fence_3d);
        hotCheck = (CheckBox) findViewById(R.id.fence_hot);

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baiduMap.setMapStatus(MapStatusUpdateFactory.zoomIn());
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baiduMap.setMapStatus(MapStatusUpdateFactory.zoomOut());
            }
        });

        controlCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // INVISIBLE hides the five layer boxes but keeps their space, so the layout does
                // not shift when they are toggled.
                int visibility = controlCheck.isChecked() ? View.VISIBLE : View.INVISIBLE;
                satelliteCheck.setVisibility(visibility);
                markCheck.setVisibility(visibility);
                roadCheck.setVisibility(visibility);
                buildingCheck.setVisibility(visibility);
                hotCheck.setVisibility(visibility);
                Settings.fenceControl = controlCheck.isChecked();
                // Each box writes its state both to the in-memory Settings and to the stored table
                // under its own key, so the next opening of this screen restores it.
                AppAttributeTable.saveBoolean(getApplicationContext(), "FenceControl", controlCheck.isChecked());
            }
        });

        satelliteCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baiduMap.setMapType(satelliteCheck.isChecked() ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
                Settings.fenceSatellite = satelliteCheck.isChecked();
                AppAttributeTable.saveBoolean(getApplicationContext(), "FenceSatellite", satelliteCheck.isChecked());
            }
        });

        markCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baiduMap.showMapPoi(markCheck.isChecked());
                Settings.fenceMark = markCheck.isChecked();
                AppAttributeTable.saveBoolean(getApplicationContext(), "FenceMark", markCheck.isChecked());
            }
        });

        roadCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baiduMap.setTrafficEnabled(roadCheck.isChecked());
                Settings.fenceRoad = roadCheck.isChecked();
                AppAttributeTable.saveBoolean(getApplicationContext(), "FenceRoad", roadCheck.isChecked());
            }
        });

        buildingCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baiduMap.setBuildingsEnabled(buildingCheck.isChecked());
                Settings.fence3d = buildingCheck.isChecked();
                AppAttributeTable.saveBoolean(getApplicationContext(), "Fence3d", buildingCheck.isChecked());
            }
        });

        hotCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baiduMap.setBaiduHeatMapEnabled(hotCheck.isChecked());
                Settings.fenceHot = hotCheck.isChecked();
                AppAttributeTable.saveBoolean(getApplicationContext(), "FenceHot", hotCheck.isChecked());
            }
        });

        // Each box is first set to the opposite of its saved setting; performClick flips it back
        // and then runs its listener, so the map layers, the visibility of the layer boxes and the
        // stored settings all match the saved choices from the start. The control box goes first
        // so the other boxes are shown or hidden before they are used.
        controlCheck.setChecked(!Settings.fenceControl);
        controlCheck.performClick();
        satelliteCheck.setChecked(!Settings.fenceSatellite);
        satelliteCheck.performClick();
        markCheck.setChecked(!Settings.fenceMark);
        markCheck.performClick();
        roadCheck.setChecked(!Settings.fenceRoad);
        roadCheck.performClick();
        buildingCheck.setChecked(!Settings.fence3d);
        buildingCheck.performClick();
        hotCheck.setChecked(!Settings.fenceHot);
        hotCheck.performClick();

        ImageButton backButton = (ImageButton) findViewById(R.id.fence_map_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back returns the launching intent unchanged, so the caller gets its own extras
                // again rather than any edited values.
                setResult(101, getIntent());
                finish();
            }
        });

        TextView cleanButton = (TextView) findViewById(R.id.fence_map_clean_button);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                xInput.setText("");
                yInput.setText("");
                radiusInput.setText("");
                // Clearing returns all three fields to the unset marker, so a later long press
                // sets a centre again instead of a radius.
                longitude = -999999.0;
                latitude = -999999.0;
                radius = -999999.0;
                baiduMap.clear();
            }
        });

        TextView okButton = (TextView) findViewById(R.id.fence_map_ok_button);
        okButton.setOnClickListener(new ConfirmClickListener());

        TextView checkButton = (TextView) findViewById(R.id.fence_map_check_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a fully valid set of inputs is drawn; a failed check leaves the map as it
                // was, with errors shown on the bad fields.
                if (validateInput()) {
                    baiduMap.clear();
                    drawFence(longitude, latitude, radius);
                }
            }
        });

        // Asks for focus on the comments text so that, if it can take focus, no input field holds
        // it when the screen opens.
        TextView comments = (TextView) findViewById(R.id.fence_map_comments);
        comments.requestFocus();
    }

    /**
     * Parses all three inputs straight into the fields, even when they fail, so after a failed
     * check the state holds the parsed values, which may be the unset marker or out of range.
     * Every field is checked so each shows its own error; focus goes to the last failing one, e.g.
     * with x "200" and y "abc" both are marked and y gets focus.
     */
    private boolean validateInput() {
        boolean cancel = false;
        View focusView = null;
        String value;

        xInput.setError(null);
        value = xInput.getText().toString().trim();
        longitude = ParseUtils.parseDouble(value);
        // Longitude must lie in [-180, 180]; a parse result equal to the unset marker is rejected
        // too.
        if (longitude == -999999.0 || longitude > 180 || longitude < -180) {
            xInput.setError(getString(R.string.message_invalid_data));
            focusView = xInput;
            cancel = true;
        }

        yInput.setError(null);
        value = yInput.getText().toString().trim();
        latitude = ParseUtils.parseDouble(value);
        if (latitude == -999999.0 || latitude > 90 || latitude < -90) {
            yInput.setError(getString(R.string.message_invalid_data));
            focusView = yInput;
            cancel = true;
        }

        radiusInput.setError(null);
        value = radiusInput.getText().toString().trim();
        radius = ParseUtils.parseDouble(value);
        // The radius must be strictly positive, matching drawFence, which draws no circle for zero
        // or less.
        if (radius == -999999.0 || radius <= 0) {
            radiusInput.setError(getString(R.string.message_invalid_data));
            focusView = radiusInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        }

        return !cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_map);

        Intent param = getIntent();
        // Missing extras default to the unset marker, which initViews reads as "no fence yet" and
        // answers by centring on the default city.
        longitude = param.getDoubleExtra("x", -999999.0);
        latitude = param.getDoubleExtra("y", -999999.0);
        radius = param.getDoubleExtra("radius", -999999.0);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 关闭定位图层
        baiduMap.setMyLocationEnabled(false);
        if (mapView != null) {
            // Forwarding destroy, pause and resume to the map view keeps it in step with the
            // activity's lifecycle; the null checks cover a view that was never found.
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    class ConfirmClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Confirm needs the same checks as the check button; on success the validated GPS
            // values go back under the keys onCreate reads, so the caller can reopen the screen
            // with them.
            if (validateInput()) {
                Intent intent = new Intent();
                intent.putExtra("x", longitude);
                intent.putExtra("y", latitude);
                intent.putExtra("radius", radius);
                setResult(100, intent);
                finish();
            }
        }
    }
}
