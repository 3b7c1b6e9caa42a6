package com.cynora.beidouview;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.config.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: waiting for the app's background work, following screens, logging in. */
public class Runs {
    /** Runs the main looper until done holds, while the app's tasks and sockets work in the background. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity that from starts, checks its class and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A new start of the app: the app's statics outlive each test in this JVM, its database does not.
     * Clears the login and the main screen's tab state as a new process has them.
     */
    public static void newProcess() {
        Settings.loginUserName = null;
        Settings.loginUserPassword = null;
        Settings.loginOK = false;
        Settings.localMode = false;
        Settings.selectedTab = 0;
        Settings.latestVersion = -1;
        for (String tab : new String[]{"Functions", "Location", "Track", "Alerts", "Messages"}) {
            ReflectionHelpers.setStaticField(MainActivity.class, "last" + tab + "ClickTime", 0L);
        }
    }

    /** From a new start, types a name and password on the login screen and taps login. */
    public static Activity login(String user, String password) throws Exception {
        newProcess();
        Activity login = AppStart.launch();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }
}
