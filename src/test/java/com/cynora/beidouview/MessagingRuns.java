package com.cynora.beidouview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynora.beidouview.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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

    /**
     * A slow network: the stand-in holds back the opening of each socket that a screen (op) asks for,
     * or its answer to each call under a path, made but not yet sent, counting them in held, until release;
     * close releases them and gives the stand-in back its own dispatcher.
     */
    public static class SlowSockets implements AutoCloseable {
        public final AtomicInteger held = new AtomicInteger();
        private final CountDownLatch open = new CountDownLatch(1);
        private final MockWebServer web;
        private final Dispatcher given;

        public SlowSockets(String op) throws Exception {
            this("/exampleweb/", op);
        }

        public SlowSockets(String path, String op) throws Exception {
            web = ReflectionHelpers.getField(AppStart.server(), "server");
            given = web.getDispatcher();
            web.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    MockResponse answer = given.dispatch(request);
                    if (request.getPath().startsWith(path) && request.getPath().contains("op=" + op)) {
                        held.incrementAndGet();
                        open.await();
                    }
                    return answer;
                }
            });
        }

        public void release() {
            open.countDown();
        }

        @Override
        public void close() {
            release();
            web.setDispatcher(given);
        }
    }
}
