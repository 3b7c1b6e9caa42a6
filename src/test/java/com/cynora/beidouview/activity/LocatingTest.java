/*
 * Drives the local-locating screen, LocationService and the main screen's map tabs under
 * Robolectric, with host fixes fed in through the shadow LocationManager. Each test either builds
 * LocatingActivity alone or reaches it from MainActivity after the login screen's local button. It
 * fills the form and clicks the action button, then plays the system's part by hand: it grants
 * permissions, creates the service from the intent the app sent and lists it as running, and later
 * stops it. fix() delivers positions after advancing the main looper two seconds. Results are read
 * from LocalLocationTable, Settings statics, the status and log views, and the Baidu map overlays.
 * Settings statics and Build.SERIAL are shared across tests, so setUp and tearDown reset the ones
 * changed here.
 */
package com.cynora.beidouview.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.LocalLocationTable;
import com.cynora.beidouview.fragment.LocationFragment;
import com.cynora.beidouview.fragment.TrackFragment;
import com.cynora.beidouview.service.LocationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local locating: LocatingActivity starts and stops LocationService, which stores the host's fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocatingTest {
    /**
     * Robolectric's application for the current test; the static helpers fetch it again
     * themselves.
     */
    private Application app;
    /**
     * Build.SERIAL as it was before the test, put back in tearDown because
     * startStoresEachFixAndStop overwrites that static field by reflection.
     */
    private String serial;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both host providers are switched on, so fixes that fix() simulates on either provider
        // can reach the service.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Each test starts outside local-only mode with own-position monitoring on; tests that go
        // through the login's local button can change the mode, so tearDown resets it as well.
        Settings.localMode = false;
        Settings.monitorLocalLocation = true;
        serial = Build.SERIAL;
    }

    @After
    public void tearDown() {
        // Statics outlive the test in this JVM, so the serial, the device id and the mode are
        // restored for the next test.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        Settings.deviceID = null;
        Settings.localMode = false;
    }

    @Test
    public void localOnlyModeOpensLocatingOnce() throws Exception {
        ActivityController<MainActivity> main = localOnlyMain();
        ActivityController<LocatingActivity> locating = open(main.get(), LocatingActivity.class);
        // Pausing main mimics it going behind the locating screen; the resume below replays its
        // return.
        main.pause();
        // In local-only mode the own position is always monitored.
        CheckBox monitor = locating.get().findViewById(R.id.locating_monitor);
        assertTrue(monitor.isChecked());
        assertFalse(monitor.isEnabled());

        // The back button finishes the locating screen instead of starting main again.
        locating.get().findViewById(R.id.locating_back_button).performClick();
        assertTrue(locating.get().isFinishing());
        main.resume();
        ShadowLooper.idleMainLooper();
        // With no started activity after the resume and a looper run, main has not reopened the
        // locating screen on its return.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void startStoresEachFixAndStop() throws Exception {
        // Settings.loadSettings takes the serial number as the device id; starting keeps it.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN-I10");
        Settings.deviceID = "SN-I10";
        LocatingActivity locating = Robolectric.buildActivity(LocatingActivity.class,
                new Intent(app, LocatingActivity.class)).setup().get();
        // With nothing stored yet, the status reads off with a saved count of 0.
        TextView status = locating.findViewById(R.id.locating_status);
        assertEquals(app.getString(R.string.locating_off) + ". " + app.getString(R.string.saved_location_number) + ":0",
                status.getText().toString());

        // Interval 1, at most 10 rows, GPS and network on, Baidu off.
        fill(locating, "1", "10", true, true, false);
        locating.findViewById(R.id.locating_action).performClick();
        // The first click asks for storage and both location permissions in this order, and starts
        // no service until they are answered.
        String[] asked = shadowOf(locating).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked));
        assertNull(shadowOf(app).peekNextStartedService());
        grantAll(locating, asked);

        // Once the permissions are granted, the service intent carries the form's choices as
        // extras; isBaidu is read with a default of true, so reading false proves the extra was
        // sent as false.
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(1, sent.getIntExtra("interval", 0));
        assertTrue(sent.getBooleanExtra("isGPS", false));
        assertTrue(sent.getBooleanExtra("isNetwork", false));
        assertFalse(sent.getBooleanExtra("isBaidu", true));
        assertEquals("SN-I10", Settings.deviceID);
        // The device id is also saved under DeviceID in the app attribute table.
        assertEquals("SN-I10", AppAttributeTable.getString(app, "DeviceID"));
        // The toast and the on status only appear once the service is created and listed as
        // running.
        ServiceController<LocationService> service = runService();
        assertEquals("已启动本地定位服务", ShadowToast.getTextOfLatestToast());
        assertTrue(status.getText().toString().startsWith(app.getString(R.string.locating_on)));

        // 13 fixes at longitudes 101..113, from both host providers.
        for (int i = 1; i <= 13; i++) {
            // Odd i comes from GPS and even i from network, so i=12 (longitude 112) is a network
            // fix.
            fix(i % 2 == 0 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, 30.5, 100 + i);
        }
        // Before each insert the table is trimmed to the max: the max rows kept plus the new one.
        List<JSONObject> rows = BaseTable.queryList(app, new LocalLocationTable(), " ORDER BY record_time ");
        // With max 10, each insert first trims the table to 10 rows and then adds one, which
        // leaves 11. Of longitudes 101..113 the two oldest, 101 and 102, are gone, so the oldest
        // row is 103 and row 9 is 112, a network fix.
        assertEquals(11, rows.size());
        assertEquals(103.0, rows.get(0).getDouble("x"), 1e-9);
        assertEquals(LocationManager.NETWORK_PROVIDER, rows.get(9).getString("provider"));
        // The newest fix, 113, is also kept in Settings as the last local position.
        assertEquals(113.0, Settings.lastLocalLocationX, 1e-9);
        assertEquals(app.getString(R.string.locating_on) + ". " + app.getString(R.string.saved_location_number) + ":11",
                status.getText().toString());
        String[] lines = ((EditText) locating.findViewById(R.id.locating_logs)).getText().toString().split("\n");
        assertEquals(10, lines.length);
        assertTrue(lines[0], lines[0].contains(" 113.0 , 30.5 " + app.getString(R.string.provider) + ":gps"));
        assertTrue(lines[9], lines[9].contains(" 104.0 , 30.5 " + app.getString(R.string.provider) + ":network"));

        // A second click on the same button stops locating; stopService then plays the system's
        // side.
        locating.findViewById(R.id.locating_action).performClick();
        stopService(service);
        assertEquals("已停止本地定位服务", ShadowToast.getTextOfLatestToast());
        assertTrue(status.getText().toString().startsWith(app.getString(R.string.locating_off)));
        // A fix after the stop is not stored, so the count stays at 11.
        fix(LocationManager.GPS_PROVIDER, 30.5, 120);
        assertEquals(11, BaseTable.getRowCount(app, new LocalLocationTable()));

        // The choices come back on the next start of the app.
        Settings.baiduLocating = true;
        Settings.deviceID = null;
        Settings.loadSettings(app);
        assertEquals("SN-I10", Settings.deviceID);
        // A fresh screen reads the form back from the saved choices: max 10, network on, Baidu
        // off.
        LocatingActivity again = Robolectric.buildActivity(LocatingActivity.class,
                new Intent(app, LocatingActivity.class)).setup().get();
        assertEquals("10", ((EditText) again.findViewById(R.id.locating_max)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.locating_network)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.locating_baidu)).isChecked());
    }

    @Test
    public void startErrorsStartNothing() {
        LocatingActivity locating = Robolectric.buildActivity(LocatingActivity.class,
                new Intent(app, LocatingActivity.class)).setup().get();
        EditText interval = locating.findViewById(R.id.locating_interval);
        EditText max = locating.findViewById(R.id.locating_max);

        // With no source chosen the click gives only a toast, with no field errors.
        fill(locating, "5", "100", false, false, false);
        locating.findViewById(R.id.locating_action).performClick();
        assertEquals(app.getString(R.string.locating_way_error), ShadowToast.getTextOfLatestToast());

        // A negative interval marks only the interval field.
        fill(locating, "-1", "100", true, false, false);
        locating.findViewById(R.id.locating_action).performClick();
        assertEquals(app.getString(R.string.message_invalid_data), String.valueOf(interval.getError()));
        assertNull(max.getError());

        // A non-numeric max marks only the max field, and the interval error from the previous
        // click is cleared.
        fill(locating, "5", "many", true, false, false);
        locating.findViewById(R.id.locating_action).performClick();
        assertNull(interval.getError());
        assertEquals(app.getString(R.string.message_invalid_data), String.valueOf(max.getError()));

        // None of the three bad forms asked for permissions or started the service.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(locating).getLastRequestedPermission());

        // A service that never reports it started: the screen gives up after five seconds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fill(locating, "5", "100", true, false, false);
        locating.findViewById(R.id.locating_action).performClick();
        // getNextStartedService consumes the intent and no service is ever built from it, so the
        // screen never learns that one started.
        assertNotNull(shadowOf(app).getNextStartedService());
        // At 4 s there is no failure toast yet; one more second reaches the 5 s limit and the
        // toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNotEquals("定位服务启动失败", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("定位服务启动失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void baiduSourceStoresBd09ll() throws Exception {
        LocatingActivity locating = Robolectric.buildActivity(LocatingActivity.class,
                new Intent(app, LocatingActivity.class)).setup().get();
        // Baidu is the only source, with interval 1 and max 100.
        fill(locating, "1", "100", false, false, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        locating.findViewById(R.id.locating_action).performClick();
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("isBaidu", false));
        runService();

        // The current time is floored to a whole second, e.g. 12345 ms becomes 12000, because the
        // stored time carries no milliseconds.
        long before = System.currentTimeMillis() / 1000 * 1000;
        fix(LocationManager.GPS_PROVIDER, 32.0, 118.0);
        JSONObject row = BaseTable.queryList(app, new LocalLocationTable(), "").get(0);
        // A row from the Baidu source is tagged bd09ll but keeps the host provider's name.
        assertEquals("bd09ll", row.getString("coordinate"));
        assertEquals("gps", row.getString("provider"));
        // BD-09 lies a few hundred metres north-east of the WGS-84 point here.
        assertTrue(row.getDouble("x") > 118.005 && row.getDouble("x") < 118.02);
        assertTrue(row.getDouble("y") > 32.0 && row.getDouble("y") < 32.01);
        // The SDK's time string has whole seconds.
        long time = row.getLong("record_time");
        assertTrue(time >= before && time <= System.currentTimeMillis() && time % 1000 == 0);
        // Settings and the log line carry the same coordinate type as the row.
        assertEquals("bd09ll", Settings.localLocationCoordinate);
        String logs = ((EditText) locating.findViewById(R.id.locating_logs)).getText().toString();
        assertTrue(logs, logs.contains(app.getString(R.string.coordinate) + "bd09ll"));
    }

    @Test
    public void ownPositionOnTrackAndLocationTabs() throws Exception {
        // Track settings: a Last time window of 30, at most 100 points, and a map that moves with
        // the newest point.
        Settings.trackTimeType = "Last";
        Settings.trackLast = 30;
        Settings.trackMax = 100;
        Settings.mapAutoMove = true;
        ActivityController<MainActivity> main = localOnlyMain();
        // Opened from main in local-only mode, as in the first test.
        LocatingActivity locating = open(main.get(), LocatingActivity.class).get();
        main.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fill(locating, "1", "100", true, false, false);
        locating.findViewById(R.id.locating_action).performClick();
        runService();
        fix(LocationManager.GPS_PROVIDER, 32.00, 118.70);
        fix(LocationManager.GPS_PROVIDER, 32.01, 118.71);
        // After two stored fixes, the test goes back to main, whose Track tab draws them.
        locating.findViewById(R.id.locating_back_button).performClick();
        main.resume();

        // The Track tab draws the stored fixes: the own marker at the newest, the track through both.
        BaiduMap track = map(main.get(), TrackFragment.class, R.id.track_map_view);
        // Expected points pass through the same GPS-to-Baidu conversion, so they match the map to
        // 1e-9.
        LatLng newest = baidu(32.01, 118.71);
        // Waits for the map to re-centre on the newest point before the exact checks.
        Runs.until(() -> track.getMapCenter().latitude == newest.latitude);
        assertAt(newest, track.getMapCenter());
        assertAt(baidu(32.01, 118.71), ownMarker(track).getPosition());
        // The first polyline holds the stored history, oldest first.
        List<LatLng> history = lines(track).get(0);
        assertEquals(2, history.size());
        assertAt(baidu(32.00, 118.70), history.get(0));
        // Each new fix moves the marker and the map and adds a segment.
        fix(LocationManager.GPS_PROVIDER, 32.02, 118.72);
        assertAt(baidu(32.02, 118.72), ownMarker(track).getPosition());
        assertAt(baidu(32.02, 118.72), track.getMapCenter());
        // The new fix adds a second polyline from the previous newest point to the new one.
        List<LatLng> segment = lines(track).get(1);
        assertAt(baidu(32.01, 118.71), segment.get(0));
        assertAt(baidu(32.02, 118.72), segment.get(1));

        // Reset so the tab click is not dropped as a repeat within a second.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastLocationClickTime", 0L);
        main.get().findViewById(R.id.tab_location).performClick();
        ShadowLooper.idleMainLooper();
        // The Location tab has its own map with the same single own marker, centred on the latest
        // fix and following the next one.
        BaiduMap location = map(main.get(), LocationFragment.class, R.id.location_map_view);
        assertAt(baidu(32.02, 118.72), ownMarker(location).getPosition());
        assertAt(baidu(32.02, 118.72), location.getMapCenter());
        fix(LocationManager.GPS_PROVIDER, 32.03, 118.73);
        assertAt(baidu(32.03, 118.73), ownMarker(location).getPosition());
        assertAt(baidu(32.03, 118.73), location.getMapCenter());
    }

    /**
     * Converts a WGS-84 GPS position to Baidu map coordinates with the SDK's converter, the form
     * in which the overlays are compared.
     */
    static LatLng baidu(double latitude, double longitude) {
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(latitude, longitude)).convert();
    }

    /**
     * Compares latitude and longitude separately, each within 1e-9 degrees.
     */
    static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    /**
     * Returns the BaiduMap inside the first added fragment of the given type, and fails the test
     * if no such fragment is present.
     */
    static BaiduMap map(MainActivity main, Class<? extends Fragment> tab, int mapViewId) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return ((MapView) fragment.getView().findViewById(mapViewId)).getMap();
            }
        }
        throw new AssertionError(tab.getSimpleName() + " not shown");
    }

    // In local-only mode the own marker is the map's only marker.
    static Marker ownMarker(BaiduMap map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        // Exactly one marker is required, otherwise the test fails here.
        assertEquals(1, markers.size());
        return markers.get(0);
    }

    /**
     * Collects the points of every polyline in overlay order, reading the points list inside each
     * polyline's options field by reflection.
     */
    static List<List<LatLng>> lines(BaiduMap map) {
        List<List<LatLng>> lines = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) {
                Object options = ReflectionHelpers.getField(overlay, "options");
                lines.add(ReflectionHelpers.<List<LatLng>>getField(options, "points"));
            }
        }
        return lines;
    }

    // Login's local button: no server login, the main screen on the Track tab.
    static ActivityController<MainActivity> localOnlyMain() throws Exception {
        // Clears any login name and password left in the statics by an earlier test.
        Settings.loginUserName = null;
        Settings.loginUserPassword = null;
        // Main ignores a second selection of a tab within a second; another test may just have made one.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastTrackClickTime", 0L);
        // AppStart.launch gives the login screen, and its local button starts main.
        Activity login = AppStart.launch();
        login.findViewById(R.id.login_local_button).performClick();
        return open(login, MainActivity.class);
    }

    /**
     * Takes the activity just started from the given one, checks its class, builds it through
     * setup with that same intent, and runs the main looper so posted start-up work is done.
     */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Sets the two fields as raw text and the three source boxes, so invalid text reaches the
     * screen's own checks.
     */
    static void fill(LocatingActivity locating, String interval, String max, boolean gps, boolean network, boolean baidu) {
        ((EditText) locating.findViewById(R.id.locating_interval)).setText(interval);
        ((EditText) locating.findViewById(R.id.locating_max)).setText(max);
        ((CheckBox) locating.findViewById(R.id.locating_gps)).setChecked(gps);
        ((CheckBox) locating.findViewById(R.id.locating_network)).setChecked(network);
        ((CheckBox) locating.findViewById(R.id.locating_baidu)).setChecked(baidu);
    }

    // The user allows what the screen asked for.
    static void grantAll(LocatingActivity locating, String[] asked) {
        // Grants the permissions in the shadow app first, then delivers the result; a fresh int
        // array is all 0, which is PERMISSION_GRANTED for every permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        locating.onRequestPermissionsResult(800, asked, granted);
    }

    // What the system does with the intent the app sent: runs the service and lists it as running.
    static ServiceController<LocationService> runService() {
        Application app = RuntimeEnvironment.getApplication();
        // Consumes the started-service intent and runs the service through create and startCommand
        // with flags 0 and start id 1.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), sent.getComponent().getClassName());
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, sent)
                .create().startCommand(0, 1);
        // The ActivityManager's running-service list is replaced by this one service.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = sent.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        // Runs main-looper work due within the next 500 ms, now that the service is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return service;
    }

    static void stopService(ServiceController<LocationService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // The stop request must name LocationService; the running list is emptied before the
        // service is destroyed.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // The host delivers a fix two seconds after the last.
    static void fix(String provider, double latitude, double longitude) {
        // Advancing two seconds first gives each fix a later time than the one before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Both times come from Robolectric's clocks, which were just advanced.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The location goes to listeners registered on the shadow LocationManager; the main looper
        // then runs so their handling finishes before the caller checks.
        shadowOf(manager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }
}
