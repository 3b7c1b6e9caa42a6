/*
 * Lets the user configure, start and stop the background LocationService, and shows its state
 * along with the ten newest saved fixes. initViews builds the form from Settings. validateAndStart
 * checks the inputs and writes them to AppAttributeTable and Settings. It then either asks for
 * runtime permissions or calls startLocating, and onRequestPermissionsResult resumes the start
 * once the user answers. Starting or stopping raises a loading state and begins a 500 ms poll.
 * DataReceiver, registered only between onResume and onPause, sets the confirmation flags the poll
 * waits for and redraws the running or stopped view.
 */
package com.cynora.beidouview.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.LocalLocationTable;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.ServiceHelper;
import com.cynora.beidouview.service.LocationService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocatingActivity extends TemplateActivity {
    /**
     * Table of saved fixes: drawLogs reads its newest rows, and both status lines show its row
     * count.
     */
    private LocalLocationTable store;
    private DataReceiver receiver;

    private CheckBox networkCheck;
    private CheckBox gpsCheck;
    private CheckBox baiduCheck;
    private CheckBox monitorCheck;
    private CheckBox uploadCheck;

    private TextView nameCommentsView;
    private EditText intervalEdit;
    private EditText maxEdit;
    private EditText nameEdit;
    private EditText logsEdit;
    private TextView statusView;
    private TextView actionView;

    /**
     * Overwritten by the parsed form values in validateAndStart before they are saved, so these
     * constructor values never reach storage.
     */
    private int interval;
    private int maxCount;

    private String deviceId;
    private boolean pending;
    /**
     * Working copies of the three locating choices, changed by their check boxes. They reach
     * Settings only when validateAndStart passes, and startLocating reads Settings rather than
     * these fields.
     */
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private boolean baiduEnabled;

    private LinearLayout settingsLayout;

    private Runnable checkRunnable;
    private Handler handler;

    /**
     * Poll budget and progress in milliseconds for startStatusCheck. With a 500 ms step, the poll
     * gives up on its tenth run.
     */
    private int timeoutMillis;
    private int elapsedMillis;

    /**
     * startRequested records whether the last action was a start or a stop. DataReceiver sets the
     * two confirmed flags, and the poll reads them to end the loading state before the timeout.
     */
    private boolean startRequested;
    private boolean stopConfirmed;
    private boolean startConfirmed;

    public LocatingActivity() {
        this.interval = 10;
        this.maxCount = 100000;
        this.pending = false;
        // The id Settings.loadSettings takes for a stored "DeviceID" row.
        this.deviceId = DeviceUtils.getSerialNumber();

        this.networkEnabled = Settings.networkLocating;
        this.gpsEnabled = Settings.gpsLocating;
        this.baiduEnabled = Settings.baiduLocating;

        this.timeoutMillis = 5000;
        this.elapsedMillis = 0;

        this.startRequested = true;
        this.stopConfirmed = false;
        this.startConfirmed = false;

        this.store = new LocalLocationTable();

        this.receiver = null;
    }

    protected void initViews() {
        ScrollView scroll = (ScrollView) findViewById(R.id.locating_scroll);
        scroll.setOnTouchListener(new HideKeyboardTouchListener());

        settingsLayout = (LinearLayout) findViewById(R.id.locating_settings_name);
        settingsLayout.setVisibility(View.INVISIBLE);

        statusView = (TextView) findViewById(R.id.locating_status);
        intervalEdit = (EditText) findViewById(R.id.locating_interval);
        maxEdit = (EditText) findViewById(R.id.locating_max);

        networkCheck = (CheckBox) findViewById(R.id.locating_network);
        gpsCheck = (CheckBox) findViewById(R.id.locating_gps);
        baiduCheck = (CheckBox) findViewById(R.id.locating_baidu);
        monitorCheck = (CheckBox) findViewById(R.id.locating_monitor);

        actionView = (TextView) findViewById(R.id.locating_action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is "0" while stopped and "1" while running, set by showStoppedState and
                // showRunningState, so this one view acts as both the start and the stop button.
                if ("0".equals(v.getTag())) {
                    validateAndStart();
                } else {
                    stopLocating();
                }
            }
        });

        // The first state shown follows whether the service is already running, so reopening the
        // screen during a run shows the stop action and locks the inputs.
        if (ServiceHelper.isLocationServiceRunning(getApplicationContext())) {
            showRunningState();
        } else {
            showStoppedState();
        }

        // Zero or negative stored values leave the fields as the layout defines them instead of
        // filling them.
        if (Settings.localLocationInterval > 0) {
            intervalEdit.setText(Settings.localLocationInterval + "");
        }
        if (Settings.localLocationMax > 0) {
            maxEdit.setText(Settings.localLocationMax + "");
        }

        // Monitor and upload are saved and applied to Settings at once. The three locating choices
        // below only update fields and storage until a start succeeds.
        monitorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.monitorLocalLocation = isChecked;
                AppAttributeTable.saveBoolean(getApplicationContext(), "MonitorLocalLocation", isChecked);
            }
        });
        // The listener is attached before setChecked, so restoring a value that differs from the
        // box's current state fires it and writes the same value back.
        monitorCheck.setChecked(Settings.monitorLocalLocation);

        uploadCheck = (CheckBox) findViewById(R.id.locating_upload);
        uploadCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.uploadLocalLocation = isChecked;
                AppAttributeTable.saveBoolean(getApplicationContext(), "UploadLocalLocation", isChecked);
            }
        });
        uploadCheck.setChecked(Settings.uploadLocalLocation);
        // Upload shows its stored value but cannot be changed from this screen.
        uploadCheck.setEnabled(false);

        // Only the field and storage change here; Settings.networkLocating is updated later in
        // validateAndStart, and the GPS and Baidu boxes below work the same way.
        networkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                networkEnabled = isChecked;
                AppAttributeTable.saveBoolean(getApplicationContext(), "NetworkLocating", isChecked);
            }
        });
        networkCheck.setChecked(Settings.networkLocating);

        gpsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gpsEnabled = isChecked;
                AppAttributeTable.saveBoolean(getApplicationContext(), "GpsLocating", isChecked);
            }
        });
        gpsCheck.setChecked(Settings.gpsLocating);

        baiduCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                baiduEnabled = isChecked;
                AppAttributeTable.saveBoolean(getApplicationContext(), "BaiduLocating", isChecked);
            }
        });
        baiduCheck.setChecked(Settings.baiduLocating);

        nameEdit = (EditText) findViewById(R.id.locating_name);
        nameCommentsView = (TextView) findViewById(R.id.locating_name_comments);

        if (Settings.deviceID != null) {
            nameEdit.setText(Settings.deviceID);
        }

        // The name is shown read-only; the value saved on start is deviceId from the constructor,
        // not this field's text.
        nameEdit.setEnabled(false);

        logsEdit = (EditText) findViewById(R.id.locating_logs);

        Button backButton = (Button) findViewById(R.id.locating_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns result code 101 with the intent this activity was started with.
                LocatingActivity.this.setResult(101, getIntent());
                LocatingActivity.this.finish();
            }
        });
    }

    /**
     * Renders up to ten newest fixes, one line each: time, coordinates rounded to 5 places, then
     * provider, accuracy rounded to 3 places and coordinate when present. With no rows the view is
     * hidden instead of shown empty.
     */
    protected void drawLogs() {
        if (logsEdit != null) {
            try {
                String logsText = "";
                // Suffix passed to BaseTable.queryList that orders rows by latest record_time and
                // keeps the first ten.
                String sql = " ORDER BY record_time DESC LIMIT 10 ";

                List<JSONObject> records = BaseTable.queryList(getApplicationContext(), store, sql);

                if ((records != null) && !records.isEmpty()) {
                    for (int x = 0; x < records.size(); x++) {
                        // A record that fails to read is logged and skipped, so one bad row does
                        // not stop the rest from being listed.
                        try {
                            JSONObject record = records.get(x);
                            logsText += DateUtils.formatTimestamp(record.getLong("record_time"));
                            logsText += " " + ParseUtils.roundTo(record.getDouble("x"), 5);
                            logsText += " , " + ParseUtils.roundTo(record.getDouble("y"), 5);

                            if (record.getString("provider") != null) {
                                logsText += " " + getString(R.string.provider) + ":" + record.getString("provider");
                            }
                            if (record.has("accuracy")) {
                                logsText += " " + getString(R.string.accuracy) + ":" + ParseUtils.roundTo(record.getDouble("accuracy"), 3);
                            }
                            if (record.has("coordinate")) {
                                logsText += " " + getString(R.string.coordinate) + record.getString("coordinate");
                            }
                            logsText += "\n";
                        } catch (Exception ex1) {
                            Log.d("drawLogs", ex1.toString());
                        }
                    }

                    logsEdit.setText(logsText);
                    logsEdit.setVisibility(View.VISIBLE);
                } else {
                    logsEdit.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.d("drawLogs", ex.toString());
            }
        }
    }

    /**
     * Shows the running status with the saved-row count, and locks interval, max and the three
     * locating choices so they cannot change during a run. The action turns into stop.
     */
    protected void showRunningState() {
        statusView.setText(getString(R.string.locating_on) + ". "
                + getString(R.string.saved_location_number) + ":" + BaseTable.getRowCount(getApplicationContext(), store));

        intervalEdit.setEnabled(false);
        maxEdit.setEnabled(false);

        networkCheck.setEnabled(false);
        gpsCheck.setEnabled(false);
        baiduCheck.setEnabled(false);

        actionView.setText(getString(R.string.stop_locating));
        actionView.setTag("1");

        drawLogs();
    }

    /**
     * Mirror of showRunningState: unlocks the inputs and turns the action back into start.
     */
    protected void showStoppedState() {
        statusView.setText(getString(R.string.locating_off) + ". "
                + getString(R.string.saved_location_number) + ":" + BaseTable.getRowCount(getApplicationContext(), store));

        intervalEdit.setEnabled(true);
        maxEdit.setEnabled(true);

        networkCheck.setEnabled(true);
        gpsCheck.setEnabled(true);
        baiduCheck.setEnabled(true);

        actionView.setText(getString(R.string.start_locating));
        actionView.setTag("0");

        drawLogs();
    }

    /**
     * Validates the whole form, persists it, then starts the service or requests permissions
     * first. Example: interval "-5" parses to -5 and is rejected, while "0" passes, since only
     * negative values fail. Every check runs before the decision, so each bad field shows its
     * error at once.
     */
    protected void validateAndStart() {
        Context ctx = getApplicationContext();

        View focusView = null;
        boolean cancel = false;

        intervalEdit.setError(null);
        interval = ParseUtils.parseInt(intervalEdit.getText().toString().trim());
        if (interval < 0) {
            intervalEdit.setError(getString(R.string.message_invalid_data));
            focusView = intervalEdit;
            cancel = true;
        }

        maxEdit.setError(null);
        maxCount = ParseUtils.parseInt(maxEdit.getText().toString().trim());
        if (maxCount < 0) {
            maxEdit.setError(getString(R.string.message_invalid_data));
            // When both numbers are invalid, maxEdit is assigned last and takes the focus.
            focusView = maxEdit;
            cancel = true;
        }

        // At least one source must be chosen. This case has no field to focus, so only the toast
        // appears.
        if (!gpsEnabled && !networkEnabled && !baiduEnabled) {
            Toast.makeText(ctx, R.string.locating_way_error, Toast.LENGTH_SHORT).show();
            cancel = true;
        }

        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // 保存到设置
            AppAttributeTable.saveString(ctx, "DeviceID", deviceId);

            // Storage keeps these values across launches, and the Settings assignments below make
            // them visible to startLocating in this session.
            AppAttributeTable.saveInt(ctx, "LocalLocationInterval", interval);
            AppAttributeTable.saveInt(ctx, "LocalLocationMax", maxCount);

            AppAttributeTable.saveBoolean(ctx, "NetworkLocating", networkEnabled);
            AppAttributeTable.saveBoolean(ctx, "GpsLocating", gpsEnabled);
            AppAttributeTable.saveBoolean(ctx, "BaiduLocating", baiduEnabled);

            Settings.deviceID = deviceId;

            Settings.localLocationInterval = interval;
            Settings.localLocationMax = maxCount;
            Settings.networkLocating = networkEnabled;
            Settings.gpsLocating = gpsEnabled;
            Settings.baiduLocating = baiduEnabled;

            // 启动服务
            try {
                // Fine location is needed only for GPS or Baidu, coarse location only for network,
                // and both storage permissions in every case. Any missing one sends the flow to
                // requestRuntimePermissions instead of starting.
                if (((gpsEnabled || baiduEnabled) && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            || ( networkEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestRuntimePermissions();
                } else {
                    startLocating();
                }
            } catch (Exception ex) {
                Log.d("Exception", ex.toString());
            }
        }
    }

    /**
     * Requests only the permissions still missing for the chosen sources, under request code 800,
     * which onRequestPermissionsResult checks. Below API 23 nothing is requested, and an empty
     * list sends no request.
     */
    protected void requestRuntimePermissions() {
        Log.d("LocatingActivity", "requestPermission");
        if (Build.VERSION.SDK_INT >= 23 ) {
            Log.d("LocatingActivity", "version: 23");

            int locFinePermissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int locCoarsePermissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int readStoragePermissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            List<String> permissionList = new ArrayList<>();

            if (readStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (writeStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if ((gpsEnabled || baiduEnabled) && locFinePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (networkEnabled && locCoarsePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!permissionList.isEmpty()) {
                int size = permissionList.size();
                String[] permissions = new String[size];

                for (int j = 0; j < size; j++) {
                    permissions[j] = permissionList.get(j);
                }

                requestPermissions(permissions, 800);
            }
        }
    }

    protected void startLocating() {
        Log.d("LocatingActivity", "startLocating");
        // The loading state stays up until the poll ends it, either by confirmation or by timeout.
        setLoading(true);

        // The extras come from Settings; the baidu flag is read from Settings.baiduLocating.
        Intent locationService = new Intent(this, LocationService.class);
        locationService.putExtra("interval", Settings.localLocationInterval);
        locationService.putExtra("isNetwork", Settings.networkLocating);
        locationService.putExtra("isGPS", Settings.gpsLocating);
        locationService.putExtra("isBaidu", Settings.baiduLocating);
        startService(locationService);

        // Reset before polling so that a confirmation left from an earlier run cannot end this
        // wait at once.
        startRequested = true;
        stopConfirmed = false;
        startConfirmed = false;

        startStatusCheck();
    }

    protected void stopLocating() {
        Log.d("LocatingActivity", "stopLocating");
        setLoading(true);
        stopService(new Intent(LocatingActivity.this, LocationService.class));

        // Only stopConfirmed is cleared; with startRequested false, the poll waits on
        // stopConfirmed alone.
        startRequested = false;
        stopConfirmed = false;

        startStatusCheck();
    }

    /**
     * Polls every 500 ms for the confirmation matching startRequested. Trace: elapsedMillis starts
     * at 500, and each unconfirmed run below 5000 adds 500 and reposts. Runs therefore fall at
     * 500, 1000 and so on, and the tenth, at 5000 ms, reports failure. Each call creates a new
     * Handler and runnable, replacing the earlier references.
     */
    protected void startStatusCheck() {
        handler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("LocatingActivity", "checkThread:" + elapsedMillis);

                if (startRequested && startConfirmed) {
                    setLoading(false);
                    Toast.makeText(getApplicationContext(), "已启动本地定位服务", Toast.LENGTH_LONG).show();
                } else if (!startRequested && stopConfirmed) {
                    setLoading(false);
                    Toast.makeText(getApplicationContext(), "已停止本地定位服务", Toast.LENGTH_LONG).show();
                } else {
                    if (elapsedMillis >= timeoutMillis) {
                        setLoading(false);
                        if (startRequested) {
                            Toast.makeText(getApplicationContext(), "定位服务启动失败", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "定位服务停止失败！", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        elapsedMillis += 500;
                        handler.postDelayed(checkRunnable, 500);
                    }
                }
            }
        };

        elapsedMillis = 500;
        handler.postDelayed(checkRunnable, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locating);

        initViews();
    }

    @Override
    public void onPause() {
        Log.d("LocatingActivity", "onPause");
        super.onPause();

        // With the receiver gone and the poll cancelled, no state updates or toasts arrive while
        // paused. onResume registers a new receiver but does not restart the poll.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = null;

        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
        checkRunnable = null;
        handler = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any permission for request 800 was denied, this logs and returns without starting.
        // Any other outcome runs startLocating with the values validateAndStart already placed in
        // Settings.
        if (requestCode == 800 && permissions != null) {
            for (int x = 0; x < permissions.length; x++) {
                if (grantResults[x] == PackageManager.PERMISSION_DENIED) {
                    Log.d("Permissions", "Permission Denied: " + permissions[x]);
                    return;
                }
            }
        }

        startLocating();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In local mode monitoring is forced on and the box is locked.
        if (Settings.localMode) {
            monitorCheck.setChecked(true);
            monitorCheck.setEnabled(false);
        }

        // A fresh receiver on each resume pairs with the unregister in onPause.
        receiver = new LocatingActivity.DataReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MapResources.ServiceActions.actionStopped);
        intentFilter.addAction(MapResources.ServiceActions.actionNew);
        intentFilter.addAction(MapResources.ServiceActions.actionStarted);

        registerReceiver(receiver, intentFilter);

        // Redraws the list on return, picking up fixes saved while the screen was paused.
        drawLogs();
    }

    /**
     * Maps service broadcasts onto the confirmation flags and redraws the view. A new-fix
     * broadcast also counts as proof that the service is running.
     */
    protected class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("StatusReceiver", "action:" + action);

            if (MapResources.ServiceActions.actionStarted.equals(action)) {
                startConfirmed = true;
                showRunningState();
            } else if (MapResources.ServiceActions.actionStopped.equals(action)) {
                stopConfirmed = true;
                showStoppedState();
            } else if (MapResources.ServiceActions.actionNew.equals(action)) {
                startConfirmed = true;
                showRunningState();
            }
        }
    }
}
