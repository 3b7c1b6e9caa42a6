/*
 * Covers the terminal picker and terminal details, both while online and offline, for users that
 * monitor several terminals or none. Check boxes and detail rows are found by the ids 2000 + i and
 * 3000 + i in list order. Going offline means clearing the shadow ConnectivityManager's active
 * network, after which the screens fall back to saved settings and the terminal table. Each new
 * screen is waited on with Runs.until until its text has loaded, so no assertion reads a screen
 * that is still empty.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.AppStart;

import static com.cynora.beidouview.MessagingRuns.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TerminalsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    // the Functions tab's terminal button; waits for the list
    private TerminalActivity terminals(MainActivity main) {
        // Each call opens a new picker from the Functions tab and returns only after the comments
        // label has text, which it gets when the load finishes, whether online or offline.
        main.findViewById(R.id.button_home_terminal).performClick();
        TerminalActivity terminals = Runs.next(main, TerminalActivity.class);
        Runs.until(() -> text(terminals, R.id.terminal_comments).length() > 0);
        return terminals;
    }

    // each row's terminal, "+" when checked
    private static List<String> rows(TerminalActivity terminals) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((LinearLayout) terminals.findViewById(R.id.terminal_names)).getChildCount(); i++) {
            // The picker gives its check boxes the ids 2000, 2001 and so on in row order, so 2000
            // + i is the check box of the i-th row.
            CheckBox box = terminals.findViewById(2000 + i);
            out.add(box.getText() + (box.isChecked() ? "+" : ""));
        }
        return out;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void offline() {
        // With no active network info the app treats the device as offline; the setting lasts for
        // the rest of the test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static TerminalDetailActivity loaded(TerminalDetailActivity detail) {
        // The information label is empty until the detail data arrives, from the server or from
        // the cache.
        Runs.until(() -> text(detail, R.id.label_terminal_information).length() > 0);
        return detail;
    }

    @Test
    public void chooseMonitoredTerminalsOnlineThenFromCache() throws Exception {
        MainActivity main = main("zhangsan", "zs123456");
        Settings.selectedTerminalNames = new ArrayList<>(Arrays.asList("BD100002"));
        TerminalActivity terminals = terminals(main);
        // Only BD100002 was preselected in Settings, so only its row is checked when the picker
        // opens.
        assertEquals(Arrays.asList("BD100001", "BD100002+", "BD100003"), rows(terminals));
        terminals.findViewById(R.id.terminal_select_all).performClick();
        terminals.findViewById(R.id.terminal_ok_button).performClick();
        // 100 is the result code the picker returns on OK, to the screen that opened it.
        assertEquals(100, shadowOf(terminals).getResultCode());
        // Select-all keeps the earlier choice first and appends the newly checked terminals in row
        // order, which gives BD100002, BD100001, BD100003; the same order is saved comma-joined.
        assertEquals(Arrays.asList("BD100002", "BD100001", "BD100003"), Settings.selectedTerminalNames);
        assertEquals("BD100002,BD100001,BD100003", AppAttributeTable.getString(app, "SelectedTerminalNames"));

        offline();
        terminals = terminals(main);
        assertEquals(app.getString(R.string.network_unavaliable), ShadowToast.getTextOfLatestToast());
        // Offline, the list comes from the saved selection, so every row is a chosen terminal and
        // is checked.
        assertEquals(Arrays.asList("BD100001+", "BD100002+", "BD100003+"), rows(terminals));
        // Unticking the first row, BD100001, removes it and keeps the order of the rest.
        terminals.findViewById(2000).performClick();
        terminals.findViewById(R.id.terminal_ok_button).performClick();
        assertEquals(Arrays.asList("BD100002", "BD100003"), Settings.selectedTerminalNames);
    }

    @Test
    public void nothingMonitoredShowsMessageAndOkEmptiesSelection() throws Exception {
        String user = "i7user" + System.nanoTime();
        // The account is created by calling the server's register URL directly, with a name made
        // unique by nanoTime, so it monitors nothing; the response is closed only to release the
        // connection.
        new OkHttpClient().newCall(new Request.Builder().url("http://" + AppStart.server().hostPort()
                + "/appweb/ws/ru?u=" + user + "&p=pw123456&a=pw123456").build()).execute().close();
        MainActivity main = main(user, "pw123456");
        // online the server names none; offline the load fails
        for (int round = 0; round < 2; round++) {
            // Round 0 runs online, where the server lists no terminals; round 1 runs offline,
            // where loading fails. Both rounds must end the same way.
            if (round == 1) {
                offline();
            }
            // A selection is set before each round so that an empty selection after OK shows that
            // OK cleared it.
            Settings.selectedTerminalNames = new ArrayList<>(Arrays.asList("BD100001"));
            TerminalActivity terminals = terminals(main);
            assertEquals(app.getString(R.string.message_nothing_Monitored), text(terminals, R.id.terminal_comments));
            assertEquals(View.INVISIBLE, terminals.findViewById(R.id.terminal_select_all).getVisibility());
            terminals.findViewById(R.id.terminal_ok_button).performClick();
            assertEquals(100, shadowOf(terminals).getResultCode());
            assertTrue(Settings.selectedTerminalNames.isEmpty());
        }
    }

    @Test
    public void detailsEditManagedContactsAndShowFromCacheOffline() throws Exception {
        TerminalActivity terminals = terminals(main("zhangsan", "zs123456"));
        // BD100001, managed by zhangsan: its contacts can be edited
        terminals.findViewById(3000).performClick();
        TerminalDetailActivity detail = loaded(Runs.next(terminals, TerminalDetailActivity.class));
        assertEquals("BD100001", text(detail, R.id.terminal_detail_title));
        assertTrue(text(detail, R.id.label_terminal_information).contains("0301001"));
        // The modulo keeps at most eight digits from the clock; for example a nanoTime of
        // 123456789012 gives 56789012 and "13956789012", so each run writes values different from
        // the previous run.
        String phones = "139" + System.nanoTime() % 100000000L;
        String mails = "i7." + System.nanoTime() + "@example.com";
        ((TextView) detail.findViewById(R.id.input_terminal_phones)).setText(phones);
        ((TextView) detail.findViewById(R.id.input_terminal_emails)).setText(mails);
        detail.findViewById(R.id.terminal_detail_ok_button).performClick();
        Runs.until(() -> ShadowToast.showedToast(app.getString(R.string.message_success)));
        // the server holds them: a new detail screen reads them back
        TerminalDetailActivity again = loaded(Robolectric.buildActivity(TerminalDetailActivity.class, detail.getIntent()).setup().get());
        assertEquals(phones, text(again, R.id.input_terminal_phones));
        assertEquals(mails, text(again, R.id.input_terminal_emails));

        // BD100002, only monitored: the information without the edit fields
        terminals.findViewById(3001).performClick();
        TerminalDetailActivity monitored = loaded(Runs.next(terminals, TerminalDetailActivity.class));
        assertTrue(text(monitored, R.id.label_terminal_information).contains("0301002"));
        // zhangsan only monitors BD100002 and does not manage it, so the contact edit block is
        // hidden entirely.
        assertEquals(View.GONE, monitored.findViewById(R.id.terminal_detail_edit_layout).getVisibility());

        // offline: from the terminal table
        offline();
        TerminalDetailActivity cached = loaded(Robolectric.buildActivity(TerminalDetailActivity.class, detail.getIntent()).setup().get());
        // Offline, the cached detail text must match what the server returned online.
        assertEquals(text(again, R.id.label_terminal_information), text(cached, R.id.label_terminal_information));
    }
}
