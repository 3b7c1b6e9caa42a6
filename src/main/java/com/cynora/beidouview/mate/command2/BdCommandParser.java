/*
 * Turns a received Beidou text-message sentence into a stored chat message. parseCommand splits
 * the comma-separated sentence and gets the message text from decodeMessage. Text that starts with
 * F2, A0, F3 or F1 goes to the matching report parser, whose JSON result can replace the message's
 * flag, time, text and location type, and can name a phone number for the sender. The sender is
 * then resolved to a contact row through ContactDao, creating the row when a lookup finds nothing,
 * and the message is saved with MateMessageDao. Each method catches its own exceptions, logs them
 * and returns null instead of throwing.
 */
package com.cynora.beidouview.mate.command2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.table.ContactDao;
import com.cynora.beidouview.mate.table.MateMessageDao;
import com.cynora.beidouview.util.ByteUtils;
import com.cynora.beidouview.util.DateUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * 北斗用户机指令解析器
 */
public class BdCommandParser {

    /**
     * Returns a Bundle whose data_type is the SMS action only after a message was saved. It
     * returns null when the decoded text is null or empty, when no contact row exists even after
     * saving one, or when any step throws. Field 2 of the sentence is the sender and field 1 the
     * urgency, so a sentence with fewer than three fields ends in the catch block.
     */
    public static Bundle parseCommand(Context context, String cmd, byte[] rxMsg) {
        Bundle bundle = null;
        try {
            String[] params = cmd.split(",");
            String sender = params[2];
            String content = decodeMessage(rxMsg, params);
            if (sender != null && content != null && !"".equals(content)) {
                JSONObject message = new JSONObject();
                // Only the value 2 marks the message urgent and any other number gives false; a
                // non-numeric field throws and drops the whole message.
                message.put("is_urgent", Integer.valueOf(params[1]) == 2);
                // Defaults for a plain text message; a report parser below can override the flag
                // 3, the raw text and the receive time.
                message.put("flag", 3);
                message.put("message", content);
                message.put("send_time", new Date().getTime());
                JSONObject senderblock = null;
                // Text with none of the four prefixes, or whose parser fails and returns null, is
                // stored as plain text with the defaults above.
                if (content.startsWith("F2")) {
                    senderblock = parseF2Report(content);
                }else if (content.startsWith("A0")) {
                    senderblock = parseA0Report(content);
                }else if (content.startsWith("F3")) {
                    senderblock = parseF3Report(content);
                }else if(content.startsWith("F1")) {
                    senderblock = parseF1Report(content);
                }
                JSONObject contact = null;
                if (senderblock != null) {
                    if (senderblock.has("phone")) {
                        String phone = senderblock.getString("phone");
                        if (phone != null && !phone.trim().isEmpty()) {
                            // Looks up first and saves only on a miss, then queries again so
                            // contact holds the stored row with its id.
                            contact = ContactDao.queryPhone(context, sender, phone);
                            if (contact == null) {
                                ContactDao.savePhone(context, sender, phone);
                                contact = ContactDao.queryPhone(context, sender, phone);
                            }
                        }
                    }
                    // Runs after the phone branch, so when a block carries both keys the account
                    // contact replaces the phone contact.
                    if (senderblock.has("account")) {
                        String account = senderblock.getString("account");
                        if (account != null && !account.trim().isEmpty()) {
                            contact = ContactDao.queryCenterAccount(context, sender, account);
                            if (contact == null) {
                                ContactDao.saveCenterAccount(context, sender, account);
                                contact = ContactDao.queryCenterAccount(context, sender, account);
                            }
                        }
                    }
                    // Keys absent from the block keep the defaults set above, so an F2 report with
                    // an unknown location method stores no location_type.
                    if (senderblock.has("flag")) {
                        message.put("flag", senderblock.getInt("flag"));
                    }
                    if (senderblock.has("location_type")) {
                        message.put("location_type", senderblock.getInt("location_type"));
                    }
                    if (senderblock.has("time")) {
                        message.put("send_time", senderblock.getLong("time"));
                    }
                    if (senderblock.has("message")) {
                        message.put("message", senderblock.getString("message"));
                    }
                }
                // Falls back to a contact keyed by the sender's device number alone, which covers
                // plain messages and reports that name no usable phone.
                if (contact == null) {
                    contact = ContactDao.queryBeidouDevice(context, sender);
                    if (contact == null) {
                        ContactDao.saveBeidouDevice(context, sender);
                        contact = ContactDao.queryBeidouDevice(context, sender);
                    }
                }
                if (contact != null) {
                    // The message refers to the contact by row id, so a contact row without an id
                    // makes getInt throw and the message is not saved.
                    message.put("contact", contact.getInt("id"));
                    MateMessageDao.saveMessage(context, message);
                    Log.d("BDCommandPJTXR", message.toString());
                    bundle = new Bundle();
                    bundle.putString("data_type", MateConstants.MateActions.SMS);
                }
            }
        } catch (Exception e) {
            Log.e("BDCommandPJTXR", e.toString());
        }
        return bundle;
    }

    /**
     * Finds the sixth comma-separated field, which ends at the first '*' in the raw bytes, and
     * returns it decoded as GBK text, or null on any failure. Without a '*' the scan runs past the
     * array end, and the caught exception yields null.
     */
    public static String decodeMessage(byte[] rxMsg, String[] params) {
        String result = null;
        try {
            int contentStart = 0;
            int contentLength = 0;
            int commaCount = 0;
            int dataIndex = 0;
            // Byte 0 is read here and again by the first step of the loop, so from then on head
            // holds rxMsg[k] while dataIndex is k + 1.
            char head = (char)rxMsg[contentStart];
            while (head != '*') {
                if (head == ',') {
                    commaCount++;
                }
                if (commaCount >= 5) {
                    if (head == ',' && commaCount == 5) {
                        // On the fifth comma, dataIndex already points at the byte after it, so
                        // the field starts there. For "$X,1,2,3,4,ABC*" the start is the index of
                        // 'A' and contentLength ends at 3.
                        contentStart = dataIndex;
                    } else {
                        // Counts the bytes between the fifth comma and the '*', commas in the
                        // content included, which gives the field length.
                        contentLength++;
                    }
                }
                head = (char)rxMsg[dataIndex++];
            }
            // When field 3 is 2, the content comes from the split fields instead of the byte scan:
            // the part of field 5 before '*', minus its first two characters, is read as hex. For
            // example, field 5 "A4C4E3*5F" gives the hex text "C4E3" and so two bytes. The scan
            // above still runs and still needs a '*'.
            if (Integer.valueOf(params[3]) == 2) {
                String[] contentParts = params[5].split("\\*");
                String contentHex = contentParts[0].substring(2);
                byte[] contentBytes = ByteUtils.hexToBytes(contentHex);
                result = new String(contentBytes, "GBK");
            } else {
                // Otherwise the raw bytes between the fifth comma and '*' are taken as they are.
                // With fewer than five commas before '*', both values stay 0 and the result is an
                // empty string, which parseCommand treats as no message.
                byte[] contentBytes = new byte[contentLength];
                System.arraycopy(rxMsg, contentStart, contentBytes, 0, contentBytes.length);
                result = new String(contentBytes, "GBK");
            }
        } catch (Exception e) {
            Log.e("BDCommandPJTXR", e.toString());
            result = null;
        }
        return result;
    }

    /**
     * 解析F2指令消息
     */
    public static JSONObject parseF2Report(String f2Msg) {
        // Reads an F2 report made of fixed-width fields after the two prefix characters: a
        // one-character flag, then a 12-character user number when that flag is not "0". Longitude
        // (8), latitude (7), height (5), location method (1), time (6) and hex text ending two
        // characters before the end follow. Offsets run from 3 plus count, so with a user number
        // the longitude starts at index 15 and the text at 42; without one they start at 3 and 30.
        // Returns null if any field is short or not a number.
        JSONObject json = null;
        Log.d("BDCommandPJTXR", "parseF2");
        try {
            int msgLen = f2Msg.length();
            int count = 0;
            // 北斗用户卡号
            String commUserNum = f2Msg.substring(2, 3);
            String userId = "";
            if (commUserNum != null && !"0".equals(commUserNum)) {
                userId = f2Msg.substring(3, 15);
                count += 12;
            }
            // 经度
            String longitude = f2Msg.substring(3 + count, 11 + count);
            // Fixed point with five decimals: "11630000" becomes 116.3, and latitude "3990000"
            // below becomes 39.9.
            longitude = String.valueOf(Long.valueOf(longitude) / 100000.0);
            count += 8;
            // 纬度
            String latitude = f2Msg.substring(3 + count, 10 + count);
            latitude = String.valueOf(Long.valueOf(latitude) / 100000.0);
            count += 7;
            // 高程
            String height = f2Msg.substring(3 + count, 8 + count);
            height = String.valueOf(Long.valueOf(height));
            count += 5;
            // 注意处理定位方式 没有定位方式只有定位精度
            String msgSolution = f2Msg.substring(3 + count, 4 + count);
            int state = Integer.valueOf(msgSolution);
            // Method 1 stays 1 and 2 becomes 0; any other digit becomes -1, which keeps
            // location_type out of the result.
            if (state == 1) {
                state = 1;
            } else if (state == 2) {
                state = 0;
            } else {
                state = -1; // 未知
            }
            count += 1;
            // 获取接收到的时间
            String time = f2Msg.substring(3 + count, 9 + count);
            // 解析通信内容，16进制转码
            String commContent = f2Msg.substring(3 + 6 + count,
                    msgLen - 2);
            // The text starts right after the six time characters and stops two characters short
            // of the end, so those last two characters are never decoded.
            byte[] commBytes = ByteUtils.hexToBytes(commContent);
            commContent = new String(commBytes, "GBK");
            // 组合指令
            commContent = "经度:" + longitude + ",纬度:" + latitude + ",高程:"
                    + height + "米,救援内容:" + commContent;
            json = new JSONObject();
            // Flag 4 sets F2 reports apart from the flag 5 used by the other three parsers, and a
            // present user number goes out as phone so parseCommand files the message under that
            // number.
            json.put("flag", 4);
            if (userId != null && !userId.trim().isEmpty()) {
                json.put("phone", userId);
            }
            if (state > -1) {
                json.put("location_type", state);
            }
            // The six time characters go to DateUtils.parseTodayTime, and the long it returns
            // replaces the receive time in parseCommand.
            json.put("time", DateUtils.parseTodayTime(time));
            json.put("message", commContent);
        } catch (Exception e) {
            Log.e("parseF2", e.toString());
            json = null;
        }
        return json;
    }

    /**
     * 解析A0指令消息通信内容
     *
     * @param a0Msg 通信内容
     */
    public static JSONObject parseA0Report(String a0Msg) {
        // Hex-decodes the whole text, prefix included, so byte 0 is the prefix and the packed
        // fields start at byte 1: time in bytes 1–3, longitude in 4–6, latitude in 7–9 and height
        // in 10–12. Each group is copied behind a zero byte into a four-byte buffer and read with
        // ByteUtils.bytesToInt before its bit fields are masked out. Text shorter than 26 hex
        // characters makes an arraycopy throw, and the method returns null.
        JSONObject json = null;
        Log.d("BDCommandPJTXR", "parseA0");
        try {
            byte[] a0Bytes = ByteUtils.hexToBytes(a0Msg);
            // 时间
            byte[] tempBytes = new byte[4];
            tempBytes[0] = 0;
            System.arraycopy(a0Bytes, 1, tempBytes, 1, tempBytes.length - 1);
            int bdTime = ByteUtils.bytesToInt(tempBytes);
            int secFraction = bdTime & 0x7f;
            // Hour is bits 19–23, minute 13–18 and second 7–12. For example, 10:30:15 packs as
            // 10<<19 | 30<<13 | 15<<7 = 5490560 and gives the string "10:30:15". Parts are not
            // zero-padded, so 9:05:07 gives "9:5:7".
            int hour = bdTime >> 19 & 0x1f;
            int min = bdTime >> 13 & 0x3f;
            int sec = bdTime >> 7 & 0x3f;
            String time = hour + ":" + min + ":" + sec;
            // 经度
            tempBytes = new byte[4];
            tempBytes[0] = 0;
            System.arraycopy(a0Bytes, 4, tempBytes, 1, tempBytes.length - 1);
            int bdLongitude = ByteUtils.bytesToInt(tempBytes);
            // The longitude groups are bits 16–23, 10–15, 4–9 and 0–3, passed to
            // ByteUtils.dmsToDegrees in the order declared below.
            int bdLongitudeSec = bdLongitude >> 16 & 0xff;
            int bdLongitudeMin = bdLongitude >> 10 & 0x3f;
            int bdLongitudeV1 = bdLongitude >> 4 & 0x3f;
            int bdLongitudeV2 = bdLongitude & 0xf;
            int[] bdLongitudes = {bdLongitudeSec, bdLongitudeMin, bdLongitudeV1,
                    bdLongitudeV2};
            // 纬度
            tempBytes = new byte[4];
            tempBytes[0] = 0;
            System.arraycopy(a0Bytes, 7, tempBytes, 1, tempBytes.length - 1);
            int bdLatitude = ByteUtils.bytesToInt(tempBytes);
            // The latitude groups are bits 18–23, 12–17, 6–11 and 2–5, and only these four reach
            // ByteUtils.dmsToDegrees.
            int bdLatitudeMin = bdLatitude >> 18 & 0x3f;
            int bdLatitudeSec = bdLatitude >> 12 & 0x3f;
            int bdLatitudeV1 = bdLatitude >> 6 & 0x3f;
            int bdLatitudeV2 = bdLatitude >> 2 & 0xf;
            int bdLatitudeV3 = bdLatitude & 0x3;
            int[] bdLatitudes = {bdLatitudeMin, bdLatitudeSec, bdLatitudeV1,
                    bdLatitudeV2};
            // 高程和精度
            tempBytes = new byte[4];
            tempBytes[0] = 0;
            System.arraycopy(a0Bytes, 10, tempBytes, 1, tempBytes.length - 1);
            int bdHeight = ByteUtils.bytesToInt(tempBytes);
            // Bit 23 is the height sign and bits 9–22 a 14-bit magnitude, so the height text
            // ranges from -16383 to 16383 metres.
            int bdHeightSign = bdHeight >> 23 & 0x1;
            int bdHeightVal = bdHeight >> 9 & 0x3fff;
            int bdSolution = bdHeight & 0x1;
            int bdSatelliteCount = bdHeight & 0xff;
            // 转化信息
            String commContent = "经度:" + ByteUtils.dmsToDegrees(bdLongitudes) + ",纬度:" + ByteUtils.dmsToDegrees(bdLatitudes) + ",高程:";
            if (bdHeightSign != 0) {
                commContent += -bdHeightVal + "米";
            } else {
                commContent += bdHeightVal + "米";
            }
            json = new JSONObject();
            // No phone key is set, so parseCommand files A0 reports under the sender's device
            // contact.
            json.put("flag", 5);
            json.put("time", DateUtils.parseTodayTimeWithColons(time));
            json.put("message", commContent);
        } catch (Exception e) {
            Log.e("parseA0", e.toString());
            json = null;
        }
        return json;
    }

    /**
     * 解析F3指令消息
     */
    public static JSONObject parseF3Report(String f3Msg) {
        // Uses the same fixed layout and offsets as parseF2Report up to the six time characters
        // but carries no text after them, giving a location-report message with flag 5.
        JSONObject json = null;
        Log.d("BDCommandPJTXR", "parseF3");
        try {
            int count = 0;
            // 北斗用户卡号
            String commUserNum = f3Msg.substring(2, 3);
            String userId = "";
            if (commUserNum != null && !"0".equals(commUserNum)) {
                userId = f3Msg.substring(3, 15);
                count += 12;
            }
            // 经度
            String longitude = f3Msg.substring(3 + count, 11 + count);
            longitude = String.valueOf(Long.valueOf(longitude) / 100000.0);
            count += 8;
            // 纬度
            String latitude = f3Msg.substring(3 + count, 10 + count);
            latitude = String.valueOf(Long.valueOf(latitude) / 100000.0);
            count += 7;
            // 高程
            String height = f3Msg.substring(3 + count, 8 + count);
            height = String.valueOf(Long.valueOf(height));
            count += 5;
            // 定位方式
            String msgSolution = f3Msg.substring(3 + count, 4 + count);
            // Same mapping as F2: 1 stays 1, 2 becomes 0, and anything else leaves location_type
            // out.
            int state = Integer.valueOf(msgSolution);
            if (state == 1) {
                state = 1;
            } else if (state == 2) {
                state = 0;
            } else {
                state = -1; // 未知
            }
            count += 1;
            // 获取接收到的时间
            String time = f3Msg.substring(3 + count, 9 + count);
            // 组合指令
            String commContent = "位置报告:经度:" + longitude + ",纬度:" + latitude
                    + ",高程:" + height + "米";
            json = new JSONObject();
            json.put("flag", 5);
            if (userId != null && !userId.trim().isEmpty()) {
                json.put("phone", userId);
            }
            if (state > -1) {
                json.put("location_type", state);
            }
            json.put("time", DateUtils.parseTodayTime(time));
            json.put("message", commContent);
        } catch (Exception e) {
            Log.e("parseF3", e.toString());
            json = null;
        }
        return json;
    }

    /**
     * 解析F1指令消息
     */

    public static JSONObject parseF1Report(String f1Msg) {
        // Reads an F1 report: 12 hex characters at index 2 give six date-time bytes, two
        // characters at 14 give the record count, and four hex characters at 16 hold a short. The
        // records follow from index 20. Each record adds longitude, latitude and speed lines to
        // the message, and any field past the end of the text ends in null.
        JSONObject json = null;
        Log.d("BDCommandPJTXR", "parseF1");
        try {
            // 系统时间
            String commSystemTime = f1Msg.substring(2, 14);
            int count = 0;
            int year = 2000;
            int month = 1;
            int day = 1;
            int hour = 1;
            int min = 1;
            int sec = 1;
            // Each hex pair becomes one byte, so the pair 1E gives 30. The first byte is added to
            // 2000 to form the year, and the other five are used as they are.
            String strHex = commSystemTime.subSequence(0, 2).equals("") ? "0" : ByteUtils.hexToBytes(commSystemTime.substring(0, 2))[0] + "";
            year += Integer.valueOf(strHex);
            strHex = commSystemTime.subSequence(2, 4).equals("") ? "1" : ByteUtils.hexToBytes(commSystemTime.substring(2, 4))[0] + "";
            month = Integer.valueOf(strHex);
            strHex = commSystemTime.subSequence(4, 6).equals("") ? "1" : ByteUtils.hexToBytes(commSystemTime.substring(4, 6))[0] + "";
            day = Integer.valueOf(strHex);
            strHex = commSystemTime.subSequence(6, 8).equals("") ? "1" : ByteUtils.hexToBytes(commSystemTime.substring(6, 8))[0] + "";
            hour = Integer.valueOf(strHex);
            strHex = commSystemTime.subSequence(8, 10).equals("") ? "1" : ByteUtils.hexToBytes(commSystemTime.substring(8, 10))[0] + "";
            min = Integer.valueOf(strHex);
            strHex = commSystemTime.subSequence(10, 12).equals("") ? "1" : ByteUtils.hexToBytes(commSystemTime.substring(10, 12))[0] + "";
            sec = Integer.valueOf(strHex);
            count += 13;
            String time = "" + year + "-" + month + "-" + day + " " + hour + ":" + min + ":" + sec;
            //终端数量
            String framNum = f1Msg.substring(count + 1, count + 3);
            String framNumHex = framNum.equals("") ? "0" : framNum;
            int messageNum = Integer.valueOf(framNumHex);
            count += 3;
            //终端自身识别码
            String myNumHex = f1Msg.substring(count, count + 4);
            byte shortNum[] = ByteUtils.hexToBytes(myNumHex);
            int myNum = ByteUtils.bytesToShort(shortNum);
            count += 4;

            String locationMessage = "位置报告:\r\n";
            for (int i = 0; i < messageNum; i++) {
                // Records start at character 20 and are 26 characters each: 10 longitude, 10
                // latitude, 2 speed, 2 dog, 2 distance. The offsets are fixed, so a header change
                // must also move the 20.
                String location = f1Msg.substring(i * 26 + 20, i * 26 + 30);
                String s = new String(ByteUtils.hexToBytes(location.substring(0, 2)));
                //经度
                double longitude = (ByteUtils.hexToBytes(location.substring(2, 4))[0] & 0xff) +
                        ByteUtils.hexToBytes(location.substring(4, 6))[0] / 60.0 +
                        ByteUtils.hexToBytes(location.substring(6, 8))[0] / 3600.0 +
                        ByteUtils.hexToBytes(location.substring(8, 10))[0] / 36000.0;
                // A position is the first byte plus the second over 60, the third over 3600 and
                // the fourth over 36000. Only the first byte is masked to 0–255, and the others
                // are signed. Bytes 74 1E 0F 05 give 116 + 0.5 + 0.0041667 + 0.0001389 =
                // 116.5043056, and the int cast truncates rather than rounds, giving 116.504305.
                longitude = (int) (longitude * 1000000) / 1000000.0;
                //纬度
                location = f1Msg.substring(i * 26 + 30, i * 26 + 40);
                s = new String(ByteUtils.hexToBytes(location.substring(0, 2)));
                // Unlike the longitude, the first byte here is not masked, so a value above 7F
                // makes the degrees negative.
                double latitude = ByteUtils.hexToBytes(location.substring(2, 4))[0] +
                        ByteUtils.hexToBytes(location.substring(4, 6))[0] / 60.0 +
                        ByteUtils.hexToBytes(location.substring(6, 8))[0] / 3600.0 +
                        ByteUtils.hexToBytes(location.substring(8, 10))[0] / 36000.0;
                latitude = (int) (latitude * 1000000) / 1000000.0;
                //速度
                double speed = ByteUtils.hexToBytes(f1Msg.substring(i * 26 + 40, i * 26 + 42))[0] & 0xff;
                double dog = ByteUtils.hexToBytes(f1Msg.substring(i * 26 + 42, i * 26 + 44))[0] & 0xff;
                String distance = f1Msg.substring(i * 26 + 44, i * 26 + 46);

                locationMessage += "经度:" + longitude + "°\r\n纬度:" + latitude + "°\r\n速度:" + speed / 10.0 + "米/秒\r\n";
            }

            // The time string is "year-month-day hour:min:sec" without zero padding, and
            // DateUtils.parseDateTimeMillis turns it into the long stored as time.
            json = new JSONObject();
            json.put("flag", 5);
            json.put("time", DateUtils.parseDateTimeMillis(time));
            json.put("message", locationMessage);
        } catch (Exception e) {
            Log.e("parseF1", e.toString());
            json = null;
        }
        return json;
    }
}
