/*
 * Drives the account screens end to end under Robolectric against the server started by AppStart:
 * register, change password, feedback, about and the settings screen. Each test begins from a
 * cleared process state through Runs.newProcess, logs in through the real login screen and reaches
 * the Functions tab. It then follows started activities with Runs.next and waits on toasts, errors
 * or finishing with Runs.until, because requests run in the background. Settings that the settings
 * test changes are copied before each test and restored after it, since the statics outlive a test
 * in the same JVM.
 */
package com.cynora.beidouview.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.config.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, change password, feedback, about and the app settings, reached from the Functions tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Copies of the static Settings values that the settings test overwrites, taken by
     * keepSettings and written back by putSettingsBack.
     */
    private int connectTimeout, readTimeout, writeTimeout, maxMessagesSaved, maxMessagesRead, messagesPageSize;
    private String defaultCity;
    private double defaultCityX, defaultCityY;
    private boolean newMessageScrollPage;

    /** A new start of the app: the statics outlive each test in this JVM, the database does not. */
    @Before
    public void newProcess() {
        Runs.newProcess();
    }

    @Before
    public void keepSettings() {
        connectTimeout = Settings.connectTimeout;
        readTimeout = Settings.readTimeout;
        writeTimeout = Settings.writeTimeout;
        maxMessagesSaved = Settings.maxMessagesSaved;
        maxMessagesRead = Settings.maxMessagesRead;
        messagesPageSize = Settings.messagesPageSize;
        defaultCity = Settings.defaultCity;
        defaultCityX = Settings.defaultCityX;
        defaultCityY = Settings.defaultCityY;
        newMessageScrollPage = Settings.newMessageScrollPage;
    }

    /** Puts back the settings that other tests read. */
    @After
    public void putSettingsBack() {
        Settings.connectTimeout = connectTimeout;
        Settings.readTimeout = readTimeout;
        Settings.writeTimeout = writeTimeout;
        Settings.maxMessagesSaved = maxMessagesSaved;
        Settings.maxMessagesRead = maxMessagesRead;
        Settings.messagesPageSize = messagesPageSize;
        Settings.defaultCity = defaultCity;
        Settings.defaultCityX = defaultCityX;
        Settings.defaultCityY = defaultCityY;
        Settings.newMessageScrollPage = newMessageScrollPage;
    }

    /**
     * Gives a name unlikely to repeat between tests: the last eight decimal digits of nanoTime in
     * base 36. For example, 12345678 gives "reg7clzi".
     */
    private static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field shows no error, so assertNull can check that a field passed
     * validation.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Logs in from the start and taps one of the Functions tab's buttons. */
    private static MainActivity loginAndTap(String user, String password, int button) throws Exception {
        // The container holds the Functions tab because newProcess reset Settings.selectedTab to 0
        // and BottomTabFragment reopens the stored tab; the button is looked up in that fragment's
        // view.
        MainActivity main = Runs.next(Runs.login(user, password), MainActivity.class);
        main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(button).performClick();
        return main;
    }

    /**
     * The test waits for LoginActivity to start, which shows the account was created, before it
     * goes on.
     */
    private static void register(String name, String password) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_username, name);
        type(register, R.id.register_password, password);
        type(register, R.id.register_password_again, password);
        register.findViewById(R.id.register_button).performClick();
        Runs.next(register, LoginActivity.class);
    }

    /**
     * First the two passwords differ: the screen stays open with an error on the first password
     * field and nothing started. Then they match: the login screen opens with the new name filled
     * in and a toast, and logging in with it reaches the main screen.
     */
    @Test
    public void registeredAccountCanLogIn() throws Exception {
        String name = unique("reg");
        Activity login = AppStart.launch();
        login.findViewById(R.id.login_register_button).performClick();
        RegisterActivity register = Runs.next(login, RegisterActivity.class);
        type(register, R.id.register_username, name);
        type(register, R.id.register_password, "pw-one");
        type(register, R.id.register_password_again, "pw-two");
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.message_password_different), error(register, R.id.register_password));
        assertNull(shadowOf(register).peekNextStartedActivity());

        type(register, R.id.register_password_again, "pw-one");
        register.findViewById(R.id.register_button).performClick();
        LoginActivity again = Runs.next(register, LoginActivity.class);
        assertEquals(register.getString(R.string.message_registered), ShadowToast.getTextOfLatestToast());
        assertEquals(name, ((EditText) again.findViewById(R.id.login_username)).getText().toString());

        type(again, R.id.login_password, "pw-one");
        again.findViewById(R.id.login_button).performClick();
        Runs.next(again, MainActivity.class);
        assertEquals(name, Settings.loginUserName);
    }

    /**
     * A wrong current password must fail with a toast and keep the screen open. The right one
     * finishes the screen, and a later start shows the change was kept.
     */
    @Test
    public void changedPasswordWorksAtNextStart() throws Exception {
        String name = unique("pwd");
        register(name, "old-pw");
        newProcess();
        MainActivity main = loginAndTap(name, "old-pw", R.id.button_home_password);
        PasswordActivity password = Runs.next(main, PasswordActivity.class);
        type(password, R.id.edit_change_password_current_password, "not-the-old-pw");
        type(password, R.id.edit_change_password_new_password, "new-pw");
        type(password, R.id.edit_change_password_again, "new-pw");
        password.findViewById(R.id.password_ok_button).performClick();
        String failed = password.getString(R.string.message_fail_change_password);
        // The check runs in the background, so the main looper is run until the failure toast
        // appears.
        Runs.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(password.isFinishing());

        type(password, R.id.edit_change_password_current_password, "old-pw");
        password.findViewById(R.id.password_ok_button).performClick();
        Runs.until(password::isFinishing);
        assertEquals(password.getString(R.string.message_password_changed), ShadowToast.getTextOfLatestToast());

        // the next start logs in by itself with the saved token of the new password
        newProcess();
        Runs.next(AppStart.launch(), MainActivity.class);
        assertEquals(name, Settings.loginUserName);
        // newProcess left latestVersion at -1, so this value shows the automatic start went on
        // past login and filled it in again.
        assertEquals(4.0, Settings.latestVersion, 0.0);
    }

    /**
     * A title of only spaces counts as invalid, while the description gets no error. The second
     * submit uses a unique title, and its record is read as the last feedback the server holds.
     */
    @Test
    public void feedbackReachesServer() throws Exception {
        String title = unique("标题");
        FeedbackActivity feedback = Runs.next(loginAndTap("zhangsan", "zs123456", R.id.button_home_feedback),
                FeedbackActivity.class);
        type(feedback, R.id.feedback_title_input, "  ");
        type(feedback, R.id.feedback_description_input, "地图打不开");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        assertEquals(feedback.getString(R.string.message_invalid_data), error(feedback, R.id.feedback_title_input));
        assertNull(error(feedback, R.id.feedback_description_input));

        type(feedback, R.id.feedback_title_input, title);
        feedback.findViewById(R.id.feedback_type_advice).performClick();
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        Runs.until(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        JSONArray all = AppStart.server.feedbacks();
        JSONObject sent = all.getJSONObject(all.length() - 1);
        assertEquals("zhangsan", sent.getString("user"));
        // the app sends the chosen type as t, the title as s and the description as d
        assertEquals("改进建议", sent.getString("title"));
        assertEquals(title, sent.getString("source"));
        assertEquals("地图打不开", sent.getString("detail"));
    }

    /**
     * The about screen shows the logged-in name and opens two ACTION_VIEW intents: the server's
     * root page and a PDF under it. getNextStartedActivity removes each intent it returns, so the
     * second call gets the guide.
     */
    @Test
    public void aboutShowsUserAndLinksToServerPages() throws Exception {
        AboutActivity about = Runs.next(loginAndTap("zhangsan", "zs123456", R.id.button_home_about), AboutActivity.class);
        assertEquals("当前用户：zhangsan", ((TextView) about.findViewById(R.id.about_current_user)).getText().toString());
        about.findViewById(R.id.about_center_button).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://" + AppStart.server.hostPort(), site.getDataString());
        about.findViewById(R.id.about_guide_button).performClick();
        Intent guide = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("http://" + AppStart.server.hostPort() + "/BeidouView-android.pdf", guide.getDataString());
    }

    /**
     * There are three saves. A page size of 201 fails at once with a field error and a toast. An
     * unknown city fails only after the background geocoding, and the screen stays open. The third
     * save, with a known city, finishes with a saved toast.
     */
    @Test
    public void settingsAreGeocodedSavedAndComeBackAfterRestart() throws Exception {
        SettingActivity setting = Runs.next(loginAndTap("admin", "admin123", R.id.button_home_setting), SettingActivity.class);
        type(setting, R.id.setting_connect_timeout, "7");
        type(setting, R.id.setting_read_timeout, "21");
        type(setting, R.id.setting_write_timeout, "22");
        type(setting, R.id.setting_MaxMessagesSaved, "5000");
        type(setting, R.id.setting_MaxMessagesRead, "300");
        type(setting, R.id.setting_default_city, "火星市");
        type(setting, R.id.setting_MessagesPageSize, "201");
        setting.findViewById(R.id.setting_save_button).performClick();
        assertEquals(setting.getString(R.string.message_invalid_data), error(setting, R.id.setting_MessagesPageSize));
        assertEquals(setting.getString(R.string.message_invalid_data), ShadowToast.getTextOfLatestToast());

        type(setting, R.id.setting_MessagesPageSize, "30");
        setting.findViewById(R.id.setting_save_button).performClick();
        Runs.until(() -> error(setting, R.id.setting_default_city) != null);
        assertEquals(setting.getString(R.string.message_invalid_data), error(setting, R.id.setting_default_city));
        assertFalse(setting.isFinishing());

        type(setting, R.id.setting_default_city, "杭州市");
        ((CheckBox) setting.findViewById(R.id.setting_new_message_scroll)).setChecked(false);
        setting.findViewById(R.id.setting_save_button).performClick();
        Runs.until(setting::isFinishing);
        assertEquals(setting.getString(R.string.message_saved), ShadowToast.getTextOfLatestToast());

        // a new process reads them back at the start, and the screen shows them again
        newProcess();
        // Writing the pre-test copies back into the statics means the values asserted below can
        // only come from what the app stored and reads again at start.
        putSettingsBack();
        Runs.next(AppStart.launch(), MainActivity.class);
        assertEquals(7, Settings.connectTimeout);
        assertEquals(21, Settings.readTimeout);
        assertEquals(22, Settings.writeTimeout);
        assertEquals(5000, Settings.maxMessagesSaved);
        assertEquals(300, Settings.maxMessagesRead);
        assertEquals(30, Settings.messagesPageSize);
        assertEquals("杭州市", Settings.defaultCity);
        // The coordinates come from geocoding the city, so only ranges are checked, not exact
        // numbers.
        assertTrue(Settings.defaultCityX > 120 && Settings.defaultCityX < 121);
        assertTrue(Settings.defaultCityY > 30 && Settings.defaultCityY < 31);
        assertFalse(Settings.newMessageScrollPage);
        // A fresh settings screen fills its fields from the reloaded Settings; three of them are
        // checked.
        SettingActivity shown = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("300", ((EditText) shown.findViewById(R.id.setting_MaxMessagesRead)).getText().toString());
        assertEquals("杭州市", ((EditText) shown.findViewById(R.id.setting_default_city)).getText().toString());
        assertFalse(((CheckBox) shown.findViewById(R.id.setting_new_message_scroll)).isChecked());
    }
}
