/*
 * Polls the server for message counts when a broadcast arrives and turns the result into a
 * status-bar notification or a launcher badge. onReceive stores the context, a preferences handle
 * and a query handler in fields, throttles itself, and starts TMMessageHandler on a new thread.
 * That thread fetches unread, total and pending counts and saves them. If messages are pending, it
 * starts TMGetNotification, which fetches them and calls setupMessageNotification, which in turn
 * builds the notification through createNotificationBuilder. Both threads read the fields set in
 * onReceive, so onReceive must run first.
 */
package com.calladex.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageSync extends BroadcastReceiver {

    private Context myContext = null;
    private SharedPreferences sh = null;
    /**
     * Its onInsertComplete only logs whether the insert returned a URI; the handler is passed into
     * CommonUtil.setLauncherBadge.
     */
    private AsyncQueryHandler mQueryHandler = null;

    @Override
    public void onReceive(Context context, Intent actIntent) {
        myContext = context;
        mQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                if (uri != null) {
                    Log.v("HERE", "setBadge success");
                } else {
                    Log.v("HERE", "setBadge fail");
                }
            }
        };

        sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);

        // Runs at most once per three seconds: with a stored synctime of 1000 and a current time
        // of 1002, the difference of 2 skips the sync.
        if (((System.currentTimeMillis() / 1000) - sh.getLong("synctime", 0)) >= 3) {

            SharedPreferences.Editor Ed = sh.edit();
            // The timestamp is written before the login check, so a broadcast with no logged-in
            // user still resets the throttle window.
            Ed.putLong("synctime", System.currentTimeMillis() / 1000);
            Ed.commit();

            if (!sh.getString("UserID", "").isEmpty() && !sh.getString("loginSession", "").isEmpty()) {
                // The network work runs on its own thread so onReceive can return at once.
                Thread t = new Thread(new TMMessageHandler());
                t.start();
            }
        }
    }

    /**
     * Builds the notification from the notify_* preferences and returns it; unread_cnt is shown as
     * the notification number only below Android O. notify_vibrate 0 selects the default
     * vibration, 1 (the default) selects none, and 2 or 3 select custom patterns. notify_led_color
     * 0 selects the default lights, and 1 to 8 select fixed colors. A notify_sound equal to the
     * system notification-sound URI, or unset, means the default sound.
     */
    private NotificationCompat.Builder createNotificationBuilder(String sTitle, String sBody, String sSubTitle, long unread_cnt) {

        NotificationCompat.Builder mBuilder = null;
        int use_def_flag = 0;

        if (sh.getString("notify_sound", "content://settings/system/notification_sound").equalsIgnoreCase("content://settings/system/notification_sound")) {
            use_def_flag = Notification.DEFAULT_SOUND;
        }

        // With default lights, default vibration and the default sound all chosen, the single
        // DEFAULT_ALL flag replaces the separate bits.
        if ((sh.getInt("notify_led_color", 0) == 0) && (sh.getInt("notify_vibrate", 1) == 0) && use_def_flag == Notification.DEFAULT_SOUND) {
            use_def_flag = Notification.DEFAULT_ALL;
        } else {
            if (sh.getInt("notify_vibrate", 1) == 0) {
                use_def_flag |= Notification.DEFAULT_VIBRATE;
            }
            if (sh.getString("notify_sound", "content://settings/system/notification_sound").equalsIgnoreCase("content://settings/system/notification_sound")) {
                use_def_flag |= Notification.DEFAULT_SOUND;
            }
        }

        // Fallback color for codes outside 1 to 8; the switch's default branch sets the same
        // value.
        int led_def_color = Color.rgb(255, 184, 178);

        // If LED Lights are enabled specified which ones.
        if (sh.getInt("notify_led_color", 0) == 0) {
            use_def_flag |= Notification.DEFAULT_LIGHTS;
        } else {
            switch (sh.getInt("notify_led_color", 0)) {
                case 1:
                    led_def_color = Color.BLUE;
                    break;
                case 2:
                    led_def_color = Color.CYAN;
                    break;
                case 3:
                    led_def_color = Color.GREEN;
                    break;
                case 4:
                    led_def_color = Color.RED;
                    break;
                case 5:
                    led_def_color = Color.argb(255, 255, 136, 0);
                    break;
                case 6:
                    led_def_color = Color.MAGENTA;
                    break;
                case 7:
                    led_def_color = Color.WHITE;
                    break;
                case 8:
                    led_def_color = Color.YELLOW;
                    break;
                default:
                    led_def_color = Color.rgb(255, 184, 178);
                    break;
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(myContext)
                    .setDefaults(use_def_flag)
                    .setNumber((int) unread_cnt)
                    .setSmallIcon(R.drawable.notify_icon)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentTitle(sTitle)
                    .setTicker(sSubTitle)
                    .setColor(Color.rgb(255, 184, 178))
                    .setAutoCancel(true)
                    .setContentText(sBody);

        } else {
            // From Android O on, the builder is tied to the "calladex" channel and sets a large
            // icon and badge icon type instead of a number.
            mBuilder = new NotificationCompat.Builder(myContext, "calladex")
                    .setDefaults(use_def_flag)
                    .setSmallIcon(R.drawable.notify_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(myContext.getResources(),
                            R.drawable.big_logo))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentTitle(sTitle)
                    .setTicker(sSubTitle)
                    .setColor(Color.rgb(255, 184, 178))
                    .setAutoCancel(true)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentText(sBody);

        }

        if (mBuilder != null) {

            if (sh.getInt("notify_led_color", 0) != 0) {
                // Custom colors blink 1000 ms on and 250 ms off; with code 0 the DEFAULT_LIGHTS
                // bit set above applies instead.
                mBuilder.setLights(led_def_color, 1000, 250);
            }

            if (sh.getInt("notify_vibrate", 1) == 2) {
                // In a vibrate pattern, the first value is the delay before starting and the
                // second is the vibration length. So 2 waits 500 ms and vibrates 500 ms, and 3
                // waits 1000 ms and vibrates 250 ms.
                long[] mVibratePattern = new long[]{500, 500};
                mBuilder.setVibrate(mVibratePattern);
            } else if (sh.getInt("notify_vibrate", 1) == 3) {
                long[] mVibratePattern = new long[]{1000, 250};
                mBuilder.setVibrate(mVibratePattern);
            }

            // Here the fallback is "", so an unset preference fails this test and then the length
            // check, and no custom sound is set.
            if (!sh.getString("notify_sound", "").equalsIgnoreCase("content://settings/system/notification_sound")) {
                String ringtone = sh.getString("notify_sound", "");
                if (ringtone.length() != 0) {
                    mBuilder.setSound(Uri.parse(ringtone));
                }
            }
        }

        return mBuilder;
    }

    /**
     * Shows one notification for the first message in the array. With more than one message, the
     * body gets a suffix counting the rest: three messages add the count 2. A click link is passed
     * to MainActivity only when there is a single message.
     */
    private void setupMessageNotification(mJSONArray msg_response_arr, long unread_cnt) {

        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        NotificationCompat.Builder mBuilder;

        if (msg_response_arr.length() > 0) {
            mJSONObject notifyData = msg_response_arr.getObject(0);
            String click_link = "";
            if (msg_response_arr.length() > 1) {
                String sBody = notifyData.getString("body");
                sBody = sBody + "\n" + "還有" + Integer.toString(msg_response_arr.length() - 1) + "新訊息";
                mBuilder = createNotificationBuilder(notifyData.getString("title"), sBody, notifyData.getString("sub_title"), unread_cnt);
            } else {
                mBuilder = createNotificationBuilder(notifyData.getString("title"), notifyData.getString("body"), notifyData.getString("sub_title"), unread_cnt);
                if (notifyData.getString("click_link") != "") {
                    click_link = notifyData.getString("click_link");
                }
            }

            if (mBuilder != null) {

                // Creates an Intent for the Activity
                NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent notifyIntent = new Intent(myContext, MainActivity.class);
                notifyIntent.putExtra("fromNotify", true);
                if (click_link.length() > 0) {
                    notifyIntent.putExtra("notify_action", click_link);
                }

                // Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
                // the extras always come from the latest notification.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(myContext.getApplicationContext(), 2, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(resultPendingIntent);

                // The fixed id 32665 makes each new notification replace the previous one.
                // TMMessageHandler also looks for this id among the active notifications.
                mNotificationManager.notify(32665, mBuilder.build());
            }

            // Below Android O the launcher badge is updated separately with the unread count; from
            // O on this path sets no badge.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                CommonUtil.setLauncherBadge(myContext, unread_cnt, mQueryHandler);
            }
        }
    }

    /**
     * Fetches pending push messages and either notifies or only updates the badge, following the
     * get_notification flag in the cached user profile.
     */
    private class TMGetNotification implements Runnable {
        private long unread_cnt;

        public TMGetNotification(long unread_cnt) {
            this.unread_cnt = unread_cnt;
        }

        @Override
        public void run() {

            sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);

            boolean notify_switch_flag = true;
            mJSONObject profile_response = new mJSONObject(sh.getString("user_profile", ""));
            // The flag defaults to on when the profile has no get_notification entry; any value
            // other than 0 also counts as on.
            if (profile_response.has("get_notification")) {
                notify_switch_flag = profile_response.getInt("get_notification") == 0 ? false : true;
            }

            List<String> p = new ArrayList<String>();
            p.add("user_id=" + sh.getString("UserID", ""));
            p.add("session_id=" + sh.getString("loginSession", ""));

            String content = CommonUtil.doPost(myContext, defaultValues.kAPIPath("/api/get_pending_push_messages/"), p);

            // An empty reply or a status other than "success" leaves both the notification and the
            // badge unchanged.
            if (content.length() > 0) {
                mJSONObject msg_response = new mJSONObject(content);
                if (msg_response.getString("status").equalsIgnoreCase("success")) {
                    if (notify_switch_flag) {
                        mJSONArray msg_response_arr = msg_response.getArray("messages");
                        setupMessageNotification(msg_response_arr, unread_cnt);
                    } else {
                        CommonUtil.setLauncherBadge(myContext, unread_cnt, mQueryHandler);
                    }
                }
            }
        }
    }

    /**
     * Fetches the unread count, the total and the pending count. It saves the first two as
     * notify_count and totalmsg_count, then chooses between fetching messages and only updating
     * the badge.
     */
    private class TMMessageHandler implements Runnable {
        @Override
        public void run() {
            List<String> p = new ArrayList<String>();
            p.add("user_id=" + sh.getString("UserID", ""));
            p.add("session_id=" + sh.getString("loginSession", ""));

            // get message count.
            String content = CommonUtil.doPost(myContext, defaultValues.kAPIPath("/api/notifications/count/"), p);
            Boolean msg_status_update_flag;

            if (content.length() > 0) {

                mJSONObject count_response = new mJSONObject(content);

                if (count_response.getString("status").equalsIgnoreCase("success")) {
                    long unread_cnt = count_response.getLong("count");

                    // The flag records whether either saved count differs from the reply; it must
                    // be computed before the new values overwrite the old ones.
                    if ((sh.getLong("notify_count", 0) != count_response.getLong("count")) || (sh.getLong("totalmsg_count", 0) != count_response.getLong("total"))) {
                        msg_status_update_flag = true;
                    } else {
                        msg_status_update_flag = false;
                    }

                    SharedPreferences.Editor Ed = sh.edit();
                    Ed.putLong("notify_count", count_response.getLong("count"));
                    Ed.putLong("totalmsg_count", count_response.getLong("total"));
                    Ed.commit();

                    if (count_response.getLong("pending") > 0) {

                        // if pending_cnt > 0 we will pull messages.
                        Thread t1 = new Thread(new TMGetNotification(unread_cnt));

                        t1.start();
                    } else {
                        // From Android O on, the badge is left alone while notification 32665 is
                        // still showing, or when neither count has changed since the last poll.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager notificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

                            for (int i=0;i<activeNotifications.length;i++) {
                                if(activeNotifications[i].getId() == 32665) {
                                    return;
                                }
                            }

                            if(!msg_status_update_flag) {
                                return;
                            }
                        }

                        CommonUtil.setLauncherBadge(myContext, unread_cnt, mQueryHandler);
                    }
                }
            }
        }
    }
}
