/*
 * Tests LocalNotify through Robolectric's shadow alarm and notification managers. startAlarm
 * schedules an alarm, and fire() delivers it and idles the main looper so the receiver's work
 * completes. The tests then check the notification shown and any alarm scheduled next. They cover
 * a daily repeat, a one-off alarm, cancelling, and delivery when no game activity is current.
 */
package com.brasanix.android.gameplugins.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brasanix.android.gameplatform.GameActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotifyTest {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyAlarmNotifiesAndSchedulesTheNextDay() {
        long before = System.currentTimeMillis();
        LocalNotify.startAlarm("Come back", 60, true);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        long at = scheduled.get(0).getTriggerAtMs();
        // The trigger is the start time plus the delay in seconds: 60 puts it between before+60000
        // and now+60000 ms.
        assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);

        fire(scheduled.get(0));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Game", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ScheduledAlarm nextDay = alarms.getScheduledAlarms().get(0);
        // The repeat lands about a day after the first trigger; a minute of slack allows for when
        // the receiver ran.
        assertTrue(nextDay.getTriggerAtMs() >= at + 24 * 3600 * 1000L - 60000);

        // Cancelling removes the shown notifications; the second test shows it leaves scheduled
        // alarms alone.
        LocalNotify.cancelAlarm();
        assertEquals(0, notifications.size());

        UnityPlayer.currentActivity = null; // the game was closed
        // With no current activity, firing still schedules the following day's alarm.
        fire(nextDay);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Android hands the receiver a context that is no activity; a tap still opens the game.
        new LocalNotify().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("label", "tap"));
        // The tap intent names GameActivity even when the receiving context is the application
        // rather than an activity.
        Notification tapped = notifications.getAllNotifications().get(0);
        assertEquals(GameActivity.class.getName(),
                shadowOf(tapped.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void oneOffAlarmEndsAndCancelLeavesAlarmsSet() {
        // A one-off alarm shows one notification and schedules nothing after it.
        LocalNotify.startAlarm("once", 5, false);
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals(1, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());

        LocalNotify.startAlarm("later", 5, false);
        // The pending one-off alarm stays scheduled after cancelAlarm.
        LocalNotify.cancelAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
