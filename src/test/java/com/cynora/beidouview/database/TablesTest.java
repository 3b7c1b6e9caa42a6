/*
 * Tests the local database tables through BaseTable's static helpers and the table classes' own
 * save, trim and login methods, on a Robolectric application context. Several tests change static
 * Settings fields (the local location row limit and the login state), so an @After hook sets them
 * back before the next test runs. queryOne takes a bare condition, while queryList and deleteWhere
 * take a clause that begins with WHERE or ORDER BY, or an empty string.
 */
package com.cynora.beidouview.database;

import static org.junit.Assert.*;

import android.content.Context;

import com.cynora.beidouview.config.Settings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Settings fields are static and outlive a test, so the limit and the login state changed
     * below are set back here after each test.
     */
    @After
    public void restoreSettings() {
        Settings.localLocationMax = 100000;
        Settings.loginUserName = Settings.loginUserPassword = null;
        Settings.loginOK = false;
    }

    @Test
    public void rowsAreTypedReplacedByKeyAndDeleted() throws Exception {
        TerminalTable table = new TerminalTable();
        JSONObject noKey = new JSONObject().put("last_x", 1.0);
        // Of the three rows, noKey has no register_number, so only T1 and T2 may be stored. The
        // string values of T1 are converted to the column types.
        BaseTable.insertList(ctx, table, Arrays.asList(
                new JSONObject().put("register_number", "T1").put("last_x", "116.5").put("last_direction", "abc"),
                noKey, new JSONObject().put("register_number", "T2")));
        // A count of 2 shows that the row without a key was dropped and not stored with an empty
        // key.
        assertEquals(2, BaseTable.getRowCount(ctx, table));
        JSONObject row = BaseTable.queryOne(ctx, table, "register_number='T1'");
        assertEquals(116.5, row.getDouble("last_x"), 0);
        // A value that cannot be parsed as a number is stored as -999999 rather than failing the
        // insert.
        assertEquals(-999999, row.getInt("last_direction"));

        // Inserting T1 again replaces the row with that key: the count stays at 2 and the new
        // last_message is read back.
        assertTrue(BaseTable.insert(ctx, table, new JSONObject().put("register_number", "T1").put("last_message", "new")));
        assertEquals(2, BaseTable.getRowCount(ctx, table));
        assertEquals("new", BaseTable.queryOne(ctx, table, "register_number='T1'").getString("last_message"));
        // A query that matches nothing gives null, not an empty list.
        assertNull(BaseTable.queryList(ctx, table, "WHERE register_number='T9'"));
        BaseTable.deleteWhere(ctx, "terminal", "WHERE register_number='T2'");
        // An empty clause lists every row, and only T1 is left after T2 was deleted.
        assertEquals("T1", BaseTable.queryList(ctx, table, "").get(0).getString("register_number"));
    }

    @Test
    public void attributesSaveReadAndLogin() {
        AppAttributeTable.saveString(ctx, "TrackTimeType", "Last");
        // A second save under the same key overwrites the first value.
        AppAttributeTable.saveString(ctx, "TrackTimeType", "After");
        assertEquals("After", AppAttributeTable.getString(ctx, "TrackTimeType"));
        // A missing key reads back as -999999.
        assertEquals(-999999, AppAttributeTable.getLong(ctx, "Missing"));
        AppAttributeTable.saveLogin(ctx, "alice", "TOKEN");
        assertTrue(Settings.loginOK);
        assertEquals("TOKEN", AppAttributeTable.getString(ctx, "LoginUserPassword"));
        // clearLogin resets the flag and the password in Settings and in the table but keeps the
        // user name. LoginOK is stored as "0", and the password reads back as null, which the
        // concatenation turns into "null".
        AppAttributeTable.clearLogin(ctx);
        assertFalse(Settings.loginOK || Settings.loginUserPassword != null);
        assertEquals("0 alice null", AppAttributeTable.getString(ctx, "LoginOK") + " "
                + AppAttributeTable.getString(ctx, "LoginUserName") + " " + AppAttributeTable.getString(ctx, "LoginUserPassword"));
    }

    /**
     * Builds one GPS location row whose only varying parts are its record_time and x.
     */
    private static JSONObject fix(long time, double x) throws Exception {
        return new JSONObject().put("x", x).put("y", 32.05).put("record_time", time).put("coordinate", "gps");
    }

    @Test
    public void localLocationsKeepTheNewestMaxRows() throws Exception {
        LocalLocationTable table = new LocalLocationTable();
        // Seven rows with record_time 1 to 7.
        for (int i = 1; i <= 7; i++) BaseTable.insert(ctx, table, fix(i, 118));
        Settings.localLocationMax = 5;
        LocalLocationTable.trimOldRecords(ctx);
        // The second trim must not remove more rows. It keeps the newest 5 (times 3 to 7), so time
        // 3 is the oldest left.
        LocalLocationTable.trimOldRecords(ctx);
        assertEquals(5, BaseTable.getRowCount(ctx, table));
        assertEquals(3, BaseTable.queryList(ctx, table, "ORDER BY record_time").get(0).getLong("record_time"));
    }

    private static JSONObject message(int id, String terminal, long time) throws Exception {
        return new JSONObject().put("id", id).put("from_terminal", true).put("terminal", terminal)
                .put("message", "m" + id).put("is_urgent", false).put("is_success", true).put("record_time", time);
    }

    @Test
    public void savedMessagesKeepTheNewestMaxRowsOfAllTerminals() throws Exception {
        // Rows are saved per terminal, but the limit of 4 counts all terminals together: T1 brings
        // 3 rows and T2 brings 2, 5 in all.
        BDMessageTable.saveMessages(ctx, "T1", Arrays.asList(message(1, "T1", 1), message(2, "T1", 2), message(3, "T1", 3)), 4);
        BDMessageTable.saveMessages(ctx, "T2", Arrays.asList(message(4, "T2", 4), message(5, "T2", 5)), 4);
        List<JSONObject> kept = BaseTable.queryList(ctx, new BDMessageTable(), "ORDER BY record_time");
        assertEquals(4, kept.size());
        // The oldest row (id 1, time 1) is dropped, so the newest four are ids 2 to 5 and id 2
        // comes first by record_time.
        assertEquals(2, kept.get(0).getInt("id"));
    }
}
