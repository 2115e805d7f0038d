/*
 * Checks start-up on the launch screen: the login and register buttons, the notification
 * permission request, auto login from a stored session, update prompts and the cached lookup
 * lists. Tests change the server's data directly by reaching its private db field through
 * reflection, and they change the reported platform level with ReflectionHelpers, restoring it in
 * a finally block.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;
import com.calladex.stub.ShopServer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** J01 launch and auto-login, J02 update prompt, J03 cached lookup lists. */
public class StartJobsTest extends AppTest {

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The server's mobile version record, as the version route serves it. */
    private static JSONObject appVersion() throws Exception {
        // The server keeps its data in a private JSON field; edits to its "app" record are served
        // to the next version check.
        Field db = ShopServer.class.getDeclaredField("db");
        db.setAccessible(true);
        return ((JSONObject) db.get(server)).getJSONObject("app");
    }

    @Test
    public void j01_launchShowsButtonsThenAutoLoginsWithStoredSession() {
        MainActivity first = open(MainActivity.class);
        waitFor(() -> visible(first, R.id.register_button) && visible(first, R.id.login_button));
        assertNull(toast());
        // On a first launch the screen asks for the notification permission; granting it keeps
        // that request from being the next intent of later launches.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextIntent(first).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        signIn();
        // With the profile removed, the auto login has to fetch it again, and the test expects the
        // member's email back in it.
        prefs().edit().remove("user_profile").commit();
        MainActivity again = open(MainActivity.class);
        assertEquals(ShopViewActivity.class.getName(), nextIntent(again).getComponent().getClassName());
        assertTrue(prefs().getString("user_profile", "").contains(ShopServer.MEMBER_EMAIL));

        // After the reset the stored session is no longer valid, so the launch stays on the
        // buttons and starts nothing.
        server.reset();
        MainActivity stale = open(MainActivity.class);
        waitFor(() -> visible(stale, R.id.register_button) && visible(stale, R.id.login_button));
        assertNull(shadowOf(stale).getNextStartedActivity());
    }

    @Test
    public void j01_noNotificationPermissionAskedBeforeApi33() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that outlives the test, so it is put back in finally; at 32 no
        // permission request is expected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            MainActivity main = open(MainActivity.class);
            waitFor(() -> visible(main, R.id.register_button) && visible(main, R.id.login_button));
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void j02_newerVersionPromptsAndForcedUpdateBlocks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The test expects this version_number to count as newer than the app's own, giving a
        // toast without blocking.
        appVersion().put("version_number", "1.1.31");
        MainActivity main = open(MainActivity.class);
        waitFor(() -> visible(main, R.id.login_button));
        assertEquals("最新版本經已登場", toast());
        assertTrue(!visible(main, R.id.force_update_view));

        // With force_update set, the buttons are hidden and the store button opens the store page
        // for the package.
        appVersion().put("force_update", 1);
        MainActivity forced = open(MainActivity.class);
        waitFor(() -> visible(forced, R.id.force_update_view));
        assertTrue(!visible(forced, R.id.login_button) && !visible(forced, R.id.register_button));
        click(forced, R.id.goto_playstore);
        assertEquals("https://play.google.com/store/apps/details?id=com.calladex.core",
                shadowOf(forced).getNextStartedActivity().getDataString());
    }

    @Test
    public void j03_lookupListsAreCachedAndFillRegisterPickers() {
        open(MainActivity.class);
        // Each lookup list and the shop settings are stored in preferences under their own key.
        waitFor(() -> prefs().contains("default_Salutation") && prefs().contains("default_areacode")
                && prefs().contains("default_country") && prefs().contains("default_district")
                && prefs().contains("shop_settings"));
        assertTrue(prefs().getString("default_district", "").contains("灣仔區"));

        RegisterActivity reg = open(RegisterActivity.class);
        // The area-code picker is filled from the stored list, each item shown as name and code.
        click(reg, R.id.mobile_area);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) items.add(menu.getMenu().getItem(i).getTitle().toString());
        assertEquals("[香港 (852), 澳門 (853), 中國 (86)]", items.toString());
    }
}
