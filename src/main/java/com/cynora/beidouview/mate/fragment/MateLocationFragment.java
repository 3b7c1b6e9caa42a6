/*
 * Lets the user start or stop location reporting on the mate device and waits for the device to
 * confirm it. setupViews fills the target card, count and interval fields from MateSettings and
 * wires the button to submitReport or stopReport, depending on the current mode. A start validates
 * the fields, saves them to CachePrefs and MateSettings, and broadcasts a WAA config command. When
 * the LOCATION_CONFIG reply arrives, the receiver sends the WAA command and, 500 ms later, a mode
 * query. A stop broadcasts a non-command followed by a delayed mode query. Either path starts a
 * 500 ms Handler poll that waits, for up to 20 s, for a MODE_TYPE broadcast to bring reportActive
 * to the requested state.
 */
package com.cynora.beidouview.mate.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.fragment.TemplateFragment;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.command.SetCommands;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.CachePrefs;

import java.util.Timer;
import java.util.TimerTask;

public class MateLocationFragment extends TemplateFragment {
    private View rootView;
    private EditText targetInput;
    private EditText numberInput;
    private EditText intervalInput;
    private TextView reportButton;
    /**
     * Parsed values set by submitReport and read by startReport to build the config command.
     */
    private int targetValue;
    private int numberValue;
    private int intervalValue;
    /**
     * Created anew on the calling thread each time a start or stop begins, and cleared in onPause.
     */
    private Handler timeoutHandler;
    private Runnable timeoutChecker;
    /**
     * The poll starts at 500 ms and adds 500 ms per run. The checker therefore runs at most 40
     * times, and the run at 20000 reports failure.
     */
    private int timeoutMillis = 20000;
    private int elapsedMillis = 0;
    private boolean startRequested = true;  // last request was a start (not a stop)
    private boolean reportActive = false;  // device is in locating mode
    private boolean awaitingConfig = false; // send follow-up command when the location config arrives
    /**
     * Non-null only between onResume and onPause.
     */
    private DataReceiver statusReceiver = null;

    /**
     * Must run after rootView is inflated. reportActive is seeded from the current mode before the
     * first updateUi.
     */
    private void setupViews() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.report_scrollView);
        scrollView.setOnTouchListener(new TemplateFragment.FragmentTouchListener());
        targetInput = (EditText) rootView.findViewById(R.id.report_target);
        numberInput = (EditText) rootView.findViewById(R.id.report_number);
        intervalInput = (EditText) rootView.findViewById(R.id.report_interval);
        TextView reportComment = (TextView) rootView.findViewById(R.id.report_comments);
        reportComment.setText(String.format(getString(R.string.min_value), MateSettings.cardFrequency));
        reportButton = (TextView) rootView.findViewById(R.id.report_button);
        reportActive = MateSettings.MateMode.MODE_LOCATING.equals(MateSettings.mode);
        updateUi();
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice reads MateSettings.mode, not reportActive, so it follows the last
                // mode the device reported even while a request is still unconfirmed.
                if (MateSettings.MateMode.MODE_LOCATING.equals(MateSettings.mode)) {
                    stopReport();
                } else {
                    submitReport();
                }
            }
        });
    }

    /**
     * Overwrites all three fields from MateSettings on every call, so a MODE_TYPE broadcast
     * replaces any unsaved edits. The inputs are locked while locating. The not-connected check
     * runs last and hides the button whatever the mode.
     */
    protected void updateUi() {
        targetInput.setText(MateSettings.reportTargetCard);
        numberInput.setText("" + MateSettings.reportNumber);
        intervalInput.setText("" + MateSettings.reportInterval);
        if (MateSettings.MateMode.MODE_LOCATING.equals(MateSettings.mode)) {
            targetInput.setEnabled(false);
            numberInput.setEnabled(false);
            intervalInput.setEnabled(false);
            reportButton.setText(getResources().getString(R.string.stop));
            reportButton.setVisibility(View.VISIBLE);
        } else {
            targetInput.setEnabled(true);
            numberInput.setEnabled(true);
            intervalInput.setEnabled(true);
            reportButton.setText(getResources().getString(R.string.start));
            if (MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode)) {
                // Do not start report in SOS mode
                reportButton.setVisibility(View.GONE);
            } else {
                reportButton.setVisibility(View.VISIBLE);
            }
        }
        if (!MateSettings.connected) {
            reportButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks all three fields before deciding, so every bad field gets its own error mark. Focus
     * goes to the last failing field in the order target, count, interval. Example with
     * cardFrequency 60: target 123456, count 0 and interval 30 mark only the interval, and nothing
     * is sent.
     */
    protected void submitReport() {
        boolean cancel = false;
        View focusView = null;
        Context context = getContext();
        // Reset errors.
        targetInput.setError(null);
        String targetContent = targetInput.getText().toString().trim();
        targetValue = ParseUtils.parseInt(targetContent);
        // Targets below 100000 are rejected.
        if (targetValue < 100000) {
            targetInput.setError(getString(R.string.message_invalid_data));
            focusView = targetInput;
            cancel = true;
        }
        numberInput.setError(null);
        String numberContent = numberInput.getText().toString().trim();
        numberValue = ParseUtils.parseInt(numberContent);
        if (numberValue < 0) {
            numberInput.setError(getString(R.string.message_invalid_data));
            focusView = numberInput;
            cancel = true;
        }
        intervalInput.setError(null);
        String intervalContent = intervalInput.getText().toString().trim();
        intervalValue = ParseUtils.parseInt(intervalContent);
        // The interval must be at least cardFrequency, the same minimum shown in the hint text.
        if (intervalValue < MateSettings.cardFrequency) {
            intervalInput.setError(getString(R.string.message_invalid_data));
            focusView = intervalInput;
            cancel = true;
        }
        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Save the report settings and keep them in MateSettings
            CachePrefs.saveString(context, "ReportTargetCard", targetInput.getText().toString().trim());
            // CachePrefs keys are plain strings. Changing the ReportInteval spelling would store
            // the value under a different key.
            CachePrefs.saveInt(context, "ReportInteval", intervalValue);
            CachePrefs.saveInt(context, "ReportNumber", numberValue);
            MateSettings.reportTargetCard = targetInput.getText().toString().trim();
            MateSettings.reportInterval = intervalValue;
            MateSettings.reportNumber = numberValue;
            startReport();
        }
    }

    /**
     * The broadcast is sent before the flags below are set. The LOCATION_CONFIG reply is handled
     * on the main thread, where this click also runs, so the reply cannot see the flags before
     * they are set.
     */
    protected void startReport() {
        Log.d("MateLocationFragment", "startReport");
        showProgress(true);
        Intent intent = new Intent();
        intent.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
        // The target is built from the parsed int, not from the raw text.
        intent.putExtra("cmd", SetCommands.buildWaaConfig("" + targetValue, numberValue, intervalValue));
        getActivity().sendBroadcast(intent);
        Log.d("MateLocationFragment", "sendBroadcast:" + MateActions.SEND_COMMAND_REQUEST_ACTION);
        startRequested = true;
        awaitingConfig = true;
        startTimeoutCheck();
    }

    /**
     * awaitingConfig is cleared, so a LOCATION_CONFIG reply arriving after a stop does not send
     * the WAA command.
     */
    protected void stopReport() {
        Log.d("MateLocationFragment", "stopReport");
        showProgress(true);
        Intent intent = new Intent();
        intent.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
        intent.putExtra("cmd", MateCommands.buildNonCommand());
        getActivity().sendBroadcast(intent);
        Log.d("MateLocationFragment", "sendBroadcast:" + MateActions.SEND_COMMAND_REQUEST_ACTION);

        // The mode query goes out 500 ms after the stop command so that its MODE_TYPE reply
        // reflects the stop. It is sent from a Timer thread, not the main thread; the timer ends
        // after this one run. A fragment detached by then has no activity and sends nothing.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Intent intent = new Intent();
                intent.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
                intent.putExtra("cmd", SystemCommands.buildModQuery());
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                    Log.d("MateLocationFragment", "sendBroadcast:" + MateActions.SEND_COMMAND_REQUEST_ACTION);
                }
            }
        }, 500);
        startRequested = false;
        awaitingConfig = false;
        startTimeoutCheck();
    }

    /**
     * Success is when startRequested and reportActive agree: a start while locating, or a stop
     * while not locating. Only the receiver and onResume change these flags while the poll waits.
     */
    protected void startTimeoutCheck() {
        timeoutHandler = new Handler();
        timeoutChecker = new Runnable() {
            @Override
            public void run() {
                Log.d("MateLocationFragment", "checkThread:" + elapsedMillis);
                if (startRequested && reportActive) {
                    showProgress(false);
                    Toast.makeText(getContext(), "已启动定位报告", Toast.LENGTH_LONG).show();
                } else if (!startRequested && !reportActive) {
                    showProgress(false);
                    Toast.makeText(getContext(), "已停止定位报告", Toast.LENGTH_LONG).show();
                } else {
                    if (elapsedMillis < timeoutMillis) {
                        // recheck
                        elapsedMillis += 500;
                        timeoutHandler.postDelayed(timeoutChecker, 500);
                    } else {
                        showProgress(false);
                        if (startRequested) {
                            Toast.makeText(getContext(), "定位报告启动失败！", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), "定位报告停止失败！", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };
        elapsedMillis = 500;
        timeoutHandler.postDelayed(timeoutChecker, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks the location tab as current, so the bottom bar reselects index 2 when its view is
        // rebuilt.
        MateSettings.currentTab = 2;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_mate_location, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        statusReceiver = null;
        // Removing the posted checker ends the poll. A request still unconfirmed at pause gets
        // neither a success nor a failure toast.
        if (timeoutChecker != null)
            timeoutHandler.removeCallbacks(timeoutChecker);
        timeoutChecker = null;
        timeoutHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset to a pending state. reportActive starts from the last mode the device reported, so
        // a stop is confirmed only once a MODE_TYPE broadcast reports the device no longer locating.
        startRequested = true;
        reportActive = MateSettings.MateMode.MODE_LOCATING.equals(MateSettings.mode);
        // Any config reply received after a resume does not trigger the WAA command.
        awaitingConfig = false;
        statusReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MateActions.LOCATION_CONFIG);
        filter.addAction(MateActions.MODE_TYPE);
        filter.addAction(MateActions.MATE_EXCEPTION_ACTION);
        getActivity().registerReceiver(statusReceiver, filter);
        if (!MateSettings.connected) {
            Toast.makeText(getContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered without a handler, so it runs on the main thread, the same thread that runs the
     * poll started from button clicks.
     */
    protected class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("StatusReceiver", "action:" + action);
            if (MateActions.MATE_EXCEPTION_ACTION.equals(action)) {
                elapsedMillis = timeoutMillis;      // ends the timeout check on its next run
                Toast.makeText(getContext(), "北斗伴侣异常状态！", Toast.LENGTH_LONG).show();
            } else if (MateActions.MODE_TYPE.equals(action)) {
                // The mode is read from MateSettings, not from the intent's extras.
                reportActive = MateSettings.MateMode.MODE_LOCATING.equals(MateSettings.mode);
                updateUi();
            } else if (MateActions.LOCATION_CONFIG.equals(action)) {
                // The defaults logged here differ from the defaults stored below. A missing extra
                // logs 3 and 90 but stores 1 and 60.
                Log.d(intent.getStringExtra("card"), intent.getIntExtra("positions", 3) + "  " + intent.getIntExtra("interval", 90));
                // The reply updates the report settings in MateSettings only, not in CachePrefs.
                MateSettings.reportTargetCard = intent.getStringExtra("card");
                MateSettings.reportNumber = intent.getIntExtra("positions", 1);
                MateSettings.reportInterval = intent.getIntExtra("interval", 60);
                // Only a reply expected after startReport sends the WAA command. The flag is
                // cleared first, so a second reply sends nothing.
                if (awaitingConfig) {
                    awaitingConfig = false;
                    Intent cmd = new Intent();
                    cmd.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
                    cmd.putExtra("cmd", MateCommands.buildWaaCommand());
                    getActivity().sendBroadcast(cmd);
                    Log.d("MateLocationFragment", "sendBroadcast:" + MateActions.SEND_COMMAND_REQUEST_ACTION);

                    // The mode query is delayed 500 ms so that it follows the WAA command. The
                    // timer ends after this one run; a fragment detached by then sends nothing.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Intent intent = new Intent();
                            intent.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
                            intent.putExtra("cmd", SystemCommands.buildModQuery());
                            if (getActivity() != null) {
                                getActivity().sendBroadcast(intent);
                                Log.d("MateLocationFragment", "sendBroadcast:" + MateActions.SEND_COMMAND_REQUEST_ACTION);
                            }
                        }
                    }, 500);
                }
            }
        }
    }
}
