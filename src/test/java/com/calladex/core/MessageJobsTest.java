/*
 * Tests the message centre behind the bell: opening a message marks it read on the server and
 * lowers the stored unread count, and a message's action button opens the screen its link names.
 * The messages come from the stub server; pushMessage adds one before sign-in, so that list shows
 * three rows instead of two.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.calladex.stub.ShopServer;
import org.junit.Test;

/** J46: the message centre behind the bell. */
public class MessageJobsTest extends AppTest {

    @Test
    public void readingAPushMessageMarksItReadAndFollowsItsLink() throws Exception {
        Activity shop = signIn();
        // The bell badge is read from notify_count, so setting it to 1 makes the inbox start with
        // one unread.
        prefs().edit().putLong("notify_count", 1).commit();
        click(shop, R.id.status_bell);
        Activity inbox = next(shop);
        assertEquals("1", ((TextView) inbox.findViewById(R.id.status_bell_badge)).getText().toString());
        ListView rows = inbox.findViewById(R.id.web_list);
        waitFor(() -> rows.getCount() == 2);
        // Row order is not fixed, so the test finds which row holds the new-product message and
        // opens the other one first.
        int row = "新品上架".equals(((MsgListItem) rows.getItemAtPosition(0)).titleText) ? 0 : 1;
        rows.performItemClick(null, 1 - row, 1 - row);
        settle();
        // Opening the other message leaves the count at 1, so only the new-product message counts
        // as unread.
        assertEquals(1, prefs().getLong("notify_count", -1));
        click(inbox, R.id.msg_detail_view);
        rows.performItemClick(null, row, row);

        assertEquals(View.VISIBLE, inbox.findViewById(R.id.msg_detail_view).getVisibility());
        assertEquals("新品上架", ((TextView) inbox.findViewById(R.id.msg_title)).getText().toString());
        assertTrue(((TextView) inbox.findViewById(R.id.msg_body)).getText().toString().contains("限時8折"));
        // The count drops once the read is recorded, so the test polls until it reaches 0; the
        // badge is then hidden.
        waitFor(() -> prefs().getLong("notify_count", -1) == 0);
        assertEquals(View.GONE, inbox.findViewById(R.id.status_bell_badge).getVisibility());
        // Index 1 of the member's messages array is the new-product message, now marked read on
        // the server.
        assertTrue(server.member(ShopServer.MEMBER_EMAIL).getJSONArray("messages").getJSONObject(1).getBoolean("read"));

        TextView action = inbox.findViewById(R.id.msg_action_button);
        assertEquals("立即查看", action.getText().toString());
        action.performClick();
        Intent detail = nextIntent(inbox);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The message's link resolves to the detail page of product 103.
        assertEquals(103, detail.getIntExtra("product_id", 0));
    }

    @Test
    public void bareProductsLinkOpensTheProductList() {
        // The pushed message has an empty body and a link to the product list with no product ID.
        server.pushMessage(ShopServer.MEMBER_EMAIL, "全部產品", "", "/products/");
        Activity shop = signIn();
        click(shop, R.id.status_bell);
        Activity inbox = next(shop);
        ListView rows = inbox.findViewById(R.id.web_list);
        // The pushed message is the first row; its action opens the product list rather than a
        // product page.
        waitFor(() -> rows.getCount() == 3);
        rows.performItemClick(null, 0, 0);
        click(inbox, R.id.msg_action_button);
        assertEquals(ProductListActivity.class.getName(), nextIntent(inbox).getComponent().getClassName());
    }
}
