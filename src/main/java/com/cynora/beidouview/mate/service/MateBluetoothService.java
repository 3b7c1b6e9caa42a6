/*
 * Keeps a Bluetooth serial (RFCOMM, SPP) link to a paired device chosen by name and connects it to
 * the rest of the app through broadcasts. onStartCommand finds the bonded device, registers
 * DataReceiver for send requests and starts ConnectThread. That thread connects, announces
 * SERVICE_STARTED, sends a BSI command and then reads lines that begin with '$' and end in CR LF.
 * Each complete line is logged and broadcast as MESSAGE_RECEIVED; for some sentence heads a parser
 * turns it into a Bundle that is broadcast under the action named by its data_type. Outgoing
 * commands go through writeCommand, which is gated by MateSettings.lastTime, and every connection
 * failure or end of reading calls stopSelf, whose onDestroy closes the socket, resets MateSettings
 * and broadcasts SERVICE_STOPPED.
 */
package com.cynora.beidouview.mate.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.command2.BdCommandParser;
import com.cynora.beidouview.mate.command2.BeamResponseParser;
import com.cynora.beidouview.mate.command2.CardInfoParser;
import com.cynora.beidouview.mate.command2.CommandResponseParser;
import com.cynora.beidouview.mate.command2.ConfigParser;
import com.cynora.beidouview.mate.command2.StatusParser;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.DataLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * Socket, streams, stopRequested and connectThread are shared between the main thread (start,
 * destroy, DataReceiver) and the ConnectThread worker.
 */
public class MateBluetoothService extends Service {

    // Well known SPP UUID
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Same value as SPP_UUID; only SPP_UUID is passed when the socket is created.
     */
    private static final UUID SPP_UUID_BACKUP =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter = null;
    /**
     * A live socket is assigned only in ConnectThread.run; a non-null value is what onStartCommand
     * and run treat as already started.
     */
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String deviceName = null;
    /**
     * Cleared when readLoop begins and set by closeSocket; the read loop checks it once per pass,
     * after a read and its sleep.
     */
    private boolean stopRequested = false;
    private ConnectThread connectThread = null;
    private DataReceiver dataReceiver = null;
    /**
     * Application context handed to BdCommandParser for $BDTXR and $PJTXR lines.
     */
    private Context appContext = null;

    @Override
    public IBinder onBind(Intent intent) {
        // 该函数暂时用不到
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MateBluetoothService", "onCreate");
    }

    /**
     * Runs after stopSelf from any failure path as well as after an outside stop; it clears all
     * connection fields so that a later onStartCommand starts from scratch.
     */
    @Override
    public void onDestroy() {
        Log.d("MateBluetoothService", "onDestroy() executed");
        super.onDestroy();
        // The receiver exists only if onStartCommand got as far as registering it, and
        // unregistering one that was never registered throws.
        if (dataReceiver!=null) {
            unregisterReceiver(dataReceiver);
        }
        dataReceiver = null;

        if (connectThread!=null) {
            // Closing the socket also ends the worker's read loop, which then calls stopSelf on a
            // service that is already stopping.
            connectThread.closeSocket();
        }

        deviceName = null;
        socket = null;
        inputStream = null;
        outputStream = null;
        connectThread = null;

        // 把当前数据重新初始化
        MateSettings.reset();
        // Listeners are told only after MateSettings has been reset.
        Intent intent = new Intent();
        intent.setAction(MateActions.SERVICE_STOPPED_ACTION);
        sendBroadcast(intent);
        Log.d("MateBluetoothService", "sendBroadcast:" + MateActions.SERVICE_STOPPED_ACTION);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and the socket write in
     * writeCommand runs there too.
     */
    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // A send request without a worker thread means there is no connection, so the service
            // shuts itself down.
            if (connectThread == null) {
                Log.e("MateBluetoothService", "DataReceiver: connectThread is null");
                stopSelf();
                return;
            }

            final String action = intent.getAction();
            Log.d("MateBluetoothService", "DataReceiver:" + action);
            if (MateActions.SEND_COMMAND_REQUEST_ACTION.equals(action)) {
                // 已经是一个byte数组了
                byte[] cmd = intent.getByteArrayExtra("cmd");
                if (cmd == null ) {
                    Log.e("MateBluetoothService", "Null cmd");
                    return;
                }
                try {
                    String sCmd = new String(cmd, "GBK");
                    Log.d("MateBluetoothService", "command to ben sent: " + sCmd);

                    // Length is counted in decoded GBK characters, not bytes: a request of 4
                    // characters is dropped without being written.
                    if (sCmd.length() < 5) {
                        Log.e("MateBluetoothService", "Wrong cmd");
                        return;
                    }

                    // The boolean result is not checked; a refused write shows up only as the
                    // MATE_EXCEPTION broadcast.
                    connectThread.writeCommand(cmd);
                } catch (Exception e) {
                    Log.e("MateBluetoothService", e.toString());
                }
            }
        }
    }

    /**
     * Worker that owns the connection: run connects and then stays in readLoop until the link
     * fails or closeSocket is called, while writeCommand and closeSocket are called from the main
     * thread.
     */
    private class ConnectThread extends Thread {

        private String logTag = "MateConnectThread";
        // 之前的指令
        private String lastCommand = null;
        // 可以不用做成成员变量
        private int readInterval = 300;
        // 发出的重复消息的次数
        private int iRepeat = 0;

        public ConnectThread() {
            Log.d(logTag, "BeidouMateConnectThread");
        }

        /**
         * 读循环
         */
        public void readLoop(){
            Log.d(logTag, "reading");
            // The streams are set by run just before; null here means the connection did not
            // produce them.
            if (inputStream == null || outputStream == null) {
                stopSelf();
                return;
            }

            byte [] buffer = new byte[512];
            byte [] line = new byte[512];

            // k is the next write index in line; bEndOfLine marks that the byte just stored
            // completes a CR LF.
            int k = 0;
            boolean bEndOfLine = false;
            // Reset here so that a flag left over from an earlier connection does not end this
            // loop at once.
            stopRequested = false;

            try {
                while(!stopRequested && inputStream!=null) {
                    // read blocks until data arrives; i is the byte count, or -1 at end of stream,
                    // in which case the for loop does nothing.
                    int i = inputStream.read(buffer);
                    for(int j = 0; j < i; ++j) {
                        // 36 is '$'. Any '$' restarts the line at index 0 and discards a partial
                        // line before it: with k=0 the '$' is stored at line[0] and the ++k at the
                        // end makes k 1.
                        if(buffer[j] == 36) {
                            k = 0;
                        }

                        // The '\r' is looked up in the line so far, as a read may end between the
                        // '\r' and the '\n'.
                        if (k > 0 && buffer[j] == '\n' && line[k - 1] == '\r') {
                            bEndOfLine = true;
                        }

                        line[k]=buffer[j];
                        // With k=511 the byte fills the last slot; the buffer is replaced, k
                        // becomes 0 and then 1 after ++k, so the new line[0] stays 0 and the line
                        // later fails the '$' test.
                        if(k + 1>=512){
                            // A line too long for the buffer is dropped: its rest goes to a fresh buffer
                            // without the leading '$'.
                            line=new byte[512];
                            k = 0;
                        }

                        // 如果一行读完了，解析数据
                        if(bEndOfLine){
                                // 备注一下，$开头的表明是合规的指令
                                if(line[0] == 36) {
                                    // k是行尾'\n'所在的下标
                                    parseReceiveData(line, k);
                                } else {
                                    // Reached when line[0] holds no '$': the tail of an overflowed
                                    // line, or text received before the first '$' of the
                                    // connection.
                                    Log.e("BluetoothService", "the cmd is wrong");
                                }

                                // 清空一下就完了
                                k = 0;
                                // After this k is 0 and the ++k below makes it 1, so the next line
                                // is expected to start with '$', which puts k back to 0.
                                bEndOfLine   =   false;
                        }
                        ++k;
                    }
                    // The sleep runs after every read, so a busy link is drained at most once
                    // every 300 ms.
                    Thread.sleep(readInterval);
                }
            }
            catch (Exception e) {
                Log.e("reading", e.toString());
            }
            // Every way out of the loop, including the IOException raised when closeSocket closes
            // the socket under a blocked read, stops the service and so runs onDestroy.
            stopSelf();
        }


        /**
         * @param cmd the cmd
         * @param size the index of the line's closing '\n'
         */
        @SuppressWarnings({"SpellCheckingInspection", "RedundantThrows"})
        public void parseReceiveData(byte [] cmd, int size) {
            // For the line "$BDBSI,1\r\n", '$' is at 0, '\r' at 8 and '\n' at 9, so size=9:
            // sCommand gets the 8 bytes "$BDBSI,1" and the log gets all 10 bytes, CR LF included.
            try {
                // 得到字符串版本的指令，用于判断开头
                String sCommand = new String(cmd, 0, size - 1, "GBK");
                Log.i("BluetoothService", "parseReceiveData size=" + size + "," + sCommand);

                DataLogger.saveLog(getApplicationContext(), true, new String(cmd, 0, size + 1, "GBK"));

                // 发送过去的消息已经不包含末尾\r\n
                Intent msgIntent = new Intent();
                msgIntent.setAction(MateActions.MESSAGE_RECEIVED_ACTION);
                msgIntent.putExtra("log", sCommand);
                // Sent before classification, so every '$' line reaches listeners even when its
                // head is unknown or too short for the switch below.
                sendBroadcast(msgIntent);
                Log.d(logTag, "broadcastData:" + MateActions.MESSAGE_RECEIVED_ACTION);

                Bundle packet;

                // 如果匹配的话，cmdCode就会有一个对应的数字，之后解析参考这个
                // 下面这个判断会把整个开头的命令判断个遍
                int cmdCode;
                // A line shorter than 6 characters makes substring throw; the catch logs it after
                // the log entry and broadcast have already gone out. Upper-casing lets lower-case
                // heads such as "$cfgsy" match as well.
                switch (sCommand.substring(0, 6).toUpperCase()) {
                    //响应命令
                    case "$BDDWR": cmdCode = 1; break;
                    case "$BDFKI": cmdCode = 0; break;
                    case "$BDTXR": cmdCode = 2; break;
                    case "$PJTXR": cmdCode = 3; break;
                    //卡状态信息
                    case "$BDICI": cmdCode = 4; break;
                    case "$BDWAA": cmdCode = 5; break;
                    //定位位置信息
                    case "$GNGGA": cmdCode = 6; break;
                    case "$GNRMC": cmdCode = 7; break;
                    case "$BDGGA": cmdCode = 8; break;
                    case "$BDRMC": cmdCode = 9; break;
                    //定位卫星信息
                    case "$GPGGA": cmdCode = 10; break;
                    case "$GPRMC": cmdCode = 11; break;
                    case "$BDGSV": cmdCode = 12; break;
                    case "$GPGSV": cmdCode = 13; break;
                    case "$GPGSA": cmdCode = 14; break;
                    case "$BDGSA": cmdCode = 15; break;
                    case "$GNGSA": cmdCode = 16; break;
                    //设备信息&配置信息
                    case "$PJDEV": cmdCode = 17; break;
                    case "$PJCFG": cmdCode = 18; break;
                    case "$BDBSI": cmdCode = 20; break;
                    case "$BDGXM": cmdCode = 21; break;
                    case "$CFGSY": cmdCode = 22; break;
                    case "$PJLOD": cmdCode = 19; break;
                    default: cmdCode = -1; break;
                }
                // Only codes 0, 2, 3, 4, 17, 18 and 20 have parsers; every other code, including
                // -1 for an unknown head, leaves packet null, and nothing more is broadcast.
                switch (cmdCode) {
                   case 0:
                       packet = CommandResponseParser.parseCommandResponse(sCommand);
                       break;

                    case 2:
                    case 3:
                        // Besides the text, this parser gets the whole 512-byte line buffer, whose
                        // content ends with CR at size-1 and LF at size.
                        packet = BdCommandParser.parseCommand(appContext, sCommand, cmd);
                        break;

                    case 4:
                        packet = CardInfoParser.parseCardInfo(sCommand);
                        break;

                    case 17:
                        packet = StatusParser.parseStatus(sCommand);
                        break;

                    case 18:
                        packet = ConfigParser.parseConfig(sCommand);
                        break;

                    case 20:
                        packet = BeamResponseParser.parseBeamResponse(sCommand);
                        break;

                    // Falls through to default, so $CFGSY lines also end with packet null.
                    case 22:
                        // 实质上是空的操作
                        if (!sCommand.startsWith("$cfgsys")){

                        }
                    default:
                        packet = null;
                        break;
                }

                // The parser chooses the broadcast action through its data_type entry, and the
                // whole bundle travels as extras.
                if(packet!=null&&packet.getString("data_type")!=null){
                    Intent intent = new Intent();
                    intent.setAction(packet.getString("data_type"));
                    intent.putExtras(packet);
                    sendBroadcast(intent);
                    Log.d(logTag, "broadcastData:" + packet.getString("data_type"));
                }
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        }

        /**
         * Returns true after the bytes are written; it returns false when it refuses because fewer
         * than 2000 ms have passed since MateSettings.lastTime, or after an IOException, which
         * includes a failed GBK decode.
         */
        public boolean writeCommand(byte[] cmd) {

            try {
                // 重复数据拦截器
                Date date = new Date();
                // lastTime is set outside this class; with -1, as stored below, now minus -1 is
                // far above 2000 and the check passes.
                if (date.getTime() - MateSettings.lastTime < 2000) {
                    Log.e(logTag, "Mate is currently in flood of repeated data!");
                    Intent exceptionIntent = new Intent();
                    exceptionIntent.setAction(MateActions.MATE_EXCEPTION_ACTION);
                    exceptionIntent.putExtra("cmd", lastCommand);
                    exceptionIntent.putExtra("repeat", iRepeat);
                    sendBroadcast(exceptionIntent);
                    Log.d(logTag, "broadcastData:" + MateActions.MATE_EXCEPTION_ACTION);
                } else {
                    // Leaves the gate open for the next call unless lastTime is set again in
                    // between.
                    MateSettings.lastTime = -1;

                    String sCmd=new String(cmd,"GBK");
                    // Logged before the bytes go out, so a quick reply is never logged ahead of it.
                    DataLogger.saveLog(getApplicationContext(), false, sCmd);
                    outputStream.write(cmd);
                    Log.d(logTag, "cmd written:" + sCmd);

                    // 把发出的指令以字节数组形式广播出去
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(MateActions.MESSAGE_SENT_ACTION);
                    // This extra is the raw byte array, while MESSAGE_RECEIVED carries a String.
                    msgIntent.putExtra("log", cmd);
                    sendBroadcast(msgIntent);
                    Log.d(logTag, "broadcastData:" + MateActions.MESSAGE_SENT_ACTION);

                    return true;
                }
            }
            catch (IOException e) {
                Log.e(logTag, "Exception ing write", e);
            }
            return false;
        }

        /**
         * Called from onDestroy on the main thread; setting the flag first makes the read loop end
         * at its next check, and closing the socket breaks off a read that is blocked.
         */
        public void closeSocket() {
            try {
                stopRequested = true;
                if (socket!=null) {
                    socket.close();
                }
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        }

        @Override
        public void run() {
            // The device is chosen by onStartCommand before the thread starts.
            if (MateSettings.bluetoothDevice == null) {
                stopSelf();
                return;
            }
            if (socket!=null) {
                Log.d(logTag, "Already started");
                return;
            }
            try {
                // Instantiate a BluetoothSocket for the remote device
                // and connect it.
                socket=MateSettings.bluetoothDevice.createRfcommSocketToServiceRecord(
                    SPP_UUID);
                // connect blocks until the link is up or fails; a failure lands in the catch
                // below, which stops the service.
                socket.connect();

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                if(inputStream == null || outputStream == null){
                    stopSelf();
                    return;
                }

                // Broadcast service start action
                Intent serviceStartIntent = new Intent();
                serviceStartIntent.setAction(MateActions.SERVICE_STARTED_ACTION);
                sendBroadcast(serviceStartIntent);
                Log.d(logTag, "sendBroadcast:" + MateActions.SERVICE_STARTED_ACTION);

                // Set after both streams exist and the start broadcast has gone out.
                MateSettings.connected = true;

                // 开始读取数据之前，先发一个bsi指令出去
                writeCommand(MateCommands.buildBsiCommand());
                readLoop();
            }
            catch (Exception e) {
                Log.e(logTag, e.toString());

                // 意外情况
                try {
                    // socket is still null if creating it failed; the inner catch absorbs that
                    // case too.
                    socket.close();
                } catch (Exception e2) {
                    Log.e(logTag, e2.toString());
                }

                stopSelf();
            }
        }
    }

    /**
     * A repeated start while a socket exists returns early; otherwise this picks the device,
     * registers DataReceiver and starts ConnectThread, and every failure on the way ends in
     * stopSelf and START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MateBluetoothService", "onStartCommand");
        if (socket!=null) {
            Log.d("MateBluetoothService", "Already started");
            return super.onStartCommand(intent, flags, startId);
        }

        socket = null;
        connectThread = null;

        adapter = BluetoothAdapter.getDefaultAdapter();

        if (intent != null) {
            // This local hides the field only inside the block; a start without the extra keeps
            // the name from an earlier start.
            String deviceName = null;
            deviceName = intent.getStringExtra("deviceName");
            if (deviceName!=null) {
                this.deviceName = deviceName;
            }
        }

        // deviceName here is the field, since the local ended with its block.
        if (adapter == null || adapter.getBondedDevices()==null
            || !adapter.isEnabled() || deviceName==null
        ) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Names are compared exactly; with several bonded devices of the same name, the last one
        // in iteration order is used.
        for (BluetoothDevice currDevice: adapter.getBondedDevices()) {
            if (deviceName.equals(currDevice.getName())) {
                MateSettings.bluetoothDevice = currDevice;
            }
        }

        // If no bonded device matched, MateSettings.bluetoothDevice keeps whatever value it
        // already had; the service stops only when that value is null.
        if (MateSettings.bluetoothDevice==null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // 把应用上下文拿出来，供解析接收数据时使用
            appContext = getApplicationContext();

            // 登记好发送指令的消息接收器
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MateActions.SEND_COMMAND_REQUEST_ACTION);
            dataReceiver = new DataReceiver();
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(dataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before 13 there is no such flag: only senders holding the app's own signature
                // permission (the app itself) reach the receiver.
                registerReceiver(dataReceiver, intentFilter, getPackageName() + ".permission.SEND_COMMAND", null);
            }

            // 后台连接蓝牙的线程
            connectThread = new ConnectThread();
            // The thread connects in the background; socket stays null until run creates it.
            connectThread.start();
        } catch (Exception e) {
            Log.e("MateBluetoothService", e.toString());
            stopSelf();
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
