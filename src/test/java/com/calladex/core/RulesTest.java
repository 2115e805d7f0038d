package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** The rules every job's requests and replies rest on: URLs, reply parsing and the cache's expiry. */
public class RulesTest extends AppTest {
    @Test
    public void urlsAreBuiltOnTheServerSetting() {
        assertEquals(server.url() + "api/login/", defaultValues.kAPIPath("/api/login/"));
        assertEquals(server.url() + "api/login/", defaultValues.kAPIPath("api/login/"));
        assertEquals("/products/skin/12/", defaultValues.productCategoryList("skin", "12"));
        assertEquals("/products/skin/12/new/", defaultValues.productCategoryList("skin", "12", "new"));
        assertEquals("白金會員", defaultValues.kGradeDisplayName("platinum"));
        assertEquals("基本會員", defaultValues.kGradeDisplayName(""));
    }

    @Test
    public void repliesReadAsDefaultsWhenKeysOrTheWholeReplyAreMissing() {
        mJSONObject broken = new mJSONObject("<html>502</html>");
        assertEquals("", broken.getString("status"));
        assertEquals(0, broken.getInt("points"));
        assertEquals(0, broken.getArray("list").length());
        mJSONObject reply = new mJSONObject("{\"status\":\"success\",\"qty\":\"3\",\"price\":12.5,\"flag\":\"false\"}");
        assertEquals(3, reply.getInt("qty"));
        assertEquals("12.5", reply.getString("price"));
        assertTrue(reply.getBoolean("flag"));
        assertEquals(mJSONObject.NOT_EXIST, reply.getType("missing"));
        assertEquals("", reply.getObject("missing").getString("x"));

        mJSONArray wishList = new mJSONArray("[\"101\",102,\"101\"]");
        assertTrue(wishList.contain("102"));
        wishList.removeMatch("101");
        assertEquals("[102]", wishList.toString());
        assertFalse(wishList.contain("101"));
    }

    @Test
    public void cachedRepliesExpireAfterTheirPeriod() {
        String url = server.url() + "api/product_details/101/";
        assertTrue(cacheTools.checkCacheTimeExpiry(app(), url, 60));
        cacheTools.writeFile(app(), "{\"status\":\"success\"}", url);
        assertFalse(cacheTools.checkCacheTimeExpiry(app(), url, 60));
        assertEquals("success", cacheTools.getJSONObject(app(), url).getString("status"));
        File file = cacheTools.fileFromURL(app(), url);
        assertTrue(file.getName().startsWith("127_0_0_1_"));
        file.setLastModified(System.currentTimeMillis() - 61000);
        assertTrue(cacheTools.checkCacheTimeExpiry(app(), url, 60));
        cacheTools.removeCache(app(), url);
        assertFalse(cacheTools.fileExist(app(), url));
    }
}
