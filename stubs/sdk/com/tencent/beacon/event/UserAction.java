/*
 * Stand-in for the analytics SDK's event reporter (a service that can't be had here): it keeps no
 * events and sends nothing.
 */
package com.tencent.beacon.event;

import android.content.Context;

import java.util.Map;

public class UserAction {
    public static void initUserAction(Context context) {
    }

    public static boolean onUserAction(String event, boolean success, long elapse, long size,
            Map<String, String> params, boolean realTime) {
        return true;
    }
}
