/*
 * Reacts to package broadcasts: for an added package it strips the "package:" prefix from the data
 * and starts ScanService with the name as an extra, and for a removed package it deletes that
 * package's record from RecordDatabase if one exists. The two actions are checked independently.
 */
package com.elmeza.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageChangeReceiver extends BroadcastReceiver {

    /**
     * Extra key under which the added package's name is passed to ScanService.
     */
    public final static String INTENT_PACKAGE_NANE = "INTENT_PACKAGE_NANE";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.d("pkgwatch", "onReceive:");
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getDataString();
            if (packageName == null) {
                return;
            }
            // Turns "package:a.b" into "a.b".
            packageName = packageName.substring("package:".length());
            MyLog.d("pkgwatch", "ACTION_PACKAGE_ADDED:" + packageName);
            if (packageName != null) {
                Intent i = new Intent();
                i.setClass(context, ScanService.class);
                i.putExtra(INTENT_PACKAGE_NANE, packageName);
                context.startService(i);
            }
        }
        // REMOVED is also sent while an app is being updated; since EXTRA_REPLACING isn't checked,
        // an update also drops the record.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            String packageName = intent.getDataString();
            if (packageName != null) {
                packageName = packageName.substring("package:".length());
                MyLog.d("pkgwatch", "ACTION_PACKAGE_REMOVED:" + packageName);
                if (packageName != null) {
                    if (RecordDatabase.getInstance().existRecord(packageName)) {
                        RecordDatabase.getInstance().removeRecord(packageName);
                    }
                }
            }
        }
    }
}
