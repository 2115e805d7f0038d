/*
 * Checks the signed-in member screens: the wallet and home tabs, the "更多" menu and the screens it
 * opens, each against data seeded in the stub server. tab signs in and follows one bottom-bar
 * button, more goes through the home tab to "更多", and page waits for a screen's WebView to receive
 * HTML and returns it. Every helper call signs in again, so tests share no screens.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J29, J32-J35, J37, J39-J42: the wallet, member home, the "更多" menu and the screens it opens. */
public class MemberJobsTest extends AppTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each call signs in again, so every tab() starts from a new shop screen.
     */
    static Activity tab(int id) {
        Activity shop = signIn();
        click(shop, id);
        return next(shop);
    }

    /**
     * Here "更多" is reached through the home tab's more button.
     */
    static Activity more() {
        Activity home = tab(R.id.bottom_main_button);
        click(home, R.id.status_more);
        return next(home);
    }

    static String page(Activity a) {
        // first returns the first WebView in the screen's view tree; these screens hand it HTML
        // later, so the wait polls until loadDataWithBaseURL has been called.
        WebView web = first(a.getWindow().getDecorView(), WebView.class);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void walletHubShowsPointsAndOpensItsScreens() {
        Activity wallet = tab(R.id.bottom_wallet_button);
        assertTrue(wallet.findViewById(R.id.bottom_wallet_button).isSelected());
        // The member's 1200 points are shown with a thousands separator.
        assertEquals("積分 1,200", text(wallet, R.id.header_points));
        click(wallet, R.id.my_coupon_button);
        assertEquals(RewardsActivity.class.getName(), nextIntent(wallet).getComponent().getClassName());
        click(wallet, R.id.stamp_redeam_button);
        assertEquals(GiftViewActivity.class.getName(), nextIntent(wallet).getComponent().getClassName());
        click(wallet, R.id.reg_stamp_button);
        // The stamp registration button starts a screen whose text extra carries the coming-soon
        // message rather than a stamp screen.
        assertTrue(nextIntent(wallet).getStringExtra("text").contains("即將推出，密切留意"));
    }

    @Test
    public void myStampsShowsTheMembersStamps() {
        Activity wallet = tab(R.id.bottom_wallet_button);
        click(wallet, R.id.my_stamp_button);
        Activity stamps = next(wallet);
        assertEquals("現有印花 x 3", text(stamps, R.id.stamps_count));
        assertTrue(((ViewGroup) stamps.findViewById(R.id.stamps_list)).getChildCount() > 0);
    }

    @Test
    public void memberHomeShowsTheProfileCouponsAndQrCard() {
        Activity home = tab(R.id.bottom_main_button);
        assertTrue(home.findViewById(R.id.bottom_main_button).isSelected());
        assertEquals("你好 陳美美!", text(home, R.id.user_name));
        assertEquals("基本會員", text(home, R.id.grade_name));
        // The member number is shown as TC- followed by the user ID 1001.
        assertEquals("會員號碼：TC-1001", text(home, R.id.member_id_text));
        assertTrue(text(home, R.id.next_grade_message).contains("金級會員"));
        // The reward list fills only after its data arrives, so the test waits for rows before
        // going on.
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.reward_list)).getChildCount() > 0);
        assertEquals(View.GONE, home.findViewById(R.id.qrcode_view).getVisibility());
        click(home, R.id.qrcode_button);
        assertEquals(View.VISIBLE, home.findViewById(R.id.qrcode_view).getVisibility());
        click(home, R.id.my_stamp_button);
        // On the home tab the stamp button only shows the coming-soon dialog.
        waitForDialog("即將推出，密切留意");
    }

    @Test
    public void moreMenuOpensEachMemberScreen() {
        Activity other = more();
        assertEquals("App ver. 1.1.30 (2023011302)", text(other, R.id.app_version));
        // buttons and screens are parallel arrays, so the button at index i must start the screen
        // at the same index; a new row needs an entry in both.
        int[] buttons = {R.id.member_bonus_button, R.id.member_referral_button, R.id.member_editprofile_button,
                R.id.member_orderhist_button, R.id.member_point_hist_button, R.id.member_setting_button, R.id.member_shopinfo_button};
        Class<?>[] screens = {MemberBonusActivity.class, ReferralActivity.class, EditProfileActivity.class,
                OrderListActivity.class, OrderDetailWebActivity.class, SettingActivity.class, ShopMapActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(other, buttons[i]);
            assertEquals(screens[i].getName(), nextIntent(other).getComponent().getClassName());
        }
    }

    @Test
    public void memberPlanShowsGradePointsAndUpgrade() throws Exception {
        Activity other = more();
        click(other, R.id.member_bonus_button);
        Activity plan = next(other);
        assertEquals(View.VISIBLE, plan.findViewById(R.id.basic_current).getVisibility());
        assertEquals("1,200", text(plan, R.id.current_points));
        assertEquals("升級至金級會員", text(plan, R.id.next_grade));
        assertTrue(text(plan, R.id.remaining_to_upgrade).startsWith("HK$500"));
        WebView web = first(plan.getWindow().getDecorView(), WebView.class);
        // The privileges table is a URL the WebView loaded; the test fetches that URL itself and
        // checks the gold-grade row in the HTML.
        String privileges = CommonUtil.readText(new URL(shadowOf(web).getLastLoadedUrl()).openStream());
        assertTrue(privileges.contains("<td>金級會員</td><td>HK$3000.00</td><td>5%</td>"));
    }

    @Test
    public void referralSharesTheMembersCode() {
        Activity other = more();
        click(other, R.id.member_referral_button);
        Activity referral = next(other);
        assertEquals("R1001", text(referral, R.id.user_referral_code));
        click(referral, R.id.share_button);
        // The share button starts a chooser, and the shared code is in the intent it wraps under
        // EXTRA_INTENT.
        Intent share = nextIntent(referral).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("R1001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void orderListByStatusAndAnOrdersDetails() {
        Activity other = more();
        click(other, R.id.member_orderhist_button);
        Activity orders = next(other);
        ListView rows = orders.findViewById(R.id.order_list);
        // The default list holds two orders; the cancel filter shows the empty view and the unpaid
        // filter leaves one row.
        waitFor(() -> rows.getCount() == 2);
        click(orders, R.id.order_cancel);
        assertEquals(View.VISIBLE, orders.findViewById(R.id.empty_list).getVisibility());
        click(orders, R.id.order_unpaid);
        assertEquals(1, rows.getCount());
        // A null view is enough for performItemClick to open row 0's detail.
        rows.performItemClick(null, 0, 0);
        Activity detail = next(orders);
        assertEquals("訂單號碼：A00002", detail.getIntent().getStringExtra("title"));
        assertTrue(page(detail).contains("維他命C咀嚼片"));

        // The page's upload asks for a photo; a cancelled camera still answers it, so it can ask again.
        WebView web = first(detail.getWindow().getDecorView(), WebView.class);
        List<Uri[]> answers = new ArrayList<>();
        // The chooser callback adds each answer to answers, so its size counts how many answers
        // the page received.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相機");
        // A cancelled camera result answers the page with null, giving exactly one answer.
        shadowOf(detail).receiveResult(nextIntent(detail), Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        ((OrderDetailWebActivity) detail).onActivityResult(17987, Activity.RESULT_OK, null); // a camera's OK with no chooser waiting
        // The later result finds no callback waiting and adds nothing, so the count stays at 1.
        assertEquals(1, answers.size());
    }

    @Test
    public void pointsHistoryListsTheMembersPoints() {
        Activity other = more();
        click(other, R.id.member_point_hist_button);
        String html = page(next(other));
        assertTrue(html.contains("迎新積分"));
        // The points history lists the welcome points entry and its 1200 points.
        assertTrue(html.contains("1200"));
    }

    @Test
    public void shopInfoShowsShopsAndContacts() {
        Activity other = more();
        click(other, R.id.member_shopinfo_button);
        Activity shops = next(other);
        click(shops, R.id.view_cwb_shop);
        assertEquals(View.VISIBLE, shops.findViewById(R.id.popup_cwb_shop).getVisibility());
        click(shops, R.id.cwb_back_button);
        assertEquals(View.GONE, shops.findViewById(R.id.popup_cwb_shop).getVisibility());
        click(shops, R.id.cs_phone);
        // The support phone button starts a tel intent holding the number in international form.
        assertEquals("tel://+85200000001", nextIntent(shops).getDataString());
    }

    @Test
    public void logOutReturnsToTheStartWithTheLoginCleared() {
        Activity other = more();
        click(other, R.id.member_logout_button);
        Activity main = next(other);
        assertTrue(main instanceof MainActivity);
        // Logout removes the three keys rather than blanking them, and returns to a launch screen
        // whose login button becomes visible.
        assertFalse(prefs().contains("UserID"));
        assertFalse(prefs().contains("loginSession"));
        assertFalse(prefs().contains("user_profile"));
        waitFor(() -> main.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
    }
}
