/*
 * Stand-in for the crash reporting SDK (a service that can't be had here): it reports nothing.
 */
package com.tencent.feedback.eup;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context) {
    }

    public static void initNativeCrashReport(Context context, String tombDirectoryPath, boolean debug) {
    }
}
