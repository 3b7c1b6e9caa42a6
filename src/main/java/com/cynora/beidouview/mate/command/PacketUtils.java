/*
 * Frames text commands for the device as "$HEAD,...*", followed by two uppercase hex checksum
 * characters and CR LF. It also picks the encoding type for text messages and checks text against
 * a list of banned character codes. buildBd2Packet and buildPacket both build this frame and call
 * computeChecksum on every byte up to and including the "*".
 */
package com.cynora.beidouview.mate.command;

import android.util.Log;

import com.cynora.beidouview.config.MapResources;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PacketUtils {

    //判断中文字符
    public static int getEncodingType(String text) {
        int count = 0;
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
        while (m.find()) {
            // The pattern has no groups, so groupCount is 0 and each match adds exactly one; count
            // ends as the number of characters in U+4E00–U+9FA5.
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        if (count != 0) {//表示含有中文
            // "你好" has count 2, equal to its length, and falls through to return 0; "你好1" returns
            // 2.
            if (count != text.length()) {//表示 中文和字符或数字混合
                return 2;
            }
        } else {
            // The class also admits commas, so "1,2" and "12AF" return 1, while "hello" returns 2.
            regEx = "[0-9,A,B,C,D,E,F]*";
            p = Pattern.compile(regEx);
            m = p.matcher(text);
            if (m.matches()) {//表示是数字和ABCDEF 可用压缩BCD编码
                return 1;
            } else {//表示是字符，不可用压缩BCD编码
                return 2;
            }
        }
        return 0;

    }

    /**
     * Builds "<head>,<body>*" plus two checksum chars and CR LF, e.g. "$CCRMO,BSI,1,*"
     * followed by the checksum and 0x0d 0x0a.
     */
    public static byte[] buildBd2Packet(String head, String body) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(head + ",");
            sb.append(body);
            sb.append("*");
            Log.i("makeBD2SendPackage", "sb==" + sb.toString());
            // getBytes uses the platform default charset.
            byte[] array = sb.toString().getBytes();
            int len = array.length;
            // Four extra bytes: two checksum characters, then CR and LF.
            byte[] buffer = new byte[len + 4];
            System.arraycopy(array, 0, buffer, 0, len);
            //添加校验位
            byte[] checksum = computeChecksum(array);
            buffer[len] = checksum[0];
            buffer[len + 1] = checksum[1];
            buffer[len + 2] = 0x0d;
            buffer[len + 3] = 0x0a;
            return buffer;
        } catch (Exception e) {
            Log.d("CommandTools", "makeBD2SendPackage:" + e.toString());
            return null;
        }
    }

    public static byte[] buildPacket(String front, byte[] bytes) {
        Log.d(front, new String(bytes));
        // The front is encoded with the default charset; the caller has already encoded the body.
        byte[] frontBytes = front.getBytes();
        int frontLength = frontBytes.length;
        int bytesLength = bytes.length;
        // Five extra bytes: '*', two checksum characters, then CR and LF.
        byte[] buffer = new byte[frontLength + bytesLength + 5];

        System.arraycopy(frontBytes, 0, buffer, 0, frontLength);

        System.arraycopy(bytes, 0, buffer, frontLength, bytesLength);
        //拼接*号

        buffer[frontLength + bytesLength] = '*';

        int newLength = frontLength + bytesLength + 1;
        // The checksum runs over a copy holding only the front, the body and '*', so the unfilled
        // tail is left out.
        byte[] newBuffer = new byte[newLength];
        System.arraycopy(buffer, 0, newBuffer, 0, newLength);

        //求校验值
        byte[] checksum = computeChecksum(newBuffer);

        buffer[frontLength + bytesLength + 1] = checksum[0];
        buffer[frontLength + bytesLength + 2] = checksum[1];
        buffer[frontLength + bytesLength + 3] = 0x0d;
        buffer[frontLength + bytesLength + 4] = 0x0a;
        return buffer;
    }

    public static byte[] computeChecksum(byte[] source) {
        try {
            int packetSize = source.length;
            // Starts at index 1 and stops before the last byte, which leaves out the leading "$"
            // and the trailing "*". A source shorter than two bytes throws here, and null is
            // returned.
            byte bChecksum = source[1];

            //compute checksum
            for (int index = 2; index < packetSize - 1; index++) {
                bChecksum = (byte) (bChecksum ^ source[index]);
            }
            int sum1 = (byte) ((bChecksum & 0xF0) >> 4);
            int sum2 = (byte) (bChecksum & 0x0F);

            byte cs1 = 0;
            byte cs2 = 0;

            // Each nibble becomes an uppercase hex digit: 48 is '0' and 55 + 10 is 'A'. For
            // "$PJDEV,BAT*" the XOR of "PJDEV,BAT" is 0x36, giving "36".
            if (sum1 <= 9)
                cs1 += sum1 + 48;
            else
                cs1 += sum1 + 55;

            if (sum2 <= 9)
                cs2 += sum2 + 48;
            else
                cs2 += sum2 + 55;

            byte[] result = new byte[2];
            result[0] = cs1;
            result[1] = cs2;
            return result;
        } catch (Exception e) {
            Log.d("CommandTools", "getCrc:" + e.toString());
            return null;
        }

    }

    public static boolean isValidText(String src) {

        // Null, empty and whitespace-only text are rejected before trimming.
        if (src == null || src.trim().length() == 0) {
            return false;
        }

        src = src.trim();

        List<Integer> bannedCodes = new MapResources().getBannedCodes();

        char[] chars = src.toCharArray();
        for (char ch : chars) {
            // Each character's code is looked up in the list from MapResources, and a single match
            // rejects the whole text.
            if (bannedCodes.contains((int) ch)) {
                return false;
            }
        }
        return true;
    }

}
