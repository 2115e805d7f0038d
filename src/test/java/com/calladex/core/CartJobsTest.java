/*
 * Drives the cart screen against the stub shop server. The tests sign in, open the cart from the
 * shop's cart button, and call the page's tcbJS bridge by reflection to change the item count
 * shown in the title and to show a popup. The checks cover back reloading the cart HTML, and the
 * file chooser's dialog leading to a gallery or camera pick whose result or cancel is passed back
 * to the page. They also cover posting the page's checkout form to create an order, and the screen
 * finishing on an empty cart or a shop link while handing tel: and other external links to other
 * activities.
 */
package com.calladex.core;

import static com.calladex.core.ProductJobsTest.dialogButton;
import static com.calladex.core.ProductJobsTest.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import com.calladex.stub.ShopServer;

/** J28: the cart screen, its page bridge, the payment-slip file input and the checkout. */
public class CartJobsTest extends AppTest {

    /** Calls a method of the page's "tcbJS" bridge as the page script would. */
    static void js(WebView web, String method, Object arg) throws Exception {
        // The bridge is whatever object the screen registered under tcbJS; the test does not know
        // its class, so methods are looked up by name.
        Object bridge = shadowOf(web).getJavascriptInterface("tcbJS");
        // getMethod matches exact parameter types, so a boxed Integer argument has to be looked up
        // as a primitive int parameter.
        Method m = bridge.getClass().getMethod(method, arg instanceof Integer ? int.class : String.class);
        // Allows the call even when the bridge's class itself is not public.
        m.setAccessible(true);
        m.invoke(bridge, arg);
        // Bridge calls can post work to the main thread; idling runs that work so the title is
        // updated before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.header_title)).getText().toString();
    }

    /** J28 */
    @Test
    public void cartScreen() throws Exception {
        Activity shop = signIn();
        waitForText(shop, "玻尿酸保濕精華");
        // Lets the shop screen's loading threads end first, so none of their replies land after
        // the cart opens.
        settle();
        click(shop, R.id.status_cart);
        CartViewActivity cart = (CartViewActivity) next(shop);
        // The title shows the count of the one item already in the seeded cart.
        assertEquals("購物車（1件）", title(cart));
        WebView web = cart.findViewById(R.id.cart_container);

        js(web, "changeTotalQty", 3);
        assertEquals("購物車（3件）", title(cart));
        js(web, "popup", "{\"id\":103,\"name\":\"維他命C咀嚼片\",\"discount_title\":\"加$60換購維他命C\",\"discount_description\":\"優惠價加購\"}");
        waitForText(cart, "加$60換購維他命C");

        // With history reported, back stays on the screen; the test then waits for the cart HTML
        // to be reloaded through loadDataWithBaseURL.
        shadowOf(web).setCanGoBack(true);
        cart.onBackPressed();
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<td>玻尿酸保濕精華</td><td>1</td>"));
        assertTrue(page.contains("tcbJS.changeTotalQty(1)"));

        Uri[][] picked = new Uri[1][];
        // Calls the chooser hook as the WebView would; the callback stores whatever Uris the
        // screen passes back to the page.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> picked[0] = v, null);
        waitForDialog("上傳入數紙");
        // The neutral button starts the gallery pick, which uses request code 18000.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult gallery = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(18000, gallery.requestCode);
        File slip = new File(cart.getCacheDir(), "slip.png");
        // An 8x8 PNG written to the cache dir is handed back as the gallery result's data, and it
        // must reach the page's callback unchanged.
        try (FileOutputStream out = new FileOutputStream(slip)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cart).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(slip)));
        assertArrayEquals(new Uri[]{Uri.fromFile(slip)}, picked[0]);

        // The page's checkout form, posted as the WebView would; the app shows the toolbar on the order's page.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"member_id\" value=\"(\\d+)\".*name=\"session_id\" value=\"(\\w+)\"").matcher(page);
        // The regex takes the form's action and its hidden member_id and session_id values, in
        // that order, from the cart HTML that was loaded.
        assertTrue(form.find());
        HttpURLConnection post = (HttpURLConnection) new URL(form.group(1)).openConnection();
        // Redirects are not followed, so the Location header that carries the order page's url can
        // be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("member_id=" + form.group(2) + "&session_id=" + form.group(3)).getBytes(StandardCharsets.UTF_8));
        String done = post.getHeaderField("Location");
        // Returning false means the order page stays in the WebView rather than being handed off.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));
        web.loadUrl(done);
        // The title callback is fired by hand here, and the toolbar is checked only after it.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "訂單已完成");
        assertEquals(View.VISIBLE, cart.findViewById(R.id.toolbar).getVisibility());
        String receipt = CommonUtil.readText(new URL(done).openStream());
        assertTrue(receipt.contains("訂單編號：A00003") && receipt.contains("總計：HK$80.00"));
        JSONObject member = server.member(ShopServer.MEMBER_EMAIL);
        assertEquals(0, member.getJSONArray("cart").length());
        assertEquals(1280, member.getInt("points"));
        // The checkout empties the cart, brings the points to 1280 and becomes the member's third
        // order.
        assertEquals("A00003", member.getJSONArray("orders").getJSONObject(2).getString("order_no"));
    }

    /** J28: a picture the screen gets with no chooser waiting, or a camera's OK without an intent, ends no screen; a cancel answers the page. */
    @Test
    public void photoResultsWithoutChooserOrIntent() {
        // Opened directly, with no sign-in and no extras.
        CartViewActivity cart = open(CartViewActivity.class);
        // A gallery result that arrives while no chooser callback is waiting must leave the screen
        // running.
        cart.onActivityResult(18000, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///slip.png")));
        WebView web = cart.findViewById(R.id.cart_container);
        // Filled with Uri.EMPTY first, so assertNull proves that the callback really ran with
        // null.
        Uri[][] picked = {{Uri.EMPTY}};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> picked[0] = v, null);
        waitForDialog("上傳入數紙");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // An OK result from the camera with a null intent answers the page with null.
        shadowOf(cart).receiveResult(shadowOf(cart).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(picked[0]);
        assertFalse(cart.isFinishing());

        // Cancelled at the choice or in the camera, the page is answered too, so it can ask again.
        Uri[][] cancelled = {{Uri.EMPTY}, {Uri.EMPTY}};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> cancelled[0] = v, null);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(cancelled[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> cancelled[1] = v, null);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(cart).receiveResult(shadowOf(cart).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(cancelled[1]);
    }

    /** J28 branches: an empty cart, a link back to the shop, and tel: links leave the cart screen. */
    @Test
    public void cartClosesOrHandsOff() throws Exception {
        CartViewActivity cart = open(CartViewActivity.class);
        // Opened without a qty extra, the title shows no count.
        assertEquals("購物車", title(cart));
        WebView web = cart.findViewById(R.id.cart_container);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:23456789"));
        // The tel: link is taken over and started as an activity with that same data.
        assertEquals(Uri.parse("tel:23456789"), shadowOf(cart).getNextStartedActivity().getData());
        // From here on, the shadow checks that each started intent resolves to an activity; the
        // next two links must still be reported as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:shop@acme.example"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.whatsapp.com/send?text=x"));
        js(web, "changeTotalQty", 0);
        // A total quantity of 0 finishes the screen.
        assertTrue(cart.isFinishing());

        // The qty extra sets the count shown in the title.
        CartViewActivity again = open(CartViewActivity.class, new Intent().putExtra("qty", 2));
        assertEquals("購物車（2件）", title(again));
        WebView web2 = again.findViewById(R.id.cart_container);
        assertTrue(shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, server.url() + "shop/"));
        // A link to the stub server's shop/ path is taken over and closes the cart.
        assertTrue(again.isFinishing());
    }
}
