/*
 * Points HttpRequest at a MockWebServer on a free local port by changing Settings.serverHost, then
 * puts the original host back after each test. Each test queues one response, runs a request in a
 * given mode, and checks how the body becomes a typed result, a failure value or an outgoing URL.
 * Settings.deviceID is cleared afterwards because the login test sets it.
 */
package com.cynora.beidouview.api;

import static org.junit.Assert.*;

import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.*;

import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The host is read when the test instance is created, before start changes it, so stop can
     * restore it.
     */
    private final String host = Settings.serverHost;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; serverHost must be set after start because
        // the port is known only then.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Settings.serverHost = "127.0.0.1:" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        Settings.serverHost = host;
        Settings.deviceID = null;
    }

    private HttpRequest run(int mode, MockResponse answer, Map<String, String> params) {
        server.enqueue(answer);
        HttpRequest r = new HttpRequest();
        r.setUrl("http://" + Settings.serverHost + "/appweb/ws/x");
        // With no params set the request URL has no query, so tests can compare the exact path.
        if (params != null) r.setParams(params);
        r.setMode(mode);
        // run completes the request before it returns, so the result and the recorded request can
        // be read right away.
        r.run();
        return r;
    }

    private Object ok(int mode, String body) {
        HttpRequest r = run(mode, new MockResponse().setBody(body), null);
        assertTrue(r.isSuccess());
        return r.getResult();
    }

    @Test
    public void bodyIsReadByModeAndFailuresGiveFailureValues() throws Exception {
        assertEquals(42, ok(HttpRequest.MODE_INT, "42"));
        assertEquals(true, ok(HttpRequest.MODE_JSONBOOL, "true"));
        assertEquals("hello", ok(HttpRequest.MODE_STRING, "hello"));
        assertEquals(4.5, ok(HttpRequest.MODE_DOUBLE, "4.5"));
        assertEquals(2, ((JSONArray) ok(HttpRequest.MODE_JSONARRAY, "[1,2]")).length());
        assertEquals(1, ((JSONObject) ok(HttpRequest.MODE_JSONOBJECT, "{\"a\":1}")).getInt("a"));

        // A body that does not parse still counts as success, but yields the mode's failure value:
        // -999999 for numbers, false for booleans, null for JSON.
        assertEquals(-999999, ok(HttpRequest.MODE_INT, "x"));
        assertEquals(-999999.0, ok(HttpRequest.MODE_DOUBLE, "x"));
        assertEquals(false, ok(HttpRequest.MODE_JSONBOOL, "yes"));
        assertNull(ok(HttpRequest.MODE_JSONOBJECT, "not json"));
        assertNull(ok(HttpRequest.MODE_JSONARRAY, ""));
        // A 500 status fails even though its body would parse.
        assertFalse(run(HttpRequest.MODE_INT, new MockResponse().setResponseCode(500).setBody("7"), null).isSuccess());
        // If the connection drops before any response, the request fails and gives the same
        // failure value as a bad body.
        HttpRequest r = run(HttpRequest.MODE_INT, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), null);
        assertFalse(r.isSuccess());
        assertEquals(-999999, r.getResult());
    }

    @Test
    public void paramsAreEncodedAndNullsDropped() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("u", "张 三&x");
        params.put("ci", null);
        run(HttpRequest.MODE_STRING, new MockResponse().setBody("ok"), params);
        // UTF-8 bytes are percent-encoded, the space becomes "+" and "&" becomes %26, so the value
        // cannot split into a second parameter; the null "ci" is left out entirely.
        assertEquals("/appweb/ws/x?u=%E5%BC%A0+%E4%B8%89%26x", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void loginRequestCarriesTheAccountParams() throws Exception {
        Settings.deviceID = "dev1";
        String token = SecurityUtils.encrypt("secret");
        server.enqueue(new MockResponse().setBody("true"));
        assertEquals(true, RequestBuilder.buildLoginRequest(new HttpRequest(), "alice", token, "Login").getResult());
        HttpUrl url = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        // The path and five query values are joined into one string, so a single assertion shows
        // them all: ct, device id, user name and operation.
        assertEquals("/appweb/ws/u/li A dev1 alice Login", url.encodedPath() + " " + url.queryParameter("ct") + " "
                + url.queryParameter("ci") + " " + url.queryParameter("u") + " " + url.queryParameter("op"));
        // Login sends the stored token encrypted once more.
        assertEquals("secret", SecurityUtilsTest.decrypt(SecurityUtilsTest.decrypt(url.queryParameter("ap"))));
    }
}
