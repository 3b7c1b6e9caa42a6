/*
 * Turns JSON objects for terminals, alerts, records and locations into multi-line display text.
 * Each value present is paired with a localized label from resources, and optional keys are
 * appended only when present. Every method returns null when its context or object is null or a
 * required key is missing. It also returns null, after logging, when any lookup throws, so the
 * caller gets either full text or null, never partial text. getTerminalInformation and
 * getRecordInformation build on getAlertDetails, which adds getBraceletSummary.
 */
package com.cynora.beidouview.util;

import android.content.Context;
import android.util.Log;

import com.cynora.beidouview.R;

import org.json.JSONObject;

public class TextFormatter {
    /**
     * An unknown or null status code returns null. Callers that concatenate the result then show
     * the text null.
     */
    public static String getAlertTitle(Context context, String statusType){
        String result = null;
        if(statusType!=null)
        switch(statusType){
            case "SOSAlert":
                result = context.getString(R.string.SOSAlert);
                break;
            case "OutFenceAlert":
                result = context.getString(R.string.OutFenceAlert);
                break;
            case "InFenceAlert":
                result = context.getString(R.string.InFenceAlert);
                break;
            case "OutFenceNotice":
                result = context.getString(R.string.OutFenceNotice);
                break;
            case "InFenceNotice":
                result = context.getString(R.string.InFenceNotice);
                break;
            case "SinkAlert":
                result = context.getString(R.string.SinkAlert);
                break;
        }
        return result;
    }
    public static String getTerminalInformation(Context context, JSONObject terminal){
        String result = null;
        // register_number is required and opens the first line. Every other line is optional.
        if(context==null||terminal==null || !terminal.has("register_number")) return result;
        try {
            result = context.getString(R.string.terminal) + ": " + terminal.get("register_number");
            if(terminal.has("BD_card"))
                result += "\n" + context.getString(R.string.BD_card) + ": " +terminal.get("BD_card");
            // last_y is read whenever last_x exists, so an object with last_x but no last_y
            // throws, and the whole result becomes null.
            if(terminal.has("last_x"))
                result += "\n" + context.getString(R.string.last_location) + ": " +terminal.get("last_x")+", "+terminal.get("last_y");
            // Altitude is appended after a comma on whatever line came last, even when last_x is
            // absent.
            if(terminal.has("last_z"))
                result += ", " + terminal.get("last_z");
            if(terminal.has("last_speed"))
                result += "\n" + context.getString(R.string.last_speed) + ": " +terminal.get("last_speed");
            if(terminal.has("last_direction"))
                result += "\n" + context.getString(R.string.last_direction) + ": " +terminal.get("last_direction");
            if(terminal.has("last_location_time")){
                result += "\n" + context.getString(R.string.last_location_time) + ": " +
                        DateUtils.formatTimestamp(terminal.getLong("last_location_time"));
            }
            if(terminal.has("last_status")){
                // The cast requires last_status to be a nested JSON object. Any other type throws,
                // is caught below, and the result becomes null.
                JSONObject alert = (JSONObject) terminal.get("last_status");
                result += "\n" + context.getString(R.string.last_status) + ": " +
                        getAlertTitle(context, alert.getString("status_type"));
                // getAlertDetails returns null when the alert has no terminal key. In that case
                // only the title line is added.
                if(getAlertDetails(context, alert)!=null)
                    result += getAlertDetails(context, alert);
            }
            if(terminal.has("last_message")){
                result += "\n" + context.getString(R.string.last_message) + ": " +terminal.get("last_message");
                if(terminal.has("last_message_time"))
                    result += "\n" + context.getString(R.string.last_message_time) + ": " +
                            DateUtils.formatTimestamp(terminal.getLong("last_message_time"));
            }
        } catch (Exception e) {
            Log.d("getTerminalInformation", e.toString());
            result = null;
        }
        return result;
    }
    /**
     * The returned text starts with a space, a newline or nothing, never with a label, because
     * callers append it after a title or a terminal name. An alert whose only known key is
     * terminal gives an empty string.
     */
    public static String getAlertDetails(Context context, JSONObject alert){
        String result = null;
        if(context==null || alert==null || !alert.has("terminal"))
            return result;
        try {
            result = "";
            if(alert.has("fence"))
                result += " " + alert.get("fence");
            if(alert.has("alert_message") && !alert.getString("alert_message").isEmpty())
                result += "\n" + context.getString(R.string.alert_message) + ": " + alert.get("alert_message");
            // When bracelet_data is present, record_time is not shown. The bracelet summary takes
            // that place instead.
            if(alert.has("bracelet_data")){
                String braceletSummary = getBraceletSummary(context, (JSONObject) alert.get("bracelet_data"));
                if(braceletSummary!=null) result += "\n" + braceletSummary;
            } else if(alert.has("record_time"))
                result += "\n" + context.getString(R.string.first_record_time) + ": " +
                        DateUtils.formatTimestamp(alert.getLong("record_time"));

            if(alert.has("last_record_time"))
                result += "\n" + context.getString(R.string.last_record_time) + ": " +
                        DateUtils.formatTimestamp(alert.getLong("last_record_time"));

            if(alert.has("repeats"))
                result += "\n" + context.getString(R.string.repeats) + ": " +alert.get("repeats");

            // The cast needs a real JSON boolean. A string such as "true" throws, and the whole
            // details text becomes null.
            if(alert.has("cleared"))
                result += "\n" + context.getString(R.string.cleared) + ": " +
                        (((boolean)alert.get("cleared"))?context.getString(R.string.yes):context.getString(R.string.no));

            if(alert.has("email_sent"))
                result += "\n" + context.getString(R.string.email_sent) + ": " +
                        (((boolean)alert.get("email_sent"))?context.getString(R.string.yes):context.getString(R.string.no));
            if(alert.has("message_sent"))
                result += "\n" + context.getString(R.string.message_sent) + ": " +
                        (((boolean)alert.get("message_sent"))?context.getString(R.string.yes):context.getString(R.string.no));

            if(alert.has("feedback_sent"))
                result += "\n" + context.getString(R.string.feedback_sent) + ": " +
                        (((boolean)alert.get("feedback_sent"))?context.getString(R.string.yes):context.getString(R.string.no));
        } catch (Exception e) {
            Log.d("DatabaseTools", e.toString());
            result = null;
        }
        return result;
    }


    /**
     * All eight fields are read with get, so one missing field throws and the method returns null
     * instead of partial text. getAlertDetails then leaves the summary out.
     */
    public static String getBraceletSummary(Context context, JSONObject data){
        String result = null;
        if(context==null || data==null)
            return result;
        try {
            result = context.getString(R.string.steps) + ": " + data.get("steps");
            result += "\n" + context.getString(R.string.calorie) + ": " + data.get("calorie");
            result += "\n" + context.getString(R.string.sleep) + ": " + data.get("sleep");
            result += "\n" + context.getString(R.string.pulse) + ": " + data.get("pulse");
            result += "\n" + context.getString(R.string.body_temperature) + ": " + data.get("body_temperature");
            result += "\n" + context.getString(R.string.env_temperature) + ": " + data.get("env_temperature");
            result += "\n" + context.getString(R.string.humidity) + ": " + data.get("humidity");
            result += "\n" + context.getString(R.string.pressure) + ": " + data.get("pressure");
        } catch (Exception e) {
            Log.d("DatabaseTools", e.toString());
            result = null;
        }
        return result;
    }

    public static String getRecordInformation(Context context, JSONObject record){
        String result = null;
        if(context==null|| record == null|| !record.has("terminal"))
            return result;
        try {
            // The details already include fence, flags and times. Null means the record lacked a
            // usable terminal or had a bad field.
            result = getAlertDetails(context, record);
            if(result == null) return null;

            // The terminal value goes in front of the details. For example, terminal T1 with fence
            // F gives "T1 F" followed by the detail lines.
            result = record.getString("terminal") + result;
            // The coordinates share one line. record_y and record_z each add a comma-joined part
            // only when present.
            if(record.has("record_x"))
                result += "\n" + context.getString(R.string.coordinate) + ": " + record.get("record_x");
            if(record.has("record_y"))
                result += ", " + record.get("record_y");
            if(record.has("record_z"))
                result += ", " + record.get("record_z");
        } catch (Exception e) {
            Log.d("DatabaseTools", e.toString());
            result = null;
        }
        return result;
    }

    public static String getLocationInformation(Context context, JSONObject location){
        String result = null;
        if(context == null || location == null || !location.has("terminal")) return result;
        try {
            result = context.getString(R.string.terminal) + ": " + location.get("terminal");
            // This uses the same layout as getTerminalInformation but with unprefixed keys. y is
            // read whenever x exists, so a missing y makes the result null.
            if(location.has("x"))
                result += "\n" + context.getString(R.string.last_location) + ": " +location.get("x")+", "+location.get("y");
            if(location.has("z"))
                result += ", " + location.get("z");
            if(location.has("speed"))
                result += "\n" + context.getString(R.string.speed) + ": " +location.get("speed");
            if(location.has("direction"))
                result += "\n" + context.getString(R.string.direction) + ": " +location.get("direction");
            // record_time must be readable as a long for formatTimestamp. Otherwise the caught
            // exception makes the result null.
            if(location.has("record_time")){
                result += "\n" + context.getString(R.string.record_time) + ": " +
                        DateUtils.formatTimestamp(location.getLong("record_time"));
            }
        } catch (Exception e) {
            Log.d("getLocationInformation", e.toString());
            result = null;
        }
        return result;
    }
}
