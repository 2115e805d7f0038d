/*
 * Starts the scheduled work through CommonUtil.startSchedule when a broadcast it is registered for
 * arrives, but only if a non-empty UserID is stored in the app's private preferences.
 */
package com.calladex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutoStartHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sh = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean loggedIn = !"".equals(sh.getString("UserID", ""));
        if (loggedIn) CommonUtil.startSchedule(context);
    }
}
