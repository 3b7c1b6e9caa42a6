package com.cynora.beidouview.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.Text;
import com.baidu.mapapi.model.LatLng;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.activity.TerminalActivity;
import com.cynora.beidouview.util.CoordinateUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppStart;
import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the map tests share: reaching the tabs, playing terminals, reading BaiduMap. */
public class MapRuns {
    /** Logs in on the start's screen; the main screen comes up on its Functions tab. */
    public static ActivityController<MainActivity> main(String user, String password) throws Exception {
        Activity login = Runs.login(user, password);
        Runs.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        Runs.until(() -> true);
        return main;
    }

    /** Taps a bottom tab (the main screen ignores a tab tapped again within 1 s) and returns its view. */
    public static View tab(ActivityController<MainActivity> main, int tabId) throws Exception {
        Thread.sleep(1100);
        main.get().findViewById(tabId).performClick();
        Runs.until(() -> true);
        return shown(main);
    }

    public static View shown(ActivityController<MainActivity> main) {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** Brings up the TerminalActivity that from started, checks exactly these names and taps OK. */
    public static TerminalActivity selectTerminals(Activity from, String... names) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        TerminalActivity terminals = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        LinearLayout rows = terminals.findViewById(R.id.terminal_names);
        Runs.until(() -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox box = terminals.findViewById(i + 2000);
            box.setChecked(Arrays.asList(names).contains(box.getText().toString()));
        }
        terminals.findViewById(R.id.terminal_ok_button).performClick();
        return terminals;
    }

    public static BaiduMap map(View root, int mapViewId) {
        return ((MapView) root.findViewById(mapViewId)).getMap();
    }

    /** Terminal t reports these positions, a minute apart up to a minute ago; returns them as drawn. */
    public static List<LatLng> report(String t, double[]... xy) throws Exception {
        List<LatLng> drawn = new ArrayList<>();
        for (int i = 0; i < xy.length; i++) {
            AppStart.server().report(new JSONObject().put("kind", "position").put("terminal", t).put("x", xy[i][0])
                    .put("y", xy[i][1]).put("record_time", System.currentTimeMillis() - (xy.length - i) * 60000L));
            drawn.add(CoordinateUtils.gpsToBaidu(xy[i][0], xy[i][1]));
        }
        return drawn;
    }

    /** Counts the sockets of that name subscribed to t now; the waiter waits for one more (the app's). */
    public static Runnable nextSubscription(String socket, String t) throws Exception {
        ServerStandIn server = AppStart.server();
        int before = server.subscriptions(socket, t);
        return () -> Runs.until(() -> server.subscriptions(socket, t) > before);
    }

    /** A field of the stand-in's state, e.g. field(map, "trafficEnabled"), field(overlay, "options", "text"). */
    public static Object field(Object o, String... path) {
        try {
            for (String name : path) {
                Class<?> c = o.getClass();
                while (Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
                    c = c.getSuperclass();
                }
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                o = f.get(o);
            }
            return o;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Text label(BaiduMap map, String text) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Text && text.equals(field(o, "options", "text"))) {
                return (Text) o;
            }
        }
        return null;
    }

    /** The marker under the label with that text. */
    public static Marker marker(BaiduMap map, String text) {
        LatLng at = (LatLng) field(label(map, text), "options", "position");
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && same(at, ((Marker) o).getPosition())) {
                return (Marker) o;
            }
        }
        throw new AssertionError("no marker " + text);
    }

    /** The points of each line drawn in that colour. */
    @SuppressWarnings("unchecked")
    public static List<List<LatLng>> lines(BaiduMap map, int color) {
        List<List<LatLng>> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Polyline && (int) field(o, "options", "color") == color) {
                out.add((List<LatLng>) field(o, "options", "points"));
            }
        }
        return out;
    }

    public static boolean same(LatLng a, LatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-9 && Math.abs(a.longitude - b.longitude) < 1e-9;
    }

    public static void assertSame(List<LatLng> expected, List<LatLng> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            if (!same(expected.get(i), actual.get(i))) {
                throw new AssertionError("point " + i + " differs");
            }
        }
    }

    public static String infoText(BaiduMap map) {
        return ((TextView) map.getInfoWindow().getView()).getText().toString();
    }
}
