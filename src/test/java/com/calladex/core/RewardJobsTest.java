/*
 * Exercises the wallet's coupons, treatments and gift redemption against the stub server's member
 * record. member() and property() read the server-side state the app's requests change.
 * fromWallet() goes from sign-in through the wallet to the screen behind one of its buttons.
 * tile() waits until a reward entry is both drawn and clickable. Tests press tiles and dialog
 * buttons with ProductJobsTest helpers, then check the server record, the cart and the cached
 * user_profile.
 */
package com.calladex.core;

import static com.calladex.core.ProductJobsTest.all;
import static com.calladex.core.ProductJobsTest.dialogButton;
import static com.calladex.core.ProductJobsTest.inCart;
import static com.calladex.core.ProductJobsTest.press;
import static com.calladex.core.ProductJobsTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import com.calladex.stub.ShopServer;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;

/** J30, J31: coupons, treatments and gifts from the wallet. */
public class RewardJobsTest extends AppTest {

    static JSONObject member() {
        return server.member(ShopServer.MEMBER_EMAIL);
    }

    /**
     * Linear search of the member's properties by id; it fetches the member afresh on each access
     * and returns null when no property matches.
     */
    static JSONObject property(int id) {
        for (int i = 0; i < member().optJSONArray("properties").length(); i++)
            if (member().optJSONArray("properties").optJSONObject(i).optInt("id") == id) return member().optJSONArray("properties").optJSONObject(i);
        return null;
    }

    /** Signs in, taps the wallet tab and then the wallet's button. */
    static Activity fromWallet(int button) {
        Activity shop = signIn();
        click(shop, R.id.bottom_wallet_button);
        Activity wallet = next(shop);
        click(wallet, button);
        return next(wallet);
    }

    /** The reward tiles with that name, once the server's list (with tap handlers) is drawn. */
    static TextView tile(Activity a, String name, int index) {
        // Waits for at least index+1 tiles with that name and for the tile's grandparent to have a
        // click listener, since the list can be drawn before its tap handlers are set.
        waitFor(() -> all(a.findViewById(R.id.reward_list), TextView.class, name).size() > index
                && ((android.view.View) all(a.findViewById(R.id.reward_list), TextView.class, name).get(index).getParent().getParent()).hasOnClickListeners());
        return all(a.findViewById(R.id.reward_list), TextView.class, name).get(index);
    }

    /** J30: a coupon's product goes to the cart, a treatment is booked, a booked one is used. */
    @Test
    public void couponsAndTreatments() throws Exception {
        Activity rewards = fromWallet(R.id.my_coupon_button);
        press(tile(rewards, "生日禮物：溫和潔面乳", 0));
        press(waitForText(rewards, "加入購物車"));
        waitForDialog("已加入購物車");
        // Using the coupon puts one of product 102 in the cart and marks property 504 used on the
        // server.
        assertEquals(1, inCart(102));
        assertEquals(1, property(504).optInt("used"));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);

        press(tile(rewards, "深層清潔面部護理", 0));
        press(waitForText(rewards, "要求預約"));
        waitForDialog("要求預約成功後，\n我們將會電話聯絡閣下確認預約時間，\n是否明白及繼續？");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("已收到預約要求，我們將會電話聯絡閣下確認預約時間。");
        assertEquals(1, property(502).optInt("is_on_list"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // The second tile with the same name is the booked treatment, which offers immediate use
        // and a QR code.
        press(tile(rewards, "深層清潔面部護理", 1));
        press(waitForText(rewards, "立即使用"));
        waitForText(rewards, "請向職員出示此二維碼以使用療程");
        // The treatment is marked used on the server and the clock moves 3 seconds so the app's
        // repeated check can see it. After that, one tile of that name remains and the QR hint is
        // gone.
        property(503).put("used", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForDialog("療程已使用，謝謝！");
        assertEquals(1, all(rewards.findViewById(R.id.reward_list), TextView.class, "深層清潔面部護理").size());
        assertFalse(all(rewards.getWindow().getDecorView(), TextView.class, "請向職員出示").size() > 0);
    }

    /** J31: the product gift costs 800 of 1200 points; then every gift shows 積分不足, on each tab of its type. */
    @Test
    public void redeemGift() {
        Activity gifts = fromWallet(R.id.stamp_redeam_button);
        click(gifts, R.id.products_gifts_tab);
        press(waitForText(gifts, "立即兌換"));
        waitForDialog("積分一經使用來兌換禮品，積分將即時扣減。扣減之積分將不獲重發。");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("兌換禮品已完成");
        // 1200 points minus the 800-point gift leaves 400, both on the server and in the cached
        // user_profile.
        assertEquals(400, member().optInt("points"));
        assertEquals(400, new mJSONObject(prefs().getString("user_profile", "")).getInt("points"));
        assertEquals(1, all(gifts.findViewById(R.id.gifts_content), TextView.class, "積分不足").size());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("已加入購物車");
        assertEquals(1, inCart(102));
        click(gifts, R.id.coupon_gifts_tab);
        // The insufficient-points labels add up per tab: one on the product tab, two on the coupon
        // tab, three on the tab with all gifts.
        assertEquals(2, all(gifts.findViewById(R.id.gifts_content), TextView.class, "積分不足").size());
        click(gifts, R.id.all_gifts_tab);
        assertEquals(3, all(gifts.findViewById(R.id.gifts_content), TextView.class, "積分不足").size());
    }

    /** J31 error path: the shop refuses when its balance is lower than the app's. */
    @Test
    public void redeemRefusedByShop() throws Exception {
        Activity gifts = fromWallet(R.id.stamp_redeam_button);
        // The server balance is cut to 100 before redeeming, so the shop refuses the 800-point
        // gift and the cached profile keeps its 1200.
        member().put("points", 100);
        press(waitForText(gifts, "立即兌換"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("兌換不成功，請稍後再試");
        assertEquals(1200, new mJSONObject(prefs().getString("user_profile", "")).getInt("points"));
    }
}
