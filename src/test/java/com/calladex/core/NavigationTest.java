/*
 * Checks the header and tab bar shared by the signed-in screens: each tab opens its screen with
 * only that tab selected, the header buttons start the wish list, cart, inbox and menu, and back
 * buttons close panels or screens. One test walks them in order, starting from the shop screen.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;

/** The header and tab bar of BaseActivity: tabs, bell, cart, wish list, menu and back. */
public class NavigationTest extends AppTest {

    @Test
    public void tabsAndHeaderButtonsOpenTheirScreensAndBackGoesBack() {
        Activity shop = signIn();
        click(shop, R.id.bottom_product_button);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The product tab belongs to the shop screen itself, so tapping it there starts nothing.
        assertNull(shadowOf(shop).getNextStartedActivity());

        int[] tabs = {R.id.bottom_main_button, R.id.bottom_promo_button, R.id.bottom_wallet_button, R.id.bottom_product_button};
        Class<?>[] screens = {HomeActivity.class, ExploreActivity.class, WalletActivity.class, ShopViewActivity.class};
        Activity at = shop;
        for (int i = 0; i < tabs.length; i++) {
            click(at, tabs[i]);
            at = next(at);
            assertEquals(screens[i], at.getClass());
            // On each screen, exactly the tab just tapped is selected.
            for (int t : tabs) assertEquals(t == tabs[i], at.findViewById(t).isSelected());
        }
        // The last step returns to the shop with CLEAR_TOP, so the existing shop screen is reused
        // instead of a new one being stacked.
        assertTrue((at.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        click(shop, R.id.status_wishlist);
        assertTrue(nextIntent(shop).hasExtra("wishlist"));
        Intent[] cart = new Intent[1];
        // The cart count arrives asynchronously, so the cart button is tapped again until the
        // intent it starts carries qty 1.
        waitFor(() -> {
            click(shop, R.id.status_cart);
            cart[0] = shadowOf(shop).getNextStartedActivity();
            return cart[0].getIntExtra("qty", -1) == 1;
        });
        assertEquals(CartViewActivity.class.getName(), cart[0].getComponent().getClassName());
        click(shop, R.id.status_bell);
        Activity inbox = next(shop);
        assertEquals(MessageListActivity.class, inbox.getClass());
        click(inbox, R.id.back_button);
        assertTrue(inbox.isFinishing());

        click(shop, R.id.status_menu);
        Activity menu = next(shop);
        // After the six categories load, tapping the second one opens its list; the first back
        // hides category_list and the second finishes the menu.
        waitFor(() -> ((ViewGroup) menu.findViewById(R.id.products_list)).getChildCount() == 6);
        ((ViewGroup) menu.findViewById(R.id.products_list)).getChildAt(1).performClick();
        click(menu, R.id.back_button);
        assertEquals(View.GONE, menu.findViewById(R.id.category_list).getVisibility());
        click(menu, R.id.back_button);
        assertTrue(menu.isFinishing());
    }
}
