package com.cynora.beidouview.api;

import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.SecurityUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The api layer against the server stand-in: the request forms and the response modes the screens read. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Before
    public void pointAtStandIn() throws Exception {
        AppStart.server();
        Settings.loginUserName = "zhangsan";
        Settings.loginUserPassword = SecurityUtils.encrypt("zs123456");
    }

    @Test
    public void loginSendsTheTokenWrappedAndOtherCallsTheTokenItself() {
        HttpRequest login = RequestBuilder.buildLoginRequest(new HttpRequest(), "zhangsan", Settings.loginUserPassword, "ApiTest");
        assertTrue(login.isSuccess());
        assertEquals(true, login.getResult());
        HttpRequest wrong = RequestBuilder.buildLoginRequest(new HttpRequest(), "zhangsan", SecurityUtils.encrypt("nope"), "ApiTest");
        assertTrue(wrong.isSuccess());
        assertEquals(false, wrong.getResult());

        assertEquals(4.0, AccountApi.getLatestVersion(new HttpRequest(), "ApiTest").getResult());
        String terminals = (String) MonitorApi.getMonitor(new HttpRequest(), "ApiTest").getResult();
        assertTrue(terminals, terminals.contains("BD10000"));
    }

    @Test
    public void writesChangeWhatLaterCallsReturn() throws Exception {
        String text = "api-" + System.nanoTime();
        assertEquals(0, MessageApi.markMessage(new HttpRequest(), "BD100001", false, text, "ApiTest").getResult());
        JSONArray messages = (JSONArray) MessageApi.sendMessage(new HttpRequest(), "BD100001", 10, 0, "ApiTest").getResult();
        assertTrue(messages.getJSONObject(0).getString("message").endsWith(text));

        String fence = "api-fence-" + System.nanoTime();
        assertEquals(true, FenceApi.saveFence(new HttpRequest(), fence, "出围栏报警", 118.79, 32.05, 300, false, "ApiTest").getResult());
        assertTrue((Integer) FenceApi.addFenceSubscription(new HttpRequest(), "BD100001", fence, "ApiTest").getResult() > 0);
        JSONArray assigned = (JSONArray) FenceApi.getFences(new HttpRequest(), fence, "ApiTest").getResult();
        assertEquals(1, assigned.length());
        assertEquals("BD100001", assigned.getJSONObject(0).getString("terminal_name"));
        assertEquals(true, FenceApi.deleteFence(new HttpRequest(), fence, "ApiTest").getResult());
        assertFalse(FenceApi.getUserFences(new HttpRequest(), "ApiTest").getResult().toString().contains(fence));
    }
}
