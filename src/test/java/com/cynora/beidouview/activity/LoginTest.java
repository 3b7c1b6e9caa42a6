/*
 * Checks the login screen's paths into the app under Robolectric: a typed login, empty fields and
 * a wrong password, the trial, local and mate buttons, a restart with the saved name, and the
 * offline fallback. Each test begins with Runs.newProcess and launches the login screen, then acts
 * on it. It follows the started activity with Runs.next and checks the Settings statics, the rows
 * saved in AppAttributeTable, toasts and the tab MainActivity shows. The shadow
 * ConnectivityManager switches the network off for the offline cases.
 */
package com.cynora.beidouview.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.fragment.FunctionsFragment;
import com.cynora.beidouview.fragment.TrackFragment;
import com.cynora.beidouview.mate.activity.MateMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** A new start of the app: the statics outlive each test in this JVM, the database does not. */
    @Before
    public void newProcess() {
        Runs.newProcess();
    }

    /**
     * Online means an active, connected Wi-Fi network; offline means no active network at all.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The fragment in main's container is the tab currently shown.
     */
    private static Fragment shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void typedLoginOpensMainScreen() throws Exception {
        Activity login = Runs.login("admin", "admin123");
        // the start brings up the manifest's launcher: the login screen
        assertTrue(login instanceof LoginActivity);
        // A typed login lands on the Functions tab.
        MainActivity main = Runs.next(login, MainActivity.class);
        assertEquals("admin", Settings.loginUserName);
        assertTrue(shownTab(main) instanceof FunctionsFragment);
        // saved for the next start: the name, the encrypted password and that a login succeeded
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("admin", AppAttributeTable.getString(ctx, "LoginUserName"));
        // The stored password equals the one in Settings and differs from the typed one.
        assertEquals(Settings.loginUserPassword, AppAttributeTable.getString(ctx, "LoginUserPassword"));
        assertFalse("admin123".equals(Settings.loginUserPassword));
        assertEquals("1", AppAttributeTable.getString(ctx, "LoginOK"));
        // the token was accepted by the version call that follows the login
        assertEquals(4.0, Settings.latestVersion, 0.0);
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnLoginScreen() throws Exception {
        // With an empty password, only the password field is marked as required.
        Activity login = Runs.login("admin", "");
        EditText username = (EditText) login.findViewById(R.id.login_username);
        EditText password = (EditText) login.findViewById(R.id.login_password);
        String required = login.getString(R.string.message_field_required);
        assertEquals(required, password.getError());
        assertNull(username.getError());

        // With an empty name, only the name field is marked, and it takes the focus.
        username.setText("");
        password.setText("admin123");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(required, username.getError());
        assertNull(password.getError());
        assertTrue(username.isFocused());

        // A wrong password gives the failure toast; no activity starts and no user name is set.
        username.setText("admin");
        password.setText("admin124");
        login.findViewById(R.id.login_button).performClick();
        String failed = login.getString(R.string.message_fail_login);
        // Waits until the failure toast has been shown before checking the rest.
        Runs.until(() -> ShadowToast.showedToast(failed));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(Settings.loginUserName);
    }

    @Test
    public void trialButtonLogsInWithTrialAccountThatMayNotChangePassword() throws Exception {
        Activity login = AppStart.launch();
        login.findViewById(R.id.login_taste_button).performClick();
        MainActivity main = Runs.next(login, MainActivity.class);
        assertEquals("试用账户", Settings.loginUserName);
        // the trial account may not change its password
        shownTab(main).getView().findViewById(R.id.button_home_password).performClick();
        assertEquals(main.getString(R.string.message_password_taste), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void nextStartLogsInWithSavedNameAndToken() throws Exception {
        Runs.next(Runs.login("zhangsan", "zs123456"), MainActivity.class);

        // A restart within the test: the saved name fills the field, and main opens without a
        // click.
        newProcess();
        Activity again = AppStart.launch();
        assertEquals("zhangsan", ((EditText) again.findViewById(R.id.login_username)).getText().toString());
        Runs.next(again, MainActivity.class);
        assertEquals("zhangsan", Settings.loginUserName);
        // 4.0 shows that the version call after the automatic login succeeded.
        assertEquals(4.0, Settings.latestVersion, 0.0);
    }

    @Test
    public void offlineFallsBackToMainScreenOnlyAfterAnEarlierLogin() throws Exception {
        // no earlier login: offline, the typed login fails and stays on the login screen
        setOnline(false);
        Activity first = Runs.login("admin", "admin123");
        String failed = first.getString(R.string.message_fail_login);
        // The failure toast is shown first, and the network-unavailable toast is the latest one.
        Runs.until(() -> ShadowToast.showedToast(failed));
        assertEquals(first.getString(R.string.network_unavaliable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(first).getNextStartedActivity());

        // an earlier login while online, then a start with no network: the main screen opens
        setOnline(true);
        Runs.next(Runs.login("admin", "admin123"), MainActivity.class);
        newProcess();
        setOnline(false);
        Activity offline = AppStart.launch();
        // Offline after an earlier login, main opens with the saved name, and latestVersion stays
        // at -1 because no version answer was set.
        Runs.next(offline, MainActivity.class);
        assertEquals("admin", Settings.loginUserName);
        assertEquals(-1, Settings.latestVersion, 0.0);
    }

    @Test
    public void localModeOpensTrackTabWithoutServer() throws Exception {
        Activity login = AppStart.launch();
        login.findViewById(R.id.login_local_button).performClick();
        MainActivity main = Runs.next(login, MainActivity.class);
        assertTrue(shownTab(main) instanceof TrackFragment);
        // Local mode neither marks a login as done nor sets a user name.
        assertFalse(Settings.loginOK);
        assertNull(Settings.loginUserName);

        // the Functions tab then hides the server's functions
        main.findViewById(R.id.tab_functions).performClick();
        // Waits for the tab switch to show the Functions fragment.
        Runs.until(() -> shownTab(main) instanceof FunctionsFragment);
        View functions = shownTab(main).getView();
        assertEquals(View.GONE, functions.findViewById(R.id.functions_layout_1).getVisibility());
        assertEquals(View.GONE, functions.findViewById(R.id.functions_layout_2).getVisibility());
        assertEquals(View.GONE, functions.findViewById(R.id.functions_layout_3).getVisibility());
        assertEquals(View.VISIBLE, functions.findViewById(R.id.button_home_setting).getVisibility());
    }

    @Test
    public void mateButtonOpensMatePart() throws Exception {
        Activity login = AppStart.launch();
        login.findViewById(R.id.login_mate_button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MateMainActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen finishes once the mate part has been started.
        assertTrue(login.isFinishing());
    }
}
