package com.cynora.beidouview.mate.command;

import android.util.Log;

public class SetCommands {

    final private static String TAG = "SetCommands";

    public static byte[] buildWaaConfig(String icid, int T1, int T2) {
        return PacketUtils.buildBd2Packet("$PJCFG", "WAA," + icid + "," + T1 + "," + T2);
    }

    /**
     * Returns null when icid1 or message is null or GBK encoding fails; the message is sent as GBK
     * bytes.
     */
    public static byte[] buildSosConfig(String icid1, String icid2, int seconds, String message) {
        byte[] buff = null;
        if (icid1 != null && message != null) {
            byte[] content;
            try {
                content = message.getBytes("GBK");
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return buff;
            }
            // A null or empty second id leaves an empty field: "$PJCFG,SOS,<icid1>,,<seconds>,".
            if (icid2 == null || "".equals(icid2)) {
                buff = PacketUtils.buildPacket("$PJCFG,SOS," + icid1 + ",," + seconds + ",", content);
            } else {
                buff = PacketUtils.buildPacket("$PJCFG,SOS," + icid1 + "," + icid2 + "," + seconds + ",", content);
            }
        }
        return buff;
    }

    /**
     * Digits after 'h' are ocean then press; when both are false it still falls back to h11. These
     * strings carry no checksum.
     */
    public static byte[] buildSysConfig(boolean ocean, boolean press) {
        if (ocean && press) {
            return "$CFGSYS,h11\r\n".getBytes();
        } else if (ocean) {
            return "$CFGSYS,h10\r\n".getBytes();
        } else if (press) {
            return "$CFGSYS,h01\r\n".getBytes();
        }
        return "$CFGSYS,h11\r\n".getBytes();//默认h11
    }
}
