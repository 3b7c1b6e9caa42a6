/*
 * Checks the framed byte commands built by SystemCommands, MateCommands and SetCommands, and
 * PacketUtils' three-way text classification. framed rebuilds each expected frame, and s decodes a
 * builder's bytes as GBK, so each frame is compared as a string.
 */
package com.cynora.beidouview.mate.command;

import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketUtilsTest {
    private static final Charset GBK = Charset.forName("GBK");

    /** "$" + body + "*" + XOR of the body's GBK bytes as two uppercase hex digits + CR LF. */
    static String framed(String body) {
        int cs = 0;
        // Java bytes are signed, so the XOR can come out negative; masking with 0xFF turns a total
        // of -1 into 255, which prints as FF.
        for (byte b : body.getBytes(GBK)) cs ^= b;
        return "$" + body + String.format("*%02X\r\n", cs & 0xFF);
    }

    static String s(byte[] b) {
        // A null result stays null, so assertNull can check a builder that refuses its input.
        return b == null ? null : new String(b, GBK);
    }

    @Test
    public void deviceCommandsAreFramedWithXorChecksum() {
        assertEquals("$CCICA,0,0*4B\r\n", s(SystemCommands.buildDefaultIcaCommand()));
        Object[][] cases = {{"CCRMO,BSI,1,", MateCommands.buildBsiCommand()}, {"PJDEV,SMS,RED,3", MateCommands.buildSmsRedCommand(3)},
                {"PJCFG,SOS,0166762,139,60,救命", SetCommands.buildSosConfig("0166762", "139", 60, "救命")},
                {"PJCFG,SOS,0166762,,60,SOS", SetCommands.buildSosConfig("0166762", "", 60, "SOS")}};
        // Each case pairs an unframed body with a builder's bytes; the second SOS case shows an
        // empty phone leaves an empty field between the commas.
        for (Object[] c : cases) assertEquals(framed((String) c[0]), s((byte[]) c[1]));
        assertNull(MateCommands.buildSmsRedCommand(-1));
        // Locating mode and save carry no checksum.
        assertEquals("$CFGSYS,h10\r\n", s(SetCommands.buildSysConfig(true, false)));
        assertEquals("$CFGSYS,h01\r\n", s(SetCommands.buildSysConfig(false, true)));
        // With both arguments false, both digits are 1. The cases above show that a true first
        // argument zeroes the second digit, and a true second argument zeroes the first.
        assertEquals("$CFGSYS,h11\r\n", s(SetCommands.buildSysConfig(false, false)));
        assertEquals("$CFGSAVE,\r\n", s(MateCommands.buildSaveCommand()));
    }

    @Test
    public void encodingTypeHasThreeOutcomes() {
        assertEquals(0, PacketUtils.getEncodingType("你好北斗"));
        assertEquals(1, PacketUtils.getEncodingType("0123456789ABCDEF,"));
        // GBK-only text gives 0, digits with uppercase hex letters and a comma give 1, and a mix
        // of the two gives 2.
        assertEquals(2, PacketUtils.getEncodingType("你好1"));
    }

    @Test
    public void txaPayloadFollowsEncodingType() {
        // 6-digit card padded to 7; urgent ("voluntary") is 0, normal 1; type 2 is hex of 0xA4 + GBK.
        assertEquals(framed("CCTXA,0123456,1,0,你好"), s(MateCommands.buildTxaCommand("123456", false, "你好")));
        assertEquals(framed("CCTXA,0166762,0,1,12AB"), s(MateCommands.buildTxaCommand("0166762", true, "12AB")));
        assertEquals(framed("CCTXA,0166762,1,2,A46869C4E3"), s(MateCommands.buildTxaCommand("0166762", false, "hi你")));
        assertNull(MateCommands.buildTxaCommand("0166762", false, ""));
        assertNull(MateCommands.buildTxaCommand(null, false, "hi"));
    }
}
