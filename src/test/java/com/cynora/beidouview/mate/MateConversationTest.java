package com.cynora.beidouview.mate;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.activity.MateContactActivity;
import com.cynora.beidouview.mate.activity.MateContactMessagesActivity;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.activity.MateMessageSendActivity;
import com.cynora.beidouview.mate.fragment.MateMessageFragment;
import com.cynora.beidouview.mate.table.ContactDao;
import com.cynora.beidouview.mate.table.MateMessageDao;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppStart;

import static com.cynora.beidouview.mate.MateLink.await;
import static com.cynora.beidouview.mate.MateLink.sent;
import static com.cynora.beidouview.mate.MateLink.tap;
import static com.cynora.beidouview.mate.MateLink.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation and the write-message screen, connected to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MateConversationTest {
    /**
     * Labels of the action links inside a bubble (delete, copy, resend, unsent), skipped when
     * looking for a bubble's message text.
     */
    private static final List<String> LINKS = Arrays.asList("删除", "复制", "重发", "未发送");
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void off() {
        AppStart.device.detach();
    }

    /** The message text of one bubble (its head and time left out, and its links). */
    private static String text(View bubble) {
        // The first two text views are the head and the time. The first later text that is not a
        // link label is the message, so a message equal to a link label would be missed and null
        // is returned.
        List<TextView> t = texts(bubble);
        for (TextView v : t.subList(2, t.size())) {
            if (!LINKS.contains(v.getText().toString())) return v.getText().toString();
        }
        return null;
    }

    /**
     * Returns the first bubble whose text matches exactly. If none matches it fails, naming the
     * missing text.
     */
    private static View bubble(ViewGroup layout, String text) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (text.equals(text(layout.getChildAt(i)))) return layout.getChildAt(i);
        }
        throw new AssertionError("no bubble " + text);
    }

    /** The contact's stored messages as "flag:text", oldest first. */
    private List<String> stored(int contact) throws Exception {
        List<String> out = new ArrayList<>();
        // Ordering by send_time then id keeps rows that share a time in insertion order. An empty
        // result may come back as null, which is treated as no rows.
        List<JSONObject> rows = BaseTable.queryList(app, new MateMessageDao(), "WHERE contact=" + contact + " ORDER BY send_time, id");
        for (JSONObject r : rows == null ? new ArrayList<JSONObject>() : rows) out.add(r.getInt("flag") + ":" + r.getString("message"));
        return out;
    }

    @Test
    public void conversationReadsPagesRepliesAndKeepsDrafts() throws Exception {
        MateMainActivity main = MateLink.connect();
        ContactDao.saveBeidouDevice(app, "0312710");
        int id = ContactDao.queryBeidouDevice(app, "0312710").getInt("id");
        // The seeding starts an hour back so every seeded message is older than the ones sent
        // later. Message i gets t + i seconds, so 第0条 is the oldest and 第54条 the newest.
        long t = System.currentTimeMillis() - 3600000;
        // Fifty-five messages are seeded, more than the 50 that the screen shows at first.
        for (int i = 0; i < 55; i++) {
            MateMessageDao.saveMessage(app, new JSONObject().put("is_urgent", false).put("flag", 3)
                    .put("message", "第" + i + "条").put("contact", id).put("send_time", t + i * 1000));
        }
        ViewGroup list = MateLink.tab(main, R.id.mate_tab_messages, MateMessageFragment.class).getView().findViewById(R.id.mate_messages_layout);
        // This contact is the only conversation, so the first row of the messages tab opens it.
        list.getChildAt(0).performClick();
        ActivityController<MateContactMessagesActivity> c = Robolectric.buildActivity(MateContactMessagesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ViewGroup layout = c.get().findViewById(R.id.mate_messages_layout);
        // The first page holds the newest 50. Since 55 − 50 = 5, messages 第0条 to 第4条 stay hidden,
        // so the page runs from 第5条 to 第54条.
        assertEquals("50 第5条 第54条", layout.getChildCount() + " " + text(layout.getChildAt(0)) + " " + text(layout.getChildAt(49)));
        // Opening the conversation turns every seeded flag 3 into 0.
        assertTrue(stored(id).stream().allMatch(s -> s.startsWith("0:")));     // marked read
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(c.get().findViewById(R.id.swipe_container), "mListener")).onRefresh();
        assertEquals("55 第0条", layout.getChildCount() + " " + text(layout.getChildAt(0)));

        // unsent text stays as a draft (one, however often the screen pauses), which can be resent
        EditText input = c.get().findViewById(R.id.mate_contact_messages_input);
        input.setText("稍后再发");
        // Two pause/resume cycles with the same unsent text must still leave a single draft, which
        // the final count of 58 confirms.
        c.pause().resume();
        c.pause().resume();
        // The draft appears as a bubble with a "重发" (resend) link, and tapping it sends the text.
        tap(bubble(layout, "稍后再发"), "重发");
        // Waits for the "发送短信：成功" (send message: success) toast, since the send completes on later
        // looper turns.
        await(() -> "发送短信：成功".equals(ShadowToast.getTextOfLatestToast()));
        input.setText("收到请回复");
        c.get().findViewById(R.id.mate_contact_messages_send_quick).performClick();
        // Two $CCTXA lines have now been sent: the resent draft and this reply.
        await(() -> sent("$CCTXA").size() == 2);
        tap(bubble(layout, "第54条"), "复制");
        // "复制" (copy) puts the bubble's text into the input field.
        assertEquals("第54条", input.getText().toString());
        tap(bubble(layout, "第0条"), "删除");
        // "删除" (delete) on the oldest bubble removes it at once, so 第1条 becomes the first bubble.
        assertEquals("第1条", text(layout.getChildAt(0)));

        // back later, with the link lost: a reply is neither sent nor stored as sent; it is kept as a draft
        c.pause().resume();
        // Destroys the service and waits until MateSettings.connected is false.
        MateLink.disconnect();
        input.setText("断线时的回复");
        c.get().findViewById(R.id.mate_contact_messages_send_quick).performClick();
        // The toast says the Bluetooth link to the Beidou mate is not yet up; the typed text is
        // not sent.
        assertEquals("还未通过蓝牙连接到北斗伴侣！", ShadowToast.getTextOfLatestToast());
        // Pausing after the refused send keeps that text as a draft.
        c.pause();
        List<String> lines = sent("$CCTXA");
        assertEquals(2, lines.size());
        // Each line is "$CCTXA,<card>,1,0,<text>*", and the checksum after '*' is not checked.
        // Here the flag is 1 where the urgent case uses 0, and type 0 carries the text as it is
        // for a device contact.
        assertTrue(lines.get(0).startsWith("$CCTXA,0312710,1,0,稍后再发*") && lines.get(1).startsWith("$CCTXA,0312710,1,0,收到请回复*"));
        List<String> s = stored(id);
        // 58 = 54 seeded rows left after one deletion + 4 new ones: the draft "稍后再发" (2), its sent
        // copy (1), the reply (1) and the disconnected reply kept as a draft (2). The new rows
        // start at index 54.
        assertEquals("58 0:第1条 2:稍后再发 1:稍后再发 1:收到请回复 2:断线时的回复",
                s.size() + " " + s.get(0) + " " + String.join(" ", s.subList(54, s.size())));
    }

    @Test
    public void writeMessageToAPickedContact() throws Exception {
        MateMainActivity main = MateLink.connect();
        // A center account contact, so the outgoing line uses the account type checked below.
        ContactDao.saveCenterAccount(app, "0312720", "zhang");
        int id = ContactDao.queryCenterAccount(app, "0312720", "zhang").getInt("id");
        // The messages tab's send button opens the write screen.
        MateLink.tab(main, R.id.mate_tab_messages, MateMessageFragment.class).getView().findViewById(R.id.mate_messages_send_button).performClick();
        ActivityController<MateMessageSendActivity> sc = Robolectric.buildActivity(MateMessageSendActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MateMessageSendActivity send = sc.get();
        EditText contact = send.findViewById(R.id.mate_message_contact_input);
        EditText content = send.findViewById(R.id.mate_message_content);
        content.setText("a$b");
        send.findViewById(R.id.mate_message_send_button).performClick();
        // With no contact chosen and content "a$b", both fields show "数据无效".
        assertEquals("数据无效 数据无效", contact.getError() + " " + content.getError());

        // urgent, then a contact picked from the account category
        send.findViewById(R.id.mate_message_urgent).performClick();
        send.findViewById(R.id.mate_message_contact_button).performClick();
        // The contacts screen is started for a result. The sender is paused as the system would
        // pause it while another screen is on top.
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        sc.pause();
        MateContactActivity contacts = Robolectric.buildActivity(MateContactActivity.class, pick.intent).setup().get();
        contacts.findViewById(R.id.mate_contact_account).performClick();
        // Opened for picking, the rows carry "选择" links; this taps the first one in the account
        // category.
        tap(contacts.findViewById(R.id.mate_contact_list), "选择");
        // Hands the pick back to the sender and resumes it. The contact field then shows the
        // picked label.
        shadowOf(send).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        sc.resume();
        assertEquals("中心账号 0312720:zhang", contact.getText().toString());
        content.setText("Hello北斗");
        send.findViewById(R.id.mate_message_send_button).performClick();
        // A valid send finishes the write screen.
        assertTrue(send.isFinishing());
        sc.pause();
        // 0 = urgent; type 2: the hex of 0xA4 and the GBK bytes of "<account>::<text>"
        StringBuilder line = new StringBuilder("$CCTXA,0312720,0,2,A4");
        // Each GBK byte becomes two uppercase hex digits. Masking with 0xFF keeps the bytes of the
        // Chinese characters from sign-extending, and 'z' gives "7A".
        for (byte b : "zhang::Hello北斗".getBytes(Charset.forName("GBK"))) line.append(String.format("%02X", b & 0xFF));
        // The send goes out on a later looper turn, so the test waits for the first $CCTXA line.
        await(() -> !sent("$CCTXA").isEmpty());
        assertTrue(sent("$CCTXA").get(0).startsWith(line + "*"));
        // The stored row keeps the urgent choice.
        assertTrue(BaseTable.queryList(app, new MateMessageDao(), "WHERE contact=" + id).get(0).getBoolean("is_urgent"));

        // given the contact (the conversation's mail button): left empty it stores no draft;
        // with the link lost, typed text is neither sent nor stored as sent, but kept as a draft
        ActivityController<MateMessageSendActivity> again = Robolectric.buildActivity(MateMessageSendActivity.class,
                new Intent(app, MateMessageSendActivity.class).putExtra("contactId", id)).setup();
        assertEquals("中心账号 0312720:zhang", ((EditText) again.get().findViewById(R.id.mate_message_contact_input)).getText().toString());
        // Pausing with empty content stores nothing, as the final two-row check shows.
        again.pause().resume();
        MateLink.disconnect();
        ((EditText) again.get().findViewById(R.id.mate_message_content)).setText("断线时写的");
        again.get().findViewById(R.id.mate_message_send_button).performClick();
        assertEquals("还未通过蓝牙连接到北斗伴侣！", ShadowToast.getTextOfLatestToast());
        again.pause();
        // Another resume/pause with the same text must not add a second draft.
        again.resume().pause();     // paused again (the screen turned off and on): still one draft
        assertEquals(1, sent("$CCTXA").size());
        // Rows for the contact: the sent message (1) and the draft written while disconnected (2).
        assertEquals(Arrays.asList("1:Hello北斗", "2:断线时写的"), stored(id));
    }
}
