/*
 * Schedules local notifications: startAlarm sets a one-shot AlarmManager broadcast back to this
 * receiver, and onReceive posts a notification with the app's icon and label that opens the app's
 * launch activity. A daily repeat is made by onReceive setting a new alarm 24 hours later, not by
 * a repeating alarm. The static notifyId and receiverContext are shared between the scheduling
 * side and the receiver; receiverContext lets a reschedule happen when no Unity activity is
 * current.
 */
package com.brasanix.android.gameplugins.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotify extends BroadcastReceiver {

	public static void main(String[] args) { 
	}

	/**
	 * Incremented per alarm and used as the PendingIntent request code, so alarms set in one
	 * process do not replace each other; it restarts at 0 with the process.
	 */
	static int notifyId = 0; 
	/**
	 * Set by onReceive, so that a daily alarm schedules the next one while no activity is current.
	 */
	static Context receiverContext = null;
	public static void startAlarm(String label, int seconds, boolean dayRepeat) {
		// Falls back to the receiver's application context; with neither set, nothing is
		// scheduled.
		Context context = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity : receiverContext;
		if (context == null) {
			return;
		}
		
		Log.i("Unity", "startAlarm...");
		Calendar calendar = Calendar.getInstance();      
        calendar.add(Calendar.SECOND, seconds);      
        // Wall-clock target: seconds 3600 puts it 3,600,000 ms after now.
        long alarmTime = calendar.getTimeInMillis();      
        
        Log.i("Unity", "alarm time +" + seconds);
        
        Intent alarmIntent = new Intent(context, LocalNotify.class);      
        int curAlarmId = ++notifyId;
        alarmIntent.putExtra("label", label);
        alarmIntent.putExtra("dayRepeat", dayRepeat);
        alarmIntent.putExtra("id", curAlarmId);
        PendingIntent sender = PendingIntent.getBroadcast(context, curAlarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);      
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);      
        // set is one-shot; RTC_WAKEUP wakes the device at that wall-clock time.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
	}
	
	public static void cancelAlarm() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}
		
		Log.i("Unity", "cancelAlarm...");
		
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Clears posted notifications only; alarms already handed to AlarmManager still fire and
	    // post again.
	    manager.cancelAll();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The app's own launcher icon and label become the notification's icon and title.
        int appIconResId = applicationInfo.icon;
        String appName = pm.getApplicationLabel(applicationInfo).toString();

		Intent notifyIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		String label = intent.getStringExtra("label");
		boolean dayRepeat = intent.getBooleanExtra("dayRepeat", false);
		int id = intent.getIntExtra("id", 0);
		
        // The request code is the alarm's id, so taps from different alarms get separate
        // PendingIntents.
        PendingIntent sender = PendingIntent.getActivity(context, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);      
        
    	Notification noti = new NotificationCompat.Builder(context)
				.setContentTitle(appName)
				.setContentText(label)
				.setSmallIcon(appIconResId)
				.setAutoCancel(true)
				.setContentIntent(sender)
				.build();
    	
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 0: each new notification replaces the one still shown.
		manager.notify(0, noti);
		
		if (dayRepeat) {
			// 重新注册警报
			receiverContext = context.getApplicationContext();
			// 24*60*60 = 86400 seconds; receiverContext is set first so startAlarm has a context
			// when UnityPlayer.currentActivity is null.
			startAlarm(label, 24*60*60, true);
		}
	}
}
