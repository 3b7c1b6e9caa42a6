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
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.service.MateBluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12's way in: the start, the mate part, the link to the device stand-in, its tabs. */
class MateConnection {
    static ServiceController<MateBluetoothService> service;

    /** From the start: the login screen's mate button opens the mate part. */
    static MateMainActivity open() throws Exception {
        Activity login = AppStart.launch();
        login.findViewById(R.id.login_mate_button).performClick();
        return Runs.next(login, MateMainActivity.class);
    }

    /** The Bluetooth tab's connect on the stand-in's row; the service then runs as the system runs it. */
    static MateMainActivity connect() throws Exception {
        MateMainActivity main = open();
        tab(main, R.id.mate_tab_bluetooth);
        tap(main.findViewById(R.id.bluetooth_list_layout), main.getString(R.string.connect));
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MateBluetoothService.class.getName(), started.getComponent().getClassName());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MateBluetoothService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        service = Robolectric.buildService(MateBluetoothService.class, started).create().startCommand(0, 1);
        Runs.until(() -> MateSettings.connected && MateSettings.cardNumber != null && !MateSettings.cardNumber.isEmpty());
        return main;
    }

    /** The link is lost: the system destroys the service (as on the Bluetooth tab's disconnect). */
    static void disconnect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
        service.destroy();
        Runs.until(() -> !MateSettings.connected);
    }

    /** Taps a bottom tab (the screen's one-second guard against double taps is cleared first). */
    static <T extends Fragment> T tab(MateMainActivity main, int tabId) {
        for (String f : new String[]{"lastFunctionsTime", "lastBluetoothTime", "lastLocationTime", "lastSosTime", "lastMessageTime"}) {
            ReflectionHelpers.setStaticField(MateMainActivity.class, f, 0L);
        }
        main.findViewById(tabId).performClick();
        Runs.until(() -> true);
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        @SuppressWarnings("unchecked")
        T top = (T) fragments.get(fragments.size() - 1);
        return top;
    }

    /** Runs the main looper, moving its clock on, until done holds (for the screens' delayed checks). */
    static void await(BooleanSupplier done) {
        Runs.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The lines the device received that start with prefix. */
    static List<String> sent(String prefix) {
        List<String> out = new ArrayList<>();
        for (String line : AppStart.device.receivedLines()) {
            if (line.startsWith(prefix)) out.add(line);
        }
        return out;
    }

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : texts(v)) if (t.isShown()) out.add(t.getText().toString());
        return out;
    }

    /** Clicks the last text view within showing exactly label. */
    static void tap(View within, String label) {
        TextView found = null;
        for (TextView t : texts(within)) {
            if (t.isShown() && label.contentEquals(t.getText())) found = t;
        }
        if (found == null) throw new AssertionError("no " + label + " in " + shown(within));
        found.performClick();
    }
}
