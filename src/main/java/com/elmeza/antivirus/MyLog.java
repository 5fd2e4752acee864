package com.elmeza.antivirus;

import android.util.Log;

/**
 * Log wrapper: debug lines are written only in debug builds, errors always.
 */
public class MyLog {
    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
