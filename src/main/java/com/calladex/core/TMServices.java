/*
 * Schedules a repeating heartbeat broadcast to MessageSync each time the service is started. It
 * first cancels any existing alarm for the same intent and then sets an RTC alarm that starts one
 * second from now and repeats every 3000 ms. onBind returns null, so the service can only be
 * started, never bound.
 */
package com.calladex.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class TMServices extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Intent msgSyncIntent = new Intent(this, MessageSync.class);
        // The data URI and the action are part of the intent's identity. With request code 0 in
        // both getBroadcast calls, they match the same PendingIntent, so cancel removes any
        // earlier schedule.
        msgSyncIntent.setData(Uri.parse("custom://heartbeat"));
        msgSyncIntent.setAction("heartbeat");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, msgSyncIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);

        PendingIntent pin = PendingIntent.getBroadcast(this, 0, msgSyncIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // RTC alarms use wall-clock time and do not wake a sleeping device.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+1000, 3000, pin);
    }
}
