/*
 * Drives the main screen against the test server: logs in with Runs, reads the fragment shown in
 * R.id.fragment_container, and clicks views directly. Each test starts from Runs.newProcess, so
 * static Settings and server state carry over between tests but the database does not. Tab tests
 * wait with Runs.until for fragment changes and server subscriptions. Screen launches are checked
 * by reading the next started Intent from the activity's shadow rather than by building the target
 * screens. Server-side changes such as the latest version or a new user's authorization are made
 * first and then observed through the UI.
 */
package com.cynora.beidouview.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynora.beidouview.MessagingRuns;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.RequestBuilder;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.fragment.AlertsFragment;
import com.cynora.beidouview.fragment.FunctionsFragment;
import com.cynora.beidouview.fragment.LocationFragment;
import com.cynora.beidouview.fragment.MessagesFragment;
import com.cynora.beidouview.fragment.TrackFragment;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.util.SecurityUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import standin.AppStart;
import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's bottom tab bar and the Functions tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** A new start of the app: the statics outlive each test in this JVM, the database does not. */
    @Before
    public void newProcess() {
        Runs.newProcess();
    }

    /**
     * The fragment manager's current fragment in the container is whichever tab is showing; after
     * a fragment transaction it can be null until the transaction has run, so callers wait with
     * Runs.until before asserting on it.
     */
    private static Fragment shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void tabBarShowsEachTabsFragment() throws Exception {
        // Runs.next takes the screen that login started and returns it as a MainActivity; the
        // Functions tab must be the first one shown before any tab is tapped.
        MainActivity main = Runs.next(Runs.login("zhangsan", "zs123456"), MainActivity.class);
        assertTrue(shownTab(main) instanceof FunctionsFragment);
        // A selected tab's label turns this colour; the test checks colour rather than selection
        // state, so a change to the highlight colour resource must be made here as well.
        int blue = ContextCompat.getColor(main, R.color.clickableBlue);
        // The three arrays are parallel: index i pairs a tab view, its label and the fragment
        // class it should show, so all three must keep the same order and length.
        int[] tabs = {R.id.tab_location, R.id.tab_track, R.id.tab_alerts, R.id.tab_messages};
        int[] labels = {R.id.tab_location_label, R.id.tab_track_label, R.id.tab_alerts_label, R.id.tab_messages_label};
        Class<?>[] fragments = {LocationFragment.class, TrackFragment.class, AlertsFragment.class, MessagesFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // The lambda below cannot capture the loop index i because it changes, so the class is
            // copied into a local that is effectively final.
            Class<?> fragment = fragments[i];
            main.findViewById(tabs[i]).performClick();
            Runs.until(() -> fragment.isInstance(shownTab(main)));
            assertEquals(blue, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
            // Choosing another tab must also take the highlight off the Functions label, so
            // exactly one label is blue after each tap.
            assertFalse(blue == ((TextView) main.findViewById(R.id.tab_functions_label)).getCurrentTextColor());
        }
    }

    @Test
    public void functionsTabOpensEachScreen() throws Exception {
        // admin is used here so that every Functions button, including authorization and mate, is
        // present and clickable.
        MainActivity main = Runs.next(Runs.login("admin", "admin123"), MainActivity.class);
        View functions = shownTab(main).getView();
        // the server's latest version is not above 4: no upgrade button
        assertEquals(View.INVISIBLE, functions.findViewById(R.id.button_home_upgrade).getVisibility());
        int[] buttons = {R.id.button_home_terminal, R.id.button_home_fence, R.id.button_home_map,
                R.id.button_home_authorization, R.id.button_locating, R.id.button_home_password,
                R.id.button_home_feedback, R.id.button_home_about, R.id.button_home_setting, R.id.button_home_mate};
        Class<?>[] screens = {TerminalActivity.class, FenceActivity.class, OfflineMapsActivity.class,
                AuthorizationActivity.class, LocatingActivity.class, PasswordActivity.class,
                FeedbackActivity.class, AboutActivity.class, SettingActivity.class, MateMainActivity.class};
        // getNextStartedActivity removes the Intent it returns, so each click is matched only
        // against the screen that this click started, and an earlier click cannot satisfy a later
        // check.
        for (int i = 0; i < buttons.length; i++) {
            functions.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
    }

    /** Taps a bottom tab; the main screen ignores a tab tapped again within 1 s. */
    private static void tab(MainActivity main, int tabId) throws Exception {
        // Sleeping a full second before every tap keeps a repeated tap on the same tab from being
        // dropped by the main screen's 1 s guard.
        Thread.sleep(1000);
        main.findViewById(tabId).performClick();
    }

    @Test
    public void logoutShowsLoginScreenWhereTheNextUserGetsOwnLiveAlerts() throws Exception {
        // a new user, whom zhangsan lets monitor BD100001 alone, watches BD100001 and BD100003
        ServerStandIn server = AppStart.server();
        // The time in milliseconds makes the user name new on each run, so registering it succeeds
        // even when the server keeps users from earlier runs.
        String first = "watcher_" + System.currentTimeMillis();
        assertEquals(Boolean.TRUE, RequestBuilder.buildRegisterRequest(new HttpRequest(), first, "pw-first", "test").getResult());
        // The authorization request is sent as the logged-in user held in Settings, so zhangsan's
        // name and encrypted password are set here without going through the login screen.
        Settings.loginUserName = "zhangsan";
        Settings.loginUserPassword = SecurityUtils.encrypt("zs123456");
        assertEquals(Boolean.TRUE, RequestBuilder.buildSaveAuthRequest(new HttpRequest(), first, "监控", "BD100001", true,
                new Date(0), new Date(4102444800000L), "test").getResult());
        // Only BD100001 is authorized for the new user, so the subscription to BD100003 that
        // appears later can come only from zhangsan's session.
        Settings.selectedTerminalNames = new ArrayList<>(Arrays.asList("BD100001", "BD100003"));
        // The subscription counts are read before login because the server keeps them across
        // tests; the later waits compare against these baselines instead of against zero.
        int one = server.subscriptions("terminalStatusSocket", "BD100001");
        int three = server.subscriptions("terminalStatusSocket", "BD100003");
        MainActivity main = Runs.next(Runs.login(first, "pw-first"), MainActivity.class);
        tab(main, R.id.tab_alerts);
        // Opening the Alerts tab is what subscribes the terminal's status socket, so the count
        // rising above the baseline shows the first user's live alerts have started.
        Runs.until(() -> server.subscriptions("terminalStatusSocket", "BD100001") > one);

        // The logout button is on the Functions tab, so that tab is shown again and awaited before
        // its view is searched.
        tab(main, R.id.tab_functions);
        Runs.until(() -> shownTab(main) instanceof FunctionsFragment);
        shownTab(main).getView().findViewById(R.id.button_home_logout).performClick();
        LoginActivity login = Runs.next(main, LoginActivity.class);
        // Logout must finish the main screen, remove the stored password and clear the in-memory
        // login, or the login screen could sign the old user straight back in.
        assertTrue(main.isFinishing());
        assertNull(AppAttributeTable.getString(main, "LoginUserPassword"));
        assertNull(Settings.loginUserPassword);
        assertFalse(Settings.loginOK);
        // the login screen waits, with the name filled in
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(first, ((EditText) login.findViewById(R.id.login_username)).getText().toString());

        // zhangsan logs in there: the Alerts tab's live alerts come over zhangsan's socket
        ((EditText) login.findViewById(R.id.login_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.login_password)).setText("zs123456");
        login.findViewById(R.id.login_button).performClick();
        MainActivity next = Runs.next(login, MainActivity.class);
        tab(next, R.id.tab_alerts);
        // This wait succeeds only once zhangsan's session subscribes BD100003, which the first
        // user was never authorized for.
        Runs.until(() -> server.subscriptions("terminalStatusSocket", "BD100003") > three);
        // The nanosecond suffix makes the alert text unique, so finding it proves that this report
        // arrived now and is not left over from an earlier test.
        String text = "live " + System.nanoTime();
        server.report(new JSONObject().put("kind", "status").put("terminal", "BD100003").put("status_type", "SinkAlert")
                .put("alert_message", text));
        // The report goes through the server to the subscribed socket, so the alert appears only
        // after the main thread processes it; MessagingRuns.find searches the alerts layout until
        // the text shows.
        Runs.until(() -> MessagingRuns.find(next.findViewById(R.id.alerts_layout), text) != null);
    }

    @Test
    public void upgradeButtonLinksToNewerApp() throws Exception {
        // A latest version above the app's own version, here 4.5, is what makes the Functions tab
        // show the upgrade button.
        AppStart.server().setLatestVersion(4.5);
        MainActivity main;
        try {
            main = Runs.next(Runs.login("admin", "admin123"), MainActivity.class);
        } finally {
            // The version is restored right after the main screen opens and also when login fails,
            // so later tests see 4.0 and no upgrade button.
            AppStart.server.setLatestVersion(4.0);
        }
        View upgrade = shownTab(main).getView().findViewById(R.id.button_home_upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link is the package file on the same server host and port that the app talks to,
        // opened with a plain view Intent.
        assertEquals("http://" + AppStart.server.hostPort() + "/BeidouView-android.apk", intent.getDataString());
    }
}
