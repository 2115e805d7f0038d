package com.calladex.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

/**
 * Static helpers shared by the activities, the receivers and the cache handler: blocking HTTP
 * calls for worker threads, the message schedule, the launcher badge and small text and resource
 * helpers.
 */
public class CommonUtil {
    // Kept apart from 32665, the id MessageSync uses for real messages.
    private static final int BADGE_NOTIFY_ID = 32666;

    /**
     * Blocking form POST; params are "key=value" strings joined by '&' and sent as they are.
     * Returns the body, or "" on any failure or a non-2xx status.
     */
    public static String doPost(Context c, String url, List<String> params) {
        try {
            InputStream is = doPostInputStream(c, url, params);
            return is == null ? "" : readText(is);
        } catch (Exception e) {
        }
        return "";
    }

    static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        is.close();
        return bos.toString("UTF-8");
    }

    /**
     * Returns the response stream on a 2xx status, otherwise null. The caller closes it.
     */
    public static InputStream doPostInputStream(Context c, String url, List<String> params) {
        try {
            byte[] body = (params == null ? "" : String.join("&", params)).getBytes("UTF-8");
            HttpURLConnection cn = getNewHttpConnection(url);
            cn.setDoOutput(true);
            cn.setRequestMethod("POST");
            cn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            cn.setFixedLengthStreamingMode(body.length);
            OutputStream os = cn.getOutputStream();
            os.write(body);
            os.close();
            return okStream(cn);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * GET; the response stream on a 2xx status, otherwise null, so error pages are never cached.
     */
    public static InputStream doGetInputStream(Context c, String url) {
        try {
            return okStream(getNewHttpConnection(url));
        } catch (Exception e) {
        }
        return null;
    }

    private static InputStream okStream(HttpURLConnection cn) throws IOException {
        int code = cn.getResponseCode();
        if (code >= 200 && code < 300) return cn.getInputStream();
        cn.disconnect();
        return null;
    }

    /**
     * Opened but not connected.
     */
    public static HttpURLConnection getNewHttpConnection(String url) throws IOException {
        HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
        cn.setConnectTimeout(15000);
        cn.setReadTimeout(30000);
        return cn;
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * TMServices (re)arms the repeating MessageSync alarm, so repeated calls don't stack.
     */
    public static void startSchedule(Context c) {
        try {
            c.startService(new Intent(c, TMServices.class));
        } catch (Exception e) {
        }
    }

    /**
     * From API 26 the count rides on a silent notification of the badge-only channel "calladex_1"
     * and 0 removes it; before that it goes to the launcher's badge provider through h.
     */
    public static void setLauncherBadge(Context c, long count, AsyncQueryHandler h) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (count <= 0) {
                    nm.cancel(BADGE_NOTIFY_ID);
                } else {
                    NotificationCompat.Builder b = new NotificationCompat.Builder(c, "calladex_1")
                            .setSmallIcon(R.drawable.notify_icon)
                            .setContentTitle(count + " 個未讀訊息")
                            .setNumber((int) count)
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
                    nm.notify(BADGE_NOTIFY_ID, b.build());
                }
            } else if (h != null) {
                ContentValues cv = new ContentValues();
                cv.put("package", c.getPackageName());
                cv.put("class", MainActivity.class.getName());
                cv.put("badgecount", (int) Math.max(count, 0));
                h.startInsert(0, null, Uri.parse("content://com.sec.badge/apps"), cv);
            }
        } catch (Exception e) {
        }
    }

    public static void hideKeyboard(Activity a) {
        View v = a.getCurrentFocus();
        if (v == null) v = a.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * {width, height} of a bitmap drawable, read without decoding its pixels.
     */
    public static int[] resourceDrawableSize(Resources r, int resId) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, resId, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    public static String stripTags(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
    }
}
