/*
 * Tests the location-report and SOS tabs of the main activity against the simulated device. Each
 * test types into the tab's fields, clicks its start/stop button, then checks the field errors,
 * the command lines collected by `sent`, the device's mode and `MateSettings`. A stop is tested
 * from a reopened tab: `reopen` switches to the functions tab and back so a fresh fragment is
 * created. `firstCheckWaitsForTheDevice` then runs the half-second check to confirm the stop is
 * reported only after the device's reply. `leave` and `queryMode` cover a tab removed right after
 * a command, with the mode confirmed by a broadcast query instead of the gone screen.
 */
package com.cynora.beidouview.mate;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.fragment.MateFunctionsFragment;
import com.cynora.beidouview.mate.fragment.MateLocationFragment;
import com.cynora.beidouview.mate.fragment.MateSosFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.AppStart;

import static com.cynora.beidouview.mate.MateLink.await;
import static com.cynora.beidouview.mate.MateLink.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The location-report and SOS tabs against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MateReportTest {
    @After
    public void off() {
        // Detaches the device after every test so each test connects anew.
        AppStart.device.detach();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String error(View root, int id) {
        CharSequence e = ((EditText) root.findViewById(id)).getError();
        // `getError` gives null when the field has no error, so a valid field can be checked with
        // `assertNull`.
        return e == null ? null : e.toString();
    }

    private static String button(View root, int id) {
        // Used for EditTexts too, since EditText extends TextView, to read both labels and saved
        // field values.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tab left for the functions tab and opened again: a new screen, the device's mode unchanged. */
    private static View reopen(MateMainActivity main, int tab, Class<? extends Fragment> type) {
        // Leaving for the functions tab first makes the second `tab` call create a new fragment
        // instead of reusing the current one.
        MateLink.tab(main, R.id.mate_tab_functions, MateFunctionsFragment.class);
        return MateLink.tab(main, tab, type).getView();
    }

    /** The screen's first check, half a second after a stop: it reports the stop only if the device's reply said so. */
    private static void firstCheckWaitsForTheDevice(String stopped) {
        // Runs the main-looper tasks due within the next 500 ms of looper time, which includes the
        // screen's first check after a stop.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Fails only if the stop toast is already shown while `MateSettings.mode` is still not
        // idle, which would mean the stop was reported before the device's reply.
        assertFalse(stopped + " before the device's reply", stopped.equals(ShadowToast.getTextOfLatestToast())
                && !MateSettings.MateMode.MODE_IDLE.equals(MateSettings.mode));
    }

    /** Removes the screen, as leaving the mate part does: the fragment is detached from its activity. */
    private static void leave(MateMainActivity main, Fragment screen) {
        // `commitNow` removes the fragment at once, so any delayed work that the click left
        // pending runs against a detached fragment.
        main.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
    }

    /** What the screens' mode query does, for a screen that was left before sending it. */
    private static void queryMode(MateMainActivity main, String mode) {
        // This is the same broadcast the screens send, built with `SystemCommands.buildModQuery`;
        // `Runs.until` then waits for the device's reply to set `MateSettings.mode`.
        main.sendBroadcast(new Intent(MateActions.SEND_COMMAND_REQUEST_ACTION).putExtra("cmd", SystemCommands.buildModQuery()));
        Runs.until(() -> mode.equals(MateSettings.mode));
    }

    @Test
    public void leavingWithinHalfASecondOfACommandCrashesNothing() throws Exception {
        // Uncaught exceptions from any thread are collected instead of ending the run; the
        // previous handler is put back in the finally block.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MateMainActivity main = MateLink.connect();
            // location report: left just after the device's config reply, then just after a stop
            Fragment screen = MateLink.tab(main, R.id.mate_tab_location, MateLocationFragment.class);
            screen.getView().findViewById(R.id.report_button).performClick();
            // The screen is left as soon as the config command has gone out, so its reply arrives
            // after the fragment is gone.
            Runs.until(() -> !sent("$PJCFG,MOD,WAA").isEmpty());
            leave(main, screen);
            // Confirms the device entered locating mode, so the next click on a fresh tab is a
            // stop.
            queryMode(main, MateSettings.MateMode.MODE_LOCATING);
            screen = MateLink.tab(main, R.id.mate_tab_location, MateLocationFragment.class);
            screen.getView().findViewById(R.id.report_button).performClick();
            // Left straight after the stop click, inside the half second before the screen's first
            // check.
            leave(main, screen);
            queryMode(main, MateSettings.MateMode.MODE_IDLE);

            // SOS: the same
            screen = MateLink.tab(main, R.id.mate_tab_sos, MateSosFragment.class);
            type(screen.getView(), R.id.sos_message, "被困山中请求救援");
            screen.getView().findViewById(R.id.sos_button).performClick();
            Runs.until(() -> !sent("$PJCFG,MOD,SOS").isEmpty());
            leave(main, screen);
            queryMode(main, MateSettings.MateMode.MODE_SOS);
            screen = MateLink.tab(main, R.id.mate_tab_sos, MateSosFragment.class);
            screen.getView().findViewById(R.id.sos_button).performClick();
            leave(main, screen);
            queryMode(main, MateSettings.MateMode.MODE_IDLE);

            // One second covers the half-second delayed checks of both tabs, so anything that
            // crashes on a removed fragment has run by now.
            Thread.sleep(1000);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void locationReportStartsAndStops() throws Exception {
        MateMainActivity main = MateLink.connect();
        View root = MateLink.tab(main, R.id.mate_tab_location, MateLocationFragment.class).getView();
        // the minimum interval is the card's frequency (60 s from the device's $BDICI)
        assertEquals("最小值：60 秒", button(root, R.id.report_comments));

        // Every field is invalid here; the interval of 59 is below the 60 s minimum shown above.
        type(root, R.id.report_target, "99999");
        type(root, R.id.report_number, "x");
        type(root, R.id.report_interval, "59");
        root.findViewById(R.id.report_button).performClick();
        for (int id : new int[]{R.id.report_target, R.id.report_number, R.id.report_interval}) {
            assertEquals("数据无效", error(root, id));
        }
        // Nothing is sent while any field has an error.
        assertTrue(sent("$PJCFG,WAA").isEmpty());

        type(root, R.id.report_target, "0312999");
        type(root, R.id.report_number, "3");
        type(root, R.id.report_interval, "90");
        root.findViewById(R.id.report_button).performClick();
        await(() -> "已启动定位报告".equals(ShadowToast.getTextOfLatestToast()));
        // The target typed as "0312999" goes out as 312999, followed by the count, the interval
        // and the checksum after the star.
        assertTrue(sent("$PJCFG,WAA").get(0).startsWith("$PJCFG,WAA,312999,3,90*"));
        assertEquals("WAA", AppStart.device.mode());
        assertEquals(MateSettings.MateMode.MODE_LOCATING, MateSettings.mode);
        assertEquals("停止", button(root, R.id.report_button));
        // The interval can't be edited while a report is running; it is enabled again after the
        // stop.
        assertFalse(root.findViewById(R.id.report_interval).isEnabled());

        // stopped from the tab opened again: done only once the device reports its new mode
        root = reopen(main, R.id.mate_tab_location, MateLocationFragment.class);
        root.findViewById(R.id.report_button).performClick();
        // The stop toast is checked before and after the device's reply: first it must not show
        // early, then it must show.
        firstCheckWaitsForTheDevice("已停止定位报告");
        await(() -> "已停止定位报告".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("NON", AppStart.device.mode());
        assertEquals("开始", button(root, R.id.report_button));
        assertTrue(root.findViewById(R.id.report_interval).isEnabled());
    }

    @Test
    public void sosStartsStopsAndItsSettingsComeBack() throws Exception {
        MateMainActivity main = MateLink.connect();
        View root = MateLink.tab(main, R.id.mate_tab_sos, MateSosFragment.class).getView();
        assertEquals("最小值：60 秒", button(root, R.id.sos_comments));

        type(root, R.id.sos_target, "12");
        type(root, R.id.sos_phone, "1391234567");
        type(root, R.id.sos_interval, "59");
        // A message of only spaces gets the empty-message error, so blanks count as empty.
        type(root, R.id.sos_message, "  ");
        root.findViewById(R.id.sos_button).performClick();
        assertEquals(Arrays.asList("数据无效", "数据无效", "数据无效", "救援内容不能为空！"), Arrays.asList(error(root, R.id.sos_target),
                error(root, R.id.sos_phone), error(root, R.id.sos_interval), error(root, R.id.sos_message)));

        // 31 Chinese characters are 62 GBK bytes; the other fields are now valid
        type(root, R.id.sos_target, "0312888");
        type(root, R.id.sos_phone, "13912345678");
        type(root, R.id.sos_interval, "60");
        type(root, R.id.sos_message, "被困山中请求救援被困山中请求救援被困山中请求救援被困山中请求救");
        root.findViewById(R.id.sos_button).performClick();
        // 62 bytes exceed the 60-byte limit, while the phone number, now 11 digits, has no error
        // left from the last click.
        assertEquals("救援内容长度不能大于60字节", error(root, R.id.sos_message));
        assertNull(error(root, R.id.sos_phone));
        assertTrue(sent("$PJCFG,SOS").isEmpty());

        type(root, R.id.sos_message, "被困山中请求救援");
        root.findViewById(R.id.sos_button).performClick();
        await(() -> "已启动SOS报告".equals(ShadowToast.getTextOfLatestToast()));
        // The target loses its leading zero, as in the location report; the message is sent as
        // typed.
        assertTrue(sent("$PJCFG,SOS").get(0).startsWith("$PJCFG,SOS,312888,13912345678,60,被困山中请求救援*"));
        assertEquals("SOS", AppStart.device.mode());
        assertEquals("停止", button(root, R.id.sos_button));

        root = reopen(main, R.id.mate_tab_sos, MateSosFragment.class);
        root.findViewById(R.id.sos_button).performClick();
        firstCheckWaitsForTheDevice("已停止SOS报告");
        await(() -> "已停止SOS报告".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("NON", AppStart.device.mode());

        // entering the mate part again reads the saved SOS settings back (an interval of 60 stays 60)
        MateSettings.sosInterval = 0;
        MateSettings.sosMessage = "";
        // A new activity loads the settings again, which overwrites the two fields zeroed above.
        main = MateLink.open();
        root = MateLink.tab(main, R.id.mate_tab_sos, MateSosFragment.class).getView();
        // The target comes back with its leading zero and the interval stays at 60.
        assertEquals(Arrays.asList("0312888", "13912345678", "60", "被困山中请求救援"), Arrays.asList(button(root, R.id.sos_target),
                button(root, R.id.sos_phone), button(root, R.id.sos_interval), button(root, R.id.sos_message)));
    }
}
