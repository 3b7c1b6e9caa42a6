package com.cynora.beidouview.mate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.mate.activity.MateContactActivity;
import com.cynora.beidouview.mate.activity.MateContactAddActivity;
import com.cynora.beidouview.mate.activity.MateMainActivity;
import com.cynora.beidouview.mate.fragment.MateFunctionsFragment;
import com.cynora.beidouview.mate.table.ContactDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AppStart;

import static com.cynora.beidouview.mate.MateLink.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact management from the Functions tab: add each kind, list by category, delete after confirming. */
@RunWith(RobolectricTestRunner.class)
public class MateContactsTest {
    @After
    public void off() {
        // AppStart.device is a static shared by every test class, so each test detaches it when
        // done.
        AppStart.device.detach();
    }

    /**
     * Returns the first text view of each row, which is the contact's label such as "北斗设备
     * 0312730". An empty list gives an empty result.
     */
    private static List<String> names(Activity contacts) {
        ViewGroup list = contacts.findViewById(R.id.mate_contact_list);
        List<String> out = new ArrayList<>();
        // texts walks the row depth-first, so get(0) is the first TextView in layout order.
        for (int i = 0; i < list.getChildCount(); i++) out.add(MateLink.texts(list.getChildAt(i)).get(0).getText().toString());
        return out;
    }

    /**
     * Returns null when the field has no error, so a test can tell "no error" apart from the
     * "数据无效" (invalid data) message.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The add screen from the list's add button: kind radio, then the fields; an empty required field is refused first. */
    private static void add(MateContactActivity contacts, int kind, String card, int field, String value) {
        // The list starts the add screen for a result. Robolectric does not launch it, so the test
        // builds it from that intent.
        contacts.findViewById(R.id.mate_contact_add).performClick();
        ShadowActivity.IntentForResult start = shadowOf(contacts).getNextStartedActivityForResult();
        MateContactAddActivity add = Robolectric.buildActivity(MateContactAddActivity.class, start.intent).setup().get();
        add.findViewById(kind).performClick();
        ((EditText) add.findViewById(R.id.mate_contact_card_input)).setText(field == 0 ? "" : card);
        add.findViewById(R.id.mate_contact_add).performClick();
        assertEquals("数据无效", error(add, field == 0 ? R.id.mate_contact_card_input : field));
        // Refused input keeps the add screen open.
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.mate_contact_card_input)).setText(card);
        // Second attempt: the card is put back and any extra field is filled, so this time the
        // screen must finish.
        if (field != 0) ((EditText) add.findViewById(field)).setText(value);
        add.findViewById(R.id.mate_contact_add).performClick();
        assertTrue(add.isFinishing());
        // Passes the add screen's result code and intent back to the list, as the system does when
        // the screen finishes.
        shadowOf(contacts).receiveResult(start.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    @Test
    public void contactsAreAddedListedByKindAndDeleted() throws Exception {
        MateMainActivity main = MateLink.open();
        MateLink.tab(main, R.id.mate_tab_functions, MateFunctionsFragment.class);
        main.findViewById(R.id.button_mate_contact).performClick();
        MateContactActivity contacts = Robolectric.buildActivity(MateContactActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Collections.emptyList(), names(contacts));

        // Card kind: field 0 and no value, labelled "北斗设备 <card>" (Beidou device).
        add(contacts, R.id.mate_contact_card, "0312730", 0, null);
        assertEquals(Collections.singletonList("北斗设备 0312730"), names(contacts));
        // Phone and account kinds are added, but the list keeps showing only the category that is
        // selected.
        add(contacts, R.id.mate_contact_phone, "0312731", R.id.mate_contact_phone_input, "13800000001");
        add(contacts, R.id.mate_contact_account, "0312732", R.id.mate_contact_account_input, "li");
        contacts.findViewById(R.id.mate_contact_account).performClick();
        // Account labels take the form "<card>:<account>", under the "中心账号" (center account)
        // heading.
        assertEquals(Collections.singletonList("中心账号 0312732:li"), names(contacts));
        contacts.findViewById(R.id.mate_contact_phone).performClick();
        assertEquals(Collections.singletonList("手机 0312731:13800000001"), names(contacts));
        // Opened from the Functions tab the rows carry no "选择" (select) link; the picking flow in
        // the conversation test does show it.
        assertFalse(MateLink.shown(contacts.findViewById(R.id.mate_contact_list)).contains("选择"));

        // delete asks first: "no" keeps the contact, "yes" removes it
        tap(contacts.findViewById(R.id.mate_contact_list), "删除");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog quotes the full label of the contact that will be deleted.
        assertEquals("确定删除联系人 手机 0312731:13800000001 吗？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the contact. Idling the main looper lets the dismissal and any
        // refresh run before the count is checked.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, names(contacts).size());
        tap(contacts.findViewById(R.id.mate_contact_list), "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // "操作成功" (operation succeeded) is shown once the deletion goes through.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), names(contacts));
        // Only the phone table is emptied, and it reads back as null. The device and account
        // tables still hold one row each, so deletion touches only the selected contact.
        assertNull(ContactDao.queryPhones(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(ContactDao.queryDevices(RuntimeEnvironment.getApplication()).size(),
                ContactDao.queryAccounts(RuntimeEnvironment.getApplication()).size()));
    }
}
