/*
 * Covers the restart alarm and SmartService together: AlarmScheduler sets one repeating RTC_WAKEUP
 * alarm whose PendingIntent carries the restart intent, and SmartService starts SmartActivity from
 * that intent only while the screen is not interactive.
 */
package com.quavalio.powerapp.chsbd.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.common.AlarmScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SmartServiceTest {

    @Test
    public void restartAlarmRepeatsAndWakesSmartActivityOnlyWithScreenOff() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmScheduler.scheduleRestart(app);
        AlarmScheduler.scheduleRestart(app); // a second push replaces the alarm
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 300000 ms is a repeat every 5 minutes.
        assertEquals(300000L, alarm.interval);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();

        // Robolectric reports the device as interactive by default, so the restart intent starts
        // nothing until setIsInteractive(false).
        new SmartService().onReceive(app, restart); // screen on: nothing
        new SmartService().onReceive(app, new Intent("other.ACTION"));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        new SmartService().onReceive(app, restart);
        Intent smart = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartActivity.class.getName(), smart.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a receiver's context, not from
        // an activity.
        assertTrue((smart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AlarmScheduler.cancelRestart(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
