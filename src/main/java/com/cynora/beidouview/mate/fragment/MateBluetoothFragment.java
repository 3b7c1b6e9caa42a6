/*
 * Lists the phone's Bluetooth devices and lets the user pair an unpaired one or connect a paired
 * one by starting MateBluetoothService with the device's name. When the service runs, it shows a
 * status card and the recent message log instead. onResume registers a receiver for service,
 * message and system Bluetooth broadcasts, then picks the status view or the device list; onPause
 * unregisters it and cancels any pending poll. Pairing and connecting each run a Handler poll that
 * shares elapsedTime, checkHandler and checkRunnable, so starting one replaces the other. The
 * receiver sets serviceStarted and serviceStopped, which the connect poll reads to decide between
 * success, retry and timeout.
 */
package com.cynora.beidouview.mate.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.fragment.TemplateFragment;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.service.MateBluetoothService;
import com.cynora.beidouview.mate.table.DataLogger;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ServiceHelper;
import com.cynora.beidouview.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @function 显示蓝牙设备列表
 */
public class MateBluetoothFragment extends TemplateFragment {

    /**
     * scanButton's label and click action switch between scanning and disconnecting, depending on
     * whether the device list or the status card is shown.
     */
    private TextView scanButton, nameText;
    private LinearLayout deviceListLayout;
    private EditText logsText;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Devices drawn as rows, in list order. Each row's action link stores its index here as a tag,
     * and the click handler looks the device up by that index at click time.
     */
    private List<BluetoothDevice> devices = null;
    /**
     * Device whose bond state the pairing poll checks; it is set to null when pairing completes or
     * the poll times out.
     */
    private BluetoothDevice bondingDevice = null;
    /**
     * Limit in ms for the connect/disconnect poll, compared against elapsedTime.
     */
    private int connectTimeout = 20000;
    /**
     * Limit in ms for the pairing poll; with 500 ms steps this allows about 40 checks.
     */
    private int bondTimeout = 20000;
    /**
     * Milliseconds counted by whichever poll is running; both polls reset it to 500 when they
     * start.
     */
    private int elapsedTime = 0;
    /**
     * Automatic reconnects made after the service stopped during a connect; a user tap on Connect
     * resets it to 0.
     */
    private int retryCount = 0;
    /**
     * true while connecting and false while disconnecting; it selects which broadcast outcome the
     * poll treats as the answer.
     */
    private boolean connectRequested = true;
    /**
     * Set by the service-stopped broadcast and cleared at the start of each connect or disconnect,
     * so only a stop after that start counts.
     */
    private boolean serviceStopped = false;
    private boolean serviceStarted = false;
    /**
     * Name sent to the service as the "deviceName" extra; it is kept so retries reconnect to the
     * same device.
     */
    private String targetName = null;
    /**
     * checkHandler and checkRunnable belong to the poll that is running; onPause removes the
     * callback and nulls both.
     */
    private Handler checkHandler;
    private Runnable checkRunnable;
    private View rootView;//这个布局为Fragment加载布局
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    private DataReceiver receiver = null;

    /**
     * Builds one card for devices[position]: a first line with the name, a coloured bond-state
     * label and a Connect or Bond link, and a second line with the address and type. It draws
     * nothing for a null list, a negative position, a null device, or API levels below 18, where
     * BluetoothDevice.getType is unavailable.
     */
    private void addDeviceRow(int position) {
        if (devices == null || position < 0) return;
        // position must be below devices.size(); drawDevices passes only indexes from 0 to size-1.
        BluetoothDevice device = devices.get(position);
        if (device == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String logText = "bonded device name:" + device.getName() + " address:" + device.getAddress() + " state:" +
                device.getBondState() + " type:" + device.getType() + " class:" + device.getBluetoothClass().toString() + " uuid:";
        // Only the first UUID is logged, and only when getUuids returns a non-empty array.
        if (device.getUuids() != null && device.getUuids().length > 0) logText += device.getUuids()[0].getUuid();
        Log.d("MateBluetoothFragment", logText);

        LinearLayout deviceLayout = new LinearLayout(getActivity());
        deviceLayout.setOrientation(LinearLayout.VERTICAL);
        deviceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ViewUtils.setMargins(deviceLayout, 5, 5, 5, 5);
        deviceLayout.setPadding(5, 30, 5, 30);

        LinearLayout lineLayout = new LinearLayout(getActivity());
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        lineLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(getActivity());
        textView.setText(device.getName());
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        textView.setGravity(Gravity.LEFT);
        lineLayout.addView(textView);

        textView = new TextView(getActivity());
        // A bond state other than the three listed leaves this label empty.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_NONE:
                textView.setText(getString(R.string.bluetooth_unbonded));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                break;
            case BluetoothDevice.BOND_BONDING:
                textView.setText(getString(R.string.bluetooth_bonding));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.mapColor5));
                break;
            case BluetoothDevice.BOND_BONDED:
                textView.setText(getString(R.string.bluetooth_bonded));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.mapColor7));
                break;
        }
        textView.setTextSize(14);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.RIGHT);
        lineLayout.addView(textView);

        // Only bonded or unbonded devices get an action link; a device still bonding shows only
        // its state label.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_NONE) {
            textView = new TextView(getActivity());
            textView.setTag(position);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                textView.setText(getString(R.string.connect));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            // A tap starts a fresh attempt, so the retry budget in
                            // checkConnectResult begins again at 0.
                            retryCount = 0;
                            // Only the name is passed on; the service gets the device name, not
                            // the address.
                            targetName = devices.get((Integer) v.getTag()).getName();
                            connectMate();
                        }
                    }
                });
            } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                textView.setText(getString(R.string.bond));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null)
                            bondDevice(devices.get((Integer) v.getTag()));
                    }
                });
            }

            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.clickableBlue));
            textView.setTextSize(18);
            // A fixed 60 dp width keeps the action links aligned in a column across rows.
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(getContext(), 60), LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.RIGHT);
            lineLayout.addView(textView);
        }
        deviceLayout.addView(lineLayout);

        lineLayout = new LinearLayout(getActivity());
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        lineLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView = new TextView(getActivity());
        textView.setText(device.getAddress());
        textView.setTextSize(14);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey));
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        textView.setGravity(Gravity.LEFT);
        lineLayout.addView(textView);

        textView = new TextView(getActivity());
        // An unknown type shows an empty label.
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                textView.setText(getString(R.string.bluetooth_classic));
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                textView.setText(getString(R.string.bluetooth_le));
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                textView.setText(getString(R.string.bluetooth_dual));
                break;
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                textView.setText("");
                break;
        }
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey));
        textView.setTextSize(14);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.RIGHT);
        lineLayout.addView(textView);
        deviceLayout.addView(lineLayout);

        // Rows are appended in list order. The receiver inserts newly found unbonded devices at
        // index 0, so they appear above the bonded ones.
        deviceListLayout.addView(deviceLayout);
    }

    /**
     * 控件初始化
     */
    private void bindViews() {
        // rootView must already be inflated; onCreateView calls this right after inflating.
        nameText = (TextView) rootView.findViewById(R.id.bluetooth_name);
        deviceListLayout = (LinearLayout) rootView.findViewById(R.id.bluetooth_list_layout);
        scanButton = (TextView) rootView.findViewById(R.id.bluetooth_scan_button);
        logsText = (EditText) rootView.findViewById(R.id.bluetooth_logs);
    }

    /**
     * Draws the connected-device card when the service is running and MateSettings.bluetoothDevice
     * is set, and turns the scan button into Disconnect. If the adapter is off it falls back to
     * initBluetooth. In any other case it calls disconnectMate, which stops the service and starts
     * a disconnect poll.
     */
    private void showBluetoothStatus() {
        Log.d("MateBluetoothFragment", "showBeidouMateStatus");
        //已绑定的设备，服务正常，则显示服务
        deviceListLayout.removeAllViews();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            initBluetooth();
        } else {
            nameText.setText(getString(R.string.bluetooth_adapter) + ": " + bluetoothAdapter.getName() + "   " + bluetoothAdapter.getAddress());
            if (ServiceHelper.isMateBluetoothServiceRunning(getContext()) && MateSettings.bluetoothDevice != null) {
                scanButton.setText(getString(R.string.disconnect));
                scanButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disconnectMate();
                    }
                });
                BluetoothDevice device = MateSettings.bluetoothDevice;
                // On API levels below 18 no card is drawn; only the button changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    LinearLayout deviceLayout = new LinearLayout(getActivity());
                    deviceLayout.setOrientation(LinearLayout.VERTICAL);
                    deviceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ViewUtils.setMargins(deviceLayout, 5, 5, 5, 5);
                    deviceLayout.setPadding(5, 30, 5, 30);

                    TextView textView = new TextView(getActivity());
                    textView.setText(getString(R.string.name) + ":" + device.getName());
                    textView.setTextSize(14);
                    textView.setTextColor(Color.BLACK);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textView.setGravity(Gravity.LEFT);
                    deviceLayout.addView(textView);

                    textView = new TextView(getActivity());
                    textView.setText(getString(R.string.address) + ":" + device.getAddress());
                    textView.setTextSize(14);
                    textView.setTextColor(Color.BLACK);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textView.setGravity(Gravity.LEFT);
                    deviceLayout.addView(textView);


                    textView = new TextView(getActivity());
                    String name = getString(R.string.type) + ":";
                    // An unknown type leaves the line as just the "type:" prefix.
                    switch (device.getType()) {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            name += getString(R.string.bluetooth_classic);
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            name += getString(R.string.bluetooth_le);
                            break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            name += getString(R.string.bluetooth_dual);
                            break;
                    }
                    textView.setText(name);
                    textView.setTextSize(14);
                    textView.setTextColor(Color.BLACK);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textView.setGravity(Gravity.LEFT);
                    deviceLayout.addView(textView);

                    textView = new TextView(getActivity());
                    // The status is always "connected", because this branch runs only while the
                    // service is reported running with a stored device.
                    textView.setText(getString(R.string.status) + ":" + getString(R.string.connected));
                    textView.setTextSize(14);
                    textView.setTextColor(Color.BLACK);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textView.setGravity(Gravity.LEFT);
                    deviceLayout.addView(textView);

                    // Index 0 places the card above any other child of the list layout.
                    deviceListLayout.addView(deviceLayout, 0);
                }
            } else {
                disconnectMate();
            }

        }
    }

    //定义绘制日志的函数，最新条目在前
    private void drawLogs() {
        // logsText is null until onCreateView has bound the views.
        if (logsText == null) return;
        try {
            // Reads the 12 newest DataLogger rows, newest first.
            List<JSONObject> rows = BaseTable.queryList(getContext(), new DataLogger(), " ORDER BY record_time DESC LIMIT 12 ");
            String logs = "";
            if (rows != null && !rows.isEmpty()) {
                for (int n = 0; n < rows.size(); n++) {
                    try {
                        JSONObject item = rows.get(n);
                        // Each line is "<formatted time> <receive|send> <message>". For example, a
                        // received row becomes one line: time, then the receive label, then the
                        // message text.
                        logs += DateUtils.formatTimestamp(item.getLong("record_time")) + " ";
                        if (item.getBoolean("is_receive")) logs += getString(R.string.receive) + " ";
                        else logs += getString(R.string.send) + " ";
                        logs += item.getString("message") + "\n";
                    } catch (Exception ex) {
                        Log.d("drawMateLogs", ex.toString());
                    }
                }
                logsText.setVisibility(View.VISIBLE);
                logsText.setText(logs);
            } else {
                // The log box is hidden when the table has no rows.
                logsText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e("drawMateLogs", ex.toString());
        }
    }

    //初始化蓝牙界面
    private void initBluetooth() {
        // Resets the adapter and device list and clears the rows. Then it opens Bluetooth if both
        // permissions are granted, or requests them; after a grant, onRequestPermissionsResult
        // continues with openBluetooth.
        Log.d("MateBluetoothFragment", "initBluetooth");
        bluetoothAdapter = null;
        devices = new ArrayList<>();
        deviceListLayout.removeAllViews();
        Context context = getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            openBluetooth();
        } else {
            requestPermission();
        }
    }

    private void openBluetooth() {
        Log.d("MateBluetoothFragment", "openBluetooth");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // Asks the system to turn Bluetooth on; request code 802 is matched in
            // onActivityResult, which refreshes the list on RESULT_OK.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 802);
        } else {
            refreshDevices();// 获取本地已经配对的蓝牙设备到控件
        }
    }

    /**
     * Rebuilds the list from bonded devices only, so unbonded scan results are dropped. It does
     * nothing while bluetoothAdapter is null. It runs after pairing, bond changes, a service stop,
     * and enabling Bluetooth.
     */
    private void refreshDevices() {
        Log.d("MateBluetoothFragment", "refreshBluetoothDevices");
        if (bluetoothAdapter != null) {
            //显示本地蓝牙设备的名称和地址
            String localDeviceName = bluetoothAdapter.getName();
            String localDeviceAddress = bluetoothAdapter.getAddress();
            Log.d("MateBluetoothFragment", "bluetooth name =" + localDeviceName + " address =" + localDeviceAddress);
            nameText.setText(getString(R.string.bluetooth_adapter) + ": " + localDeviceName + "   " + localDeviceAddress);
            // The button returns to Scan, replacing any Disconnect action set by
            // showBluetoothStatus.
            scanButton.setText(getString(R.string.scan));
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScan();
                }
            });

            //已配对的设备放到devices里面
            devices = new ArrayList<>();
            if (bluetoothAdapter.getBondedDevices() != null) {
                devices.addAll(bluetoothAdapter.getBondedDevices());
                drawDevices();
            }
        }
    }

    /**
     * Clears the rows and redraws every device in list order. The log box is hidden here, so the
     * device list and the log are never shown together.
     */
    private void drawDevices() {
        Log.d("MateBluetoothFragment", "drawBluetoothDevices");
        // 逐个画到列表布局
        deviceListLayout.removeAllViews();
        logsText.setVisibility(View.GONE);
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++)
                addDeviceRow(i);
        }
    }

    /**
     * Seeds the list with bonded devices and starts discovery. The receiver adds found unbonded
     * devices and draws them all when the discovery-finished broadcast arrives. A second tap
     * during discovery only shows a toast.
     */
    private void startScan() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isDiscovering()) {
                devices = new ArrayList<>();
                devices.addAll(bluetoothAdapter.getBondedDevices());
                bluetoothAdapter.startDiscovery();
            } else {
                Toast.makeText(getContext(), R.string.scanning, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 配对蓝牙设备
     */
    protected void bondDevice(BluetoothDevice device) {
        // Asks DeviceUtils to pair the device, then polls its bond state every 500 ms instead of
        // waiting for a broadcast. When the device is bonded, or after about 20 s, it redraws the
        // list and hides the progress indicator.
        Log.d("MateBluetoothFragment", "bondDevice");
        showProgress(true);
        DeviceUtils.pairDevice(device);
        bondingDevice = device;
        // A new Handler and runnable replace any running connect poll's references, so only the
        // latest poll can be cancelled by onPause.
        checkHandler = new Handler();
        checkRunnable = new Runnable() {
            // 定时检查配对状态
            @Override
            public void run() {
                Log.d("MateBluetoothFragment", "checkThread:" + elapsedTime);
                if (bondingDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bondingDevice = null;
                    refreshDevices();
                    showProgress(false);
                } else {
                    // elapsedTime starts at 500 and gains 500 per check, so rechecks stop once it
                    // reaches 20000.
                    if (elapsedTime < bondTimeout) {
                        elapsedTime += 500;
                        checkHandler.postDelayed(checkRunnable, 500);
                    } else {
                        bondingDevice = null;
                        refreshDevices();
                        showProgress(false);
                    }
                }
            }
        };
        // The first check runs 500 ms after the pairing request.
        elapsedTime = 500;
        checkHandler.postDelayed(checkRunnable, 500);
    }

    /**
     * Needs targetName, and returns at once without it. It clears the outcome flags of any earlier
     * attempt, starts the service with the device name, and starts the poll. It is called from a
     * row's Connect link and from the poll's retry path.
     */
    protected void connectMate() {
        Log.d("MateBluetoothFragment", "connectMate");
        if (targetName == null) return;
        showProgress(true);
        connectRequested = true;
        serviceStopped = false;
        serviceStarted = false;
        Intent bluetoothServiceIntent = new Intent(getActivity(), MateBluetoothService.class);
        bluetoothServiceIntent.putExtra("deviceName", targetName);
        getActivity().startService(bluetoothServiceIntent);
        checkConnectResult();
    }

    /**
     * Stops the service and polls for the stopped broadcast. serviceStarted is not cleared here;
     * the receiver clears it when the stop arrives.
     */
    protected void disconnectMate() {
        Log.d("MateBluetoothFragment", "disconnectMate");
        showProgress(true);
        serviceStopped = false;
        connectRequested = false;
        Intent bluetoothServiceIntent = new Intent(getActivity(), MateBluetoothService.class);
        getActivity().stopService(bluetoothServiceIntent);
        checkConnectResult();
    }

    /**
     * Checks first after 2000 ms, then every 500 ms. Starting at elapsedTime 500, the poll gives
     * up when it reaches 20000, which is after 2000 + 39 × 500 = 21500 ms. It ends on the first
     * outcome it sees: connected, stopped while connecting (retry), stopped while disconnecting,
     * or timeout.
     */
    protected void checkConnectResult() {
        Log.d("MateBluetoothFragment", "checkConnectResult");
        checkHandler = new Handler();
        checkRunnable = new Runnable() {
            // 定时检查连接状态
            @Override
            public void run() {
                Log.d("MateBluetoothFragment", "checkThread:" + elapsedTime);
                if (connectRequested && serviceStarted) {
                    showProgress(false);
                    Toast.makeText(getContext(), "与北斗伴侣成功连接", Toast.LENGTH_LONG).show();
                } else if (connectRequested && serviceStopped) {
                    // Failures 1 to 3 each trigger a reconnect and failure 4 gives up, so there
                    // are at most one attempt and three retries per tap.
                    retryCount++;
                    if (retryCount > 3) {
                        showProgress(false);
                        Toast.makeText(getContext(), "与北斗伴侣连接失败！已重试3次", Toast.LENGTH_LONG).show();
                    } else {
                        // connectMate resets the flags and calls checkConnectResult again, which
                        // replaces this runnable and resets elapsedTime, so each retry gets the
                        // full timeout.
                        connectMate();
                        Toast.makeText(getContext(), "与北斗伴侣连接失败！重试中。。。", Toast.LENGTH_LONG).show();
                    }
                } else if (!connectRequested && serviceStopped) {
                    showProgress(false);
                    Toast.makeText(getContext(), "已断开与北斗伴侣的连接", Toast.LENGTH_LONG).show();
                } else {
                    // Neither outcome has arrived yet, so the poll keeps waiting until the limit.
                    if (elapsedTime < connectTimeout) {
                        elapsedTime += 500;
                        checkHandler.postDelayed(checkRunnable, 500);
                    } else {
                        showProgress(false);
                        if (connectRequested) {
                            Toast.makeText(getContext(), "与北斗伴侣连接失败！", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), "与北斗伴侣断开连接失败！", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };
        elapsedTime = 500;
        checkHandler.postDelayed(checkRunnable, 2000);
    }

    /**
     * 手动申请蓝牙权限 (安全机制)
     */
    protected void requestPermission() {
        // Below API 18 it only shows a toast. From 18 to 22 nothing is requested, since runtime
        // permission requests exist only from API 23. From 23 up it requests just the missing
        // permissions, with code 801.
        Context context = getContext();
        Log.d("MateBluetoothFragment", "requestPermission");
        Log.d("MateBluetoothFragment", "SDK_INT：" + Build.VERSION.SDK_INT + " 18  23");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Toast.makeText(context, R.string.sdk_low_bluetooth, Toast.LENGTH_SHORT).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionState1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH);
            int permissionState2 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
            List<String> permissionList = new ArrayList<>();
            if (permissionState1 != PackageManager.PERMISSION_GRANTED)
                permissionList.add(Manifest.permission.BLUETOOTH);
            if (permissionState2 != PackageManager.PERMISSION_GRANTED)
                permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
            if (!permissionList.isEmpty()) {//存在未授予的权限时才申请
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 801);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores 1 in MateSettings.currentTab whenever this view is created.
        MateSettings.currentTab = 1;
        rootView = inflater.inflate(R.layout.fragment_mate_bluetooth, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onPause() {
        Log.d("MateBluetoothFragment", "onPause");
        super.onPause();
        // Unregistering and cancelling the poll stop any callback from touching this fragment
        // after pause. An unfinished pairing or connect is not resumed later; onResume redraws
        // from the current service state.
        if (receiver != null) getActivity().unregisterReceiver(receiver);
        receiver = null;
        if (checkRunnable != null) checkHandler.removeCallbacks(checkRunnable);
        checkRunnable = null;
        checkHandler = null;
        // Hides any progress left shown by a cancelled poll or an unfinished discovery.
        showProgress(false);
    }

    //手动授权页面接受结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 801 is handled. If any permission is denied, Bluetooth is not opened; if all
        // are granted, openBluetooth continues the flow started in initBluetooth.
        if (requestCode != 801 || permissions == null) return;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // 申请拒绝，停止执行
                Log.d("Permissions", "Permission Denied: " + permissions[i]);
                return;
            }
        }
        openBluetooth();// 获取本地已经配对的蓝牙设备到控件
    }

    @Override
    public void onResume() {
        Log.d("MateBluetoothFragment", "onResume");
        super.onResume();
        // Covers the service's start and stop, logged messages, the mode broadcast, and the system
        // broadcasts for discovery, bonding and adapter state.
        IntentFilter filter = new IntentFilter();//添加receiver监听的action
        filter.addAction(MateActions.SERVICE_STOPPED_ACTION);
        filter.addAction(MateActions.SERVICE_STARTED_ACTION);
        filter.addAction(MateActions.MESSAGE_RECEIVED_ACTION);
        filter.addAction(MateActions.MESSAGE_SENT_ACTION);
        filter.addAction(MateActions.MODE_TYPE);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//监听蓝牙打开关闭事件
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//搜索开始
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜索结束
        receiver = new DataReceiver();
        getActivity().registerReceiver(receiver, filter);//注册监听
        //初始化蓝牙信息
        if (ServiceHelper.isMateBluetoothServiceRunning(getContext())) {
            showBluetoothStatus();
            drawLogs();
        } else {
            initBluetooth();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 802 is the code used by openBluetooth's enable request.
        if (requestCode == 802) {
            Log.d("onActivityResult", resultCode + "");
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), "蓝牙开启成功...", Toast.LENGTH_SHORT).show();
                refreshDevices();// 获取本地已经配对的蓝牙设备到控件
            } else {
                Toast.makeText(getActivity(), "蓝牙开启失败...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dispatches mate-service broadcasts and system Bluetooth broadcasts to the matching UI update
     * or flag change.
     */
    class DataReceiver extends BroadcastReceiver {
        //接收伴侣相关广播及系统蓝牙广播
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MateBluetoothFragment", "DataReceiver:" + action);
            if (MateActions.SERVICE_STARTED_ACTION.equals(action)) {
                // serviceStarted marks a started service, until it stops. It makes the connect poll
                // report success, and it keeps discovery-finished from redrawing the scan list over
                // the status card.
                serviceStarted = true;
                showBluetoothStatus();
                // 发送广播，请求发送一条指令
                Intent intent2 = new Intent();
                intent2.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
                intent2.putExtra("cmd", SystemCommands.buildModQuery());
                getActivity().sendBroadcast(intent2);
                Log.d("MateBluetoothFragment", "sendBroadcast:" + MateActions.SEND_COMMAND_REQUEST_ACTION);
            } else if (MateActions.SERVICE_STOPPED_ACTION.equals(action)) {
                // Marks the stop for the connect poll and redraws the bonded-device list.
                serviceStopped = true;
                serviceStarted = false;
                refreshDevices();
            } else if (MateActions.MESSAGE_RECEIVED_ACTION.equals(action) || MateActions.MESSAGE_SENT_ACTION.equals(action)) {
                // Each sent or received message redraws the 12-line log.
                drawLogs();
            } else {
                // On MODE_TYPE, when MateSettings.cardNumber is null or empty, it requests the
                // command from SystemCommands.buildDefaultIcaCommand. None of the later branches
                // match MODE_TYPE.
                if (MateActions.MODE_TYPE.equals(action)) {
                    if(MateSettings.cardNumber==null||MateSettings.cardNumber.isEmpty()) {
                        Intent intent2 = new Intent();
                        intent2.setAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
                        intent2.putExtra("cmd", SystemCommands.buildDefaultIcaCommand());
                        getActivity().sendBroadcast(intent2);
                        Log.d("MateBluetoothFragment", "sendBroadcast:" + MateActions.SEND_COMMAND_REQUEST_ACTION);
                    }
                }
                // System Bluetooth broadcasts are ignored below API 18, matching the row-drawing
                // limit.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获得扫描结果
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {//每扫描到一个设备，系统都会发送此广播。
                    if (device != null) {
                        // Only unbonded devices are added, at the front. Bonded ones are already
                        // in the list from the bonded-device seed in startScan.
                        if (device.getBondState() == BluetoothDevice.BOND_NONE)
                            devices.add(0, device);
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                            Log.d("MateBluetoothFragment", "bonded");
                        if (device.getBondState() == BluetoothDevice.BOND_BONDING)
                            Log.d("MateBluetoothFragment", "bonding");
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {//搜索开始
                    showProgress(true);
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {//搜索结束
                    // Found devices are drawn in one pass when discovery ends, not one at a time
                    // as they arrive.
                    if (!serviceStarted) drawDevices();
                    showProgress(false);
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && device != null) {
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_BONDING://正在配对
                            Log.d("BlueToothTestActivity", "正在配对......");
                            break;
                        case BluetoothDevice.BOND_BONDED://配对结束
                            Log.d("BlueToothTestActivity", "完成配对");
                            break;
                        case BluetoothDevice.BOND_NONE://取消配对/未配对
                            Log.d("BlueToothTestActivity", "取消配对");
                        default:
                            break;
                    }
                    // Any bond change rebuilds the list from bonded devices, so a newly paired
                    // device shows a Connect link.
                    refreshDevices();
                }
            }
        }
    }

}
