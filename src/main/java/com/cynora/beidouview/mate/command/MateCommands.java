/*
 * Static builders for commands sent to the companion device as byte arrays. Most go through
 * PacketUtils.buildBd2Packet, which appends "*", a two-character checksum and CR LF. The text
 * message uses PacketUtils.buildPacket so its body can be raw GBK bytes. Invalid input or an
 * encoding failure returns null, which callers must check.
 */
package com.cynora.beidouview.mate.command;

import android.util.Log;

import com.cynora.beidouview.util.ByteUtils;

public class MateCommands {


    /**
     * $CCRMO,BSI,1,*cs<CR><LF>
     */
    public static byte[] buildBsiCommand() {
        return PacketUtils.buildBd2Packet("$CCRMO", "BSI,1,");
    }


    public static byte[] buildSmsRedCommand(int index) {
        // A negative index produces no packet, and null is returned.
        if (index >= 0) {
            return PacketUtils.buildBd2Packet("$PJDEV", "SMS,RED," + index);
        }
        return null;
    }

    public static byte[] buildModCommand(String mode) {
        // mode is inserted unchanged; "WAA" gives "$PJCFG,MOD,WAA*" followed by the checksum and
        // CR LF.
        return PacketUtils.buildBd2Packet("$PJCFG", "MOD," + mode);
    }

    //封装短文信息：$CCTXA,<ID>,A,N,X,<CR><LF>
    //参数说明:
    //ID ：接收方的北斗卡号,6位或7位；
    //N ：通讯文电内容编码格式，0：代表 GBK 编码格式，1：代表原始 BCD 编码格式；2：代表 UCS-2/Unicode 编码格式；
    public static byte[] buildTxaCommand(String number, boolean isUrgent, String message) {
        try {
            if (number == null || number.isEmpty() || message == null || message.isEmpty()) {
                Log.d("sendMessage", "Wrong parameters");
                return null;
            } else {
                //处理卡号
                if (number.length() == 6) {
                    // Six-digit card numbers get a leading zero so the field is always seven
                    // digits.
                    number = "0" + number;
                }
                byte[] bytes;

                // 0 for text that is all Chinese, 1 for text made only of digits, A–F and commas,
                // and 2 for anything else.
                int type = PacketUtils.getEncodingType(message);
                // Header becomes "$CCTXA,<number>,<0|1>,<type>," with 0 for urgent and 1
                // otherwise.
                String front = "$CCTXA," + number + ",";
                if (isUrgent) {
                    front += "0";
                } else {
                    front += "1";
                }
                if (type == 2) {
                    // For type 2, the byte 164 is put before the GBK bytes and the result is sent
                    // as hex text, so "hi" (3 bytes after the prefix) becomes 6 characters.
                    byte[] gbk = message.getBytes("GBK");
                    byte[] inc = new byte[gbk.length + 1];
                    inc[0] = (byte) 164;
                    System.arraycopy(gbk, 0, inc, 1, gbk.length);
                    String hex = ByteUtils.bytesToHex(inc);
                    bytes = hex.getBytes("GBK");
                } else {
                    // Types 0 and 1 send the GBK bytes unchanged; number "123456", not urgent,
                    // message "12AB" gives "$CCTXA,0123456,1,1,12AB*" followed by the checksum and
                    // CR LF.
                    bytes = message.getBytes("GBK");
                }
                front += "," + type + ",";
                return PacketUtils.buildPacket(front, bytes);
            }
        } catch (Exception e) {
            // Any exception, such as an unsupported charset, is logged and null is returned.
            Log.d("sendMessage", e.toString());
        }
        return null;
    }


    /**
     * $PJCFG,MOD,WAA*cs<CR><LF>
     */
    public static byte[] buildWaaCommand() {
        return buildModCommand("WAA");
    }

    /**
     * $PJCFG,MOD,NON*cs<CR><LF>
     */
    public static byte[] buildNonCommand() {
        return buildModCommand("NON");
    }

    public static byte[] buildSosCommand() {
        // Gives "$PJCFG,MOD,SOS*" followed by the checksum and CR LF.
        return buildModCommand("SOS");
    }

    /**
     * 保存系统设置
     */
    public static byte[] buildSaveCommand() {
        // Sent as plain bytes like SetCommands.buildSysConfig: no '*' or checksum, but ended by CR LF.
        return "$CFGSAVE,\r\n".getBytes();
    }

    public static byte[] buildSmsDelCommand() {
        // Gives "$PJDEV,SMS,DEL*" followed by the checksum and CR LF.
        return PacketUtils.buildBd2Packet("$PJDEV", "SMS,DEL");
    }
}
