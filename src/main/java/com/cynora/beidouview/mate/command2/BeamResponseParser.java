/*
 * Parses one comma-separated beam status sentence into a Bundle tagged RDSS_STATUS. Field 1 is the
 * response beam id and field 2 is the time lag id. Fields 3 to 12 are the ten beam values, and the
 * last of them has its '*' checksum cut off before it is parsed.
 */
package com.cynora.beidouview.mate.command2;

import android.os.Bundle;

import com.cynora.beidouview.mate.config.MateConstants;

public class BeamResponseParser {


    public static Bundle parseBeamResponse(String content){
        String parts [] = content.split(",");
        Bundle bundle=new Bundle();
        bundle.putString("data_type", MateConstants.MateActions.RDSS_STATUS);
        int responseBeamId = 1;
        // An empty id field keeps the default of 1. Nothing here catches errors, so a sentence
        // with fewer than 13 fields throws ArrayIndexOutOfBoundsException, and non-numeric text
        // throws NumberFormatException.
        if(parts[1]!=null&&!"".equals(parts[1])){
            responseBeamId = Integer.valueOf(parts[1]);
        }
        bundle.putInt("responseBeamId", responseBeamId);

        int timeLagId = 1;
        if(parts[2]!=null&&!"".equals(parts[2])){
            timeLagId = Integer.valueOf(parts[2]);
        }
        bundle.putInt("timeLagId", timeLagId);


        int beamFrom1To10;
        // Empty beam fields become 0, unlike the two id fields, which default to 1. For example, a
        // field 3 of "" gives beam1 0, and "7" gives beam1 7.
        beamFrom1To10 = !"".equals(parts[3])?Integer.valueOf(parts[3]):0;
        bundle.putInt("beam1", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[4])?Integer.valueOf(parts[4]):0;
        bundle.putInt("beam2", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[5])?Integer.valueOf(parts[5]):0;
        bundle.putInt("beam3", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[6])?Integer.valueOf(parts[6]):0;
        bundle.putInt("beam4", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[7])?Integer.valueOf(parts[7]):0;
        bundle.putInt("beam5", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[8])?Integer.valueOf(parts[8]):0;
        bundle.putInt("beam6", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[9])?Integer.valueOf(parts[9]):0;
        bundle.putInt("beam7", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[10])?Integer.valueOf(parts[10]):0;
        bundle.putInt("beam8", beamFrom1To10);

        beamFrom1To10 = !"".equals(parts[11])?Integer.valueOf(parts[11]):0;
        bundle.putInt("beam9", beamFrom1To10);

        //最后一个字段带有校验和，先去掉*之后的部分
        String beam10 = parts[12].split("\\*")[0];
        // For example, a final field "4" followed by a '*' checksum splits to "4", so beam10 is 4.
        // A field that starts with '*' leaves "", so beam10 becomes 0.
        beamFrom1To10 = !"".equals(beam10)?Integer.valueOf(beam10):0;
        bundle.putInt("beam10", beamFrom1To10);

        return bundle;
    }
}
