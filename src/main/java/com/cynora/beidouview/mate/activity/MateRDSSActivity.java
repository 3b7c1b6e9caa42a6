/*
 * Reads RDSS beam status from the mate, shows each beam as a four-slot bar row, and lists the ten
 * newest logged readings. The read button broadcasts the command from
 * SystemCommands.buildBsi23Command and starts a 500 ms polling timer. A DataReceiver, registered
 * in onResume only while connected, handles RDSS_STATUS. It fills beamValues, draws the rows,
 * saves a BeamLogRecord, redraws the log, sends a BSI command and sets received, which stops the
 * timer. With no reply within timeoutMillis, the timer clears loading and shows a failure toast.
 * onPause unregisters the receiver and drops the timer.
 */
package com.cynora.beidouview.mate.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.BeamLogRecord;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MateRDSSActivity extends TemplateActivity {
    private static final String TAG = "MateRDSSActivity";

    /**
     * 10 000 ms, which is 20 ticks of the 500 ms timer.
     */
    private int timeoutMillis = 1000 * 10;
    /**
     * Approximate time since the read press. It advances 500 per timer tick.
     */
    private int elapsedMillis = 0;
    private ScrollView scrollView;
    private LinearLayout beamLayout;
    private LinearLayout resultLayout;
    private EditText logsView;
    private TextView readButton;
    private TextView majorBeam;
    private TextView minorBeam;
    /**
     * Index 0 is the response beam id and index 1 is the time lag id. Indexes 2 to 11 hold the
     * statuses of beams 1 to 10.
     */
    private List<Integer> beamValues;
    /**
     * Cleared before each read and set by the receiver. While it is true, the timer stops posting
     * itself again.
     */
    private boolean received = false;

    /**
     * Created for each read by startCheckTimer and nulled in onPause, so onPause removes the
     * pending runnable first.
     */
    private Handler handler;
    private Runnable checkRunnable;
    /**
     * Null whenever nothing is registered, which lets onPause avoid unregistering a receiver that
     * was never registered.
     */
    private DataReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 根据布局文件activity_mate_rdss.xml生成视图
        setContentView(R.layout.activity_mate_rdss);

        initViews();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // Nulled so that the next onResume registers a fresh receiver.
        receiver = null;

        if (this.checkRunnable != null) {
            this.handler.removeCallbacks(this.checkRunnable);
        }
        this.checkRunnable = null;
        this.handler = null;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Dropping the old reading makes showBeams do nothing until a new broadcast arrives.
        this.beamValues = null;

        this.elapsedMillis = 0;

        this.resultLayout.setVisibility(View.GONE);

        //determine whether mate is connected
        if (MateSettings.connected) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(MateActions.RDSS_STATUS);

            this.receiver = new DataReceiver();

            // From Android 13 the flag form is used, and RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(receiver, filter);
            }

            this.readButton.setVisibility(View.VISIBLE);
        } else {
            this.readButton.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
        // The stored log is drawn even when not connected.
        this.drawLogs();
    }

    /**
     * 控件及事件初始化
     */
    private void initViews() {
        this.scrollView = (ScrollView) findViewById(R.id.rdss_scroll_view);
        this.scrollView.setOnTouchListener(new HideKeyboardTouchListener());

        this.beamLayout = (LinearLayout) findViewById(R.id.rdss_layout);
        this.resultLayout = (LinearLayout) findViewById(R.id.rdss_layout1);

        this.majorBeam = (TextView) findViewById(R.id.beam_major);
        this.minorBeam = (TextView) findViewById(R.id.beam_minor);

        this.readButton = (TextView) findViewById(R.id.beam_read_button);
        this.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);

                // received is reset before the command is sent, so a flag left over from the
                // previous read cannot stop the new timer.
                received = false;
                Intent intent = new Intent();
                intent.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
                intent.putExtra("cmd", SystemCommands.buildBsi23Command());
                sendBroadcast(intent);
                Log.d(TAG, "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

                startCheckTimer();
            }
        });

        this.logsView = (EditText) findViewById(R.id.rdss_logs);

        //返回按钮
        ImageButton backButton = (ImageButton) findViewById(R.id.rdss_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(101, getIntent());

                finish();
            }

        });
    }

    /**
     * Draws one row for beam i, where i runs from 1 to 10. The row holds a label and four icons.
     */
    private void addBeamRow(int i) {
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView beamId = new TextView(this);
        beamId.setText(this.getString(R.string.beam) + " " + i);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewUtils.dpToPx(this.getApplicationContext(), 80.0F),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        beamId.setLayoutParams(params);
        beamId.setGravity(Gravity.LEFT);
        rowLayout.addView(beamId);

        // beam statuses start at index 2; beam 1 is at i + 1
        int status = this.beamValues.get(i + 1);
        // The status is meant to fall between 0 and 4. Example: status 3 gives three blue icons
        // and one grey. A status above 4 draws that many blue icons and no grey, because the
        // second loop does not run.
        for (int j = 0; j < status; j++) {
            ImageView statusView = new ImageView(this);
            statusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_beam_status_blue));
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(this.getApplicationContext(), 50.0F),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            statusView.setLayoutParams(statusParams);
            rowLayout.addView(statusView);
        }
        for (int j = 0; j < 4 - status; j++) {
            ImageView statusView = new ImageView(this);
            statusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_beam_status_grey));
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(this.getApplicationContext(), 50.0F),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            statusView.setLayoutParams(statusParams);
            rowLayout.addView(statusView);
        }
        this.beamLayout.addView(rowLayout);
    }

    private void showBeams() {
        // Does nothing before any reply or after onResume has cleared beamValues.
        if (this.beamLayout != null && this.beamValues != null) {
            this.resultLayout.setVisibility(View.VISIBLE);

            this.majorBeam.setText("" + this.beamValues.get(0));
            this.minorBeam.setText("" + this.beamValues.get(1));
            // Old rows are removed first so repeated replies do not stack.
            this.beamLayout.removeAllViews();
            for (int i = 1; i < 11; i++) {
                this.addBeamRow(i);
            }
        }
    }

    protected void startCheckTimer() {
        this.handler = new Handler();

        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "checkThread:" + elapsedMillis);

                // Once received is true the runnable returns without posting again, which ends the
                // polling.
                if (!received) {//if not received
                    // Trace: runs happen at about 500, 1000 and so on up to 10000 ms. The run that
                    // sees 10000 reports the timeout.
                    if (elapsedMillis >= timeoutMillis) {
                        setLoading(false);
                        Toast.makeText(getApplicationContext(), "查询RDSS卫星状态失败！", Toast.LENGTH_LONG).show();
                    } else {
                        elapsedMillis += 500;
                        handler.postDelayed(checkRunnable, 500L);
                    }
                }
            }
        };

        // Starts at 500 because the first run comes 500 ms after the press, so elapsedMillis
        // follows real time.
        this.elapsedMillis = 500;
        this.handler.postDelayed(this.checkRunnable, 500L);
    }

    private void drawLogs() {
        if (this.logsView != null) {
            try {
                // The ten newest records by record_time, newest first.
                List<JSONObject> objects = BaseTable.queryList(getApplicationContext(), new BeamLogRecord(), " ORDER BY record_time DESC LIMIT " + 10 + " ");
                if (objects == null || objects.isEmpty()) {
                    this.logsView.setVisibility(View.GONE);
                } else {
                    JSONObject row;
                    String logs = "";
                    for (int i = 0; i < objects.size(); i++) {
                        // A row that fails to read is logged and the loop goes on to the next row.
                        // Each complete line looks like "<time> 1,2,4,3,...,0".
                        try {
                            row = objects.get(i);
                            logs += DateUtils.formatTimestamp(row.getLong("record_time")) + " ";

                            logs += row.getInt("response_beam") + "," + row.getInt("time_beam") + "," +
                                    row.getInt("beam1") + "," +
                                    row.getInt("beam2") + "," +
                                    row.getInt("beam3") + "," +
                                    row.getInt("beam4") + "," +
                                    row.getInt("beam5") + "," +
                                    row.getInt("beam6") + "," +
                                    row.getInt("beam7") + "," +
                                    row.getInt("beam8") + "," +
                                    row.getInt("beam9") + "," +
                                    row.getInt("beam10") + "\n";
                        } catch (Exception e) {
                            Log.d("drawMateLogs", e.toString());
                        }
                    }
                    this.logsView.setVisibility(View.VISIBLE);
                    this.logsView.setText(logs);
                }
            } catch (Exception e) {
                Log.e("drawMateLogs", e.toString());
            }
        }
    }

    class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "DataReceiver:" + action);

            if (MateActions.RDSS_STATUS.equals(action)) {
                beamValues = new ArrayList<>();
                // If an extra is missing, the two ids default to 1 and the beam statuses default
                // to 0.
                beamValues.add(intent.getIntExtra("responseBeamId", 1));
                beamValues.add(intent.getIntExtra("timeLagId", 1));
                beamValues.add(intent.getIntExtra("beam1", 0));
                beamValues.add(intent.getIntExtra("beam2", 0));
                beamValues.add(intent.getIntExtra("beam3", 0));
                beamValues.add(intent.getIntExtra("beam4", 0));
                beamValues.add(intent.getIntExtra("beam5", 0));
                beamValues.add(intent.getIntExtra("beam6", 0));
                beamValues.add(intent.getIntExtra("beam7", 0));
                beamValues.add(intent.getIntExtra("beam8", 0));
                beamValues.add(intent.getIntExtra("beam9", 0));
                beamValues.add(intent.getIntExtra("beam10", 0));

                showBeams();

                // The record is saved before drawLogs so the new reading shows at the top of the
                // log.
                BeamLogRecord.saveBeams(getApplicationContext(), beamValues);

                drawLogs();

                //send the command intent
                Intent cmdIntent = new Intent();
                cmdIntent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                // Each status reply is followed by a BSI command sent to the mate.
                cmdIntent.putExtra("cmd", MateCommands.buildBsiCommand());
                MateRDSSActivity.this.sendBroadcast(cmdIntent);
                Log.d(TAG, "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

                // Stops the timeout timer at its next tick.
                received = true;

                setLoading(false);
            }
        }
    }
}
