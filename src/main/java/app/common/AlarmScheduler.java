/*
 * Schedules and cancels a repeating wake-up alarm that sends a restart action aimed at
 * SmartService every five minutes, with the first run two seconds after scheduling.
 * scheduleRestart first cancels an alarm tied to BlankActivity, then registers the restart alarm.
 * cancelRestart builds an equal PendingIntent (same class, action and request code 14) so that
 * AlarmManager can match it and remove the alarm that scheduleRestart set.
 */
package app.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavalio.powerapp.chsbd.BlankActivity;
import com.quavalio.powerapp.chsbd.smart.SmartService;

import java.util.Calendar;

/**
 * Holds only static helpers, and because it is abstract it cannot be instantiated directly.
 */
public abstract class AlarmScheduler {

    public static void scheduleRestart( Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());


        // first run two seconds from now
        cal.add(Calendar.SECOND, 2 );

        cancelBlankAlarm(context);
        Intent i = new Intent(context, SmartService.class);
        i.setAction("ACTION.RESTART.Smart");

        PendingIntent pi = null;
        // From Android 12 (API 31, S) a PendingIntent must declare its mutability, so
        // FLAG_IMMUTABLE is passed there, while older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 14, i, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            pi = PendingIntent.getBroadcast(context, 14, i, 0);
        }
        // set alarm manager
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires on wall-clock time and wakes the device. 300000 ms is five minutes, so
        // scheduling at 12:00:00 fires at 12:00:02, 12:05:02 and so on. Calling this again with a
        // matching PendingIntent replaces the earlier alarm rather than adding a second one.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 300000L, pi);
    }


    private static void cancelBlankAlarm(Context context)
    {
        Intent i = new Intent(context, BlankActivity.class);
        // Request code 16 together with the BlankActivity intent identifies the alarm, and cancel
        // removes any alarm whose PendingIntent matches it.
        PendingIntent pi = PendingIntent.getActivity(context, 16, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    public static void cancelRestart(Context context) {
        Intent i = new Intent(context, SmartService.class);
        i.setAction("ACTION.RESTART.Smart");

        // These must mirror scheduleRestart exactly in class, action, request code and flags, or
        // the PendingIntent will not match and the alarm stays scheduled.
        PendingIntent pi = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 14, i, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            pi = PendingIntent.getBroadcast(context, 14, i, 0);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }
}
