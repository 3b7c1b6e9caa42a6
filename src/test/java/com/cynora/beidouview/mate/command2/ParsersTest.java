/*
 * Feeds device lines to the command2 parsers and checks each returned Bundle, along with the side
 * effects. These are card, mode and system fields written into the static MateSettings, and
 * contacts and messages stored through ContactDao and MateMessageDao. receive builds a $BDTXR line
 * in both forms BdCommandParser takes, a string and a raw buffer. Because MateSettings is static,
 * resetMate clears it after every test so values do not carry into the next one.
 */
package com.cynora.beidouview.mate.command2;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.config.MateSettings.MateMode;
import com.cynora.beidouview.mate.table.*;
import com.cynora.beidouview.util.DateUtils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Device lines as MateBluetoothService hands them over: "$...*CS" without CR LF (CS is not checked). */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private static final Charset GBK = Charset.forName("GBK");
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void resetMate() {
        MateSettings.reset();
    }

    static void check(Bundle b, String action, Object... kv) {
        assertEquals(action, b.getString("data_type"));
        // kv alternates a key and its expected value, and the key doubles as the failure message.
        // Bundle.get is compared with equals, so the boxed type matters: 85f passes only for a
        // stored float and 12 only for a stored int.
        for (int i = 0; i < kv.length; i += 2) assertEquals((String) kv[i], kv[i + 1], b.get((String) kv[i]));
    }

    @Test
    public void cardInfoFillsMateSettings() {
        check(CardInfoParser.parseCardInfo("$BDICI,0166762,0,0166000,3,60,4,E,7*5A"), MateActions.CARD_INFO);
        // The fields come back in line order, except that cardSubUsers takes the last field, 7;
        // cardEncrypted is true for this line.
        assertEquals("0166762 0 0166000 3 60 4 7 true", MateSettings.cardNumber + " " + MateSettings.cardSerial + " "
                + MateSettings.cardBroadcastId + " " + MateSettings.cardUserType + " " + MateSettings.cardFrequency + " "
                + MateSettings.cardLevel + " " + MateSettings.cardSubUsers + " " + MateSettings.cardEncrypted);
    }

    @Test
    public void commandResponseWithAndWithoutSendPrompt() {
        check(CommandResponseParser.parseCommandResponse("$BDFKI,TXA,Y,N,1,9*5B"), MateActions.STATUS,
                "cmd", "TXA", "ok", true, "wrongFrequency", false, "sendPrompt", 1, "overtime", 9);
        // With only four fields after the tag, the last one, 5, becomes overtime and sendPrompt is
        // left out, so the parser decides by field count.
        Bundle b = CommandResponseParser.parseCommandResponse("$BDFKI,MOD,N,Y,5*4C");
        check(b, MateActions.STATUS, "ok", false, "wrongFrequency", true, "overtime", 5);
        assertFalse(b.containsKey("sendPrompt"));
    }

    @Test
    public void smsCacheAndBatteryStatus() {
        check(StatusParser.parseStatus("$PJDEV,SMS,12,3*6A"), MateActions.SMS_CACHE, "total", 12, "unread", 3);
        check(StatusParser.parseStatus("$PJDEV,SMS,DEL,OK*1F"), MateActions.SMS_CACHE_DELETE, "ok", true);
        String[][] bat = {{"CHG", "charging"}, {"NHG", "not_charging"}, {"ALM", "low_battery"}, {"OFF", "battery_off"}};
        for (String[] c : bat) {
            check(StatusParser.parseStatus("$PJDEV,BAT," + c[0] + ",85*00"), MateActions.BATTERY_CONFIG, "status", c[1], "value", 85f);
        }
        // An empty status code gives null, as does the unknown subcommand below.
        assertNull(StatusParser.parseStatus("$PJDEV,BAT,,85*00"));
        assertNull(StatusParser.parseStatus("$PJDEV,XYZ,1*00"));
    }

    @Test
    public void beamPowersAndDefaults() {
        check(BeamResponseParser.parseBeamResponse("$BDBSI,3,5,0,1,2,3,4,4,3,2,1,4*55"), MateActions.RDSS_STATUS,
                "responseBeamId", 3, "timeLagId", 5, "beam1", 0, "beam2", 1, "beam3", 2, "beam4", 3, "beam5", 4,
                "beam6", 4, "beam7", 3, "beam8", 2, "beam9", 1, "beam10", 4);
        // Empty fields fall back to 1 for the response-beam and time-lag ids and to 0 for each
        // beam power.
        check(BeamResponseParser.parseBeamResponse("$BDBSI,,,,,,,,,,,,*00"), MateActions.RDSS_STATUS,
                "responseBeamId", 1, "timeLagId", 1, "beam1", 0, "beam10", 0);
    }

    @Test
    public void configRepliesSetModeAndEchoSettings() {
        String[][] modes = {{"WAA", MateMode.MODE_LOCATING}, {"SOS", MateMode.MODE_SOS}, {"NON", MateMode.MODE_IDLE}};
        for (String[] m : modes) {
            // Starting from a mode that none of these replies sets proves that each parse writes
            // MateSettings.mode itself.
            MateSettings.mode = MateMode.MODE_EXCEPTION;
            check(ConfigParser.parseConfig("$PJCFG,MOD," + m[0] + "*00"), MateActions.MODE_TYPE);
            assertEquals(m[0], m[1], MateSettings.mode);
        }
        check(ConfigParser.parseConfig("$PJCFG,WAA,0166762,2,60*00"), MateActions.LOCATION_CONFIG,
                "card", "0166762", "positions", 2, "interval", 60);
        check(ConfigParser.parseConfig("$PJCFG,SOS,0166762,139,30,救命*00"), MateActions.SOS_CONFIG,
                "card", "0166762", "phone", "139", "interval", 30, "message", "救命");
        check(ConfigParser.parseConfig("$PJCFG,SYS,1,BD-M1,HW2,FW3.1*00"), MateActions.SYSTEM_INFO);
        assertEquals("BD-M1 HW2 FW3.1", MateSettings.systemProduct + " " + MateSettings.systemHardware + " " + MateSettings.systemFirmware);
        assertNull(ConfigParser.parseConfig("$PJCFG,XYZ,1*00"));
    }

    /** An incoming $BDTXR line with its 512-byte read buffer. */
    private Bundle receive(String body) {
        // The string form drops the CR LF, while the raw bytes keep it and are zero-padded to 512;
        // both are built from the same GBK bytes.
        byte[] raw = ("$" + body + "*00\r\n").getBytes(GBK);
        return BdCommandParser.parseCommand(ctx, new String(raw, 0, raw.length - 2, GBK), Arrays.copyOf(raw, 512));
    }

    private List<JSONObject> messagesOf(JSONObject contact) throws Exception {
        return BaseTable.queryList(ctx, new MateMessageDao(), "WHERE contact=" + contact.getInt("id") + " ORDER BY id");
    }

    @Test
    public void textMessagesAreStoredUnderTheSendingDevice() throws Exception {
        check(receive("BDTXR,1,0166762,0,1230,你好北斗"), MateActions.SMS);
        // T=2: hex of 0xA4 + GBK bytes; the first two hex digits are dropped.
        assertNotNull(receive("BDTXR,2,0166762,2,1231,A46869C4E3"));
        // Both lines come from the same card, so they share one device contact.
        assertEquals(1, ContactDao.queryDevices(ctx).size());
        List<JSONObject> m = messagesOf(ContactDao.queryBeidouDevice(ctx, "0166762"));
        assertEquals(2, m.size());
        assertEquals("你好北斗 false 3", m.get(0).get("message") + " " + m.get(0).get("is_urgent") + " " + m.get(0).get("flag"));
        assertEquals("hi你 true", m.get(1).get("message") + " " + m.get(1).get("is_urgent"));
    }

    @Test
    public void sosReportIsStoredUnderThePhoneContact() throws Exception {
        // F2, card flag 1 + 12-digit phone, lon 8, lat 7, height 5, solution 1, hhmmss, hex GBK text, 2 tail chars.
        assertNotNull(receive("BDTXR,2,0166762,1,1230,F21013912345678116345673991234000501123000C4E3BAC300"));
        // An SOS report is filed under a phone contact, keyed by the sending card and the 12-digit
        // phone from its payload, not under the device contact.
        JSONObject m = messagesOf(ContactDao.queryPhone(ctx, "0166762", "013912345678")).get(0);
        assertEquals("经度:116.34567,纬度:39.91234,高程:50米,救援内容:你好 4 1",
                m.get("message") + " " + m.get("flag") + " " + m.get("location_type"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The payload carries only a time of day, so the stored date is today's, read in GMT+8.
        assertEquals(DateUtils.getToday() + " 12:30:00", f.format(m.getLong("send_time")));
    }

    @Test
    public void f1PositionReportReadsItsNoonTimeAndAnEasternLongitudeOf128OrMore() throws Exception {
        // F1, time 24-12-16 12:30:00, 01 record, own id 0001; record: 'E' 130°16'30.5", 'N' 46°30'0.0",
        // speed 50 (5.0 m/s), course 90, distance 00.
        assertNotNull(receive("BDTXR,1,0166762,1,1230,F1180C100C1E00010001" + "4582101E05" + "4E2E1E0000" + "325A00"));
        JSONObject m = messagesOf(ContactDao.queryBeidouDevice(ctx, "0166762")).get(0);
        // Flag 5 marks a position report; the other tests here store 3 for a text message and 4
        // for an SOS report.
        assertEquals("位置报告:\r\n经度:130.275138°\r\n纬度:46.5°\r\n速度:5.0米/秒\r\n 5", m.get("message") + " " + m.get("flag"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Unlike the SOS report, this report carries its own date, so send_time does not depend on
        // today.
        assertEquals("2024-12-16 12:30:00", f.format(m.getLong("send_time")));
    }

    @Test
    public void emptyOrUnterminatedContentStoresNothing() {
        assertNull(receive("BDTXR,1,0166762,0,1230,"));
        byte[] noStar = "$BDTXR,1,0166762,0,1230,hi".getBytes(GBK);
        // Without a '*' the line is refused even though its text field is not empty.
        assertNull(BdCommandParser.parseCommand(ctx, new String(noStar, GBK), noStar));
        // queryDevices gives null, not an empty list, when no device contact has been stored.
        assertNull(ContactDao.queryDevices(ctx));
    }
}
