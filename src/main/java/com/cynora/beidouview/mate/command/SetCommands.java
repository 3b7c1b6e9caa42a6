package com.cynora.beidouview.mate.command;

import android.util.Log;

public class SetCommands {

    final private static String TAG = "SetCommands";

    public static byte[] buildWaaConfig(String icid, int number, int interval) {
        return PacketUtils.buildBd2Packet("$PJCFG", "WAA," + icid + "," + number + "," + interval);
    }

    /**
     * Returns null when icid or message is null or GBK encoding fails; the message is sent as GBK
     * bytes.
     */
    public static byte[] buildSosConfig(String icid, String phone, int seconds, String message) {
        byte[] buff = null;
        if (icid != null && message != null) {
            byte[] content;
            try {
                content = message.getBytes("GBK");
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return buff;
            }
            // A null or empty phone leaves an empty field: "$PJCFG,SOS,<icid>,,<seconds>,".
            if (phone == null || "".equals(phone)) {
                buff = PacketUtils.buildPacket("$PJCFG,SOS," + icid + ",," + seconds + ",", content);
            } else {
                buff = PacketUtils.buildPacket("$PJCFG,SOS," + icid + "," + phone + "," + seconds + ",", content);
            }
        }
        return buff;
    }

    /**
     * Digits after 'h' are BeiDou then GPS; when both are false it still falls back to h11. These
     * strings carry no checksum.
     */
    public static byte[] buildSysConfig(boolean beidou, boolean gps) {
        if (beidou && gps) {
            return "$CFGSYS,h11\r\n".getBytes();
        } else if (beidou) {
            return "$CFGSYS,h10\r\n".getBytes();
        } else if (gps) {
            return "$CFGSYS,h01\r\n".getBytes();
        }
        return "$CFGSYS,h11\r\n".getBytes();//默认h11
    }
}
