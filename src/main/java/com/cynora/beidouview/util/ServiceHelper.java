/*
 * Posts a status bar notification and checks whether a service class is running by searching the
 * list ActivityManager reports. The location and bluetooth checks only pass a fixed class name to
 * isServiceRunning.
 */
package com.cynora.beidouview.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.cynora.beidouview.R;

import java.util.List;

public class ServiceHelper {
    public static void showNotification(
            Context context,
            Class targetClass,
            String title,
            String content) {
        NotificationManager nm = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder( context );

        builder.setSmallIcon(R.drawable.qxsk_squre)
                .setContentTitle( title )
                .setContentText( content )
                .setDefaults(Notification.DEFAULT_SOUND);

        // Tapping opens an activity only when targetClass is given. Otherwise the notification has
        // no content intent.
        if (targetClass != null) {
            Intent intent = new Intent(context, targetClass);

            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pi);
        }
        Notification notify = builder.build();
        // Assigning flags replaces any the builder set. Auto cancel removes the notification once
        // tapped.
        notify.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

        // Every call uses id 1, so a new notification replaces the previous one instead of
        // stacking.
        nm.notify(1, notify);
    }

    public static boolean isLocationServiceRunning(Context context){
        return isServiceRunning(context, "com.cynora.beidouview.service.LocationService");
    }
    public static boolean isServiceRunning(Context context, String className){
        boolean result = false;
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services. The loop then compares full class names
        // exactly and stops at the first match.
        List<ActivityManager.RunningServiceInfo> runningService =
                myManager.getRunningServices(Integer.MAX_VALUE);

        if(runningService.size()<=0) return result;
        for (int i = 0; i< runningService.size(); i++)
        {
            String runningClassName = runningService.get(i).service.getClassName();
            if(runningClassName.equals(className))
            {
                result = true;
                break;
            }
        }
        return result;
    }
    public static boolean isMateBluetoothServiceRunning(Context context){
        return isServiceRunning(context, "com.cynora.beidouview.mate.service.MateBluetoothService");
    }
}
