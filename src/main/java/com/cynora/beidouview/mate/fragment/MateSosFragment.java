/*
 * Lets the user set up and start or stop the companion device's SOS report: four fields are
 * checked, saved to CachePrefs and MateSettings, and sent as a command broadcast. The device
 * answers only through broadcasts, so DataReceiver, registered in onResume, updates reportActive
 * when a MODE_TYPE broadcast arrives. A Handler poll started by startStatusCheck compares the
 * wanted state (reportRunning) with the reported one every 500 ms until they match or 20 s pass.
 * onCreateView must run before the lifecycle callbacks, because initViews binds the views that
 * updateViews and the receiver use; onPause unregisters the receiver and cancels the poll.
 */
package com.cynora.beidouview.mate.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.cynora.beidouview.fragment.TemplateFragment;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.command.SetCommands;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.CachePrefs;
import com.cynora.beidouview.util.ParseUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MateSosFragment extends TemplateFragment {

    private EditText targetEdit;
    private EditText phoneEdit;
    private EditText intervalEdit;
    private EditText messageEdit;
    private TextView actionButton;
    private View rootView;

    /**
     * These hold the last parsed input and are read by startReport, so they are only meaningful
     * after a validateAndSave call that passed.
     */
    private int targetCard;
    private String phone;
    private int interval;
    private String message;

    private DataReceiver dataReceiver = null;

    private Handler checkHandler;
    private Runnable checkRunnable;
    /**
     * Poll timeout in milliseconds; elapsedTime counts up toward it in 500 ms steps and is forced
     * to it when the device reports an exception.
     */
    private int maxWaitTime = 20 * 1000;
    private int elapsedTime = 0;

    /**
     * reportRunning is the state the user asked for (true after start, false after stop);
     * reportActive is whether the device last reported SOS mode. The poll ends when the two agree.
     */
    private boolean reportRunning = true;
    private boolean reportActive = false;
    private boolean reportPending = false;

    private void initViews(){
        ScrollView scrollView = rootView.findViewById(R.id.sos_scrollView);
        scrollView.setOnTouchListener(new FragmentTouchListener());

        targetEdit = rootView.findViewById(R.id.sos_target);
        phoneEdit = rootView.findViewById(R.id.sos_phone);
        intervalEdit = rootView.findViewById(R.id.sos_interval);
        messageEdit = rootView.findViewById(R.id.sos_message);

        TextView textView = rootView.findViewById(R.id.sos_comments);
        // The hint shows cardFrequency as the minimum interval, the same bound that
        // validateAndSave checks.
        String comments = String.format(getString(R.string.min_value), MateSettings.cardFrequency);
        textView.setText(comments);

        actionButton = rootView.findViewById(R.id.sos_button);

        // reportActive must be set before updateViews and before any poll, since both depend on
        // the reported mode.
        reportActive = MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode);
        updateViews();

        // 设置 Button 点击事件监听器
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles. In SOS mode it stops the report directly; otherwise the form
                // must pass validation before a start is sent.
                if (MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode)) {
                    stopReport();
                } else {
                    validateAndSave();
                }
            }
        });
    }

    /**
     * Reloads all four fields from MateSettings and locks them while the device is in SOS mode, so
     * the shown values are the ones in effect. It runs from initViews and again on each MODE_TYPE
     * broadcast.
     */
    protected void updateViews(){
            targetEdit.setText(MateSettings.sosTargetCard);
            intervalEdit.setText("" + MateSettings.sosInterval);
            phoneEdit.setText("" + MateSettings.sosPhone);
            messageEdit.setText("" + MateSettings.sosMessage);
        if (MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode)) {
            targetEdit.setEnabled(false);
            phoneEdit.setEnabled(false);
            intervalEdit.setEnabled(false);
            messageEdit.setEnabled(false);
            actionButton.setText(getResources().getString(R.string.stop));
            actionButton.setVisibility(View.VISIBLE);
        } else {
            targetEdit.setEnabled(true);
            phoneEdit.setEnabled(true);
            intervalEdit.setEnabled(true);
            messageEdit.setEnabled(true);
            actionButton.setText(getResources().getString(R.string.start));
            actionButton.setVisibility(View.VISIBLE);

        }
        // When not connected the button is hidden whatever the mode, so no command can be sent.
        if(!MateSettings.connected) {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every field is checked even after an earlier one fails, so all errors show at once;
     * focusView ends on the last failing field.
     */
    protected void validateAndSave(){
        boolean cancel = false;
        View focusView = null;
        Context context = getContext();

        targetEdit.setError(null);
        targetCard = ParseUtils.parseInt(targetEdit.getText().toString().trim());
        // The target card must be at least 100000; for example 99999 is rejected and 100000
        // passes.
        if(targetCard < 100000) {
            targetEdit.setError(getString(R.string.message_invalid_data));
            focusView = targetEdit;
            cancel = true;
        }
        phoneEdit.setError(null);
        phone = phoneEdit.getText().toString().trim();
        // The phone is optional. An empty value is accepted; anything else must be exactly 11
        // characters.
        if(!"".equals(phone) && phone.length() != 11) {
            phoneEdit.setError(getString(R.string.message_invalid_data));
            focusView = phoneEdit;
            cancel = true;
        }
        intervalEdit.setError(null);
        interval = ParseUtils.parseInt(intervalEdit.getText().toString().trim());
        // The interval may not be shorter than MateSettings.cardFrequency.
        if(interval < MateSettings.cardFrequency) {
            intervalEdit.setError(getString(R.string.message_invalid_data));
            focusView = intervalEdit;
            cancel = true;
        }
        messageEdit.setError(null);
        message = messageEdit.getText().toString().trim();
        if(message.length() == 0) {
            messageEdit.setError("救援内容不能为空！");
            focusView = messageEdit;
            cancel = true;
        } else {
            byte[] bytes = null;
            try {
                // The limit is on GBK bytes, not characters. GBK uses two bytes per Chinese
                // character, so at most 30 such characters fit in 60 bytes.
                bytes = message.getBytes("GBK");
            } catch (Exception e) {
                messageEdit.setError("" + e.toString());
                focusView = messageEdit;
                cancel = true;
            }
            if(bytes.length > 60) {
                messageEdit.setError("救援内容长度不能大于60字节");
                focusView = messageEdit;
                cancel = true;
            }
        }
        if (cancel) {
            // There was an error; don't attempt save and focus the last
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Values are written both to CachePrefs and to MateSettings before the command goes
            // out, so updateViews shows them at once.
            CachePrefs.saveString(context, "SOSTargetCard", targetEdit.getText().toString().trim());
            CachePrefs.saveInt(context, "SOSInterval", interval);
            CachePrefs.saveString(context, "SOSPhone", phone);
            CachePrefs.saveString(context, "SOSMessage", message);

            MateSettings.sosTargetCard = targetEdit.getText().toString().trim();
            MateSettings.sosInterval = interval;
            MateSettings.sosPhone = phone;
            MateSettings.sosMessage = message;

            startReport();
        }
    }

    protected void startReport() {
        Log.d("MateSosFragment", "startReport");

        // The progress indicator stays up until the status poll reaches one of its end cases.
        showProgress(true);

        Intent intent = new Intent();
        intent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
        // The command is built from the validated fields; targetCard is turned back into a string
        // for it.
        intent.putExtra("cmd", SetCommands.buildSosConfig(""+targetCard, phone, interval, message));
        getActivity().sendBroadcast(intent);
        Log.d("MateSosFragment", "sendBroadcast:"+MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

        // Wanting the report on means the poll now waits for a MODE_TYPE broadcast that sets
        // reportActive to true.
        reportRunning = true;
        reportPending = true;
        startStatusCheck();
    }

    protected void stopReport() {
        Log.d("MateSosFragment", "stopReport");

        showProgress(true);

        Intent intent = new Intent();
        intent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
        intent.putExtra("cmd", MateCommands.buildNonCommand());
        getActivity().sendBroadcast(intent);
        Log.d("MateSosFragment", "sendBroadcast:"+MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

        // The mode query is sent 500 ms after the stop command, on the Timer's own thread, so the
        // device reports its new mode. The timer ends after this one run; a fragment detached by
        // then has no activity and sends nothing.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                Intent intent = new Intent();
                intent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                intent.putExtra("cmd", SystemCommands.buildModQuery());
                if(getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                    Log.d("MateSosFragment", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                }
            }
        }, 500);

        // Wanting the report off means the poll waits for reportActive to become false after the
        // mode query.
        reportRunning = false;
        reportPending = false;
        startStatusCheck();
    }

    protected void startStatusCheck() {
        // Handler() binds to the calling thread's Looper, here the main thread, so the poll and
        // its Toasts run on the UI thread.
        checkHandler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("MateSosFragment", "checkThread:"+elapsedTime);
                // The wanted and reported states are compared first, so a match always beats the
                // timeout. Trace: the first run has elapsedTime 500 at 500 ms; each miss adds 500,
                // so the fortieth run at about 20 s sees 20000 and reports failure.
                if(reportRunning && reportActive) {
                    showProgress(false);
                    Toast.makeText(getContext(), "已启动SOS报告", Toast.LENGTH_LONG).show();
                } else if(!reportRunning && !reportActive) {
                    showProgress(false);
                    Toast.makeText(getContext(), "已停止SOS报告", Toast.LENGTH_LONG).show();
                } else if(elapsedTime >= maxWaitTime) {
                    showProgress(false);
                    // On timeout, reportRunning tells whether the failed attempt was a start or a
                    // stop.
                    if(reportRunning) {
                        Toast.makeText(getContext(), "SOS报告启动失败！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "SOS报告停止失败！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    elapsedTime += 500;
                    checkHandler.postDelayed(checkRunnable, 500);
                }
            }
        };
        elapsedTime = 500;
        checkHandler.postDelayed(checkRunnable, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Records this tab as the current one in the shared settings.
        MateSettings.currentTab = 3;

        rootView = inflater.inflate(R.layout.fragment_mate_sos, container, false);
        // 在这里可以使用 rootView 来访问布局中的组件或设置其它属性
        initViews();
        return rootView;
    }

    @Override
    public void onPause() {
        Log.d("MateSosFragment", "onPause");

        super.onPause();

        // The null checks let onPause run safely even if onResume did not register; removing the
        // callback stops any poll still pending.
        if(dataReceiver != null)
            getActivity().unregisterReceiver(dataReceiver);
        dataReceiver = null;
        if(checkRunnable != null)
            checkHandler.removeCallbacks(checkRunnable);
        checkRunnable = null;
        checkHandler = null;
    }

    @Override
    public void onResume() {
        Log.d("MateSosFragment", "onResume");

        super.onResume();

        // State is reset on every resume. reportActive starts from the last mode the device
        // reported, and is refreshed afterwards by a MODE_TYPE broadcast.
        reportRunning = true;
        // Starting from the stored mode lets a poll match at once if the device is already in the
        // wanted state.
        reportActive = MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode);
        reportPending = false;
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MateConstants.MateActions.SOS_CONFIG);
        filter.addAction(MateConstants.MateActions.MODE_TYPE);
        filter.addAction(MateConstants.MateActions.MATE_EXCEPTION_ACTION);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(dataReceiver, filter);
        }

        if(!MateSettings.connected) {
            Toast.makeText(getContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
    }

    protected class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("StatusReceiver", "action:" + action);

            // Setting elapsedTime to the limit makes the next poll run report failure, unless the
            // states already match.
            if(MateConstants.MateActions.MATE_EXCEPTION_ACTION.equals(action)) {
                /*
                 * 北斗伴侣处于异常状态
                 */
                elapsedTime = maxWaitTime;
                Toast.makeText(getContext(), "北斗伴侣异常状态！", Toast.LENGTH_LONG).show();

            } else if (MateConstants.MateActions.MODE_TYPE.equals(action)) {
                /*
                 * 发射/接收模式发生改变
                 */
                reportActive = MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode);
                updateViews();

            } else if (MateConstants.MateActions.SOS_CONFIG.equals(action)) {
                /*
                 * 接收到SOS参数
                 */
                MateSettings.sosTargetCard = intent.getStringExtra("card");
                MateSettings.sosPhone = intent.getStringExtra("phone");
                MateSettings.sosMessage = intent.getStringExtra("message");
                MateSettings.sosInterval = intent.getIntExtra("interval", 60);

                /*
                 * 进行下一跳指令，检测当前状态
                 */
                Intent intent1 = new Intent();
                intent1.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                // After receiving the configuration, the SOS command is sent, then a mode query
                // 500 ms later, so a MODE_TYPE broadcast can update reportActive for the waiting
                // poll.
                intent1.putExtra("cmd", MateCommands.buildSosCommand());
                getActivity().sendBroadcast(intent1);
                Log.d("MateSosFragment", "sendBroadcast:"+MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                // The timer ends after its one run; a fragment detached by then sends nothing.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        Intent intent = new Intent();
                        intent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                        intent.putExtra("cmd", SystemCommands.buildModQuery());
                        if(getActivity() != null) {
                            getActivity().sendBroadcast(intent);
                            Log.d("MateSosFragment", "sendBroadcast:"+MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                        }
                    }
                }, 500);
            }
        }
    }
}
