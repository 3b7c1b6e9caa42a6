/*
 * Drives the Messages tab, one terminal's conversation screen and the send screen under
 * Robolectric, against the server object from AppStart, after logging in through
 * MessagingRuns.main. Each test first puts messages in through server.report or
 * MessagingRuns.message, with texts tagged by System.nanoTime so checks match only this run's
 * messages. It then opens a screen and waits with Runs.until for the views to show them. Socket
 * subscription counts taken before a screen opens let a test wait for that screen's live socket
 * before it sends live messages. Settings.messagesPageSize, the login password and the server's
 * send port are put back in finally blocks.
 */
package com.cynora.beidouview.fragment;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynora.beidouview.MessagingRuns;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.activity.MainActivity;
import com.cynora.beidouview.activity.MessageSendActivity;
import com.cynora.beidouview.activity.TerminalMessagesActivity;
import com.cynora.beidouview.activity.TerminalSelectorActivity;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MessageApi;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.BDMessageTable;
import com.cynora.beidouview.database.BaseTable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppStart;
import standin.ServerStandIn;

import static com.cynora.beidouview.MessagingRuns.find;
import static com.cynora.beidouview.MessagingRuns.main;
import static com.cynora.beidouview.MessagingRuns.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Messages tab, a conversation (TerminalMessagesActivity) and MessageSendActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Application context, used for string resources and for building the intents that open
     * screens directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    // ---- the Messages tab ----

    private static View tab(MainActivity main) {   // the newest one
        // Keeps the last MessagesFragment in the manager's list that has a view, so after a second
        // tab click the later fragment wins; returns null before any fragment has a view.
        View tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            tab = f instanceof MessagesFragment && f.getView() != null ? f.getView() : tab;
        }
        return tab;
    }

    // terminal t's row: header (terminal, time, unread count when any), then the message
    private static ViewGroup row(View tab, String t) {
        // Rows are looked up by a tag equal to the terminal name; a null tab or a terminal without
        // a row gives null, so polling conditions can run before the fragment exists and the
        // BD100002 check can expect null.
        return tab == null ? null : (ViewGroup) tab.findViewById(R.id.messages_layout).findViewWithTag(t);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int unread(View tab, String t) {
        // The unread badge is the header's third child and exists only when there are unread
        // messages, so a header of terminal and time alone counts as 0; the row must exist, since
        // a null row throws here.
        ViewGroup header = (ViewGroup) row(tab, t).getChildAt(0);
        return header.getChildCount() < 3 ? 0 : Integer.parseInt(text(header.getChildAt(2)));
    }

    @Test
    public void tabShowsLatestMessagesAndUnreadCountsLiveAndOpensScreens() throws Exception {
        ServerStandIn server = AppStart.server();
        // The nanoTime suffix keeps this run's texts apart from messages earlier runs left on the
        // server.
        String tag = "i7m" + System.nanoTime();
        // Reported before login, so the tab's first load already has it; with a phone set, the row
        // shows it as "@", the phone label, the number, ":" and the text.
        server.report(new JSONObject().put("kind", "message").put("terminal", "BD100003").put("message", tag + "-1").put("phone", "13900000077"));
        MainActivity main = main("zhangsan", "zs123456");
        // Only these two terminals are chosen, so BD100002 must get no row.
        Settings.selectedTerminalNames = new ArrayList<>(Arrays.asList("BD100001", "BD100003"));
        // Baseline subscription count; the live part waits until it rises, so messages are not
        // sent before a socket listens for them.
        int sockets = server.subscriptions("userBdMessageNewSocket", "BD100003");

        main.findViewById(R.id.tab_messages).performClick();
        Runs.until(() -> row(tab(main), "BD100003") != null);
        View tab = tab(main);
        // For phone 13900000077 and text T-1 the message line reads "@" plus the phone label plus
        // "13900000077:T-1".
        assertEquals("@" + app.getString(R.string.phone) + "13900000077:" + tag + "-1", text(row(tab, "BD100003").getChildAt(1)));
        assertTrue(row(tab, "BD100001") != null && row(tab, "BD100002") == null);
        // The count may include unread messages from earlier runs, so later checks are relative to
        // this value, not absolute.
        int before = unread(tab, "BD100003");
        assertTrue(before >= 1);

        // a tap opens the conversation, whose load marks the terminal's messages read
        row(tab, "BD100003").performClick();
        // Tapping a row starts the conversation with the terminal name as the "terminalName"
        // extra.
        TerminalMessagesActivity conversation = Runs.next(main, TerminalMessagesActivity.class);
        assertEquals("BD100003", conversation.getIntent().getStringExtra("terminalName"));
        // The conversation's load must finish before the live part, since that load is what marks
        // BD100003's messages read on the server.
        Runs.until(() -> find(conversation.findViewById(R.id.messages_layout), tag + "-1") != null);

        // live messages raise the count
        Runs.until(() -> server.subscriptions("userBdMessageNewSocket", "BD100003") > sockets);
        // Each live message must raise the badge by exactly one: before + 1, then before + 2.
        message("BD100003", tag + "-2");
        Runs.until(() -> unread(tab, "BD100003") == before + 1);
        message("BD100003", tag + "-3");
        Runs.until(() -> unread(tab, "BD100003") == before + 2);
        // A live message without a phone shows as "@" followed by its text.
        assertEquals("@" + tag + "-3", text(row(tab, "BD100003").getChildAt(1)));

        // a new Messages tab reads the counts from the server: two since the conversation
        Thread.sleep(1000);
        // A second click builds a new fragment; the wait requires a view other than the old one,
        // so the count comes from the server load and not from live updates.
        main.findViewById(R.id.tab_messages).performClick();
        Runs.until(() -> tab(main) != tab && row(tab(main), "BD100003") != null);
        // Exactly 2, however many older unread messages existed, because the conversation's load
        // marked everything before the two live messages read.
        assertEquals(2, unread(tab(main), "BD100003"));

        // The tab's send button opens MessageSendActivity.
        tab(main).findViewById(R.id.messages_send_button).performClick();
        Runs.next(main, MessageSendActivity.class);
    }

    // ---- a conversation, opened with the intent the tab sends on a tap ----

    // a message view: label, time, then the line of the bubble and its copy button (tagged)
    private static TextView part(View message, boolean copyButton) {
        // The bubble line is the message view's last child; in it the copy button is the child
        // with a tag and the bubble the one without. Returns the first match, or null, as for the
        // copy button after the operations box rebuilds the list.
        ViewGroup line = (ViewGroup) ((ViewGroup) message).getChildAt(((ViewGroup) message).getChildCount() - 1);
        for (int i = 0; i < line.getChildCount(); i++) {
            if ((line.getChildAt(i).getTag() != null) == copyButton) {
                return (TextView) line.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> bubbles(TerminalMessagesActivity c) {
        ViewGroup layout = c.findViewById(R.id.messages_layout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Collects every message view's bubble text in display order, top to bottom.
            out.add(text(part(layout.getChildAt(i), false)));
        }
        return out;
    }

    private static String last(TerminalMessagesActivity c) {
        List<String> all = bubbles(c);
        // Null while nothing is shown, so equality checks against a text stay false until the load
        // ends.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static SwipeRefreshLayout.OnRefreshListener pull(TerminalMessagesActivity c) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test call onRefresh directly, without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(c.findViewById(R.id.swipe_container));
    }

    @Test
    public void conversationPagesLiveQuickSendCopyAndMail() throws Exception {
        String tag = "i7c" + System.nanoTime();
        for (int i = 1; i <= 5; i++) {
            message("BD100001", tag + "-" + i);
        }
        main("zhangsan", "zs123456");
        ServerStandIn server = AppStart.server();
        // With a page size of 3 and five new messages, the first page holds -3, -4 and -5 and the
        // pull loads the older ones; the old value is restored in finally because Settings is
        // static.
        int pageSize = Settings.messagesPageSize;
        Settings.messagesPageSize = 3;
        try {
            int sockets = server.subscriptions("userBdMessageNewForNumberSocket", "BD100001");
            TerminalMessagesActivity c = Robolectric.buildActivity(TerminalMessagesActivity.class,
                    new Intent(app, TerminalMessagesActivity.class).putExtra("terminalName", "BD100001")).setup().get();
            // Only the newest page is shown at first: three of the five stored messages.
            Runs.until(() -> bubbles(c).size() == 3);
            assertEquals(Arrays.asList(tag + "-3", tag + "-4", tag + "-5"), bubbles(c));
            List<String> stored = new ArrayList<>();
            // Reads the local store newest first to show that all five were saved in record_time
            // order, the order the paging follows.
            for (JSONObject m : BaseTable.queryList(app, new BDMessageTable(), " WHERE terminal = 'BD100001' ORDER BY record_time DESC LIMIT 5")) {
                stored.add(m.getString("message"));
            }
            assertEquals(Arrays.asList(tag + "-5", tag + "-4", tag + "-3", tag + "-2", tag + "-1"), stored);

            // pull down: the next older page from the store, above
            pull(c).onRefresh();
            // Six views, not five: the older page of three holds -1, -2 and one message stored
            // before this run, so only children 1 to 5 are compared.
            assertEquals(6, bubbles(c).size());
            assertEquals(Arrays.asList(tag + "-1", tag + "-2", tag + "-3", tag + "-4", tag + "-5"), bubbles(c).subList(1, 6));

            // live over its socket, at the bottom: two that come in before the screen shows the first
            Runs.until(() -> server.subscriptions("userBdMessageNewForNumberSocket", "BD100001") > sockets);
            // Sent back to back, so the second arrives while the screen may still be handling the
            // first; both must still appear at the bottom in order.
            message("BD100001", tag + "-6");
            message("BD100001", tag + "-7");
            // Polls the local store every 20 ms for up to 60 s until the second live message is
            // saved; queryList gives null while no row matches.
            long end = System.currentTimeMillis() + 60000;
            while (BaseTable.queryList(app, new BDMessageTable(), " WHERE message = '" + tag + "-7'") == null) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            // Eight views: the six from before plus the two live ones, so neither was dropped or
            // shown twice.
            Runs.until(() -> bubbles(c).size() == 8);
            assertEquals(Arrays.asList(tag + "-6", tag + "-7"), bubbles(c).subList(6, 8));

            // quick send: progress while it goes, the code's toast, then it comes back as yours
            EditText input = c.findViewById(R.id.terminal_messages_input);
            // Chinese characters and a space pass the character check, unlike the '*' used below.
            input.setText(tag + " 你好");
            c.findViewById(R.id.terminal_messages_send_quick).performClick();
            // The progress dialog must be up right after the click, before the send has an answer.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            Runs.until(() -> ShadowToast.showedToast(app.getString(R.string.message_sent_ok)));
            // A successful send clears the input.
            assertEquals("", input.getText().toString());
            // The sent text comes back over the socket as the newest bubble.
            Runs.until(() -> (tag + " 你好").equals(last(c)));
            ViewGroup layout = c.findViewById(R.id.messages_layout);
            // The label of your own message reads the "you" string, "@", the terminal label and
            // the terminal name.
            assertEquals(app.getString(R.string.you) + "@" + app.getString(R.string.terminal) + "BD100001",
                    text(((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0)));

            // a banned character: the field's error and the toast, nothing sent
            input.setText("a*b");
            // A '*' is rejected before any send: the input gets the invalid-data error and the
            // toast names invalid characters.
            c.findViewById(R.id.terminal_messages_send_quick).performClick();
            assertEquals(app.getString(R.string.message_invalid_data), input.getError().toString());
            assertEquals(app.getString(R.string.invalid_chars), ShadowToast.getTextOfLatestToast());

            // copy: the button into the input, a long press onto the clipboard
            part(layout.getChildAt(5), true).performClick();
            // Child 5 holds -5, since child 0 is the older message and children 1 to 5 hold -1 to
            // -5; its copy button puts that text in the input.
            assertEquals(tag + "-5", input.getText().toString());
            part(layout.getChildAt(5), false).performLongClick();
            // The long press opens a popup window whose copy item writes the bubble text to the
            // clipboard.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.operation_copy).performClick();
            assertEquals(tag + "-5", ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
            assertEquals(app.getString(R.string.message_copy_to_clipboard), ShadowToast.getTextOfLatestToast());

            // the operations box rebuilds the list: the pulled page and the live messages stay
            List<String> all = bubbles(c);
            // The box rebuilds every view: the same texts before and after show that the pulled
            // page and live messages survive, and the first view has no copy button.
            c.findViewById(R.id.terminal_messages_operate_checkbox).performClick();
            assertEquals(all, bubbles(c));
            assertEquals(null, part(layout.getChildAt(0), true));

            // The mail button opens MessageSendActivity with this terminal already in its terminal
            // field.
            c.findViewById(R.id.messages_mail).performClick();
            MessageSendActivity mail = Runs.next(c, MessageSendActivity.class);
            assertEquals("BD100001", text(mail.findViewById(R.id.message_terminal_input)));
        } finally {
            // Restored even when an assertion fails, so later tests get the normal page size.
            Settings.messagesPageSize = pageSize;
        }
    }

    // ---- MessageSendActivity, opened with the intent the tab's send button sends ----

    private MessageSendActivity sendScreen() throws Exception {
        // The send screen needs a logged-in user, so each test logs in first.
        main("zhangsan", "zs123456");
        // A bare intent, like the one the tab's send button sends, so no terminal is preset.
        return Robolectric.buildActivity(MessageSendActivity.class, new Intent(app, MessageSendActivity.class)).setup().get();
    }

    private void send(MessageSendActivity send, String terminal, int toast) {
        ((EditText) send.findViewById(R.id.message_terminal_input)).setText(terminal);
        // Cleared first so showedToast cannot match the same toast left by an earlier send.
        ShadowToast.reset();
        send.findViewById(R.id.send_message_ok_button).performClick();
        // Waits for the toast that goes with the server's answer code, passed as a string resource
        // id.
        Runs.until(() -> ShadowToast.showedToast(app.getString(toast)));
    }

    @Test
    public void sendUrgentMessageToPickedTerminal() throws Exception {
        MessageSendActivity send = sendScreen();
        // the picker of terminals zhangsan may communicate with; OK with none chosen shows its error
        send.findViewById(R.id.message_terminal_button).performClick();
        // The terminal button opens the picker with "operate" set to "communicate".
        TerminalSelectorActivity selector = Runs.next(send, TerminalSelectorActivity.class);
        assertEquals("communicate", selector.getIntent().getStringExtra("operate"));
        RadioGroup group = selector.findViewById(R.id.terminal_selector_group);
        // Two radio buttons, the terminals zhangsan may communicate with; BD100003 is the second.
        Runs.until(() -> group.getChildCount() == 2);
        assertEquals("BD100003", text(group.getChildAt(1)));
        // OK with nothing chosen must show the invalid-data toast.
        selector.findViewById(R.id.terminal_selector_ok_button).performClick();
        assertEquals(app.getString(R.string.message_invalid_data), ShadowToast.getTextOfLatestToast());
        group.getChildAt(1).performClick();
        selector.findViewById(R.id.terminal_selector_ok_button).performClick();
        // Robolectric does not pass results between activities by itself, so the picker's result
        // code and intent are handed to the send screen here.
        shadowOf(send).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("BD100003", text(send.findViewById(R.id.message_terminal_input)));

        // The nanoTime value makes the text unique, so the server's newest message can be matched
        // to this send.
        String text = "i7s" + System.nanoTime() + " 请回电";
        // Urgent type, checked on the server through the is_urgent flag.
        send.findViewById(R.id.message_type_urgent).performClick();
        ((EditText) send.findViewById(R.id.message_input)).setText(text);
        // send() sets the terminal field again, to the same terminal that was picked.
        send(send, "BD100003", R.string.message_sent_ok);
        // The send screen finishes with result code 100 on success.
        assertEquals(100, shadowOf(send).getResultCode());
        // the server holds it: zhangsan's urgent message, newest of BD100003
        JSONObject newest = ((org.json.JSONArray) MessageApi.fetchMessages(new HttpRequest(), "BD100003", 1, 0, "MessagesTest").getResult()).getJSONObject(0);
        assertEquals("zhangsan:" + text, newest.getString("message"));
        assertTrue(newest.getBoolean("is_urgent"));
    }

    @Test
    public void sendFieldErrorsAndEachAnswerCodeToast() throws Exception {
        MessageSendActivity send = sendScreen();
        EditText message = send.findViewById(R.id.message_input);
        // an empty terminal and a banned character: both fields show the error, nothing is sent
        message.setText("a,b");
        // An empty terminal and a comma in the message: one click must put the error on both
        // fields and send nothing.
        send.findViewById(R.id.send_message_ok_button).performClick();
        assertEquals(app.getString(R.string.message_invalid_data), ((EditText) send.findViewById(R.id.message_terminal_input)).getError().toString());
        assertEquals(app.getString(R.string.message_invalid_data), message.getError().toString());

        message.setText("i7 hi");
        send(send, "BD999999", R.string.receiver_null);      // -3: no such terminal
        send(send, "BD100002", R.string.message_invalid);    // -5: monitored, not communicated with
        // Saved so the finally block can restore the login password after the unknown-sender case
        // changes it.
        String token = Settings.loginUserPassword;
        AppStart.server().sendPortReady = false;
        try {
            send(send, "BD100001", R.string.port_not_ready); // -1: the server's sending port is down
            Settings.loginUserPassword = "00";
            send(send, "BD100001", R.string.sender_null);    // -4: the server does not know the sender
        } finally {
            // The server and Settings are shared by all tests, so both are put back even when a
            // check fails.
            AppStart.server().sendPortReady = true;
            Settings.loginUserPassword = token;
        }
    }

    // ---- a conversation: the pull during a load, pause and resume while its socket connects ----


    @Test
    public void conversationPausedWhileItsSocketConnectsClosesItAndReopensOnResume() throws Exception {
        // Tag for this run's messages in the slow-socket case.
        String tag = "slow" + System.nanoTime();
        message("BD100001", tag + "-1");
        main("zhangsan", "zs123456");
        ServerStandIn server = AppStart.server();
        // Baseline, so the checks can tell how many of this screen's sockets are subscribed at
        // each step.
        int sockets = server.subscriptions("userBdMessageNewForNumberSocket", "BD100001");
        // its socket's opening waits: a slow connect
        try (MessagingRuns.SlowSockets slow = new MessagingRuns.SlowSockets("TerminalMessagesActivity")) {
            // setup() runs create, start and resume, so the first load and its socket connect
            // begin here, with the connect held by SlowSockets.
            org.robolectric.android.controller.ActivityController<TerminalMessagesActivity> controller =
                    Robolectric.buildActivity(TerminalMessagesActivity.class,
                            new Intent(app, TerminalMessagesActivity.class).putExtra("terminalName", "BD100001")).setup();
            TerminalMessagesActivity c = controller.get();
            // a pull while the first load runs: the gesture has turned the indicator on
            SwipeRefreshLayout swipe = c.findViewById(R.id.swipe_container);
            // Turns the indicator on the way a drag would before the listener runs; once the load
            // ends the screen must have turned it off.
            swipe.setRefreshing(true);
            pull(c).onRefresh();
            // The message shows while one socket open is still held, so the load finished before
            // the socket connected.
            Runs.until(() -> (tag + "-1").equals(last(c)) && slow.held.get() == 1);
            assertEquals(false, swipe.isRefreshing());

            // left and back while its socket still connects: the new load opens another
            controller.pause();
            controller.resume();
            Runs.until(() -> slow.held.get() == 2);
            // Lets the held connects go on.
            slow.release();
            // Exactly one more subscription than at the start: the socket from before the pause
            // must not remain subscribed.
            Runs.until(() -> server.subscriptions("userBdMessageNewForNumberSocket", "BD100001") == sockets + 1);
            // A live message can reach the screen only through the one subscribed socket.
            server.report(new JSONObject().put("kind", "message").put("terminal", "BD100001").put("message", tag + "-2"));
            Runs.until(() -> (tag + "-2").equals(last(c)));

            // leaving closes it, and no socket of the screen is left
            controller.pause();
            // Pausing closes the socket, bringing the count back to the baseline.
            Runs.until(() -> server.subscriptions("userBdMessageNewForNumberSocket", "BD100001") == sockets);
            // The message shows once, so no second socket delivered it again.
            assertEquals(1, bubbles(c).stream().filter((tag + "-2")::equals).count());
        }
    }
}
