/*
 * Drives the settings screens end to end against the shared server, reaching each screen through
 * the taps a member would use and then checking both what the screen shows and what the server
 * stored. The helpers chain together: settings() goes through sign-in and the More screen, row()
 * and openRow() tap one position of the settings list, and page() waits until a web view has been
 * given content. Link tests call the web view's client directly and then read each started intent
 * in turn, so every expected intent must be consumed before the next link is tried.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import com.calladex.stub.ShopServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** J43 settings menu and pages, J44 change password, J45 notification switch, J20 in-app web page. */
public class SettingsJobsTest extends AppTest {

    /** Signs in, then opens settings from the More screen. */
    static Activity settings() {
        // The shop activity that signIn returns is not used; the More screen is opened directly,
        // and next opens whatever its settings button starts.
        signIn();
        return next(click(open(OtherActivity.class), R.id.member_setting_button));
    }

    /**
     * Returns the intent that the tapped row starts without building its activity, so every row's
     * target class and extras can be checked; openRow does the same tap but opens the started
     * screen.
     */
    static Intent row(Activity settings, int position) {
        shadowOf((ListView) settings.findViewById(R.id.setting_list)).performItemClick(position);
        return nextIntent(settings);
    }

    static Activity openRow(Activity settings, int position) {
        shadowOf((ListView) settings.findViewById(R.id.setting_list)).performItemClick(position);
        return next(settings);
    }

    /**
     * A page is given either as HTML through loadDataWithBaseURL or as an address through loadUrl,
     * so the wait ends on either one; when both are set the HTML wins, so the result is the markup
     * or else the loaded address.
     */
    static String page(Activity web) {
        ShadowWebView w = shadowOf((WebView) web.findViewById(R.id.main_web));
        waitFor(() -> w.getLastLoadDataWithBaseURL() != null || w.getLastLoadedUrl() != null);
        return w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data : w.getLastLoadedUrl();
    }

    @Test
    public void j43_settingsRowsOpenTheirPagesAndFaqShowsAnswers() {
        Activity settings = settings();
        List<String> opened = new ArrayList<>();
        // Rows 0 to 6 are tapped in order; each is recorded as its short class name with the
        // leading dot cut by substring(1), plus the first of image_url, api or url that it
        // carries, checked in that order. Example: row 2 records "WebListActivity /api/faq/".
        for (int i = 0; i < 7; i++) {
            Intent in = row(settings, i);
            String extra = in.hasExtra("image_url") ? " " + in.getStringExtra("image_url")
                    : in.hasExtra("api") ? " " + in.getStringExtra("api") : in.hasExtra("url") ? " " + in.getStringExtra("url") : "";
            opened.add(in.getComponent().getShortClassName().substring(1) + extra);
        }
        assertEquals("[WebViewActivity /images/about-us-mob.png, ChangePasswordActivity, WebListActivity /api/faq/, "
                + "WebViewActivity /api/tnc/, WebViewActivity /api/privacy/, WebViewActivity /api/contact_us/, MobileSettingActivity]",
                opened.toString());

        // The expected img source is server.url() followed by the image path without its leading
        // slash, so the about page joins the server address and the image_url extra into one
        // address.
        assertTrue(page(openRow(settings, 0)).contains("<img src='" + server.url() + "images/about-us-mob.png'"));
        // Row 4 carries api /api/privacy/, so this shows that the body fetched from the server
        // reaches the web view.
        assertTrue(page(openRow(settings, 4)).contains("我們只會為提供服務而使用你的個人資料。"));

        // The FAQ list is filled from the server, so its three rows are waited for before the
        // header is expected to show the first group's title.
        Activity faq = openRow(settings, 2);
        ListView list = faq.findViewById(R.id.web_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("會員", ((TextView) faq.findViewById(R.id.freeze_header)).getText().toString());
        // Tapping row 1 shows the detail view with that question and its answer; the answer is
        // compared trimmed, and a tap on the detail view hides it again.
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, faq.findViewById(R.id.web_detail_view).getVisibility());
        assertEquals("積分如何計算？", ((TextView) faq.findViewById(R.id.detail_title)).getText().toString());
        assertEquals("每消費$1可得1分。", ((TextView) faq.findViewById(R.id.detail_text)).getText().toString().trim());
        click(faq, R.id.web_detail_view);
        assertEquals(View.GONE, faq.findViewById(R.id.web_detail_view).getVisibility());
    }

    @Test
    public void j44_changePasswordUpdatesServer() throws Exception {
        // The seeded current password and two matching new ones pass every check, so after the
        // success dialog the server's member record holds the new password and the new-password
        // field is expected to be empty.
        Activity change = openRow(settings(), 1);
        type(change, R.id.user_password, ShopServer.MEMBER_PASSWORD);
        type(change, R.id.new_password, "newpass2");
        type(change, R.id.retype_password, "newpass2");
        click(change, R.id.change_button);
        waitForDialog("更新密碼成功，下一次登入請用新密碼");
        assertEquals("newpass2", server.member(ShopServer.MEMBER_EMAIL).getString("password"));
        assertEquals("", ((TextView) change.findViewById(R.id.new_password)).getText().toString());
    }

    @Test
    public void j44_changePasswordChecksAndWrongCurrentPassword() throws Exception {
        // Storing only UserID skips the sign-in steps; that is enough for the screen's own checks
        // and for the server to reject a wrong current password.
        prefs().edit().putString("UserID", "1001").commit();
        Activity change = open(ChangePasswordActivity.class);
        // Each row holds current, new, retype and the expected dialog. The cases follow the order
        // of the checks: empty current, a current password without a digit, empty new, a new
        // password without a digit, empty retype, a mismatch, and last a wrong current password
        // that only the server can reject.
        String[][] cases = {
                {"", "", "", "請輸入現有密碼"},
                {"secret", "", "", "密碼需至少6個字元，必須包含字母和數字"},
                {"secret1", "", "", "請輸入新密碼"},
                {"secret1", "newpass", "", "密碼需至少6個字元，必須包含字母和數字"},
                {"secret1", "newpass2", "", "請輸入確定密碼"},
                {"secret1", "newpass2", "newpass3", "確定密碼不符"},
                {"secret9", "newpass2", "newpass2", "用戶登入密碼不正確"},
        };
        // All three fields are typed on every case because the values of the previous case stay in
        // the fields.
        for (String[] c : cases) {
            type(change, R.id.user_password, c[0]);
            type(change, R.id.new_password, c[1]);
            type(change, R.id.retype_password, c[2]);
            click(change, R.id.change_button);
            waitForDialog(c[3]);
        }
        // A rejected change leaves "newpass2" in the field, unlike the successful one, and the
        // server still holds the seeded password.
        assertEquals("newpass2", ((TextView) change.findViewById(R.id.new_password)).getText().toString());
        assertEquals(ShopServer.MEMBER_PASSWORD, server.member(ShopServer.MEMBER_EMAIL).getString("password"));
    }

    @Test
    public void j45_notificationSwitchSavesLocallyAndOnServer() throws Exception {
        // Row 6 opens the mobile settings, where the switch starts on for the seeded member.
        Activity mobile = openRow(settings(), 6);
        Switch toggle = mobile.findViewById(R.id.notification_switch);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The wait is on the server's copy; the profile JSON stored in preferences is then
        // expected to show 0 as well, so both copies change on a single tap.
        waitFor(() -> server.member(ShopServer.MEMBER_EMAIL).optInt("get_notification") == 0);
        assertTrue(prefs().getString("user_profile", "").contains("\"get_notification\":0"));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void j20_webPageLoadsUrlOrApiBody() {
        // A url extra is loaded exactly as given, while an api extra is fetched from the server
        // and its body is shown as HTML.
        Activity byUrl = open(WebViewActivity.class, new Intent().putExtra("url", server.url() + "contents/d/test/201/"));
        assertEquals(server.url() + "contents/d/test/201/", page(byUrl));
        Activity byApi = open(WebViewActivity.class, new Intent().putExtra("api", "/api/contact_us/").putExtra("title", "聯絡我們"));
        assertTrue(page(byApi).contains("<h3>聯絡我們</h3><p>電話：2345 6789</p>"));
    }

    @Test
    public void j20_linksRouteToNativeScreensOrTheSystem() {
        // A text extra gives a page that needs no network, so the link routing can be tested
        // alone.
        Activity web = open(WebViewActivity.class, new Intent().putExtra("text", "<p>x</p>"));
        WebView view = web.findViewById(R.id.main_web);
        // The client is read from the shadow so that shouldOverrideUrlLoading can be called with
        // hand-made links; true means the app handled the link and started an intent, which
        // nextIntent then reads.
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // kAPIPath turns a site path into a full address; the last segment of a product path, 102
        // here, becomes the product_id extra.
        assertTrue(client.shouldOverrideUrlLoading(view, defaultValues.kAPIPath("/products/d/x/102")));
        Intent detail = nextIntent(web);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102, detail.getIntExtra("product_id", 0));
        assertTrue(client.shouldOverrideUrlLoading(view, defaultValues.kAPIPath("/products/brand/x/2")));
        Intent brand = nextIntent(web);
        assertEquals("brand", brand.getStringExtra("filter"));
        assertEquals("2", brand.getStringExtra("options"));
        assertTrue(client.shouldOverrideUrlLoading(view, defaultValues.kAPIPath("/products/")));
        assertEquals(ProductListActivity.class.getName(), nextIntent(web).getComponent().getClassName());
        // A chat web link is expected to be restarted as an app-scheme link that keeps the same
        // query, while a tel link is passed on unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://api.whatsapp.com/send?phone=85223456789"));
        assertEquals("whatsapp://send?phone=85223456789", nextIntent(web).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:23456789"));
        assertEquals("tel:23456789", nextIntent(web).getDataString());
        // An ordinary web address returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
    }

    @Test
    public void j20_linksNoInstalledAppTakesLeaveThePageOpen() {
        // With checkActivities(true), startActivity throws when no installed activity resolves the
        // intent, so this tests links that nothing can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity web = open(WebViewActivity.class, new Intent().putExtra("text", "<p>x</p>"));
        WebView view = web.findViewById(R.id.main_web);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "https://api.whatsapp.com/send?phone=85223456789"));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:23456789"));
        // Both links still report as handled, and the page is expected to stay open rather than
        // finish when the start fails.
        assertFalse(web.isFinishing());
    }
}
