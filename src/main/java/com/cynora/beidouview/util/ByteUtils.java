/*
 * Stateless helpers that convert between bytes, hexadecimal text and big-endian integers, plus one
 * angle conversion.
 */
package com.cynora.beidouview.util;

/**
 * 工具类
 */
public class ByteUtils {
    public static byte hexCharToByte(char c) {
        // Returns the position of c in the uppercase digit string. That is why hexToBytes
        // uppercases its input before calling this.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }


    /**
     * Degrees, minutes, seconds and tenths of seconds to decimal degrees.
     */
    public static double dmsToDegrees(int[] dms)
    {
        double degrees = 0;
        if(dms == null)degrees = 0;
        else
            degrees = dms[0] + dms[1] / 60.0 + (dms[2] + dms[3] / 10.0)/ 3600.0;
        return degrees;
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param b
     *            字节数组
     * @return 16进制字符串
     */
    public static String bytesToHex(byte[] b) {
        String ret = null;
        StringBuilder sb = new StringBuilder("");
        if (b != null && b.length > 0) {
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255, for example -1 into ff. A
                // one-digit result gets a leading 0, so each byte is exactly two characters.
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            ret = sb.toString().toUpperCase();
        }
        // Null or empty input returns null rather than an empty string.
        return ret;
    }

    /**
     * 十六进制字符串转byte数组
     *
     * @param hex
     *            十六进制字符串
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hex) {
        byte[] ret = null;
        if (hex == null || hex.equals("")) {
            //参数非法
        } else {
            hex = hex.replaceAll(" ", "");
            hex = hex.toUpperCase();

            // Spaces are removed first. len rounds down, so an odd final character is dropped: ABC
            // yields the single byte 0xAB.
            int len = hex.length() / 2;
            char[] hs = hex.toCharArray();
            ret = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                int high = hexCharToByte(hs[pos]) << 4;
                int low = hexCharToByte(hs[pos + 1]);
                ret[i] = (byte) (high | low);
            }
        }
        return ret;
    }

    public static final int bytesToInt(byte[] data) {
        // Reads the first four bytes big-endian. For example, {0,0,1,2} gives 258.
        return ((data[0] << 24) + ((data[1] & 0xff) << 16)
        + ((data[2] & 0xff) << 8) + (data[3] & 0xff));
    }

    public static final int bytesToShort(byte[] data) {
        // Combines two masked bytes big-endian into 0 to 65535, returned as int. For example,
        // {0xFF,0xFE} gives 65534.
        return ((data[0] & 0xff) << 8) + (data[1] & 0xff);
    }
}
