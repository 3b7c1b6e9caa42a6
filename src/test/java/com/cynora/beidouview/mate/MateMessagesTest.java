/*
 * Drives the message tab of the main activity against the simulated device in `AppStart.device`
 * and reads the tab's list back through `rows`. The device pushes messages in, or holds them in
 * its cache. The screen shows one row per contact, asks before reading a cache and sends read and
 * delete commands, which `sent` collects. A test that only opens the activity has no link, so the
 * tab's sample-data toggle is tested there. After each test, `off` detaches the device.
 */
package com.cynora.beidouview.mate;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.fragment.MateMessageFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppStart;

import static com.cynora.beidouview.mate.MateLink.await;
import static com.cynora.beidouview.mate.MateLink.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message tab: the latest message per contact, incoming messages, the device's cache, the sample data. */
@RunWith(RobolectricTestRunner.class)
public class MateMessagesTest {
    @After
    public void off() {
        // Runs after every test so that the next test's `connect` or `open` starts with no device
        // attached.
        AppStart.device.detach();
    }

    /** Each row of the list as "name|flag label|text" (the time left out). */
    private static List<String> rows(ViewGroup list) {
        // Each row's TextViews are taken in order as name, time, flag and text; index 1, the time,
        // is skipped because it depends on the clock. For example, a row shows "北斗设备
        // 0312702|[未读]|Hi 你好".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<TextView> t = MateLink.texts(list.getChildAt(i));
            out.add(t.get(0).getText() + "|" + t.get(2).getText() + "|" + t.get(3).getText());
        }
        return out;
    }

    @Test
    public void incomingMessagesShowLatestPerContact() throws Exception {
        MateMainActivity main = MateLink.connect();
        // `tab` switches to the message tab and returns its fragment, whose view already holds the
        // list layout.
        ViewGroup list = MateLink.tab(main, R.id.mate_tab_messages, MateMessageFragment.class).getView().findViewById(R.id.mate_messages_layout);
        AppStart.device.receiveMessage("0312701", false, "明天出发");
        // The first message is on screen before the next two are sent, so the later message from
        // 0312701 is the one its row must end up showing.
        await(() -> list.getChildCount() == 1);
        AppStart.device.receiveMessage("0312701", true, "12AB,34");
        AppStart.device.receiveMessage("0312702", false, "Hi 你好");
        // Waiting for the last contact's row means both later messages have been handled before
        // the full list is compared.
        await(() -> rows(list).contains("北斗设备 0312702|[未读]|Hi 你好"));
        // There are two rows for three messages: the newest contact comes first, and 0312701 shows
        // only its second text, "12AB,34".
        assertEquals(Arrays.asList("北斗设备 0312702|[未读]|Hi 你好", "北斗设备 0312701|[未读]|12AB,34"), rows(list));
        // stored with the time it arrived
        assertFalse(MateLink.texts(list.getChildAt(0)).get(1).getText().toString().startsWith("1970"));
        // The title is read from the notification extras under "android.title", the key that
        // Notification.EXTRA_TITLE names.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("收到新的北斗短信", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void cachedMessagesAreReadStoredAndDeleted() throws Exception {
        MateMainActivity main = MateLink.connect();
        ViewGroup list = MateLink.tab(main, R.id.mate_tab_messages, MateMessageFragment.class).getView().findViewById(R.id.mate_messages_layout);
        AppStart.device.storeCachedMessage("0312703", false, "缓存第一条");
        AppStart.device.storeCachedMessage("0312704", true, "缓存第二条");
        AppStart.device.reportCache();
        // The device's cache report makes the screen ask first, in an AlertDialog whose text
        // carries the count of two.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前设备中缓存北斗短信2条，是否要读取？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "已清除缓存中的北斗消息".equals(ShadowToast.getTextOfLatestToast()));
        // Two read commands, one per cached message, then one delete for the whole cache.
        assertEquals(2, sent("$PJDEV,SMS,RED").size());
        assertEquals(1, sent("$PJDEV,SMS,DEL").size());
        List<String> shown = rows(list);
        assertEquals(2, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("北斗设备 0312703|[未读]|缓存第一条", "北斗设备 0312704|[未读]|缓存第二条")));
        // the screen noted the cache read; the mate part reads it back when it loads its settings
        MateSettings.cacheRead = 0;
        MateSettings.loadSettings(RuntimeEnvironment.getApplication());
        assertEquals(1, MateSettings.cacheRead);

        // a read cancelled after the first message deletes nothing: the unread one stays in the device
        AppStart.device.storeCachedMessage("0312705", false, "缓存第三条");
        AppStart.device.storeCachedMessage("0312706", false, "缓存第四条");
        AppStart.device.reportCache();
        // The first dialog is still the latest until a new one appears, so the wait also requires
        // a dialog other than `ask`.
        await(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the progress is cancelled as soon as it shows, before the first message comes back
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowDialog.getLatestDialog().cancel();
        await(() -> "读取到1个北斗消息".equals(ShadowToast.getTextOfLatestToast()));
        // The sleep, then an always-true `await`, let any late reply or command be handled before
        // the counts are taken.
        Thread.sleep(500);
        await(() -> true);
        // Three reads: the two from the first round plus the single one from this cancelled round.
        assertEquals(3, sent("$PJDEV,SMS,RED").size());
        // The delete count stays at 1, so a cancelled read sends no delete.
        assertEquals(1, sent("$PJDEV,SMS,DEL").size());
    }

    @Test
    public void sampleDataIsAddedAndRemoved() throws Exception {
        // `open` gives no device link, so the tab has nothing to show and toasts that it has no
        // data.
        MateMainActivity main = MateLink.open();
        View root = MateLink.tab(main, R.id.mate_tab_messages, MateMessageFragment.class).getView();
        ViewGroup list = root.findViewById(R.id.mate_messages_layout);
        TextView dummy = root.findViewById(R.id.mate_messages_dummy);
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        // The first click fills the list with six fixed sample rows and changes the toggle's
        // label; the second click removes them all.
        dummy.performClick();
        assertEquals(Arrays.asList(
                "北斗设备 0100001|[未读]|当春乃发生",
                "中心账号 0100001:乖乖|[草稿]|远芳侵古道",
                "北斗设备 0100002|[收件]|俺很不喜欢背东西！记不住！",
                "手机 0100001:18100000000|[救援]|又要降温了啊！",
                "中心账号 0100001:噜噜|[发件]|春天来了！花儿开得好热闹",
                "中心账号 0100001:猫仔|[位置]|测试一下哈~"), rows(list));
        assertEquals("清除示例数据", dummy.getText().toString());
        dummy.performClick();
        assertEquals(0, list.getChildCount());
        assertEquals("生成示例数据", dummy.getText().toString());
    }
}
