/*
 * Drives the product detail page and the product web page, checking what they show and what they
 * send to the stub server's cart and wish list. The helpers search the view tree: all collects
 * views of a type, waitForText polls for a text, press climbs to a tappable ancestor, and icon
 * finds an image by the drawable its bitmap came from. openProduct signs in and taps product 101's
 * tile, and inCart sums a product's quantities in the server's cart. The seeded cart already holds
 * one of product 101, so the expected counts below start from 1.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.calladex.stub.ShopServer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J21-J25, J27: the product page and what it sends to the shop. */
public class ProductJobsTest extends AppTest {

    /** The views under root of type c (text views: whose text starts with text). */
    static <T extends View> List<T> all(View root, Class<T> c, String text) {
        List<T> out = new ArrayList<>();
        // The text test casts to TextView, so a text filter may only be given when c is TextView
        // or a subclass; a null text matches every view of type c.
        if (c.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) out.add(c.cast(root));
        // The search is depth-first from root, so results come in layout order and get(0) is the
        // first match on screen.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(all(((ViewGroup) root).getChildAt(i), c, text));
        return out;
    }

    static View waitForText(Activity a, String text) {
        View root = a.getWindow().getDecorView();
        // The search runs again after the wait because the match found inside the lambda is not
        // kept.
        waitFor(() -> !all(root, TextView.class, text).isEmpty());
        return all(root, TextView.class, text).get(0);
    }

    /** Taps the view or the nearest ancestor that reacts to taps. */
    static void press(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Callers pass text that sits inside a tappable tile or button, so the climb stops at that
        // tile or button.
        v.performClick();
    }

    static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs the work the button's handler queued on the main looper before the caller
        // checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ImageView icon(Activity a, int drawable) {
        // Icons are told apart by the resource their bitmap was created from, which Robolectric's
        // bitmap shadow records; the null result lets waitFor poll until an icon appears.
        for (ImageView iv : all(a.getWindow().getDecorView(), ImageView.class, null))
            if (iv.getDrawable() instanceof BitmapDrawable
                    && shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromResId() == drawable) return iv;
        return null;
    }

    /** Taps the shop's tile of product 101 and opens its page. */
    static ProductDetailActivity openProduct() {
        Activity shop = signIn();
        press(waitForText(shop, "玻尿酸保濕精華"));
        ProductDetailActivity page = (ProductDetailActivity) next(shop);
        // The bundle button's label shows the page has finished building its sections.
        waitForText(page, "一併加入購物車");
        return page;
    }

    /** Quantity of the product's paid cart lines on the server. */
    static int inCart(int pid) {
        JSONArray cart = server.member(ShopServer.MEMBER_EMAIL).optJSONArray("cart");
        int qty = 0;
        // Lines for other products are skipped, and quantities of several lines for the same
        // product are added together.
        for (int i = 0; i < cart.length(); i++)
            if (cart.optJSONObject(i).optInt("product_id") == pid) qty += cart.optJSONObject(i).optInt("qty");
        return qty;
    }

    /** J21 */
    @Test
    public void viewProduct() {
        ProductDetailActivity page = openProduct();
        assertEquals("玻尿酸保濕精華", ((TextView) page.findViewById(R.id.header_title)).getText().toString());
        waitForText(page, "HK$100 HK$80");
        TextView badge = (TextView) waitForText(page, "剩餘5件");
        // The badge must be laid out at least one line tall, not merely present.
        waitFor(() -> badge.getHeight() >= badge.getLineHeight());
        waitForText(page, "如何保持肌膚水潤");
        // With checkActivities on, starting an activity that nothing can handle throws, so both
        // link checks must return true without throwing, and the WebView does not load these links
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView web = first(page.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:shop@acme.example"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.whatsapp.com/send?text=x"));
    }

    /** J22: +1, then 3 from the picker; each quantity re-reads its price; the cart gains 3. */
    @Test
    public void chooseQuantityAndAddToCart() {
        ProductDetailActivity page = openProduct();
        click(page, R.id.plus_qty_btn);
        // After +1 the quantity is 2 and the price is read again, giving the 72.00 line.
        waitForText(page, "HK$100.00 HK$72.00");
        click(page, R.id.qty_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's first NumberPicker is set to 3 and confirmed with the positive button.
        all(d.getWindow().getDecorView(), NumberPicker.class, null).get(0).setValue(3);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForText(page, "HK$100.00 HK$68.00");
        assertEquals("3", ((TextView) page.findViewById(R.id.qty_btn)).getText().toString());
        click(page, R.id.qty_btn);
        // Reopening the picker starts at the chosen 3, and the negative button closes it without
        // changing that.
        assertEquals(3, all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class, null).get(0).getValue());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        click(page, R.id.add_to_cart);
        waitForDialog("已加入購物車");
        // The seeded 1 plus the 3 added gives 4.
        assertEquals(4, inCart(101));
    }

    /** J22 with one left (the page read from its stored reply): only add-to-cart shows, and it adds one. */
    @Test
    public void addTheLastOneToCart() throws Exception {
        String url = defaultValues.kAPIPath("/api/product_details/101/");
        String reply = CommonUtil.readText(new URL(url).openStream());
        // The stored reply is rewritten with stock 1 under the same URL, so the page shows the
        // lowered stock.
        cacheTools.writeFile(app(), reply.replace("\"on_hand_stock\":5", "\"on_hand_stock\":1"), url);
        ProductDetailActivity page = openProduct();
        waitForText(page, "剩餘1件");
        // With one left, the plus button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.plus_qty_btn).getVisibility());
        click(page, R.id.add_to_cart);
        waitForDialog("已加入購物車");
        // The seeded 1 plus the one added gives 2.
        assertEquals(2, inCart(101));
    }

    /** J22 error path: more than the stock shows the shop's message and leaves the cart alone. */
    @Test
    public void addBeyondStockIsRefused() {
        ProductDetailActivity page = openProduct();
        // Five taps raise the quantity from 1 to 6, one more than the 5 in stock.
        for (int i = 0; i < 5; i++) click(page, R.id.plus_qty_btn);
        click(page, R.id.add_to_cart);
        waitForDialog("玻尿酸保濕精華庫存不足");
        // The refused add leaves the seeded 1.
        assertEquals(1, inCart(101));
    }

    /** J23: the bundle adds 101x2 and 102x1; the add-on popup's 立即購買 adds 103. */
    @Test
    public void addBundleAndAddOn() {
        ProductDetailActivity page = openProduct();
        press(waitForText(page, "一併加入購物車"));
        waitForDialog("已加入購物車");
        // The bundle's 101x2 on top of the seeded 1 gives 3.
        assertEquals(3, inCart(101));
        assertEquals(1, inCart(102));
        // The negative button closes the added dialog before the add-on popup is opened.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        press(waitForText(page, "加$60換購維他命C"));
        press(waitForText(page, "立即購買"));
        waitForDialog("已加入購物車");
        assertEquals(1, inCart(103));
    }

    /** J24: the heart adds the product to the server's wish list and takes it off again. */
    @Test
    public void toggleWishList() {
        ProductDetailActivity page = openProduct();
        JSONArray wish = server.member(ShopServer.MEMBER_EMAIL).optJSONArray("wishlist");
        icon(page, R.drawable.cil_heart).performClick();
        waitFor(() -> icon(page, R.drawable.cil_heart_fill) != null);
        // The heart adds 101 after the seeded 102, and the filled heart removes it again.
        assertEquals("[102,101]", wish.toString());
        icon(page, R.drawable.cil_heart_fill).performClick();
        waitFor(() -> icon(page, R.drawable.cil_heart) != null);
        assertEquals("[102]", wish.toString());
    }

    /** J25 */
    @Test
    public void shareProduct() {
        ProductDetailActivity page = openProduct();
        icon(page, R.drawable.cil_share).performClick();
        Intent chooser = nextIntent(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我想同你分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the fixed prefix, the product name, and the server's product URL built
        // from the Uri-encoded name and ID 101.
        assertEquals("我想同你分享玻尿酸保濕精華 " + server.url() + "products/d/" + Uri.encode("玻尿酸保濕精華") + "/101/",
                send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        icon(page, R.drawable.cli_whatsapp).performClick(); // no WhatsApp here: the page stays
    }

    /** J27: the page comes through the redirect with the member's session. */
    @Test
    public void productWebPage() {
        signIn();
        // The url extra is a relative path to product 103, opened after sign-in so the member's
        // session goes along.
        ProductWebViewActivity a = open(ProductWebViewActivity.class, new Intent().putExtra("url", "/products/d/x/103/"));
        WebView web = a.findViewById(R.id.main_web);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The page's HTML is loaded with the shop site as its base URL, not the stub server's
        // address.
        assertEquals("https://www.acme.example/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<title>維他命C咀嚼片</title>"));
        assertEquals("產品", ((TextView) a.findViewById(R.id.header_title)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Under checkActivities, both link kinds are again handled by the page's client and return
        // true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:shop@acme.example"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.whatsapp.com/send?text=x"));
    }
}
