/*
 * Drives the product-browsing screens end to end against the stub server, using the AppTest
 * helpers to sign in, click, follow the next activity and wait for views or dialogs. menu() signs
 * in and opens the category menu once its six entries are drawn. row() and search() then act on
 * that menu, and waitForCount() waits until a list's header subtitle shows an expected product
 * count. The tests check the extras each list is opened with and the count it reports. They also
 * check that a list with nothing to show raises a dialog whose positive button finishes the
 * screen.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J15-J17, J26: the category menu and search, product lists, option grids and the wish list. */
public class ProductListJobsTest extends AppTest {

    static Activity menu() {
        Activity shop = signIn();
        click(shop, R.id.status_menu);
        Activity menu = next(shop);
        // Six children means the menu's entries are built; clicking by index before that would hit
        // no entry or the wrong one.
        waitFor(() -> ((ViewGroup) menu.findViewById(R.id.products_list)).getChildCount() == 6);
        return menu;
    }

    static void search(Activity menu, String text) {
        type(menu, R.id.search_text, text);
        ((TextView) menu.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Clicks every row whose Title equals title, not only the first; a title with no row does
     * nothing, which the empty-title call further down relies on.
     */
    static void row(Activity menu, String title) {
        ListView rows = menu.findViewById(R.id.category_list);
        for (int i = 0; i < rows.getCount(); i++)
            if (title.equals(((ColoredListItem) rows.getItemAtPosition(i)).Title)) rows.performItemClick(null, i, i);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, so its effects, such as
        // the activity finishing, can be asserted at once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void waitForCount(Activity list, String count) {
        waitFor(() -> count.equals(((TextView) list.findViewById(R.id.header_subtitle)).getText().toString()));
    }

    @Test
    public void categoryMenuAndSearchFindProducts() {
        Activity menu = menu();
        ((ViewGroup) menu.findViewById(R.id.products_list)).getChildAt(1).performClick();
        // Child 1 opens the category list in place on the menu rather than a new screen; the back
        // press below hides it again.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.category_list).getVisibility());
        row(menu, "保濕");
        Activity list = next(menu);
        // The chosen row opens a list filtered by feature within the category, and both values
        // travel as intent extras.
        assertEquals("features", list.getIntent().getStringExtra("filter"));
        assertEquals("護膚", list.getIntent().getStringExtra("category"));
        waitForCount(list, "2件產品");
        menu.onBackPressed();
        assertEquals(View.GONE, menu.findViewById(R.id.category_list).getVisibility());

        // A search with no match stays on the menu and only shows a dialog; a match opens a
        // results screen titled with the quoted query.
        search(menu, "沒有這個");
        waitForDialog("沒有符合的搜尋結果");
        search(menu, "Aqua Lab");
        Activity found = next(menu);
        waitForCount(found, "3件產品");
        assertEquals("搜尋結果:\"Aqua Lab\"", ((TextView) found.findViewById(R.id.header_title)).getText().toString());
    }

    /** A menu that cannot be had, with none stored, still frees the screen. */
    @Test
    public void failedMenuLeavesNoBusyCover() {
        // Nothing listens on loopback port 1, so the menu request fails; the finally block
        // restores storePath so later tests reach the stub server again.
        System.setProperty("storePath", "http://127.0.0.1:1/");
        try {
            Activity menu = open(ProductsActivity.class);
            waitFor(() -> first(menu.findViewById(android.R.id.content), ProgressBar.class) == null);
        } finally {
            System.setProperty("storePath", server.url());
        }
    }

    @Test
    public void productListModesLoadTheirProductsAndAnEmptyListCloses() {
        Activity menu = menu();
        ((ViewGroup) menu.findViewById(R.id.products_list)).getChildAt(4).performClick();
        Activity picked = next(menu);
        waitForCount(picked, "2件產品");
        assertEquals("本月精選", ((TextView) picked.findViewById(R.id.header_title)).getText().toString());
        assertNotNull(shown(picked.findViewById(R.id.shop_content), "維他命C咀嚼片"));

        // Opened directly with a brand option that yields no products, so the empty-list dialog
        // appears and confirming it must finish the screen.
        Activity none = open(ProductListActivity.class, new android.content.Intent().putExtra("filter", "brand").putExtra("options", "99"));
        waitForDialog("暫時沒有產品可以顯示");
        confirm();
        assertTrue(none.isFinishing());
    }

    @Test
    public void optionGridsOpenTheirListsOrCloseWhenEmpty() {
        Activity shop = ShopJobsTest.shopHome();
        tap((View) ShopJobsTest.section(shop, "功能分類").getParent(), "查看全部");
        Activity grid = next(shop);
        for (String s : new String[]{"保濕", "清潔"}) assertNotNull(shown(grid.findViewById(R.id.shop_content), s));
        tap(grid.findViewById(R.id.shop_content), "免疫");
        Activity list = next(grid);
        assertEquals("features", list.getIntent().getStringExtra("filter"));
        waitForCount(list, "1件產品");

        // The shop activity is still open under the grid, so the status menu is reached from it
        // again.
        click(shop, R.id.status_menu);
        Activity menu = next(shop);
        waitFor(() -> ((ViewGroup) menu.findViewById(R.id.products_list)).getChildCount() == 6);
        ((ViewGroup) menu.findViewById(R.id.products_list)).getChildAt(1).performClick();
        // The all-features row opens a grid scoped to the skin category, so a feature shown in the
        // shop-wide grid is absent here.
        row(menu, "🏷 全部功能");
        Activity skin = next(menu);
        waitFor(() -> shown(skin.findViewById(R.id.shop_content), "清潔") != null);
        assertEquals("護膚", ((TextView) skin.findViewById(R.id.header_title)).getText().toString());
        assertNull(shown(skin.findViewById(R.id.shop_content), "免疫"));

        menu.onBackPressed();
        ((ViewGroup) menu.findViewById(R.id.products_list)).getChildAt(2).performClick();
        row(menu, ""); // its concerns field is empty: no blank row to tap
        row(menu, "🏷 全部關注問題");
        Activity empty = next(menu);
        waitForDialog("暫時沒有資料可以顯示");
        confirm();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void wishListShowsTheMembersProductsOrAnEmptyCover() throws Exception {
        Activity shop = signIn();
        click(shop, R.id.status_wishlist);
        Activity wish = next(shop);
        waitForCount(wish, "1件產品");
        assertEquals("願望清單", ((TextView) wish.findViewById(R.id.header_title)).getText().toString());
        assertNotNull(shown(wish.findViewById(R.id.shop_content), "溫和潔面乳"));

        // Emptying the member's wishlist on the server makes the next opening reload an empty list
        // and show the cover instead of products.
        server.member(com.calladex.stub.ShopServer.MEMBER_EMAIL).put("wishlist", new JSONArray());
        click(shop, R.id.status_wishlist);
        Activity empty = next(shop);
        waitFor(() -> empty.findViewById(R.id.empty_list_cover).getVisibility() == View.VISIBLE);
    }
}
