package com.cynora.beidouview.mate;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.fragment.MateBluetoothFragment;
import com.cynora.beidouview.mate.fragment.MateFunctionsFragment;
import com.cynora.beidouview.mate.fragment.MateLocationFragment;
import com.cynora.beidouview.mate.fragment.MateMessageFragment;
import com.cynora.beidouview.mate.fragment.MateSosFragment;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.service.MateBluetoothService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.AppStart;
import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MateMainTest {
    /**
     * Null when the test never connected or has already stopped the service itself, so off() skips
     * the destroy.
     */
    private ServiceController<MateBluetoothService> service;

    @After
    public void off() {
        if (service != null) service.destroy();
        AppStart.device.detach();
    }

    /**
     * Returns the resource id that the status ImageView's drawable was made from, which tells the
     * grey, blue and red dots apart.
     */
    private static int dot(MateMainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void entersFromFunctionsTabAndSwitchesTabs() throws Exception {
        Activity login = Runs.login("admin", "admin123");
        MainActivity home = Runs.next(login, MainActivity.class);
        home.findViewById(R.id.tab_functions).performClick();
        // Waits until the home screen's functions tab has put the mate button in place.
        Runs.until(() -> home.findViewById(R.id.button_home_mate) != null);
        home.findViewById(R.id.button_home_mate).performClick();
        MateMainActivity main = Runs.next(home, MateMainActivity.class);

        int[] tabs = {R.id.mate_tab_bluetooth, R.id.mate_tab_location, R.id.mate_tab_sos, R.id.mate_tab_messages, R.id.mate_tab_functions};
        Class<?>[] shows = {MateBluetoothFragment.class, MateLocationFragment.class, MateSosFragment.class,
                MateMessageFragment.class, MateFunctionsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            MateLink.tab(main, tabs[i], shows[i].asSubclass(Fragment.class));
            // After tapping tab i, currentTab reads (i + 1) % 5: Bluetooth 1, location 2, SOS 3,
            // messages 4 and functions 0 (i = 4 gives 5 % 5 = 0).
            assertEquals((i + 1) % 5, MateSettings.currentTab);
        }
        // Nothing is connected here, so the Bluetooth dot stays grey.
        assertEquals(R.drawable.ic_status_grey, dot(main, R.id.mate_tab_bluetooth_status));
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutBluetoothItToastsAndFinishes() throws Exception {
        Activity login = MateLink.launch();
        // The feature is switched off before the mate button is tapped, so the mate screen starts
        // without it.
        shadowOf(login.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        login.findViewById(R.id.login_mate_button).performClick();
        MateMainActivity main = Runs.next(login, MateMainActivity.class);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.bluetooth_not_supported)));
        Runs.until(main::isFinishing);
    }

    @Test
    public void bluetoothTabConnectsLogsTrafficAndDisconnects() throws Exception {
        MateMainActivity main = MateLink.open();
        MateLink.tab(main, R.id.mate_tab_bluetooth, MateBluetoothFragment.class);
        List<String> list = MateLink.shown(main.findViewById(R.id.bluetooth_list_layout));
        assertTrue(list.toString(), list.containsAll(Arrays.asList(DeviceStandIn.NAME, "已配对", "连接", DeviceStandIn.ADDRESS)));

        service = MateLink.connect(main);
        DeviceStandIn mate = AppStart.device;
        // on connect: the beam output is stopped, then the tab asks for the mode, then for the card
        assertEquals(Arrays.asList("$CCRMO,BSI,1,*15", "$PJCFG,MOD*32", "$CCICA,0,0*4B"), mate.receivedLines());
        // Waits until the log shows the device's $BDICI reply, the last line of the exchange.
        Runs.until(() -> MateLink.shown(main.findViewById(R.id.bluetooth_logs)).toString().contains("$BDICI"));
        List<String> status = MateLink.shown(main.findViewById(R.id.bluetooth_list_layout));
        assertTrue(status.toString(), status.containsAll(Arrays.asList("名称:" + DeviceStandIn.NAME, "状态:已连接")));
        assertEquals("断开", ((TextView) main.findViewById(R.id.bluetooth_scan_button)).getText().toString());
        // the traffic log: newest first, each line as it went out or came in
        String[] log = ((TextView) main.findViewById(R.id.bluetooth_logs)).getText().toString().split("[\r\n]+");
        assertTrue(log[0], log[0].endsWith(" 接收 " + MateLink.lastReceived("$BDICI")));
        assertTrue(log[1], log[1].endsWith(" 发送 $CCICA,0,0*4B"));
        assertTrue(log[2], log[2].endsWith(" 接收 $PJCFG,MOD," + mate.mode() + "*51"));
        // Five lines: the three sent, plus the mode reply and the $BDICI reply received.
        assertEquals(5, log.length);
        // Moves the clock two seconds so the delayed "connected" toast can appear.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("与北斗伴侣成功连接", ShadowToast.getTextOfLatestToast());

        // the status dots follow the link and the mode the device reports
        assertEquals(R.drawable.ic_status_blue, dot(main, R.id.mate_tab_bluetooth_status));
        assertEquals(R.drawable.ic_status_grey, dot(main, R.id.mate_tab_sos_status));
        main.sendBroadcast(new Intent(MateActions.SEND_COMMAND_REQUEST_ACTION).putExtra("cmd", MateCommands.buildSosCommand()));
        Runs.until(() -> "SOS".equals(mate.mode()));
        // The app learns the mode only from the query's reply. It then turns the SOS dot red and
        // leaves the location dot grey.
        main.sendBroadcast(new Intent(MateActions.SEND_COMMAND_REQUEST_ACTION).putExtra("cmd", SystemCommands.buildModQuery()));
        Runs.until(() -> MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode));
        assertEquals(R.drawable.ic_status_red, dot(main, R.id.mate_tab_sos_status));
        assertEquals(R.drawable.ic_status_grey, dot(main, R.id.mate_tab_location_status));

        // disconnect stops the service; the tab lists the devices again and the dots go grey
        main.findViewById(R.id.bluetooth_scan_button).performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MateBluetoothService.class.getName(), stop.getComponent().getClassName());
        MateLink.stopped(service);
        // Cleared so that off() does not destroy the service a second time.
        service = null;
        assertFalse(MateSettings.connected);
        // The button goes back to "扫描" (scan), and the device rows show "连接" again.
        assertEquals("扫描", ((TextView) main.findViewById(R.id.bluetooth_scan_button)).getText().toString());
        assertTrue(MateLink.shown(main.findViewById(R.id.bluetooth_list_layout)).contains("连接"));
        assertEquals(R.drawable.ic_status_grey, dot(main, R.id.mate_tab_bluetooth_status));
        assertEquals(R.drawable.ic_status_grey, dot(main, R.id.mate_tab_sos_status));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("已断开与北斗伴侣的连接", ShadowToast.getTextOfLatestToast());

        // a scan after the disconnect lists the devices it finds
        main.findViewById(R.id.bluetooth_scan_button).performClick();
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(found).setName("BD-Mate-02");
        shadowOf(found).setBluetoothClass(new BluetoothClass(0x1F00));
        // The system's part of the scan: one device is found, then discovery finishes.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Runs.until(() -> true);
        list = MateLink.shown(main.findViewById(R.id.bluetooth_list_layout));
        assertTrue(list.toString(), list.containsAll(Arrays.asList("BD-Mate-02", "配对", DeviceStandIn.NAME, "连接")));
    }

    /** Writes bytes on the device's side of the link once the app has read all before them. */
    private static void deviceWrites(BluetoothSocket socket, String bytes) throws Exception {
        // Waits until the app has read everything already fed. Separate writes then reach the app
        // as separate reads, which the split-line case needs.
        Runs.until(() -> {
            try {
                return socket.getInputStream().available() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The feeder takes the GBK bytes, the same encoding the expected outgoing lines use.
        shadowOf(socket).getInputStreamFeeder().write(bytes.getBytes("GBK"));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    @Test
    public void linesSplitBetweenReadsOrTooLongKeepTheLinkReading() throws Exception {
        MateMainActivity main = MateLink.open();
        service = MateLink.connect(main);
        BluetoothSocket socket = MateSettings.bluetoothDevice.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // one read ends with the line's CR, the next begins with its LF
        deviceWrites(socket, "$PJCFG,MOD,SOS*51\r");
        deviceWrites(socket, "\n");
        Runs.until(() -> MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode));

        // a line longer than the 512-byte buffer is dropped; the line after it is read
        StringBuilder longLine = new StringBuilder("$BDTXR,1,0312701,1,1230,");
        while (longLine.length() < 600) longLine.append("0123456789");
        deviceWrites(socket, longLine + "*00\r\n$PJCFG,MOD,WAA*49\r\n");
        // The WAA line after the dropped one switches the mode to locating.
        Runs.until(() -> MateSettings.MateMode.MODE_LOCATING.equals(MateSettings.mode));
        assertTrue(MateSettings.connected);
        // The long line neither drops the link nor makes the service stop itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bluetoothTabScansAndPairs() throws Exception {
        MateMainActivity main = MateLink.open();
        MateLink.tab(main, R.id.mate_tab_bluetooth, MateBluetoothFragment.class);
        main.findViewById(R.id.bluetooth_scan_button).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan button has started discovery on the default adapter.
        assertTrue(adapter.isDiscovering());

        // the system's part of a scan: one unpaired device is found
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(found).setName("BD-Mate-02");
        shadowOf(found).setBluetoothClass(new BluetoothClass(0x1F00));
        shadowOf(found).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Lets a later createBond on this device succeed, so the pair link can bond it.
        shadowOf(found).setCreatedBond(true);
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Runs.until(() -> true);
        List<String> list = MateLink.shown(main.findViewById(R.id.bluetooth_list_layout));
        assertEquals(Arrays.asList("BD-Mate-02", "未配对", "配对", "00:11:22:33:44:55", "经典蓝牙",
                DeviceStandIn.NAME, "已配对", "连接", DeviceStandIn.ADDRESS, "经典蓝牙"), list);

        // pair: the device bonds and the system lists it with the bonded ones
        MateLink.tap(main.findViewById(R.id.bluetooth_list_layout), "配对");
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(found);
        // The shadow adapter's bonded set is updated by the test, as the system would do after
        // bonding.
        shadowOf(adapter).setBondedDevices(bonded);
        // Half a second of looper time lets the tab rebuild its list.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        list = MateLink.shown(main.findViewById(R.id.bluetooth_list_layout));
        // Both devices are now bonded, so each has its own "连接" link.
        assertEquals(list.toString(), 2, list.stream().filter("连接"::equals).count());
        assertTrue(list.toString(), list.contains("BD-Mate-02") && !list.contains("未配对"));
    }
}
