/*
 * Drives the fence screens under Robolectric while logged in as a preset account. Tests create
 * fences either through the UI or directly through FenceApi, then read back both the list rows on
 * screen and what getUserFences returns. Lists load asynchronously, so most checks wait with
 * Runs.until on a row appearing or a toast text. Activity results are passed by hand with
 * result(), and the Baidu map is checked through its overlay list plus fields read by reflection.
 * Each test instance gets its own fence name, so tests do not clash over names on the shared
 * server.
 */
package com.cynora.beidouview.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.api.FenceApi;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.CoordinateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fence jobs: my fences, create and edit, pick on the map, assignments (as zhangsan). */
@RunWith(RobolectricTestRunner.class)
public class FenceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own name. For example, a
     * nanoTime ending in 789012 gives "i8围栏789012".
     */
    private final String name = "i8围栏" + System.nanoTime() % 1000000;

    /** From the start: logs in as zhangsan and brings up the main screen on its Functions tab. */
    static MainActivity login() throws Exception {
        // Package-visible, so other tests can share the same login path.
        return Runs.next(Runs.login("zhangsan", "zs123456"), MainActivity.class);
    }

    private static FenceActivity openFences(MainActivity main) {
        main.findViewById(R.id.button_home_fence).performClick();
        return Runs.next(main, FenceActivity.class);
    }

    /** The row of a list (FenceActivity or FenceAssignActivity) whose info text holds text. */
    private static ViewGroup row(Activity a, int listId, String text) {
        LinearLayout list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (info(row).contains(text)) return row;
        }
        return null;
    }

    private static String info(ViewGroup row) {
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static double number(Activity a, int id) {
        // An empty or non-numeric field throws NumberFormatException instead of returning a value.
        return Double.parseDouble(((EditText) a.findViewById(id)).getText().toString());
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a screen's save to finish it and hands its result to the screen that opened it. */
    private static Intent result(Activity from, Activity to) {
        Runs.until(to::isFinishing);
        assertEquals(100, shadowOf(to).getResultCode());
        Intent data = shadowOf(to).getResultIntent();
        shadowOf(from).receiveResult(to.getIntent(), 100, data);
        return data;
    }

    /**
     * With update false the call creates a fence, so a name that already exists is refused, as
     * editFieldErrorsAndFailedSave relies on.
     */
    private static boolean save(String name, String type, double x, double y, double radius, boolean update) {
        return (Boolean) FenceApi.saveFence(new HttpRequest(), name, type, x, y, radius, update, "i8").getResult();
    }

    /** What the server now holds for the fence, or null. */
    private static JSONObject held(String name) throws Exception {
        // Scans every fence the logged-in user has and returns the first whose fence_name is an
        // exact match.
        JSONArray all = (JSONArray) FenceApi.getUserFences(new HttpRequest(), "i8").getResult();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("fence_name").equals(name)) return all.getJSONObject(i);
        }
        return null;
    }

    /**
     * Walks up the class chain so fields declared in a superclass are found too. It throws
     * NoSuchFieldException only when no class in the chain declares the field.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // A tolerance of 1e-7 degrees allows for rounding in the coordinate conversions.
        assertEquals(expected.latitude, actual.latitude, 1e-7);
        assertEquals(expected.longitude, actual.longitude, 1e-7);
    }

    @Test
    public void myFencesListAndDelete() throws Exception {
        MainActivity main = login();
        assertTrue(save(name, "出围栏提示", 118.8, 32.05, 300, false));
        // The second fence's name begins with the first one's, which is why the row lookups below
        // add a newline.
        assertTrue(save(name + "b", "出围栏提示", 118.9, 32.1, 100, false));
        // For example, "...42b\n" contains "...42" but not "...42\n", so this finds only the first
        // fence.
        String mine = name + "\n"; // not the other one's row
        FenceActivity list = openFences(main);
        Runs.until(() -> row(list, R.id.fences_list_layout, mine) != null);
        String info = info(row(list, R.id.fences_list_layout, mine));
        assertTrue(info, info.contains(list.getString(R.string.type) + ": 出围栏提示"));
        assertTrue(info, info.contains(list.getString(R.string.circle_center) + ": 118.8, 32.05"));
        assertTrue(info, info.contains(list.getString(R.string.radius) + ": 300"));

        ((ViewGroup) row(list, R.id.fences_list_layout, mine).getChildAt(0)).getChildAt(0).performClick();
        confirm();
        Runs.until(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // the list comes back without it
        Runs.until(() -> row(list, R.id.fences_list_layout, name + "b") != null);
        assertNull(row(list, R.id.fences_list_layout, mine));
        assertNull(held(name));
    }

    @Test
    public void createAndEditAFence() throws Exception {
        FenceActivity list = openFences(login());
        list.findViewById(R.id.fence_add_button).performClick();
        FenceEditActivity edit = Runs.next(list, FenceEditActivity.class);
        type(edit, R.id.fence_edit_name_input, name);
        edit.findViewById(R.id.fence_edit_in_alert).performClick();
        type(edit, R.id.fence_edit_x_input, "118.81");
        type(edit, R.id.fence_edit_y_input, "32.07");
        type(edit, R.id.fence_edit_radius_input, "450");
        edit.findViewById(R.id.fence_edit_save_button).performClick();
        // The edit screen's result is what makes the list reload, so the row is looked for only
        // afterwards.
        result(list, edit);
        Runs.until(() -> row(list, R.id.fences_list_layout, name) != null);
        String info = info(row(list, R.id.fences_list_layout, name));
        assertTrue(info, info.contains("进围栏报警") && info.contains("118.81, 32.07") && info.contains(": 450"));

        ((ViewGroup) row(list, R.id.fences_list_layout, name).getChildAt(0)).getChildAt(1).performClick();
        FenceEditActivity again = Runs.next(list, FenceEditActivity.class);
        EditText nameInput = again.findViewById(R.id.fence_edit_name_input);
        assertEquals(name, nameInput.getText().toString());
        // Editing keeps the name fixed, so an update cannot rename a fence.
        assertFalse(nameInput.isEnabled());
        assertTrue(((RadioButton) again.findViewById(R.id.fence_edit_in_alert)).isChecked());
        again.findViewById(R.id.fence_edit_out_inform).performClick();
        type(again, R.id.fence_edit_radius_input, "600");
        again.findViewById(R.id.fence_edit_save_button).performClick();
        result(list, again);
        // The row may still show the old radius until the reload is done, so the wait also checks
        // for the new value.
        Runs.until(() -> row(list, R.id.fences_list_layout, name) != null
                && info(row(list, R.id.fences_list_layout, name)).contains(": 600"));
        JSONObject held = held(name);
        assertEquals("出围栏提示", held.getString("fence_type"));
        assertEquals(118.81, held.getDouble("fence_X"), 1e-9);
        assertEquals(600, held.getDouble("fence_size"), 1e-9);
    }

    @Test
    public void editFieldErrorsAndFailedSave() throws Exception {
        login();
        assertTrue(save(name, "进围栏提示", 118.8, 32.05, 300, false));
        // An intent with no extras opens the form for a new fence.
        FenceEditActivity edit = Robolectric.buildActivity(FenceEditActivity.class, new Intent()).setup().get();
        edit.findViewById(R.id.fence_edit_save_button).performClick();
        assertNotNull(error(edit, R.id.fence_edit_name_input));
        // The toast comes from having no type chosen. Once a type is picked below, no toast is
        // shown.
        assertEquals("数据无效", ShadowToast.getTextOfLatestToast());
        assertNotNull(error(edit, R.id.fence_edit_x_input));
        assertNotNull(error(edit, R.id.fence_edit_radius_input));

        ShadowToast.reset();
        type(edit, R.id.fence_edit_name_input, name);
        edit.findViewById(R.id.fence_edit_out_alert).performClick();
        // A comma and a trailing letter make the x value unparseable, while y is valid and gets no
        // error.
        type(edit, R.id.fence_edit_x_input, "118,8x");
        type(edit, R.id.fence_edit_y_input, "32.05");
        type(edit, R.id.fence_edit_radius_input, "300");
        edit.findViewById(R.id.fence_edit_save_button).performClick();
        assertNull(error(edit, R.id.fence_edit_name_input));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNotNull(error(edit, R.id.fence_edit_x_input));
        assertNull(error(edit, R.id.fence_edit_y_input));

        // a new fence under a name already taken: the server refuses it
        type(edit, R.id.fence_edit_x_input, "118.8");
        edit.findViewById(R.id.fence_edit_save_button).performClick();
        Runs.until(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        // The earlier fence keeps its type, so the refused save changed nothing on the server.
        assertEquals("进围栏提示", held(name).getString("fence_type"));
    }

    @Test
    public void pickTheFenceOnTheMap() throws Exception {
        login();
        FenceEditActivity edit = Robolectric.buildActivity(FenceEditActivity.class, new Intent()).setup().get();
        type(edit, R.id.fence_edit_name_input, name);
        edit.findViewById(R.id.fence_edit_out_alert).performClick();
        edit.findViewById(R.id.fence_edit_map_button).performClick();
        FenceMapActivity map = Runs.next(edit, FenceMapActivity.class);
        BaiduMap baidu = ((MapView) map.findViewById(R.id.fence_map_view)).getMap();

        // the map reports taps in its own (Baidu) coordinates
        LatLng centre = CoordinateUtils.gpsToBaidu(118.79, 32.06);
        LatLng edge = CoordinateUtils.gpsToBaidu(118.80, 32.06);
        baidu.getOnMapClickListener().onMapClick(centre);
        assertEquals(118.79, number(map, R.id.fence_map_x), 1e-7);
        assertEquals(32.06, number(map, R.id.fence_map_y), 1e-7);
        // A long press sets the edge point, and the radius is the distance from the centre to that
        // point.
        baidu.getOnMapLongClickListener().onMapLongClick(edge);
        double radius = number(map, R.id.fence_map_radius);
        // A 0.5 margin allows for rounding in the radius field.
        assertEquals(DistanceUtil.getDistance(centre, edge), radius, 0.5);
        List<Overlay> overlays = baidu.getOverlays();
        // Exactly two overlays are expected: the centre marker first, then the circle.
        assertEquals(2, overlays.size());
        assertNear(centre, ((Marker) overlays.get(0)).getPosition());
        Object circle = field(overlays.get(1), "options");
        assertTrue(overlays.get(1) instanceof Circle);
        assertNear(centre, (LatLng) field(circle, "center"));
        // The circle stores its radius as an int, so the field's value is truncated before
        // comparing.
        assertEquals((int) radius, field(circle, "radius"));

        map.findViewById(R.id.fence_map_ok_button).performClick();
        // The map's result carries x, y and radius back to the form and fills its fields.
        Intent picked = result(edit, map);
        assertEquals(118.79, picked.getDoubleExtra("x", 0), 1e-7);
        assertEquals(32.06, picked.getDoubleExtra("y", 0), 1e-7);
        assertEquals(radius, picked.getDoubleExtra("radius", 0), 1e-9);
        assertEquals(118.79, number(edit, R.id.fence_edit_x_input), 1e-7);
        edit.findViewById(R.id.fence_edit_save_button).performClick();
        Runs.until(edit::isFinishing);
        JSONObject held = held(name);
        assertEquals(118.79, held.getDouble("fence_X"), 1e-7);
        assertEquals(32.06, held.getDouble("fence_Y"), 1e-7);
        assertEquals(radius, held.getDouble("fence_size"), 1e-6);
    }

    @Test
    public void typedFenceCheckCleanAndOkValidation() throws Exception {
        login();
        // With these extras the map opens centred on the given point, with a marker already
        // placed.
        Intent intent = new Intent().putExtra("x", 118.75).putExtra("y", 32.04).putExtra("radius", 200.0);
        FenceMapActivity map = Robolectric.buildActivity(FenceMapActivity.class, intent).setup().get();
        BaiduMap baidu = ((MapView) map.findViewById(R.id.fence_map_view)).getMap();
        LatLng given = CoordinateUtils.gpsToBaidu(118.75, 32.04);
        assertNear(given, baidu.getMapCenter());
        assertNear(given, ((Marker) baidu.getOverlays().get(0)).getPosition());

        type(map, R.id.fence_map_x, "118.7");
        type(map, R.id.fence_map_y, "32.0");
        type(map, R.id.fence_map_radius, "250");
        // The check button redraws the circle from the typed values without leaving the screen.
        map.findViewById(R.id.fence_map_check_button).performClick();
        Object circle = field(baidu.getOverlays().get(1), "options");
        assertNear(CoordinateUtils.gpsToBaidu(118.7, 32.0), (LatLng) field(circle, "center"));
        assertEquals(250, field(circle, "radius"));

        // Clean removes every overlay and empties the fields, so OK then fails on all three.
        map.findViewById(R.id.fence_map_clean_button).performClick();
        assertTrue(baidu.getOverlays().isEmpty());
        assertEquals("", ((EditText) map.findViewById(R.id.fence_map_x)).getText().toString());
        map.findViewById(R.id.fence_map_ok_button).performClick();
        assertNotNull(error(map, R.id.fence_map_x));
        assertNotNull(error(map, R.id.fence_map_y));
        assertNotNull(error(map, R.id.fence_map_radius));
        assertFalse(map.isFinishing());

        type(map, R.id.fence_map_x, "118.7");
        // A latitude beyond 90 is refused, while the longitude is accepted.
        type(map, R.id.fence_map_y, "95");
        type(map, R.id.fence_map_radius, "250");
        map.findViewById(R.id.fence_map_ok_button).performClick();
        assertNull(error(map, R.id.fence_map_x));
        assertNotNull(error(map, R.id.fence_map_y));
        assertFalse(map.isFinishing());
    }

    @Test
    public void mapLayerBoxesApplyAreSavedAndComeBack() throws Exception {
        login();
        // These static settings decide which boxes start checked and which map layers start on.
        Settings.fenceControl = true;
        Settings.fenceSatellite = true;
        Settings.fenceMark = false;
        Settings.fenceRoad = true;
        Settings.fence3d = true;
        Settings.fenceHot = false;
        FenceMapActivity map = Robolectric.buildActivity(FenceMapActivity.class, new Intent()).setup().get();
        BaiduMap baidu = ((MapView) map.findViewById(R.id.fence_map_view)).getMap();
        int[] boxes = {R.id.fence_control, R.id.fence_satellite, R.id.fence_mark, R.id.fence_road, R.id.fence_3d, R.id.fence_hot};
        boolean[] states = {true, true, false, true, true, false};
        for (int i = 0; i < boxes.length; i++) {
            assertEquals("box " + i, states[i], ((CheckBox) map.findViewById(boxes[i])).isChecked());
        }
        assertEquals(View.VISIBLE, map.findViewById(R.id.fence_hot).getVisibility());
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baidu.getMapType());
        // The SDK map object does not expose these flags directly, so they are read by reflection.
        assertEquals(false, field(baidu, "poiShown"));
        assertEquals(true, field(baidu, "trafficEnabled"));
        assertEquals(true, field(baidu, "buildingsEnabled"));
        assertEquals(false, field(baidu, "heatMapEnabled"));

        // Unchecking satellite switches to the normal map, and checking the hot box turns the heat
        // map on.
        map.findViewById(R.id.fence_satellite).performClick();
        map.findViewById(R.id.fence_hot).performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, baidu.getMapType());
        assertEquals(true, field(baidu, "heatMapEnabled"));

        // a new start reads the saved choices back
        Settings.fenceSatellite = true;
        Settings.fenceHot = false;
        Settings.fence3d = false;
        AppStart.launch();
        assertFalse(Settings.fenceSatellite);
        assertTrue(Settings.fenceHot);
        assertTrue(Settings.fence3d);
        FenceMapActivity again = Robolectric.buildActivity(FenceMapActivity.class, new Intent()).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.fence_satellite)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.fence_hot)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.fence_3d)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.fence_control)).isChecked());
    }

    @Test
    public void fenceAssignments() throws Exception {
        MainActivity main = login();
        assertTrue(save(name, "出围栏报警", 118.8, 32.05, 300, false));
        // 1 is the result the API gives for a subscription that was added.
        assertEquals(1, FenceApi.addFenceSubscription(new HttpRequest(), "BD100003", name, "i8").getResult());
        FenceActivity list = openFences(main);
        Runs.until(() -> row(list, R.id.fences_list_layout, name) != null);
        ((ViewGroup) row(list, R.id.fences_list_layout, name).getChildAt(0)).getChildAt(2).performClick();
        FenceAssignActivity assign = Runs.next(list, FenceAssignActivity.class);
        LinearLayout rows = assign.findViewById(R.id.fence_assign_layout);
        Runs.until(() -> rows.getChildCount() > 0);
        // only this fence's assignments (zhangsan's other fence has one too)
        assertEquals(1, rows.getChildCount());
        assertTrue(info(row(assign, R.id.fence_assign_layout, "BD100003")).contains(name));

        assign.findViewById(R.id.fence_assign_add_button).performClick();
        FenceAssignAddActivity add = Runs.next(assign, FenceAssignAddActivity.class);
        LinearLayout terminals = add.findViewById(R.id.fence_assign_add_layout);
        Runs.until(() -> terminals.getChildCount() > 0);
        // Saving with no terminal checked fails, and the screen stays open.
        add.findViewById(R.id.fence_assign_add_save_button).performClick();
        Runs.until(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        for (int i = 0; i < terminals.getChildCount(); i++) {
            CheckBox box = (CheckBox) terminals.getChildAt(i);
            if (box.getText().toString().equals("BD100001")) box.performClick();
        }
        add.findViewById(R.id.fence_assign_add_save_button).performClick();
        // The add screen's result makes the assignment list reload, which is why the wait is for
        // two rows.
        result(assign, add);
        Runs.until(() -> rows.getChildCount() == 2);
        assertNotNull(row(assign, R.id.fence_assign_layout, "BD100001"));

        // Assignment rows keep their delete action as child 0 itself, not nested inside an action
        // group.
        row(assign, R.id.fence_assign_layout, "BD100003").getChildAt(0).performClick();
        confirm();
        // Both conditions are awaited together, so the count is checked only after the reload that
        // follows the delete.
        Runs.until(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()) && rows.getChildCount() == 1);
        assertNotNull(row(assign, R.id.fence_assign_layout, "BD100001"));
        // The server now holds a single assignment for this fence: the terminal added through the
        // UI.
        JSONArray held = (JSONArray) FenceApi.getFenceAssignments(new HttpRequest(), name, "i8").getResult();
        assertEquals(1, held.length());
        assertEquals("BD100001", held.getJSONObject(0).getString("terminal_name"));
    }
}
