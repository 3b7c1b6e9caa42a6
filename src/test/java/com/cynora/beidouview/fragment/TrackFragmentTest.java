/*
 * Drives MainActivity's Track tab under Robolectric: its settings screen, the tracks drawn on a
 * BaiduMap for chosen terminals and for the device's own stored fixes, live position and status
 * updates over sockets, and the offline cache. Positions reach the server through MapRuns.report
 * or AppStart's server. Settings are chosen in TrackSettingActivity or written to
 * AppAttributeTable, then main is restarted and resumed so the tab loads with them. Each test
 * starts with defaults(), and the time zone, network info and uncaught-exception handler it
 * changes are put back in finally blocks.
 */
package com.cynora.beidouview.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.activity.TerminalActivity;
import com.cynora.beidouview.activity.TrackSettingActivity;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.LocalLocationTable;
import com.cynora.beidouview.util.CoordinateUtils;
import com.cynora.beidouview.util.DateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.AppStart;

import static com.cynora.beidouview.fragment.MapRuns.assertSame;
import static com.cynora.beidouview.fragment.MapRuns.label;
import static com.cynora.beidouview.fragment.MapRuns.lines;
import static com.cynora.beidouview.fragment.MapRuns.marker;
import static com.cynora.beidouview.fragment.MapRuns.same;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackFragmentTest {
    /**
     * Application context, used for the local tables and the connectivity service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resets the static track settings: no chosen terminals, auto move and pop on, the last 30
     * minutes, up to 100 points.
     */
    private static void defaults() {
        Settings.selectedTerminalNames = new ArrayList<>();
        Settings.mapAutoMove = true;
        Settings.mapAutoPop = true;
        Settings.trackTimeType = "Last";
        Settings.trackLast = 30;
        Settings.trackMax = 100;
    }

    /** Opens the Track tab's settings screen, the tab's screen stopped behind it. */
    private static TrackSettingActivity settings(ActivityController<MainActivity> main) throws Exception {
        // The settings button only records an intent here, so the screen is built from that
        // intent, with main paused and stopped as it would be behind it.
        MapRuns.tab(main, R.id.tab_track).findViewById(R.id.track_button_setting).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return Robolectric.buildActivity(TrackSettingActivity.class, intent).setup().get();
    }

    @Test
    public void tracksOfChosenTerminalsOwnTrackAndLiveSegments() throws Exception {
        defaults();
        // The returned positions are what the drawn lines and markers are compared with.
        List<LatLng> one = MapRuns.report("BD100001", new double[]{118.7911, 32.0611}, new double[]{118.7922, 32.0622},
                new double[]{118.7933, 32.0633});
        List<LatLng> two = MapRuns.report("BD100002", new double[]{118.8011, 32.0511}, new double[]{118.8022, 32.0522},
                new double[]{118.8033, 32.0533});
        // the own fixes: one from GPS, two from the Baidu source
        long now = System.currentTimeMillis();
        // Three own fixes at 90, 60 and 30 s ago: i = 0 gives now - 90000 and coordinate gps, the
        // other two bd09ll.
        double[][] fixes = {{118.78, 32.04}, {118.79, 32.05}, {118.80, 32.06}};
        for (int i = 0; i < 3; i++) {
            BaseTable.insert(context, new LocalLocationTable(), new JSONObject().put("x", fixes[i][0]).put("y", fixes[i][1])
                    .put("record_time", now - (3 - i) * 30000L).put("coordinate", i == 0 ? "gps" : "bd09ll"));
        }
        // Logged in as admin, whose terminals include BD100001 and BD100002.
        ActivityController<MainActivity> main = MapRuns.main("admin", "admin123");
        try {
            TrackSettingActivity setting = settings(main);
            setting.findViewById(R.id.track_select_terminals).performClick();
            // Peeked rather than taken, so the same intent can go back with the picker's result.
            Intent pick = shadowOf(setting).peekNextStartedActivity();
            TerminalActivity terminals = MapRuns.selectTerminals(setting, "BD100001", "BD100002");
            // The picker's result is handed back by hand; the terminals field then lists the two
            // names joined by a comma.
            shadowOf(setting).receiveResult(pick, shadowOf(terminals).getResultCode(), shadowOf(terminals).getResultIntent());
            assertEquals("BD100001,BD100002", ((TextView) setting.findViewById(R.id.track_terminals_input)).getText().toString());
            ((TextView) setting.findViewById(R.id.track_max_input)).setText("3");
            ((TextView) setting.findViewById(R.id.track_minutes_input)).setText("60");
            // A max of 3 points over 60 minutes holds each terminal's three reported points, so
            // each first line has all three.
            setting.findViewById(R.id.track_conditions_ok_button).performClick();
            assertTrue(setting.isFinishing());

            // Subscriptions are held as Runnables and run just before the matching live reports.
            Runnable located = MapRuns.nextSubscription("terminalLocationSocket", "BD100001");
            Runnable statuses = MapRuns.nextSubscription("terminalStatusSocket", "BD100002");
            // Restarting and resuming makes the tab load again with the settings just saved.
            main.restart().resume();
            BaiduMap map = MapRuns.map(MapRuns.shown(main), R.id.track_map_view);
            Runs.until(() -> label(map, "BD100002") != null);
            // Terminals get track colors in the order chosen: BD100001 the first, BD100002 the
            // second.
            int color1 = MapResources.trackColors.get(0);
            assertSame(one, lines(map, color1).get(0));
            assertSame(two, lines(map, MapResources.trackColors.get(1)).get(0));
            assertTrue(same(two.get(2), marker(map, "BD100002").getPosition()));
            // the own track: the gps fix converted, the bd09ll fixes as they are
            assertSame(Arrays.asList(CoordinateUtils.gpsToBaidu(118.78, 32.04), new LatLng(32.05, 118.79), new LatLng(32.06, 118.80)),
                    lines(map, MapResources.localColor).get(0));

            // a live position adds a segment from the last point and moves the marker
            located.run();
            // A live position after the first load.
            LatLng next = MapRuns.report("BD100001", new double[]{118.7944, 32.0644}).get(0);
            // A second BD100001 line appears: the segment from the last loaded point to the new
            // one.
            Runs.until(() -> lines(map, color1).size() == 2);
            assertSame(Arrays.asList(one.get(2), next), lines(map, color1).get(1));
            assertTrue(same(next, marker(map, "BD100001").getPosition()));
            // With auto move on, the map centers on the moved marker.
            assertTrue(same(next, map.getMapCenter()));

            // two terminals' positions, then their status changes, all in before the screen takes the first
            statuses.run();
            // Both positions and both status changes are sent before any waiting.
            LatLng a = MapRuns.report("BD100001", new double[]{118.7955, 32.0655}).get(0);
            LatLng b = MapRuns.report("BD100002", new double[]{118.8044, 32.0544}).get(0);
            for (String t : new String[]{"BD100001", "BD100002"}) {
                AppStart.server().report(new JSONObject().put("kind", "status").put("terminal", t)
                        .put("status_type", "SOSAlert").put("alert_message", "alarm at " + t));
            }
            // The sleep lets all four arrive before the screen handles the first.
            Thread.sleep(1000);
            Runs.until(() -> same(a, marker(map, "BD100001").getPosition()) && same(b, marker(map, "BD100002").getPosition()));
            // The third BD100001 line joins the previous live point to the new one, so each
            // segment starts where the last ended.
            assertSame(Arrays.asList(next, a), lines(map, color1).get(2));
            // BD100002 now has two lines: its loaded track and one live segment.
            assertEquals(2, lines(map, MapResources.trackColors.get(1)).size());
            assertSame(Arrays.asList(two.get(2), b), lines(map, MapResources.trackColors.get(1)).get(1));
            // Each status report's alert text must reach the info extra of that terminal's marker.
            Runs.until(() -> marker(map, "BD100001").getExtraInfo().getString("info").contains("alarm at BD100001")
                    && marker(map, "BD100002").getExtraInfo().getString("info").contains("alarm at BD100002"));
        } finally {
            // Leaves the screen so its sockets and timers do not run into the next test.
            main.pause().stop();
        }
    }

    @Test
    public void settingsAreCheckedSavedAndUsedByTheNextLoad() throws Exception {
        defaults();
        // The app reads typed dates and sends compact dates in China time, which a server in China
        // reads in its own zone: the device and the server stand-in are in China for this run.
        TimeZone zone = TimeZone.getDefault();
        // Set before any date is formatted or reported, so typed dates and record times agree.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        // one point before the date to be typed, two after it
        long t0 = System.currentTimeMillis();
        // Points at t0 + 30, 90 and 120 s; the typed date is t0 + 60 s, so only the last two fall
        // after it.
        double[] xs = {118.8131, 118.8192, 118.8223};
        long[] at = {30000, 90000, 120000};
        for (int i = 0; i < 3; i++) {
            AppStart.server().report(new JSONObject().put("kind", "position").put("terminal", "BD100003")
                    .put("x", xs[i]).put("y", 32.03).put("record_time", t0 + at[i]));
        }
        // The date typed into the After field, formatted the way the settings screen reads it.
        String after = DateUtils.formatDateTime(new Date(t0 + 60000));
        // what TerminalActivity's OK saves
        AppAttributeTable.saveString(context, "SelectedTerminalNames", "BD100003");
        ActivityController<MainActivity> main = null;
        try {
            main = MapRuns.main("admin", "admin123");
            TrackSettingActivity setting = settings(main);
            TextView max = setting.findViewById(R.id.track_max_input);
            TextView minutes = setting.findViewById(R.id.track_minutes_input);
            TextView date = setting.findViewById(R.id.track_after_input);
            // max, minutes, date (null: the last minutes), the field that shows the error
            Object[][] wrong = {{"0", "30", null, max}, {"100001", "30", null, max}, {"5", "", null, minutes},
                    {"5", "0", null, minutes}, {"5", "30", "明天", date}};
            // Each row has one bad value: a max of 0 or 100001, minutes empty or 0, or a date that
            // cannot be read; the named field must show 数据无效 and the screen stays open.
            for (Object[] values : wrong) {
                max.setText((String) values[0]);
                minutes.setText((String) values[1]);
                ((RadioButton) setting.findViewById(values[2] == null ? R.id.track_time_type_last : R.id.track_time_type_after)).setChecked(true);
                // In Last mode the date field still gets a valid date, so only the max or minutes
                // value is wrong.
                date.setText(values[2] == null ? after : (String) values[2]);
                setting.findViewById(R.id.track_conditions_ok_button).performClick();
                // Arrays.toString(values) names the failing row in the assertion message.
                assertEquals(Arrays.toString(values), "数据无效", String.valueOf(((TextView) values[3]).getError()));
                assertFalse(setting.isFinishing());
            }
            // Max 5, minutes 30 and the After date are all valid, so OK finishes the screen.
            date.setText(after);
            setting.findViewById(R.id.track_conditions_ok_button).performClick();
            assertTrue(setting.isFinishing());
            // Result code 100, and the time type, date and max are saved under their
            // AppAttributeTable keys.
            assertEquals(100, shadowOf(setting).getResultCode());
            assertEquals("After", AppAttributeTable.getString(context, "TrackTimeType"));
            assertEquals(after, AppAttributeTable.getString(context, "TrackAfter"));
            assertEquals(5, AppAttributeTable.getLong(context, "TrackMax"));

            main.restart().resume();
            BaiduMap map = MapRuns.map(MapRuns.shown(main), R.id.track_map_view);
            Runs.until(() -> label(map, "BD100003") != null);
            // Only the 90 s and 120 s points, converted from GPS, form the track; the 30 s point
            // is before the date.
            assertSame(Arrays.asList(CoordinateUtils.gpsToBaidu(xs[1], 32.03), CoordinateUtils.gpsToBaidu(xs[2], 32.03)),
                    lines(map, MapResources.trackColors.get(0)).get(0));
        } finally {
            // Restored even on failure, since Settings and the default time zone are shared across
            // tests.
            defaults();
            TimeZone.setDefault(zone);
            if (main != null) {
                main.pause().stop();
            }
        }
    }

    @Test
    public void offlineShowsTheCacheAndTheLastUpdateTime() throws Exception {
        defaults();
        LatLng first = MapRuns.report("BD100002", new double[]{118.7955, 32.0588}).get(0);
        AppAttributeTable.saveString(context, "SelectedTerminalNames", "BD100002");
        // Its active network info is kept so the finally block can restore it.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The current handler is kept and restored after the crash-collecting handler is
        // installed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // BD100002 is already saved as the chosen terminal, so this load shows its track.
        ActivityController<MainActivity> main = MapRuns.main("admin", "admin123");
        try {
            Runnable located = MapRuns.nextSubscription("terminalLocationSocket", "BD100002");
            BaiduMap map = MapRuns.map(MapRuns.tab(main, R.id.tab_track), R.id.track_map_view);
            Runs.until(() -> label(map, "BD100002") != null);
            // Subscribes before the live report so the update reaches the open tab and is cached.
            located.run();
            LatLng live = MapRuns.report("BD100002", new double[]{118.7966, 32.0599}).get(0);
            Runs.until(() -> same(live, marker(map, "BD100002").getPosition()));
            // Leaving the tab; the restart below loads with no network.
            main.pause().stop();

            // Null active network info makes the app treat the device as offline.
            shadowOf(cm).setActiveNetworkInfo(null);
            main.restart().resume();
            View root = MapRuns.shown(main);
            BaiduMap offline = MapRuns.map(root, R.id.track_map_view);
            // Offline, the load shows the 网络不可用 toast and draws from the cache.
            Runs.until(() -> "网络不可用".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(same(live, marker(offline, "BD100002").getPosition()));
            List<LatLng> cached = lines(offline, MapResources.trackColors.get(0)).get(0);
            // Earlier runs' points may come first in the cache, so only its last two, the loaded
            // and live points, are compared.
            assertSame(Arrays.asList(first, live), cached.subList(cached.size() - 2, cached.size()));
            // the time of the live update, as the load shows it
            String time = DateUtils.formatDateTime(new Date(AppAttributeTable.getLong(context, "LastTrackTime")));
            assertEquals("最后更新：" + time, ((TextView) root.findViewById(R.id.track_load_time)).getText().toString());

            // leaving at once: the centering 500 ms after the load finds no screen
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            // Destroyed at once after the load; the 800 ms sleep outlasts the centering 500 ms
            // after the load, which must not throw with no screen.
            main.pause().stop().destroy();
            Thread.sleep(800);
            // Any exception from that delayed run is collected by the handler and would fail here.
            assertEquals(new ArrayList<>(), crashes);
        } finally {
            // Restores the handler and the network, so later tests run online and crash normally.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }
}
