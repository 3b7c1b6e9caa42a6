/*
 * Parses a card information sentence and copies fields 1 to 8, in order, into the static card
 * fields of MateSettings.
 */
package com.cynora.beidouview.mate.command2;

import android.os.Bundle;

import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;

public class CardInfoParser {
    // 卡信息保存在MateSettings中，返回的bundle只带有data_type
    public static Bundle parseCardInfo(String content){
        String parts[]=content.split(",");
        Bundle bundle=new Bundle();
        bundle.putString("data_type", MateConstants.MateActions.CARD_INFO);

        MateSettings.cardNumber = parts[1];
        MateSettings.cardSerial = parts[2];
        MateSettings.cardBroadcastId = parts[3];
        MateSettings.cardUserType = parts[4];
        // The fields are written one at a time, so if a later field throws NumberFormatException,
        // the earlier card fields are already overwritten.
        MateSettings.cardFrequency = Integer.valueOf(parts[5]);
        MateSettings.cardLevel = Integer.valueOf(parts[6]);
        // Only the exact uppercase "E" marks the card as encrypted; any other text, including an
        // empty field, sets false.
        MateSettings.cardEncrypted = "E".equals(parts[7]);
        // Field 8 is the last field, so its '*' checksum is removed before parsing.
        MateSettings.cardSubUsers = Integer.valueOf(parts[8].split("\\*")[0]);

        return bundle;
    }
}
