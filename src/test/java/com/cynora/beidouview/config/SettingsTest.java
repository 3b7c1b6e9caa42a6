/*
 * Saves values through AppAttributeTable and checks what Settings.loadSettings makes of them.
 * Readable values are copied into the static fields, while unreadable or out-of-range values fall
 * back to defaults. The restore method resets the statics this test checks, because they outlive
 * the test.
 */
package com.cynora.beidouview.config;

import static org.junit.Assert.*;

import android.content.Context;

import com.cynora.beidouview.database.AppAttributeTable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        // Only the fields asserted on are reset; loadSettings also sets others that keep their
        // loaded values.
        Settings.loginOK = false;
        Settings.loginUserName = null;
        Settings.lastLocalLocationX = 9999;
        Settings.selectedTerminalNames = null;
        Settings.connectTimeout = 5;
    }

    @Test
    public void savedValuesComeBackAndBadOnesFallBackToDefaults() {
        AppAttributeTable.saveBoolean(ctx, "LoginOK", true);
        AppAttributeTable.saveString(ctx, "LoginUserName", "alice");
        AppAttributeTable.saveString(ctx, "LastLocalLocationX", "118.5");
        // The saved list is comma-separated, and it loads as a list in the same order.
        AppAttributeTable.saveString(ctx, "SelectedTerminalNames", "T1,T2");
        AppAttributeTable.saveString(ctx, "LocalLocationMax", "lots");
        AppAttributeTable.saveString(ctx, "SettingConnectTimeout", "0");
        AppAttributeTable.saveString(ctx, "SettingCityX", "east");
        AppAttributeTable.saveInt(ctx, "MessagesPageSize", 500);
        AppAttributeTable.saveInt(ctx, "TrackMax", 0);
        Settings.loadSettings(ctx);
        assertTrue(Settings.loginOK);
        assertEquals("alice", Settings.loginUserName);
        assertEquals(118.5, Settings.lastLocalLocationX, 0);
        assertEquals("[T1, T2]", String.valueOf(Settings.selectedTerminalNames));
        // "lots" cannot be read as a number, so the default 100000 is used.
        assertEquals(100000, Settings.localLocationMax);
        // A timeout of 0 is not accepted and loads as 10.
        assertEquals(10, Settings.connectTimeout);
        assertEquals(118.77807440803, Settings.defaultCityX, 0);
        // A page size of 500 falls back to 50, and a TrackMax of 0 falls back to 100.
        assertEquals(50, Settings.messagesPageSize);
        assertEquals(100, Settings.trackMax);
        // The corrected TrackMax is also written back, so the next load reads 100 directly.
        assertEquals(100, AppAttributeTable.getLong(ctx, "TrackMax"));
    }
}
