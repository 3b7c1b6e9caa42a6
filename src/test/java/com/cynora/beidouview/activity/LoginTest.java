package com.cynora.beidouview.activity;

import android.app.Activity;

import com.cynora.beidouview.Runs;
import com.cynora.beidouview.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void typedLoginOpensMainScreen() throws Exception {
        Activity login = Runs.login("admin", "admin123");
        Runs.next(login, MainActivity.class);
        assertEquals("admin", Settings.loginUserName);
    }
}
