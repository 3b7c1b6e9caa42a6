package com.cynora.beidouview.mate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.fragment.MateBluetoothFragment;
import com.cynora.beidouview.mate.fragment.MateFunctionsFragment;
import com.cynora.beidouview.mate.service.MateBluetoothService;
import com.cynora.beidouview.mate.table.DataLogger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The mate part's way in for the tests: the start, its screens, and the link to the device stand-in. */
public class MateLink {
    /** The service that connect() runs, for disconnect(). */
    static ServiceController<MateBluetoothService> service;

    /** The start, for a user who has not logged in (no automatic login runs alongside). */
    public static Activity launch() throws Exception {
        Settings.loginUserName = null;
        Settings.loginUserPassword = null;
        return AppStart.launch();
    }

    /** From the start: the login screen's mate button opens the mate part. */
    public static MateMainActivity open() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.login_mate_button).performClick();
        return Runs.next(login, MateMainActivity.class);
    }

    /** The Bluetooth tab's connect on the stand-in's row; the service then runs as the system would run it. */
    public static ServiceController<MateBluetoothService> connect(MateMainActivity main) {
        tab(main, R.id.mate_tab_bluetooth, MateBluetoothFragment.class);
        tap(main.findViewById(R.id.bluetooth_list_layout), main.getString(R.string.connect));
        ServiceController<MateBluetoothService> service = runService();
        Runs.until(() -> MateSettings.connected && MateSettings.cardNumber != null && !MateSettings.cardNumber.isEmpty());
        return service;
    }

    /** From the start: opens the mate part and connects it to the device stand-in. */
    public static MateMainActivity connect() throws Exception {
        MateMainActivity main = open();
        service = connect(main);
        return main;
    }

    /** The link is lost: the system destroys connect()'s service (as on the Bluetooth tab's disconnect). */
    public static void disconnect() {
        stopped(service);
        Runs.until(() -> !MateSettings.connected);
    }

    public static ServiceController<MateBluetoothService> runService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MateBluetoothService.class.getName(), started.getComponent().getClassName());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MateBluetoothService.class);
        running(Collections.singletonList(info));
        return Robolectric.buildService(MateBluetoothService.class, started).create().startCommand(0, 1);
    }

    /** What the system does on stopService: the service is destroyed and no longer listed as running. */
    public static void stopped(ServiceController<MateBluetoothService> service) {
        running(new ArrayList<>());
        service.destroy();
        Runs.until(() -> true);
    }

    private static void running(List<ActivityManager.RunningServiceInfo> list) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /**
     * Taps a tab until its screen is on top. The mate part opens on the tab last shown; a tap within a
     * second of the last one on the same tab is ignored, and each accepted tap adds one more screen (all
     * of which answer the service's broadcasts), so a tab already on top is not tapped.
     */
    public static <T extends Fragment> T tab(MateMainActivity main, int tab, Class<T> type) {
        Runs.until(() -> {
            if (type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_mate_container))) return true;
            main.findViewById(tab).performClick();
            return false;
        });
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.fragment_mate_container));
    }

    /** The Functions tab's button for a device screen. */
    public static <T extends Activity> T screen(MateMainActivity main, int button, Class<T> type) {
        tab(main, R.id.mate_tab_functions, MateFunctionsFragment.class);
        main.findViewById(button).performClick();
        return Runs.next(main, type);
    }

    /** The newest line the device sent that starts with prefix, from the traffic log. */
    public static String lastReceived(String prefix) throws Exception {
        for (JSONObject row : BaseTable.queryList(RuntimeEnvironment.getApplication(), new DataLogger(), " ORDER BY id DESC ")) {
            String line = row.getString("message");
            if (row.getBoolean("is_receive") && line.startsWith(prefix)) return line.trim();
        }
        throw new AssertionError("no " + prefix);
    }

    /** Runs the main looper, moving its clock on, until done holds (for the screens' delayed checks). */
    public static void await(BooleanSupplier done) {
        Runs.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The lines the device received that start with prefix. */
    public static List<String> sent(String prefix) {
        List<String> out = new ArrayList<>();
        for (String line : AppStart.device.receivedLines()) {
            if (line.startsWith(prefix)) out.add(line);
        }
        return out;
    }

    public static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    public static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : texts(v)) if (t.isShown()) out.add(t.getText().toString());
        return out;
    }

    /** Clicks the first text view within that shows exactly label. */
    public static void tap(View within, String label) {
        for (TextView t : texts(within)) {
            if (t.isShown() && label.contentEquals(t.getText())) {
                t.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + shown(within));
    }
}
