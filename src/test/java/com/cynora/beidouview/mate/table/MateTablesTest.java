/*
 * Exercises the mate DAOs on the Robolectric database: contacts kept apart by kind and card, the
 * conversation list and read marking, and the trimming of four tables. Each table's limit and the
 * shared margin come from static MateSettings fields, so restoreLimits sets them back after each
 * test.
 */
package com.cynora.beidouview.mate.table;

import static org.junit.Assert.*;

import android.content.Context;

import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.config.MateSettings;

import java.util.List;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MateTablesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void restoreLimits() {
        MateSettings.batteryRecordLimit = MateSettings.beamRecordLimit = 1000;
        MateSettings.logRecordLimit = 2000;
        MateSettings.messageRecordLimit = 100000;
        MateSettings.trimMargin = 100;
    }

    @Test
    public void contactsAreKeptApartByKindAndCard() throws Exception {
        assertTrue(ContactDao.savePhone(ctx, "0166762", "139"));
        // Saving the same card and phone twice returns false, but the same phone under another
        // card is a new contact.
        assertFalse(ContactDao.savePhone(ctx, "0166762", "139"));
        assertTrue(ContactDao.savePhone(ctx, "0166763", "139"));
        // An account name containing an apostrophe is stored and found again, under a card that
        // already has a phone contact.
        assertTrue(ContactDao.saveCenterAccount(ctx, "0166762", "o'brien"));
        assertEquals("0166763", ContactDao.queryPhone(ctx, "0166763", "139").getString("card"));
        assertEquals("CenterAccount", ContactDao.queryCenterAccount(ctx, "0166762", "o'brien").getString("type"));
        assertNull(ContactDao.queryPhone(ctx, "0166762", "138"));
    }

    private static JSONObject msg(int contact, int flag, long time) throws Exception {
        return new JSONObject().put("is_urgent", false).put("flag", flag).put("contact", contact)
                .put("message", "t" + time).put("send_time", time);
    }

    @Test
    public void conversationListAndReadFlags() throws Exception {
        for (JSONObject m : new JSONObject[]{msg(1, 3, 100), msg(1, 4, 300), msg(1, 3, 200), msg(2, 3, 250)}) {
            assertTrue(MateMessageDao.saveMessage(ctx, m));
        }
        // A message holding only a contact is refused with false.
        assertFalse(MateMessageDao.saveMessage(ctx, new JSONObject().put("contact", 1)));
        List<JSONObject> latest = MateMessageDao.queryLatestMessages(ctx);
        assertEquals(2, latest.size());
        // One row per contact, newest first: contact 1's latest is at 300, and contact 2's only
        // message is at 250.
        assertEquals("t300", latest.get(0).getString("message"));
        assertEquals("t250", latest.get(1).getString("message"));

        // Only contact 1's flag-3 rows become 0; its flag-4 row and contact 2's row keep their
        // flags.
        MateMessageDao.markMessagesRead(ctx, 1);
        List<JSONObject> rows = BaseTable.queryList(ctx, new MateMessageDao(), "ORDER BY send_time");
        int[] flags = {0, 0, 3, 4}; // times 100, 200, 250 (contact 2), 300
        for (int i = 0; i < 4; i++) assertEquals(flags[i], rows.get(i).getInt("flag"));
    }

    @Test
    public void eachTableTrimsToItsLimitOnceOverLimitPlusMargin() throws Exception {
        MateSettings.trimMargin = 2;
        MateSettings.batteryRecordLimit = 3;
        MateSettings.beamRecordLimit = 4;
        MateSettings.logRecordLimit = 5;
        MateSettings.messageRecordLimit = 6;
        BaseTable[] tables = {new BatteryRecord(), new BeamLogRecord(), new DataLogger(), new MateMessageDao()};
        String[][] columns = {BatteryRecord.columnNames, BeamLogRecord.columnNames, DataLogger.columnNames, MateMessageDao.columnNames};
        Runnable[] trims = {() -> BatteryRecord.trimOldRecords(ctx), () -> BeamLogRecord.trimOldRecords(ctx),
                () -> DataLogger.trimOldRecords(ctx), () -> MateMessageDao.trimOldRecords(ctx)};
        String[] time = {"record_time", "record_time", "record_time", "send_time"};
        for (int t = 0; t < 4; t++) {
            int limit = t + 3;
            for (int i = 1; i <= limit + 3; i++) {
                JSONObject row = new JSONObject(); // every column but id = i, so time orders the rows
                for (String c : columns[t]) if (!"id".equals(c)) row.put(c, i);
                assertTrue(BaseTable.insert(ctx, tables[t], row));
                trims[t].run();
                // Trimming waits until the count passes limit + margin. With limit 3 and margin 2,
                // counts run 1 to 5, and the sixth insert trims back to 3.
                assertEquals(time[t], i <= limit + 2 ? i : limit, BaseTable.getRowCount(ctx, tables[t]));
            }
            // Each table gets limit + 3 rows, ordered by time, and keeps only limit of them, so
            // the oldest row left always has time 4.
            assertEquals(time[t], 4, BaseTable.queryList(ctx, tables[t], "ORDER BY " + time[t]).get(0).getLong(time[t]));
        }
    }
}
