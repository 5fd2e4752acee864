/*
 * Builds and posts the scan reminder when the alarm broadcast arrives. onReceive wraps an intent
 * for ScanActivity in a PendingIntent, attaches it to a notification that cancels itself when
 * tapped, and posts it.
 */
package com.elmeza.antivirus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Fired by the alarm that ScanAlarm sets: reminds the user to scan. Tapping the reminder opens
 * ScanActivity.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent scanIntent = new Intent(context, ScanActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT makes each firing reuse the same PendingIntent,
        // replacing its extras rather than adding a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, scanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("AI Antivirus")
                .setContentText("Your phone has not been scanned for 2 days, tap to scan")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes a later reminder replace one still showing, so at most one reminder
        // is visible.
        nm.notify(1, builder.build());
    }
}
