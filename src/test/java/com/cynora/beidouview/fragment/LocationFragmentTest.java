package com.cynora.beidouview.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Text;
import com.baidu.mapapi.model.LatLng;
import com.cynora.beidouview.MessagingRuns;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.CoordinateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.AppStart;
import standin.ServerStandIn;

import static com.cynora.beidouview.fragment.MapRuns.field;
import static com.cynora.beidouview.fragment.MapRuns.infoText;
import static com.cynora.beidouview.fragment.MapRuns.label;
import static com.cynora.beidouview.fragment.MapRuns.marker;
import static com.cynora.beidouview.fragment.MapRuns.same;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {

    /** Logs in, opens the Location tab and selects terminals with its terminal button. */
    private static ActivityController<MainActivity> openWith(String... terminals) throws Exception {
        // Starts from no selection, with auto move and auto pop on, so the map centre and the info
        // window follow the terminal that was last updated.
        Settings.selectedTerminalNames = new ArrayList<>();
        Settings.mapAutoMove = true;
        Settings.mapAutoPop = true;
        ActivityController<MainActivity> main = MapRuns.main("admin", "admin123");
        // The terminal button starts the terminal picker, which selectTerminals takes from the
        // next started activity.
        MapRuns.tab(main, R.id.tab_location).findViewById(R.id.location_button_terminal).performClick();
        // The main activity is stopped while the picker is shown and is restarted by the caller,
        // so the selection takes effect on resume.
        main.pause().stop();
        MapRuns.selectTerminals(main.get(), terminals);
        return main;
    }

    @Test
    public void selectedTerminalsShowAndFollowTheSockets() throws Exception {
        // report returns the GPS points converted to the Baidu coordinates that the map draws.
        LatLng one = MapRuns.report("BD100001", new double[]{118.7912, 32.0634}).get(0);
        LatLng three = MapRuns.report("BD100003", new double[]{118.8231, 32.0311}).get(0);
        // An SOS status for BD100003 is reported before the screen opens and must decide that
        // terminal's label colour.
        AppStart.server().report(new JSONObject().put("kind", "status").put("terminal", "BD100003").put("status_type", "SOSAlert"));
        ActivityController<MainActivity> main = openWith("BD100001", "BD100003");
        try {
            // the own position, as the location service leaves it
            Settings.lastLocalLocationX = 118.7801;
            Settings.lastLocalLocationY = 32.0421;
            Settings.lastLocalLocationTime = System.currentTimeMillis();
            Settings.localLocationCoordinate = "gps";
            Runnable located = MapRuns.nextSubscription("terminalLocationSocket", "BD100001");
            Runnable messages = MapRuns.nextSubscription("userBdMessageNewForMessageSocket", "BD100001");
            Runnable statuses = MapRuns.nextSubscription("terminalStatusSocket", "BD100001");
            main.restart().resume();
            View root = MapRuns.shown(main);
            BaiduMap map = MapRuns.map(root, R.id.location_map_view);
            // Once the last terminal's label is drawn, both terminal markers are compared with
            // their reported positions.
            Runs.until(() -> label(map, "BD100003") != null);
            assertTrue(same(one, marker(map, "BD100001").getPosition()));
            assertTrue(same(three, marker(map, "BD100003").getPosition()));
            // A label's colour is read by reflection from its options, and here follows the SOS
            // status.
            assertEquals(MapResources.mapColor1, field(label(map, "BD100003"), "options", "fontColor"));
            // The own-position marker is drawn at the GPS point above, converted to Baidu
            // coordinates, and the map is centred on it.
            LatLng me = marker(map, "本机").getPosition();
            assertTrue(same(CoordinateUtils.gpsToBaidu(118.7801, 32.0421), me));
            assertTrue(same(me, map.getMapCenter()));

            // tapping a marker shows its information
            assertTrue(map.getOnMarkerClickListener().onMarkerClick(marker(map, "BD100003")));
            // The info window shows the terminal's raw GPS coordinates, not the converted ones.
            assertTrue(infoText(map).contains("118.8231, 32.0311"));

            // next, next, next wraps round, previous, me
            int[] taps = {R.id.location_next, R.id.location_next, R.id.location_next, R.id.location_previous, R.id.location_me};
            // From the start, next goes to BD100001 and then BD100003, wraps round to BD100001,
            // previous goes back to BD100003, and me returns to the own position.
            LatLng[] centers = {one, three, one, three, me};
            for (int i = 0; i < taps.length; i++) {
                root.findViewById(taps[i]).performClick();
                assertTrue("tap " + i, same(centers[i], map.getMapCenter()));
            }

            // live position, message and status over the three sockets
            located.run();
            messages.run();
            statuses.run();
            LatLng moved = MapRuns.report("BD100001", new double[]{118.8012, 32.0702}).get(0);
            Runs.until(() -> same(moved, marker(map, "BD100001").getPosition()));
            // With auto move and auto pop on, the live position also moves the map centre and the
            // info window text.
            assertTrue(same(moved, map.getMapCenter()));
            assertTrue(infoText(map).contains("118.8012, 32.0702"));
            AppStart.server().report(new JSONObject().put("kind", "message").put("terminal", "BD100001").put("message", "i6 到达南门"));
            Runs.until(() -> marker(map, "BD100001").getExtraInfo().getString("info").contains("i6 到达南门"));
            AppStart.server().report(new JSONObject().put("kind", "status").put("terminal", "BD100001").put("status_type", "InFenceNotice"));
            // The fence notice changes BD100001's label to another colour.
            Runs.until(() -> MapResources.mapColor6 == (int) field(label(map, "BD100001"), "options", "fontColor"));
            // each redraw replaced the terminal's label and marker
            assertEquals(1, map.getOverlays().stream()
                    .filter(o -> o instanceof Text && "BD100001".equals(field(o, "options", "text"))).count());

            // both terminals' positions, messages and status changes, all in before the screen takes the first
            LatLng[] both = {MapRuns.report("BD100001", new double[]{118.8023, 32.0713}).get(0),
                    MapRuns.report("BD100003", new double[]{118.8242, 32.0322}).get(0)};
            String[] names = {"BD100001", "BD100003"};
            for (String t : names) {
                AppStart.server().report(new JSONObject().put("kind", "message").put("terminal", t).put("message", "到达 " + t));
            }
            for (String t : names) {
                AppStart.server().report(new JSONObject().put("kind", "status").put("terminal", t)
                        .put("status_type", "SOSAlert").put("alert_message", "报警 " + t));
            }
            // All four reports are sent first and given a second to arrive, so they are in before
            // the screen has handled the first.
            Thread.sleep(1000);
            // Each terminal must end up at its newest position, with both its message and its
            // alert in the marker's info.
            for (int i = 0; i < 2; i++) {
                String t = names[i];
                LatLng at = both[i];
                Runs.until(() -> same(at, marker(map, t).getPosition()));
                Runs.until(() -> marker(map, t).getExtraInfo().getString("info").contains("到达 " + t)
                        && marker(map, t).getExtraInfo().getString("info").contains("报警 " + t));
            }
        } finally {
            main.pause().stop();
            Settings.lastLocalLocationX = 9999;
            Settings.lastLocalLocationY = 9999;
            Settings.lastLocalLocationTime = -1;
        }
    }

    @Test
    public void leavingWhileTheSocketsConnectClosesThem() throws Exception {
        String[] sockets = {"terminalLocationSocket", "terminalStatusSocket", "userBdMessageNewForMessageSocket"};
        ServerStandIn server = AppStart.server();
        ActivityController<MainActivity> main = openWith("BD100002");
        // the sockets' openings wait: a slow connect
        try (MessagingRuns.SlowSockets slow = new MessagingRuns.SlowSockets("LocationFragment")) {
            int[] before = new int[3];
            for (int i = 0; i < 3; i++) {
                // The counts before the restart, which must not have risen after the sockets' late
                // answers.
                before[i] = server.subscriptions(sockets[i], "BD100002");
            }
            main.restart().resume();
            // All three socket openings are now held.
            Runs.until(() -> slow.held.get() == 3);
            // the user leaves while the sockets connect; the server answers them after
            main.pause();
            slow.release();
            Thread.sleep(1000);
            for (int i = 0; i < 3; i++) {
                assertEquals(sockets[i], before[i], server.subscriptions(sockets[i], "BD100002"));
            }
            // back again: new sockets
            main.resume();
            for (int i = 0; i < 3; i++) {
                // A copy of i that the lambda can capture.
                int n = i;
                Runs.until(() -> server.subscriptions(sockets[n], "BD100002") > before[n]);
            }
        } finally {
            main.pause().stop();
        }
    }

    @Test
    public void offlineShowsCachedTerminalsWithToast() throws Exception {
        LatLng two = MapRuns.report("BD100002", new double[]{118.7944, 32.0577}).get(0);
        ActivityController<MainActivity> main = openWith("BD100002");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that the finally block can put it back.
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            // A first load while online, so that BD100002 is loaded while the network is there.
            main.restart().resume();
            BaiduMap map = MapRuns.map(MapRuns.shown(main), R.id.location_map_view);
            Runs.until(() -> label(map, "BD100002") != null);
            main.pause().stop();
            // No active network makes the next resume run offline.
            shadowOf(cm).setActiveNetworkInfo(null);
            main.restart().resume();
            BaiduMap offline = MapRuns.map(MapRuns.shown(main), R.id.location_map_view);
            Runs.until(() -> "网络不可用".equals(ShadowToast.getTextOfLatestToast()));
            // The offline map shows BD100002 at its earlier position, and its info window still
            // opens.
            assertTrue(same(two, marker(offline, "BD100002").getPosition()));
            assertTrue(offline.getOnMarkerClickListener().onMarkerClick(marker(offline, "BD100002")));
            assertTrue(infoText(offline).contains("118.7944, 32.0577"));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
            main.pause().stop();
        }
    }

    // each tab's boxes and the Settings fields they set: satellite, mark, road, 3d, heat, rotate,
    // overlook, control, then the auto pop and auto move boxes the tabs share
    private static final int[][] BOXES = {
            {R.id.location_satelite, R.id.location_mark, R.id.location_road, R.id.location_3d, R.id.location_hot,
                    R.id.location_rotate, R.id.location_overlook, R.id.location_control, R.id.location_auto_pop, R.id.location_auto_move},
            {R.id.track_satelite, R.id.track_mark, R.id.track_road, R.id.track_3d, R.id.track_hot,
                    R.id.track_rotate, R.id.track_overlook, R.id.track_control}};
    /**
     * The first 8 entries are read with a "location" prefix, entries 8 and 9 are the shared auto
     * pop and auto move flags, and entries 10 to 17 are the track tab's flags, taken as they
     * stand.
     */
    private static final String[] FIELDS = {"Satellite", "Mark", "Road", "3d", "Hot", "Rotate", "Overlook", "Control",
            "mapAutoPop", "mapAutoMove", "trackSatellite", "trackMark", "trackRoad", "track3d", "trackHot",
            "trackRotate", "trackOverlook", "trackControl"};

    /**
     * Reads each flag from its public static Settings field by reflection, in FIELDS order.
     */
    private static boolean[] settings() throws Exception {
        boolean[] values = new boolean[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = Settings.class.getField(i < 8 ? "location" + FIELDS[i] : FIELDS[i]).getBoolean(null);
        }
        return values;
    }

    /**
     * Writes the given values back to the same fields, in the same order.
     */
    private static void restore(boolean[] values) throws Exception {
        for (int i = 0; i < FIELDS.length; i++) {
            Settings.class.getField(i < 8 ? "location" + FIELDS[i] : FIELDS[i]).setBoolean(null, values[i]);
        }
    }

    /** Each tab's boxes are flipped from before, and its map follows them. */
    private static void assertTabs(ActivityController<MainActivity> main, boolean[] before, boolean click) throws Exception {
        // The location tab checks FIELDS 0 to 9, which include the shared auto flags. The track
        // tab's box i checks FIELDS i+10, so track box 0 matches trackSatellite.
        int[] tabs = {R.id.tab_location, R.id.tab_track};
        int[] maps = {R.id.location_map_view, R.id.track_map_view};
        for (int t = 0; t < 2; t++) {
            View root = MapRuns.tab(main, tabs[t]);
            boolean[] box = new boolean[BOXES[t].length];
            for (int i = 0; i < box.length; i++) {
                CheckBox check = root.findViewById(BOXES[t][i]);
                if (click) {
                    // Clicking flips the box. Without a click, the box must already show the
                    // flipped value that was loaded at start.
                    check.performClick();
                }
                box[i] = check.isChecked();
                assertEquals("box " + i, !before[t == 0 ? i : i + 10], box[i]);
            }
            BaiduMap map = MapRuns.map(root, maps[t]);
            // Box 0 selects the satellite or the normal map type.
            assertEquals(box[0] ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
            String[] state = {"poiShown", "trafficEnabled", "buildingsEnabled", "heatMapEnabled"};
            for (int i = 0; i < 4; i++) {
                // Boxes 1 to 4 (mark, road, 3d, heat) must match these four fields of the map,
                // read by reflection.
                assertEquals(state[i], box[i + 1], field(map, state[i]));
            }
            // Box 5 matches rotate gestures and box 6 matches overlook gestures in the map's UI
            // settings.
            assertEquals(box[5], field(map.getUiSettings(), "rotateGesturesEnabled"));
            assertEquals(box[6], field(map.getUiSettings(), "overlookingGesturesEnabled"));
        }
    }

    @Test
    public void mapTogglesApplyAndComeBackAfterRestart() throws Exception {
        // The current flags, which the first pass must flip and the finally block puts back.
        boolean[] before = settings();
        Settings.selectedTerminalNames = new ArrayList<>();
        try {
            ActivityController<MainActivity> main = MapRuns.main("admin", "admin123");
            assertTabs(main, before, true);
            main.pause().stop();
            // a restart: the fields start from their defaults, the start's screen loads the saved values
            restore(before);
            ActivityController<MainActivity> again = MapRuns.main("admin", "admin123");
            // The second login must load the flipped values saved by the first pass, so no box is
            // clicked and each must still differ from before.
            assertTabs(again, before, false);
            again.pause().stop();
        } finally {
            // Puts the flags back even when an assertion fails, so that other tests start from the
            // same values.
            restore(before);
        }
    }
}
