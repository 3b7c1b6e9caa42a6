/*
 * Screen that reads the companion device's battery on demand and keeps a history of readings.
 * While connected, the read button broadcasts a battery query. BatteryReceiver handles
 * BATTERY_CONFIG replies: it shows the level and charging state, stores the level through
 * BatteryRecord and redraws the log from the database. The receiver is registered on each
 * connected resume and dropped on pause.
 */
package com.cynora.beidouview.mate.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.BatteryRecord;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.util.DateUtils;

import java.util.List;

import org.json.JSONObject;

public class MateBatteryActivity extends TemplateActivity {
    private TextView valueView;
    private TextView statusView;
    private TextView readButton;
    private EditText logView;

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MateBatteryActivity", "DataReceiver:" + action);
            if (MateConstants.MateActions.BATTERY_CONFIG.equals(action)) {
                // Cleared first so that an unrecognised status leaves the value blank instead of
                // showing an old reading.
                valueView.setText("");
                String status = intent.getStringExtra("status");
                if ("charging".equals(status)) {
                    statusView.setText("是");
                } else if ("not_charging".equals(status)) {
                    statusView.setText("否");
                } else {
                    // Any status other than charging or not_charging ends here, so nothing is
                    // saved and the log is not redrawn.
                    return;
                }
                // Defaults to 0 when the extra is missing; a level of 85.5 is shown as "85.5%".
                float level = intent.getFloatExtra("value", 0);
                valueView.setText(level + "%");
                // Saved before drawLogs so the new reading appears at the top of the list.
                BatteryRecord.saveBattery(getApplicationContext(), level);
                drawLogs();
            }
        }
    }

    private BatteryReceiver receiver = null;

    private void initViews() {
        ((ScrollView) findViewById(R.id.battery_scroll_view)).setOnTouchListener(new TemplateActivity.HideKeyboardTouchListener());

        valueView = (TextView) findViewById(R.id.battery_value);
        statusView = (TextView) findViewById(R.id.battery_status);
        readButton = (TextView) findViewById(R.id.battery_read_button);

        readButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendCommand = new Intent();
                sendCommand.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                sendCommand.putExtra("cmd", SystemCommands.buildBatteryQuery());
                sendBroadcast(sendCommand);
                Log.d("MateBatteryActivity", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
            }
        });
        logView = (EditText) findViewById(R.id.battery_logs);
        ((ImageButton) findViewById(R.id.battery_back_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(101, getIntent());
                finish();
            }
        });
    }

    private void drawLogs() {
        // Guards calls made before initViews has found the view.
        if (logView == null) {
            return;
        }
        try {
            // Newest first, at most 20 rows; each row becomes one line holding the formatted
            // record time, a space, then the value and "%".
            List<JSONObject> rows = BaseTable.queryList(getApplicationContext(), new BatteryRecord(), " ORDER BY record_time DESC LIMIT 20 ");
            String logs = "";
            JSONObject row;

            if (rows != null && !rows.isEmpty()) {

                for (int i = 0; i < rows.size(); i++) {
                    try {
                        row = rows.get(i);
                        logs += DateUtils.formatTimestamp(row.getLong("record_time")) + " ";
                        logs += row.getDouble("value") + "%\n";
                    } catch (Exception e) {
                        // A row missing record_time or value is logged and skipped, and the other
                        // rows still show.
                        Log.d("drawMateLogs", e.toString());
                    }
                }
                logView.setVisibility(View.VISIBLE);
                logView.setText(logs);
            } else {
                // A null or empty result hides the log view entirely.
                logView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("drawMateLogs", e.toString());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mate_battery);

        initViews();
    }

    @Override
    public void onPause() {
        Log.d("MateBatteryActivity", "onPause");
        super.onPause();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onResume() {
        Log.d("MateBatteryActivity", "onResume");
        super.onResume();
        if (MateSettings.connected) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MateConstants.MateActions.BATTERY_CONFIG);
            receiver = new BatteryReceiver();
            registerReceiver(receiver, intentFilter);
            readButton.setVisibility(View.VISIBLE);
        } else {
            valueView.setText("");
            statusView.setText("");
            // Hiding the button means no battery query can be sent without a connection.
            readButton.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
        // Runs in both branches, so stored history is still shown while disconnected.
        drawLogs();
    }
}
