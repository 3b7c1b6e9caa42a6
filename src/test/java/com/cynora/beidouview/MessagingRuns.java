package com.cynora.beidouview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynora.beidouview.activity.MainActivity;

import org.json.JSONObject;

import standin.AppStart;

/** What the terminal, alert and message tests share. */
public class MessagingRuns {
    /** Logs in from the start and brings up the main screen on its Functions tab. */
    public static MainActivity main(String user, String password) throws Exception {
        return Runs.next(Runs.login(user, password), MainActivity.class);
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
