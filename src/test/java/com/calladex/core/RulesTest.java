/*
 * Checks the helpers under every request. defaultValues builds URLs on the server setting.
 * mJSONObject and mJSONArray read replies, falling back to defaults when a key or the whole JSON
 * is missing. cacheTools and cacheFileHandler store replies in files keyed by URL and expire them
 * by file age. The last tests count open file descriptors after reads and cut a download off
 * midway.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.Test;

/** The rules every job's requests and replies rest on: URLs, reply parsing, and the cache's files and expiry. */
public class RulesTest extends AppTest {
    @Test
    public void urlsAreBuiltOnTheServerSetting() {
        // A leading slash or none yields the same URL on the server base.
        assertEquals(server.url() + "api/login/", defaultValues.kAPIPath("/api/login/"));
        assertEquals(server.url() + "api/login/", defaultValues.kAPIPath("api/login/"));
        assertEquals("/products/skin/12/", defaultValues.productCategoryList("skin", "12"));
        assertEquals("/products/skin/12/new/", defaultValues.productCategoryList("skin", "12", "new"));
        assertEquals("白金會員", defaultValues.kGradeDisplayName("platinum"));
        // An empty grade falls back to the basic-member name.
        assertEquals("基本會員", defaultValues.kGradeDisplayName(""));
    }

    @Test
    public void repliesReadAsDefaultsWhenKeysOrTheWholeReplyAreMissing() {
        // A non-JSON body reads as an empty object: "" for strings, 0 for ints, an empty array for
        // lists, and has() false.
        mJSONObject broken = new mJSONObject("<html>502</html>");
        assertEquals("", broken.getString("status"));
        assertEquals(0, broken.getInt("points"));
        assertEquals(0, broken.getArray("list").length());
        assertFalse(broken.has("status"));
        mJSONObject reply = new mJSONObject("{\"status\":\"success\",\"qty\":\"3\",\"price\":12.5,\"flag\":\"false\"}");
        assertEquals(3, reply.getInt("qty"));
        assertEquals("12.5", reply.getString("price"));
        assertTrue(reply.getBoolean("flag"));
        assertEquals(mJSONObject.NOT_EXIST, reply.getType("missing"));
        assertEquals("", reply.getObject("missing").getString("x"));

        // contain compares by string form, so "102" matches the number 102; removeMatch drops
        // every equal entry, both "101"s here.
        mJSONArray wishList = new mJSONArray("[\"101\",102,\"101\"]");
        assertTrue(wishList.contain("102"));
        wishList.removeMatch("101");
        assertEquals("[102]", wishList.toString());
        assertFalse(wishList.contain("101"));

        // Object entries match by content, and the non-object "x" is left in place.
        mJSONArray rows = new mJSONArray("[{\"id\":1},\"x\",{\"id\":2}]");
        assertTrue(rows.contain(new mJSONObject("{\"id\":2}")));
        rows.removeMatch(new mJSONObject("{\"id\":1}"));
        assertEquals("[\"x\",{\"id\":2}]", rows.toString());
    }

    @Test
    public void cachedRepliesExpireAfterTheirPeriod() {
        String url = server.url() + "api/product_details/101/";
        // A URL with no cached file counts as expired.
        assertTrue(cacheTools.checkCacheTimeExpiry(app(), url, 60));
        cacheTools.writeFile(app(), "{\"status\":\"success\"}", url);
        assertFalse(cacheTools.checkCacheTimeExpiry(app(), url, 60));
        assertEquals("success", cacheTools.getJSONObject(app(), url).getString("status"));
        File file = cacheTools.fileFromURL(app(), url);
        // The cache file is named after the URL's host with dots turned into underscores.
        assertTrue(file.getName().startsWith("127_0_0_1_"));
        // Backdating the file 61 seconds puts it past the 60-second period.
        file.setLastModified(System.currentTimeMillis() - 61000);
        assertTrue(cacheTools.checkCacheTimeExpiry(app(), url, 60));
        cacheTools.removeCache(app(), url);
        assertFalse(cacheTools.fileExist(app(), url));
    }

    @Test
    public void readingACachedFileLeavesItClosed() throws IOException {
        String url = server.url() + "images/about-us-mob.png";
        cacheTools.writeFile(app(), "not an image", url);
        File file = cacheTools.fileFromURL(app(), url);
        cacheTools.readFileByte(app(), url);
        // /proc/self/fd exists only on Linux, where each entry is a symlink to an open file.
        assertEquals(0, openHandles(file));
        cacheTools.getImage(app(), url);
        assertEquals(0, openHandles(file));
    }

    /** How many of this process's open file descriptors point at the file. */
    static long openHandles(File file) throws IOException {
        // Resolving the real path lets it compare equal to readlink targets even when the cache
        // directory sits behind a symlink.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void aDownloadCutOffMidwayEndsAndKeepsTheCachedCopy() throws Exception {
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = site.accept()) {
                    // Declares a chunked body, sends one 5-byte chunk and closes, so the reply
                    // never completes.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n{\"sta\r\n".getBytes());
                } catch (IOException e) {
                }
            }).start();
            String url = "http://127.0.0.1:" + site.getLocalPort() + "/api/site_message/TOP/";
            cacheTools.writeFile(app(), "{\"status\":\"success\"}", url);
            cacheFileHandler cache = new cacheFileHandler(app());
            cache.prepareFile(url);
            // Once the handler goes idle after the failed download, the earlier cached copy must
            // still read as success.
            waitFor(cache::isIdle);
            assertEquals("success", cacheTools.getJSONObject(app(), url).getString("status"));
        }
    }
}
