/*
 * Tests the background message jobs against the stub shop server. After sign-in, the test runs the
 * started schedule service by hand and fires its repeating alarm so that the app fetches pending
 * messages. The checks cover the notification with id 32665; with get_notification off, only
 * notification 32666 with number 1; and the stored notify_count. They also cover boot restarting
 * the schedule only for a stored member, a notification tap routed through MainActivity and the
 * shop screen to a product, list or web page, and the url broadcast routed straight to those
 * screens.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.calladex.stub.ShopServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/** J47-J50: message polling, its notification and badge, boot restart, the notification tap and the url broadcast. */
public class BackgroundJobsTest extends AppTest {

    private static ShadowApplication shadowApp() {
        return shadowOf((Application) app());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static boolean pushed(int id) {
        // Message ids are 1-based: id 2 reads index 1 of the member's messages array on the
        // server.
        return server.member(ShopServer.MEMBER_EMAIL).optJSONArray("messages").optJSONObject(id - 1).optBoolean("pushed");
    }

    /** Runs the service startSchedule started, as the host would, and returns the alarm it set. */
    private static ScheduledAlarm schedule() {
        // getNextStartedService removes the request from the shadow's queue, so each call reads
        // the next start that sign-in or the boot receiver made.
        Intent started = shadowApp().getNextStartedService();
        assertEquals(TMServices.class.getName(), started.getComponent().getClassName());
        // The shadow only records started services, so the service is built here and given one
        // start command, as the system would.
        Robolectric.buildService(TMServices.class, started).create().startCommand(0, 1);
        // peek leaves the alarm scheduled, so the same alarm can be fired again in later rounds.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** Fires the alarm once MessageSync's 3 s gap since the last sync has passed. */
    private static void heartbeat(ScheduledAlarm alarm) throws Exception {
        // synctime is stored in seconds; with synctime 1000 and a clock of 1001500 ms, the wait is
        // 1000000+3000-1001500 = 1500 ms, and a deadline already past waits 0.
        Thread.sleep(Math.max(0, prefs().getLong("synctime", 0) * 1000 + 3000 - System.currentTimeMillis()));
        // Sends the alarm's PendingIntent as the alarm manager would; idling the main looper then
        // delivers it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j49_heartbeatAfterLoginPostsPendingMessage() throws Exception {
        signIn();
        ScheduledAlarm alarm = schedule();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(3000, alarm.getIntervalMs());
        heartbeat(alarm);
        // The fetch runs on a worker thread, so the test polls until the notification appears
        // rather than asserting at once.
        waitFor(() -> notifications().getNotification(32665) != null);
        Notification n = notifications().getNotification(32665);
        assertEquals("calladex", n.getChannelId());
        assertEquals("新品上架", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("維他命C咀嚼片到貨。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, prefs().getLong("notify_count", -1));
        // Message 2 is the seeded pending one, and the server marks it pushed once the app has
        // fetched it.
        assertTrue(pushed(2));
    }

    @Test
    public void j49_notificationsOffSetsBadgeOnlyAndLoggedOutAsksNothing() throws Exception {
        // With the member's get_notification set to 0, the heartbeat should still fetch message 2
        // but post only notification 32666.
        server.member(ShopServer.MEMBER_EMAIL).put("get_notification", 0);
        signIn();
        ScheduledAlarm alarm = schedule();
        heartbeat(alarm);
        waitFor(() -> pushed(2) && notifications().getNotification(32666) != null);
        assertNull(notifications().getNotification(32665));
        assertEquals(1, notifications().getNotification(32666).number);

        // A new message is queued and the member then logs out, so the next heartbeat must not
        // fetch it.
        server.pushMessage(ShopServer.MEMBER_EMAIL, "週末優惠", "全場9折。", "");
        click(open(OtherActivity.class), R.id.member_logout_button);
        heartbeat(alarm);
        // When the expected outcome is that nothing happens there is no condition to wait for, so
        // a fixed pause gives any fetch time to run before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pushed(3));
        assertNull(notifications().getNotification(32665));
        // The count stays at the 1 from before logout.
        assertEquals(1, prefs().getLong("notify_count", -1));
    }

    @Test
    public void j50_bootRestartsScheduleOnlyForStoredMember() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With no stored member, the boot broadcast starts no service.
        assertNull(shadowApp().getNextStartedService());

        signIn();
        // Drains the service start that sign-in queued, so schedule() below reads the one started
        // by the boot broadcast.
        shadowApp().getNextStartedService();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm alarm = schedule();
        assertEquals("custom://heartbeat", shadowOf(alarm.operation).getSavedIntent().getDataString());
    }

    @Test
    public void j47_notificationTapOpensItsLinkAfterLoginCheck() throws Exception {
        // Granted so that posting notifications is allowed on API levels that require this
        // permission.
        shadowApp().grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        signIn();
        ScheduledAlarm alarm = schedule();
        // A relative product link, a relative brand-list link and an absolute page link on the
        // stub server.
        String[] links = {"/products/d/x/103/", "/products/brand/x/2/", server.url() + "contents/d/x/201/"};
        for (int i = 0; i < links.length; i++) {
            // links[0] is never sent; the first round uses the seeded pending message, which the
            // assertions expect to open product 103.
            if (i > 0) server.pushMessage(ShopServer.MEMBER_EMAIL, "消息" + i, "內容" + i, links[i]);
            heartbeat(alarm);
            waitFor(() -> notifications().getNotification(32665) != null);
            notifications().getNotification(32665).contentIntent.send();
            Intent tap = shadowApp().getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            Activity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            // Opening MainActivity from the tap cancels notification 32665, so the next round's
            // wait can only see a fresh one.
            assertNull(notifications().getNotification(32665));
            Activity shop = next(main);
            assertEquals(ShopViewActivity.class, shop.getClass());
            // nextIntent reads the target screen's intent without opening it; the tap path is
            // MainActivity, then the shop screen, then the target.
            Intent target = nextIntent(shop);
            if (i == 0) {
                assertEquals(ProductDetailActivity.class.getName(), target.getComponent().getClassName());
                assertEquals(103, target.getIntExtra("product_id", 0));
            } else if (i == 1) {
                assertEquals(ProductListActivity.class.getName(), target.getComponent().getClassName());
                assertEquals("brand", target.getStringExtra("filter"));
                assertEquals("2", target.getStringExtra("options"));
            } else {
                assertEquals(WebViewActivity.class.getName(), target.getComponent().getClassName());
                assertEquals(links[2], target.getStringExtra("url"));
            }
        }
    }

    @Test
    public void j48_urlBroadcastOpensProductListOrPage() {
        String page = server.url() + "contents/d/x/201/";
        // The second url is made absolute through defaultValues.kAPIPath, so the receiver is
        // tested with both relative and absolute shop urls; "/products/" with no filter opens the
        // plain product list.
        String[] urls = {"/products/d/x/103/", defaultValues.kAPIPath("/products/brand/x/2/"), page, "/products/"};
        Intent[] opened = new Intent[4];
        for (int i = 0; i < urls.length; i++) {
            app().sendBroadcast(new Intent(app(), MsgActionReceiver.class).putExtra("url", urls[i]));
            shadowOf(Looper.getMainLooper()).idle();
            opened[i] = shadowApp().getNextStartedActivity();
            assertNotNull(opened[i]);
            // Each intent started from the receiver must carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue((opened[i].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        assertEquals(ProductDetailActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(103, opened[0].getIntExtra("product_id", 0));
        assertEquals(ProductListActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals("brand", opened[1].getStringExtra("filter"));
        assertEquals("2", opened[1].getStringExtra("options"));
        assertEquals(WebViewActivity.class.getName(), opened[2].getComponent().getClassName());
        assertEquals(page, opened[2].getStringExtra("url"));
        assertEquals(ProductListActivity.class.getName(), opened[3].getComponent().getClassName());
    }
}
