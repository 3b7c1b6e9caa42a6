package com.cynora.beidouview.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynora.beidouview.MessagingRuns;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.config.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppStart;
import standin.ServerStandIn;

import static com.cynora.beidouview.MessagingRuns.find;
import static com.cynora.beidouview.MessagingRuns.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final String SOCKET = "terminalStatusSocket";
    private final Context app = RuntimeEnvironment.getApplication();

    private static JSONObject status(String terminal, String update, String type, String message) throws Exception {
        return AppStart.server().report(new JSONObject().put("kind", "status").put("terminal", terminal)
                .put("update", update).put("status_type", type).put("alert_message", message));
    }

    // the title row (type, then Clear when offered) of the alert whose text contains part
    private static ViewGroup header(View layout, String part) {
        // find gives the alert's text view, its parent is the alert's row, and child 0 of that row
        // is the title row.
        return (ViewGroup) ((ViewGroup) find(layout, part).getParent()).getChildAt(0);
    }

    /**
     * Reads the text of every view in the title row, in order: the type label, then Clear when it
     * is offered.
     */
    private static List<String> titles(View layout, String part) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < header(layout, part).getChildCount(); i++) {
            out.add(((TextView) header(layout, part).getChildAt(i)).getText().toString());
        }
        return out;
    }

    @Test
    public void alertsOfSelectedTerminalsUpdateLiveAndClear() throws Exception {
        ServerStandIn server = AppStart.server();
        String tag = "i7a" + System.nanoTime();
        // The sink alert's dataid is kept so that the same alert can be updated below.
        int sink = status("BD100003", "new", "SinkAlert", tag + "-sink").getInt("dataid");
        status("BD100002", "new", "SOSAlert", tag + "-sos");
        MainActivity main = main("zhangsan", "zs123456");
        Settings.selectedTerminalNames = new ArrayList<>(Arrays.asList("BD100002", "BD100003"));
        // The subscription count before the tab opens: a higher count later shows that the tab's
        // socket is open.
        int sockets = server.subscriptions(SOCKET, "BD100003");

        // Both alerts were reported before the tab opened, so they must come from the initial
        // load.
        main.findViewById(R.id.tab_alerts).performClick();
        Runs.until(() -> main.findViewById(R.id.alerts_layout) != null && find(main.findViewById(R.id.alerts_layout), tag + "-sos") != null);
        View layout = main.findViewById(R.id.alerts_layout);
        // titled by type; Clear only for a terminal zhangsan manages (BD100003, not BD100002)
        assertEquals(Arrays.asList(app.getString(R.string.SinkAlert), app.getString(R.string.clear)), titles(layout, tag + "-sink"));
        assertEquals(Arrays.asList(app.getString(R.string.SOSAlert)), titles(layout, tag + "-sos"));

        // live over the status socket: new, updated, cleared
        Runs.until(() -> server.subscriptions(SOCKET, "BD100003") > sockets);
        // Reported only once the socket is subscribed, so it can arrive only live.
        int fence = status("BD100003", "new", "InFenceNotice", tag + "-fence").getInt("dataid");
        Runs.until(() -> find(layout, tag + "-fence") != null);
        assertEquals(Arrays.asList(app.getString(R.string.InFenceNotice)), titles(layout, tag + "-fence"));
        // An update carries the sink alert's dataid, so it replaces that alert's text instead of
        // adding a row.
        server.report(new JSONObject().put("kind", "status").put("terminal", "BD100003").put("update", "updated")
                .put("dataid", sink).put("alert_message", tag + "-again"));
        Runs.until(() -> find(layout, tag + "-again") != null);
        assertNull(find(layout, tag + "-sink"));
        // The replaced alert shows a repeat count of 2: the original report plus the update.
        assertTrue(find(layout, tag + "-again").getText().toString().contains(app.getString(R.string.repeats) + ": 2"));
        // Clearing by dataid removes the fence alert from the layout.
        server.report(new JSONObject().put("kind", "status").put("terminal", "BD100003").put("update", "cleared").put("dataid", fence));
        Runs.until(() -> find(layout, tag + "-fence") == null);

        // a new alert is in before the screen has taken it: Clear still takes the alert tapped
        status("BD100003", "new", "SinkAlert", tag + "-late");
        Thread.sleep(1000);

        // Clear, confirmed: the server clears it and the reload leaves it out; an alert that comes while
        // the reloaded list is on its way (the socket stays open) is kept
        try (MessagingRuns.SlowSockets slow = new MessagingRuns.SlowSockets("/appweb/ws/u/s/gv", "AlertsFragment")) {
            // Child 1 of the title row is Clear, which only alerts of managed terminals have.
            header(layout, tag + "-again").getChildAt(1).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the server's success toast and for one held socket, so the alert below
            // arrives while the reload is held.
            Runs.until(() -> ShadowToast.showedToast(app.getString(R.string.message_success)) && slow.held.get() == 1);
            status("BD100003", "new", "SinkAlert", tag + "-meanwhile");
            Thread.sleep(1000);
            Runs.until(() -> true);
        }
        // The cleared alert is gone, while the alerts that came before and during the reload are
        // all kept.
        Runs.until(() -> find(layout, tag + "-again") == null && find(layout, tag + "-sos") != null
                && find(layout, tag + "-late") != null && find(layout, tag + "-meanwhile") != null);

        // cleared once more, an alert that comes before the reloaded list is made is shown once
        try (MessagingRuns.SlowSockets slow = new MessagingRuns.SlowSockets("/appweb/ws/u/u/cst", "AlertsFragment")) {
            header(layout, tag + "-late").getChildAt(1).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Runs.until(() -> slow.held.get() == 1);
            status("BD100003", "new", "SinkAlert", tag + "-early");
            Thread.sleep(1000);
            Runs.until(() -> true);
        }
        Runs.until(() -> find(layout, tag + "-late") == null && find(layout, tag + "-early") != null);
        // Counts the layout's rows that contain the early alert, to show that it was not added
        // twice.
        int early = 0;
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
            early += find(((ViewGroup) layout).getChildAt(i), tag + "-early") != null ? 1 : 0;
        }
        assertEquals(1, early);
    }

    @Test
    public void leavingWhileTheSocketConnectsClosesIt() throws Exception {
        ServerStandIn server = AppStart.server();
        String tag = "back" + System.nanoTime();
        ActivityController<MainActivity> main = null;
        // the status socket's opening waits: a slow connect
        try (MessagingRuns.SlowSockets slow = new MessagingRuns.SlowSockets("AlertsFragment")) {
            main = MapRuns.main("zhangsan", "zs123456");
            Settings.selectedTerminalNames = new ArrayList<>(Arrays.asList("BD100003"));
            // The count before the tab opens, which must not have risen after the socket's late
            // answer.
            int sockets = server.subscriptions(SOCKET, "BD100003");
            View layout = MapRuns.tab(main, R.id.tab_alerts).findViewById(R.id.alerts_layout);
            // The tab's socket opening is now held.
            Runs.until(() -> slow.held.get() == 1);
            // the user leaves while the socket connects; the server answers it after
            main.pause();
            slow.release();
            Thread.sleep(1000);
            // An unchanged count shows that the socket answered after the pause did not stay
            // subscribed.
            assertEquals(sockets, server.subscriptions(SOCKET, "BD100003"));

            // back again: a new socket brings the live alerts
            main.resume();
            Runs.until(() -> server.subscriptions(SOCKET, "BD100003") > sockets);
            status("BD100003", "new", "SinkAlert", tag);
            Runs.until(() -> find(layout, tag) != null);
        } finally {
            if (main != null) {
                main.pause().stop();
            }
        }
    }

    @Test
    public void noSelectedTerminalShowsToast() throws Exception {
        MainActivity main = main("zhangsan", "zs123456");
        Settings.selectedTerminalNames = new ArrayList<>();
        main.findViewById(R.id.tab_alerts).performClick();
        Runs.until(() -> ShadowToast.showedToast(app.getString(R.string.message_no_terminal_selected_monitoring)));
    }
}
