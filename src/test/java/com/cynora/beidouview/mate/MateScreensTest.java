/*
 * Tests the function screens opened from the main activity's buttons: card info, battery, RDSS
 * beams, locating mode and about. `connect` opens the activity and starts `MateBluetoothService`
 * through a Robolectric controller. A test marks how many lines the device has received, acts, and
 * compares `sentAfter` with the exact commands expected. Displayed values are checked against
 * fields split from the device's last reply of the matching kind, and the battery and beam screens
 * are also checked against their table rows. The last test opens each screen with no link and
 * expects a toast, hidden action buttons and nothing sent.
 */
package com.cynora.beidouview.mate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.activity.MateAboutActivity;
import com.cynora.beidouview.mate.activity.MateBatteryActivity;
import com.cynora.beidouview.mate.activity.MateCardInfoActivity;
import com.cynora.beidouview.mate.activity.MateContactActivity;
import com.cynora.beidouview.mate.activity.MateLocatingModeActivity;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.activity.MateRDSSActivity;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.service.MateBluetoothService;
import com.cynora.beidouview.mate.table.BatteryRecord;
import com.cynora.beidouview.mate.table.BeamLogRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AppStart;
import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MateScreensTest {
    /**
     * The toast each screen shows when it is opened or used with no device link.
     */
    private static final String NOT_CONNECTED = "还未通过蓝牙连接到北斗伴侣！";
    private ServiceController<MateBluetoothService> service;
    private MateMainActivity main;
    private DeviceStandIn mate;

    @After
    public void off() {
        // The service is null when the test never connected or when the test already stopped it,
        // as the RDSS test does.
        if (service != null) service.destroy();
        AppStart.device.detach();
    }

    private void connect() throws Exception {
        main = MateLink.open();
        service = MateLink.connect(main);
        mate = AppStart.device;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the lines the device received from index `from` on; a test takes the current size as
     * `from` before it acts.
     */
    private List<String> sentAfter(int from) {
        List<String> lines = mate.receivedLines();
        return lines.subList(from, lines.size());
    }

    @Test
    public void cardInfoQueriesAndShowsTheCard() throws Exception {
        connect();
        MateSettings.cardNumber = null;      // as just after connecting, before the card's reply
        int sent = mate.receivedLines().size();
        MateCardInfoActivity card = MateLink.screen(main, R.id.button_mate_card_info, MateCardInfoActivity.class);
        Runs.until(() -> !text(card, R.id.card_number).isEmpty());
        // Exactly one card query goes out, because the card number was cleared before the screen
        // opened.
        assertEquals(Arrays.asList("$CCICA,0,0*4B"), sentAfter(sent));
        // $BDICI,<card>,<serial>,<broadcast id>,<user type>,<frequency>,<level>,<E|N>,<sub users>*CS
        String[] f = MateLink.lastReceived("$BDICI").split("[,*]");
        int[] views = {R.id.card_number, R.id.card_serial, R.id.card_broadcast, R.id.card_type, R.id.card_frequency, R.id.card_level};
        // For i = 0..5, f[i + 1] holds fields 1..6, from card number to level, in the order of
        // `views`.
        for (int i = 0; i < views.length; i++) assertEquals(f[i + 1], text(card, views[i]));
        // f[7] is the E/N flag; E is shown as 是 and anything else as 否.
        assertEquals("E".equals(f[7]) ? "是" : "否", text(card, R.id.card_encryption));
    }

    @Test
    public void batteryReadsStoresAndShowsHistory() throws Exception {
        connect();
        MateBatteryActivity battery = MateLink.screen(main, R.id.button_mate_battery, MateBatteryActivity.class);
        // A battery value of 55 is shown with one decimal as "55.0%"; "CHG" gives the charging
        // status 是 and "NHG" gives 否.
        mate.setBattery("CHG", 55);
        battery.findViewById(R.id.battery_read_button).performClick();
        Runs.until(() -> text(battery, R.id.battery_value).equals("55.0%"));
        assertEquals("是", text(battery, R.id.battery_status));
        mate.setBattery("NHG", 47);
        battery.findViewById(R.id.battery_read_button).performClick();
        Runs.until(() -> text(battery, R.id.battery_value).equals("47.0%"));
        assertEquals("否", text(battery, R.id.battery_status));

        // Ordered by id, the rows come back in insertion order; the on-screen history lists the
        // newest reading first.
        List<JSONObject> rows = BaseTable.queryList(battery, new BatteryRecord(), " ORDER BY id ");
        assertEquals(2, rows.size());
        assertEquals(55.0, rows.get(0).getDouble("value"), 0);
        assertEquals(47.0, rows.get(1).getDouble("value"), 0);
        String[] history = text(battery, R.id.battery_logs).split("\n");
        assertTrue(history[0], history[0].endsWith(" 47.0%"));
        assertTrue(history[1], history[1].endsWith(" 55.0%"));
    }

    @Test
    public void rdssShowsBeamsStoresStopsAndTimesOut() throws Exception {
        connect();
        MateRDSSActivity rdss = MateLink.screen(main, R.id.button_mate_rdss, MateRDSSActivity.class);
        int sent = mate.receivedLines().size();
        rdss.findViewById(R.id.beam_read_button).performClick();
        Runs.until(() -> rdss.findViewById(R.id.rdss_layout1).isShown());
        // the reading stops the beam output again
        Runs.until(() -> sentAfter(sent).size() == 2);
        assertEquals(Arrays.asList("$CCRMO,BSI,2,3*25", "$CCRMO,BSI,1,*15"), sentAfter(sent));

        // $BDBSI,<response beam>,<time-lag beam>,<power of beams 1..10>*CS
        String[] f = MateLink.lastReceived("$BDBSI").split("[,*]");
        // f[1] and f[2] are the response and time-lag beams; f[3]..f[12] are the powers of beams
        // 1..10.
        assertEquals(f[1], text(rdss, R.id.beam_major));
        assertEquals(f[2], text(rdss, R.id.beam_minor));
        ViewGroup rows = rdss.findViewById(R.id.rdss_layout);
        assertEquals(10, rows.getChildCount());
        for (int beam = 1; beam <= 10; beam++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(beam - 1);
            int blue = 0;
            // Each row has five children, and the loop counts the blue icons among children 1..4.
            // A beam of power 3, for example, shows three blue icons and one of another kind.
            for (int i = 1; i < row.getChildCount(); i++) {
                View icon = row.getChildAt(i);
                if (shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() == R.drawable.ic_beam_status_blue) blue++;
            }
            assertEquals("beam " + beam, Integer.parseInt(f[beam + 2]), blue);
            assertEquals(5, row.getChildCount());
        }
        // One reading stores one record, holding the response beam from f[1] up to beam 10's power
        // from f[12].
        List<JSONObject> stored = BaseTable.queryList(rdss, new BeamLogRecord(), "");
        assertEquals(1, stored.size());
        assertEquals(Integer.parseInt(f[1]), stored.get(0).getInt("response_beam"));
        assertEquals(Integer.parseInt(f[12]), stored.get(0).getInt("beam10"));
        // The log's last line ends with the twelve fields f[1]..f[12] joined by commas.
        assertTrue(text(rdss, R.id.rdss_logs).trim().endsWith(String.join(",", Arrays.copyOfRange(f, 1, 13))));

        // the device is switched off: the link ends, and a read gets no answer
        mate.detach();
        // Detaching the device ends the link, and the service stops itself; `service` is then
        // cleared so `off` doesn't destroy it again.
        Runs.until(() -> shadowOf(service.get()).isStoppedBySelf());
        MateLink.stopped(service);
        service = null;
        rdss.findViewById(R.id.beam_read_button).performClick();
        // Ten seconds of looper time pass with no reply, long enough for the screen's read to give
        // up and show its failure toast.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("查询RDSS卫星状态失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locatingModeIsSavedToTheDevice() throws Exception {
        connect();
        MateLocatingModeActivity mode = MateLink.screen(main, R.id.button_mate_locating_mode, MateLocatingModeActivity.class);
        int sent = mate.receivedLines().size();
        ((CheckBox) mode.findViewById(R.id.mode_gps)).setChecked(false);
        // The toast comes at once, but the commands go out later, so the test waits for both
        // lines.
        mode.findViewById(R.id.mode_save).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        Runs.until(() -> sentAfter(sent).size() == 2);
        // BeiDou on, GPS off; the save follows
        assertEquals(Arrays.asList("$CFGSYS,h10", "$CFGSAVE,"), sentAfter(sent));

        ((CheckBox) mode.findViewById(R.id.mode_beidou)).setChecked(false);
        mode.findViewById(R.id.mode_save).performClick();
        assertEquals("请至少选择一种定位方式", ShadowToast.getTextOfLatestToast());
        // With both systems unchecked only the toast appears; after the sleep and the drain, the
        // count is still the two lines from the first save.
        Thread.sleep(500);
        Runs.until(() -> true);
        assertEquals(sent + 2, mate.receivedLines().size());

        mode.findViewById(R.id.mode_back_button).performClick();
        assertTrue(mode.isFinishing());
    }

    @Test
    public void aboutQueriesOnlyWhenUnknown() throws Exception {
        connect();
        int sent = mate.receivedLines().size();
        MateAboutActivity about = MateLink.screen(main, R.id.button_mate_about, MateAboutActivity.class);
        // The first visit finds no known product, so the screen queries and fills in the fields
        // from the reply's f[3]..f[5].
        Runs.until(() -> !text(about, R.id.about_product).isEmpty());
        // $PJCFG,SYS,<name>,<product>,<hardware>,<firmware>*CS
        String[] f = MateLink.lastReceived("$PJCFG,SYS").split("[,*]");
        assertEquals(f[3], text(about, R.id.about_product));
        assertEquals(f[4], text(about, R.id.about_hardware));
        assertEquals(f[5], text(about, R.id.about_firmware));

        about.findViewById(R.id.about_back_button).performClick();
        // The second visit shows the values already known without querying, so only one query line
        // appears overall.
        MateAboutActivity again = MateLink.screen(main, R.id.button_mate_about, MateAboutActivity.class);
        assertEquals(f[3], text(again, R.id.about_product));
        Thread.sleep(500);
        Runs.until(() -> true);
        assertEquals(Arrays.asList("$PJCFG,SYS*2D"), sentAfter(sent));
    }

    @Test
    public void functionsTabOpensEachScreenThatToastsAndSendsNothingWhenNotConnected() throws Exception {
        // `open` alone leaves the device unlinked, so every screen must refuse to act.
        main = MateLink.open();
        int[] buttons = {R.id.button_mate_card_info, R.id.button_mate_battery, R.id.button_mate_rdss,
                R.id.button_mate_locating_mode, R.id.button_mate_about};
        Class<?>[] screens = {MateCardInfoActivity.class, MateBatteryActivity.class, MateRDSSActivity.class,
                MateLocatingModeActivity.class, MateAboutActivity.class};
        // The action button checked on each screen, with 0 where a screen has none; the card
        // screen's number must then stay empty.
        int[] actions = {0, R.id.battery_read_button, R.id.beam_read_button, R.id.mode_save, 0};
        for (int i = 0; i < buttons.length; i++) {
            ShadowToast.reset();
            Activity screen = MateLink.screen(main, buttons[i], screens[i].asSubclass(Activity.class));
            assertEquals(screens[i].getSimpleName(), NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
            if (actions[i] != 0) assertEquals(View.GONE, screen.findViewById(actions[i]).getVisibility());
            else if (i == 0) assertEquals("", text(screen, R.id.card_number));
        }
        main.findViewById(R.id.button_mate_contact).performClick();
        Intent contacts = shadowOf(main).getNextStartedActivity();
        assertEquals(MateContactActivity.class.getName(), contacts.getComponent().getClassName());
        // The default here is true, so reading false shows the extra was set to false.
        assertFalse(contacts.getBooleanExtra("select", true));
        Thread.sleep(500);
        // Half a second later the device has still received no line from any screen.
        assertTrue(AppStart.device.receivedLines().isEmpty());
    }
}
