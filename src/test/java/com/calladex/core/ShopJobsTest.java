/*
 * Covers the shop tab and the screens reached from it, all after signing in on the shared server.
 * The shop page is built from stored sections and rebuilt when fresher data arrives, so the
 * helpers find views again by their shown title rather than holding on to them: shopHome lets the
 * workers finish and reopens the shop so that every section is stored, section polls for a title,
 * and strip walks from a title to the row of tiles below it. Banner checks find banner 1 by the
 * JSON tag on its page and count the scroller threads by class name.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.calladex.stub.ShopServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J10-J14, J18, J19: the shop tab, its banners, popup, QR card and session check, the explore tab and articles. */
public class ShopJobsTest extends AppTest {

    /**
     * The shop as the member opens it again, once the first one has stored every section: a section
     * that the first page does not wait for may show only from the next opening.
     */
    static Activity shopHome() {
        signIn();
        // quiet lets the first shop's downloads finish and store their sections before a second
        // shop is opened; the brands title shows that the reopened page has been built.
        quiet();
        Activity shop = open(ShopViewActivity.class);
        waitFor(() -> shown(shop.findViewById(R.id.shop_content), "所有品牌") != null);
        return shop;
    }

    /** The section title as now shown; a page being rebuilt from fresher cache shows it again shortly. */
    static View section(Activity a, String title) {
        // A one-element array lets the lambda hand back the view it found.
        View[] t = new View[1];
        waitFor(() -> (t[0] = shown(a.findViewById(R.id.shop_content), title)) != null);
        return t[0];
    }

    /** The tiles of the strip under a section title. */
    static ViewGroup strip(Activity a, String title) {
        View t = section(a, title);
        // A title sits either directly in shop_content or inside a header row; head is the direct
        // child of shop_content in both cases.
        View head = t.getParent() == a.findViewById(R.id.shop_content) ? t : (View) t.getParent();
        ViewGroup content = a.findViewById(R.id.shop_content);
        // The strip is the next child of shop_content after the head, and its first child holds
        // the tiles: a head at index 4 gives child 5, then its child 0.
        return (ViewGroup) ((ViewGroup) content.getChildAt(content.indexOfChild(head) + 1)).getChildAt(0);
    }

    @Test
    public void shopHomeIsBuiltFromTheServerAndTilesOpenTheirLists() {
        Activity first = signIn();
        quiet();
        // one tile per CAT entry of the menu, also once the page is rebuilt from the fresh cache
        assertEquals(2, strip(first, "產品分類").getChildCount());
        // Reopened after quiet, the shop is expected to show all nine sections, including those
        // the first page did not wait for.
        Activity shop = open(ShopViewActivity.class); // opened again, every section now stored
        View content = shop.findViewById(R.id.shop_content);
        String[] sections = {"全店滿$500免運費", "本週熱賣", "人氣產品", "藥劑師推薦", "產品分類", "功能分類", "關注問題分類", "最新推廣", "藥劑日誌"};
        waitFor(() -> java.util.Arrays.stream(sections).allMatch(s -> shown(content, s) != null));
        assertTrue(shop.findViewById(R.id.bottom_product_button).isSelected());
        // Tapping the category tile opens the list with filter "category"; the count in its
        // subtitle comes later from the server, so it is waited for.
        tap(strip(shop, "產品分類"), "護膚");
        Activity list = next(shop);
        assertEquals("category", list.getIntent().getStringExtra("filter"));
        waitFor(() -> "3件產品".equals(((TextView) list.findViewById(R.id.header_subtitle)).getText().toString()));
        assertNotNull(shown(list.findViewById(R.id.shop_content), "嬰兒護膚套裝"));
    }

    @Test
    public void bannerAndDeepLinksRouteToNativeScreens() {
        Activity shop = shopHome();
        View[] first = new View[1];
        // Banner pages exist only once the banners have loaded, so banner 1's page is polled for
        // before it is clicked; its click opens product 101.
        waitFor(() -> (first[0] = bannerPage(shop.findViewById(R.id.shop_content))) != null);
        first[0].performClick();
        Intent detail = nextIntent(shop);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("product_id", 0));

        // A shop opened with start_with_url routes at once to the native screen for that path,
        // here the brand list with options "2".
        Activity linked = open(ShopViewActivity.class, new Intent().putExtra("start_with_url", "/products/brand/x/2/"));
        Intent brand = nextIntent(linked);
        assertEquals(ProductListActivity.class.getName(), brand.getComponent().getClassName());
        assertEquals("brand", brand.getStringExtra("filter"));
        assertEquals("2", brand.getStringExtra("options"));
    }

    @Test
    public void startUpPopupShowsTheSiteMessageAndItsButtonOpensTheProduct() {
        // The popup belongs to the shop that sign-in opens; tapping its button opens product 103
        // and is expected to close the popup.
        Activity shop = signIn();
        waitFor(() -> shown(shop.getWindow().getDecorView(), "新品上架") != null);
        tap(shop, "查看");
        Intent detail = nextIntent(shop);
        assertEquals(103, detail.getIntExtra("product_id", 0));
        assertNull(shown(shop.getWindow().getDecorView(), "新品上架"));
    }

    /** A tall screen, where the card shows its close button. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void memberCardAfterLoginShowsTheMemberAndItsQrCode() {
        // Right after sign-in the card is showing and the just_login key is expected to be gone.
        Activity shop = signIn();
        assertFalse(prefs().contains("just_login"));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.qrcode_view).getVisibility());
        assertEquals("陳美美", ((TextView) shop.findViewById(R.id.member_name)).getText().toString());
        assertEquals("基本會員", ((TextView) shop.findViewById(R.id.member_grade_name)).getText().toString());
        assertEquals("會員號碼：TC-1001", ((TextView) shop.findViewById(R.id.member_id_text)).getText().toString());
        // The QR image is filled in later, so its drawable is waited for.
        waitFor(() -> ((ImageView) shop.findViewById(R.id.qrcode_image)).getDrawable() != null);
        // Clicking the show-at-launch control is expected to store false under
        // qrcode_show_at_launch.
        click(shop, R.id.show_qrcode_on_start);
        assertFalse(prefs().getBoolean("qrcode_show_at_launch", true));
        tap(shop, "關閉");
        assertEquals(View.GONE, shop.findViewById(R.id.qrcode_view).getVisibility());
    }

    @Test
    public void anEndedSessionLogsTheMemberOutOnTheNextScreen() {
        Activity shop = signIn();
        // Resetting the server mid-test ends the session that the app still holds.
        server.reset();
        click(shop, R.id.bottom_main_button);
        // The home screen opened from the tab finds the session ended, starts MainActivity and is
        // expected to clear UserID, loginSession and user_profile.
        Activity home = next(shop);
        Intent main = nextIntent(home);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(prefs().contains("UserID"));
        assertFalse(prefs().contains("loginSession"));
        assertFalse(prefs().contains("user_profile"));
    }

    @Test
    public void exploreTabShowsCachedContentAndOpensLists() {
        Activity shop = shopHome();
        click(shop, R.id.bottom_promo_button);
        Activity explore = next(shop);
        assertTrue(explore.findViewById(R.id.bottom_promo_button).isSelected());
        View content = explore.findViewById(R.id.shop_content);
        // No wait is used here, so the explore tab must show the sections already stored by
        // shopHome.
        assertNotNull(shown(content, "最新推廣"));
        // The popular-products entry opens the list with filter "featured", and the promo tab
        // stays selected there.
        tap(content, "人氣產品");
        Activity list = next(explore);
        assertEquals("featured", list.getIntent().getStringExtra("filter"));
        waitFor(() -> "2件產品".equals(((TextView) list.findViewById(R.id.header_subtitle)).getText().toString()));
        assertTrue(list.findViewById(R.id.bottom_promo_button).isSelected());
    }

    @Test
    public void promotionListOpensAnArticle() {
        Activity shop = shopHome();
        // The view-all link lives in the same header row as the section title, so the search
        // starts from the title's parent.
        tap((View) section(shop, "藥劑日誌").getParent(), "查看全部");
        Activity promos = next(shop);
        waitFor(() -> shown(promos.getWindow().getDecorView(), "維他命C小知識") != null);
        assertNotNull(shown(promos.getWindow().getDecorView(), "如何保持肌膚水潤"));
        synchronized (server) { // the shop cannot answer yet: the list shows what was stored
            // A second list opened while the server is held must show the article at once, taken
            // from what the first list stored.
            Activity again = open(PromotionActivity.class, promos.getIntent());
            assertNotNull(shown(again.getWindow().getDecorView(), "維他命C小知識"));
        }
        tap(promos, "維他命C小知識");
        // The article screen is given the article's path as redirect_url and then loads its body
        // as HTML.
        Activity article = next(promos);
        assertEquals("/contents/d/test/204/", article.getIntent().getStringExtra("redirect_url"));
        // The web view is found by type, walking down from the window's root view.
        WebView web = first(article.getWindow().getDecorView(), WebView.class);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("維他命C有助維持免疫力"));
    }

    @Test
    public void bannerScrollerStopsWhileTheShopIsAwayAndStartsAgain() throws InterruptedException {
        // Earlier screens may still own scrollers, so the count is taken after this pause as a
        // baseline.
        Thread.sleep(600); // a scroller that an earlier screen's rebuild replaced ends within its 500 ms tick
        long others = scrollers(); // those of earlier tests' screens
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.user_email, ShopServer.MEMBER_EMAIL);
        type(login, R.id.user_password, ShopServer.MEMBER_PASSWORD);
        click(login, R.id.login_button);
        // The controller is kept so that the shop can be paused and resumed by hand.
        ActivityController<ShopViewActivity> shop = Robolectric.buildActivity(ShopViewActivity.class, nextIntent(login)).setup();
        // Each check is made against the baseline: one more scroller while the shop runs, none
        // extra while it is paused, and one again after resume.
        waitFor(() -> scrollers() == others + 1);
        shop.pause();
        waitFor(() -> scrollers() == others);
        shop.resume();
        waitFor(() -> scrollers() == others + 1);
    }

    /** The banner scroller threads now running. */
    static long scrollers() {
        // Counts the threads that have a frame of a class whose name ends in $BannerScrolling
        // anywhere in their stack.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().endsWith("$BannerScrolling"))).count();
    }

    /** The page of banner 1 (the pager moves its pages as it turns). */
    static View bannerPage(View v) {
        // Depth first, the first view whose tag is an mJSONObject with id 1 and a non-empty
        // banner_media; the pager moves its pages, so the page is found by its tag and not by its
        // position.
        if (v.getTag() instanceof mJSONObject && ((mJSONObject) v.getTag()).getInt("id") == 1
                && ((mJSONObject) v.getTag()).getString("banner_media").length() > 0) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = bannerPage(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

}
