package com.cynora.beidouview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.config.SocketUrls;
import com.cynora.beidouview.util.SecurityUtils;

import org.json.JSONObject;

import java.lang.reflect.Field;

import standin.AppStart;

/** What the terminal, alert and message tests (issue 7) share. */
public class MessagingRuns {
    /** Logs in from the start and brings up the main screen on its Functions tab. */
    public static MainActivity main(String user, String password) throws Exception {
        MainActivity main = Runs.next(Runs.login(user, password), MainActivity.class);
        pointSockets();
        return main;
    }

    /**
     * SocketUrls fixes its URLs (user, password) when the class first loads, in one test JVM maybe
     * under another test's login: points them at the current login, in the form SocketUrls builds.
     */
    public static void pointSockets() throws Exception {
        for (Field f : SocketUrls.class.getFields()) {
            if (f.getName().endsWith("SocketUrl")) {
                f.set(null, "ws://" + Settings.serverHost + "/exampleweb/" + f.getName().replace("SocketUrl", "Socket")
                        + "?user=" + Settings.loginUserName + "&apass=" + SecurityUtils.encrypt(Settings.loginUserPassword)
                        + "&ctype=A&cid=" + Settings.deviceID);
            }
        }
    }

    /** A terminal's message, played through the stand-in (a few ms apart, so times differ). */
    public static JSONObject message(String terminal, String text) throws Exception {
        Thread.sleep(5);
        return AppStart.server().report(new JSONObject().put("kind", "message").put("terminal", terminal).put("message", text));
    }

    /** The first text view under root whose text contains part, or null. */
    public static TextView find(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return (TextView) root;
        }
        TextView found = null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), part);
        }
        return found;
    }
}
