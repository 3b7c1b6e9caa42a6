/*
 * Parses a command acknowledgement sentence into a STATUS Bundle holding the echoed command, two
 * Y/N flags, a timeout and, in six-field sentences, a send-prompt value.
 */
package com.cynora.beidouview.mate.command2;

import android.os.Bundle;

import com.cynora.beidouview.mate.config.MateConstants;

public class CommandResponseParser {

    public static Bundle parseCommandResponse(String content){
        String parts[]=content.split(",");
        String command = parts[1];
        String ok = parts[2];
        String wrongFrequency = parts[3];
        int overtime;
        int sendPrompt;
        // A five-field sentence has no prompt field, so field 4 holds the timeout and sendPrompt
        // is set to -1. With six fields, field 4 is the prompt and field 5 is the timeout.
        if(parts.length==5){
            overtime=Integer.valueOf(parts[4].split("\\*")[0]);
            sendPrompt=-1;
        }else
        {
            sendPrompt=Integer.valueOf(parts[4]);
            overtime=Integer.valueOf(parts[5].split("\\*")[0]);
        }

        Bundle bundle= new Bundle();
        bundle.putString("data_type", MateConstants.MateActions.STATUS);
        bundle.putString("cmd",command);
        bundle.putBoolean("ok", "Y".equals(ok));
        bundle.putBoolean("wrongFrequency", "Y".equals(wrongFrequency));
        // Negative values are left out of the bundle, so readers must test containsKey instead of
        // relying on a default.
        if(overtime>-1)
            bundle.putInt("overtime",overtime);
        if(sendPrompt>-1)
            bundle.putInt("sendPrompt",sendPrompt);
        return bundle;
    }
}
