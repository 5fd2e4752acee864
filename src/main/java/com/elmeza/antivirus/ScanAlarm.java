/*
 * Records when a scan finished and schedules a repeating wake-up broadcast to AlarmReceiver, first
 * due one interval after that time.
 */
package com.elmeza.antivirus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScanAlarm {
	public static final String PREFEREMCE_NAME = "PREFEREMCE_NAME";
	public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
	/**
	 * 172800000 ms is 48 hours, used both as the offset of the first alarm and as the repeat
	 * interval.
	 */
	public static final long DURATION = 172800000L;

	public static void endScan(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFEREMCE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(LAST_SCAN_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public static void setAlarm(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFEREMCE_NAME, Context.MODE_MULTI_PROCESS);
		// With no scan recorded, the current time is used, so the first alarm falls 48 hours after
		// this call.
		long lastScanTime = sharedPreferences.getLong(LAST_SCAN_TIME,
				System.currentTimeMillis());
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The PendingIntent uses the same request code and intent each time, so cancelling first
		// and then setting replaces any earlier schedule instead of stacking alarms.
		am.cancel(pendingIntent);
		am.setRepeating(AlarmManager.RTC_WAKEUP, lastScanTime + DURATION, DURATION,
				pendingIntent);
	}
}
