/*
 * Formats and parses dates as strings and epoch milliseconds, and turns an elapsed time into a
 * Chinese relative-time label. The parsing methods and formatCompact pin the zone to GMT+8, while
 * the formatting methods that build a plain SimpleDateFormat use the device default zone. Parse
 * failures are swallowed: Date results come back null and millisecond results come back -1. Each
 * call builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.cynora.beidouview.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static String getToday() {
        return formatDate(new Date(), "yyyy-MM-dd");
    }

    public static String formatTimestamp(long time) {
        return formatMillis(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatMillis(long time, String format) {
        return new SimpleDateFormat(format).format(time);
    }

    public static String formatCompact(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The formatter is built before the null check; a null date yields null rather than an
        // exception.
        return date == null ? null : format.format(date);
    }

    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }
    public static Date parseDateTime(String source){
        return parseDate(source,"yyyy-MM-dd HH:mm:ss");
    }
    public static Date parseDate(String source,String pattern){
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // The ParseException catch is empty, so on a mismatch callers receive null and must
            // check for it.
            date = dateFormat.parse(source);
        } catch (ParseException e) {
        }
        return date;
    }

    public static long parseTodayTime(String source){
        long time = -1;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // Prefixes the caller's compact time with today's date from getToday, e.g. "083000"
            // becomes "<today> 083000" and parses as 08:30:00 that day in GMT+8.
            source = getToday()+ " "+ source;
            time = dateFormat.parse(source).getTime();
        } catch (ParseException e) {
        }
        return time ;
    }
    public static String formatDateTime(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }
    public static long parseTodayTimeWithColons(String source){
        long time = -1;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // Same as parseTodayTime but expects colon-separated input such as "08:30:00".
            source = DateUtils.getToday()+ " "+ source;
            time = dateFormat.parse(source).getTime();
        } catch (ParseException e) {
        }
        return time ;
    }
    public static String formatTimeAgo(long time){
        // Math.abs makes a time in the future produce the same label as a time equally far in the
        // past.
        long secondGap = Math.abs(new Date().getTime() - time) / 1000;
        int minuteGap = (int) (secondGap / 60);
        String result = "" ;

        if(minuteGap == 0) result =  "刚刚";
        else if( minuteGap < 60){
            if(minuteGap < 15){
                result =  "一刻钟前";
            }else if(  minuteGap< 30){
                result =  "半小时前";
            }else{
                result =  "1小时前";
            }

        }else{
            int hourGap = minuteGap / 60;
            if(hourGap < 24 ){
                result = hourGap +  "小时前";
            }else{
                // Example: 10 days ago gives dayGap 10, which falls in the weekly branch as 10 / 7
                // = 1 week; 45 days gives 45 / 30 = 1 month.
                int dayGap = hourGap / 24;
                if(dayGap <= 6) result =  dayGap +  "天前";
                else if( dayGap < 31){
                    result = dayGap / 7 +  "周前";
                }else if(dayGap < 365){
                    result =  dayGap / 30 +  "月前";
                }else{
                    result =dayGap / 365 +  "年前";
                }
            }
        }

        return result;


    }

    public static long parseDateTimeMillis(String source){
        long time = -1;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            time = dateFormat.parse(source).getTime();
        } catch (ParseException e) {
        }
        return time ;
    }
    public static String formatTimeAgoFromString(String time){
        Date date = parseDateTime(time);
        // Returns null when the string does not match yyyy-MM-dd HH:mm:ss.
        if( date == null) return null;
        return  formatTimeAgo(date.getTime());
    }

}
