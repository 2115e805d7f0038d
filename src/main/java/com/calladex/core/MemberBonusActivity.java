/*
 * Shows the member's grade, points and progress toward the next grade, and loads the
 * member-privileges page below. The screen is drawn first from the profile cached in
 * SharedPreferences, so it appears without waiting. Each resume posts check_login with the stored
 * credentials. A success stores the new profile and redraws, and a non-success status clears the
 * stored login and returns to MainActivity. The WebView blocks link navigation inside the page and
 * only creates new windows for user gestures.
 */
package com.calladex.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MemberBonusActivity extends BaseActivity {
    private SharedPreferences sh;
    /**
     * Built once in onCreate from the stored credentials and reused by every resume's check_login
     * post.
     */
    private List<String> params = new ArrayList<String>();
    private mJSONObject user_profile;
    private WebView mainWeb;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membonus);

        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        params.add("user_id=" + sh.getString("UserID",""));
        params.add("session_id=" + sh.getString("loginSession", ""));

        baseSetup();
        setupHeader("會員計劃及禮遇", false, false, true);

        user_profile = new mJSONObject(sh.getString("user_profile",""));
        mainWeb = (WebView) findViewById(R.id.web_view);
        // Both overloads, the String form for older devices and the request form, return true.
        // This means tapped links never navigate this WebView.
        mainWeb.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

        });
        mainWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Only a popup opened by a user gesture gets a new WebView through the transport.
                // Returning true in either case tells the WebView the request was handled.
                if (isUserGesture) {
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    WebView newWebView = new WebView(thisActivity);
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                }
                return true;
            }
        });

        mainWeb.setBackgroundColor(0xFFFFFFFF);
        mainWeb.clearHistory();
        WebSettings websettings = mainWeb.getSettings();
        websettings.setBuiltInZoomControls(true);
        websettings.setSupportZoom(true);
        websettings.setDisplayZoomControls(false);
        websettings.setUseWideViewPort(true);
        websettings.setJavaScriptEnabled(true);
        websettings.setSupportMultipleWindows(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setLoadsImagesAutomatically(true);
        websettings.setDomStorageEnabled(true);
        websettings.setGeolocationEnabled(false);
        mainWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWeb.setScrollbarFadingEnabled(true);
        mainWeb.setScrollBarSize(0);

        // Replaces the WebView's default user agent entirely, so the page server receives this
        // fixed string with its app-specific suffix.
        String ua = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_6 like Mac OS X)"
                + " AppleWebKit/605.1.15 (KHTML, like Gecko)"
                + " CriOS/84.0.4147.122 Mobile/15E148 Safari/604.3"
                + "ChemBio_MA." + "3ChemBio"
                + "_android";
        websettings.setUserAgentString(ua);

        showUserProfile();
        mainWeb.loadUrl(defaultValues.kAPIPath("/member-privileges/"));
    }

    @Override
    public void onResume() {
        super.onResume();
        doPost(defaultValues.kAPIPath("/api/check_login/"), params, "check_login");
    }

    /**
     * Passes the holder's current width to viewSetBackgroundResource. Before the first layout
     * pass, a view's width is 0.
     */
    private void setImagesToGradeHolders(int holderId, int imgId, int holderDrawableId, int imgDrawableId) {
        int width = findViewById(holderId).getWidth();
        viewSetBackgroundResource(findViewById(holderId), holderDrawableId, width);
        imageViewSetResource((ImageView)findViewById(imgId),imgDrawableId);
    }

    /**
     * Progress is (next - remaining) / next * 100, which reduces to current / next. For example,
     * current 2000 and next 5000 give remaining 3000 and progress round(2000 / 5000 * 100) = 40.
     * The remaining amount and both totals are also shown as HK$ text.
     */
    private void showUserProfile() {
        updateTopBonusPoints(user_profile.getInt("points"));

        double current_purchase_amount = user_profile.getDouble("current_purchase_amount");
        double next_grade_amount = user_profile.getDouble("next_grade_amount");

        String cur_grade = user_profile.getString("grade");

        // A refresh may bring another grade, so the marks of the one drawn before are cleared.
        for (int[] g : new int[][]{{R.id.basic_current, R.id.basic_batch, R.id.basic_icon},
                {R.id.gold_current, R.id.gold_batch, R.id.gold_icon},
                {R.id.diamond_current, R.id.diamond_batch, R.id.diamond_icon},
                {R.id.platinum_current, R.id.platinum_batch, R.id.platinum_icon}}) {
            findViewById(g[0]).setVisibility(View.GONE);
            findViewById(g[1]).setBackgroundResource(R.drawable.ltgray_panel);
            ((ImageView) findViewById(g[2])).setImageDrawable(null);
        }
        // Any grade other than basic, gold or diamond, including an unknown or empty one, is drawn
        // as platinum.
        if (cur_grade.equals("basic")) {
            findViewById(R.id.basic_current).setVisibility(View.VISIBLE);
            setImagesToGradeHolders(R.id.basic_batch, R.id.basic_icon, R.drawable.basic_batch_active, R.drawable.basic_tb_active);
        } else if (cur_grade.equals("gold")) {
            findViewById(R.id.gold_current).setVisibility(View.VISIBLE);
            setImagesToGradeHolders(R.id.gold_batch, R.id.gold_icon, R.drawable.gold_batch_active, R.drawable.gold_tb_active);
        } else if (cur_grade.equals("diamond")) {
            findViewById(R.id.diamond_current).setVisibility(View.VISIBLE);
            setImagesToGradeHolders(R.id.diamond_batch, R.id.diamond_icon, R.drawable.diamond_batch_active, R.drawable.diamond_tb_active);
        } else {
            findViewById(R.id.platinum_current).setVisibility(View.VISIBLE);
            setImagesToGradeHolders(R.id.platinum_batch, R.id.platinum_icon, R.drawable.platinum_batch_active, R.drawable.platinum_tb_active);
        }
        ((TextView) findViewById(R.id.current_points)).setText(intToNumeric(user_profile.getInt("points")));
        ((TextView) findViewById(R.id.points_expire)).setText(lastDayOfCurrentYear());

        // Only the exact grade "platinum" hides the next-grade panels. A grade that fell into the
        // platinum branch above under another name still shows them.
        if (cur_grade.equals("platinum")) {
            findViewById(R.id.next_panel).setVisibility(View.GONE);
            findViewById(R.id.remaining_panel).setVisibility(View.GONE);
            findViewById(R.id.next_grade).setVisibility(View.GONE);
        } else {
            findViewById(R.id.next_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.remaining_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.next_grade).setVisibility(View.VISIBLE);
            double remaining = next_grade_amount - current_purchase_amount;
            ((ProgressBar) findViewById(R.id.next_grade_progressbar)).setProgress((int) Math.round((next_grade_amount - remaining) / next_grade_amount * 100.0));
            ((TextView) findViewById(R.id.next_grade)).setText("升級至" + defaultValues.kGradeDisplayName(user_profile.getString("next_grade")));
            ((TextView) findViewById(R.id.remaining_to_upgrade)).setText("HK$" + doubleToNumeric(remaining));
            ((TextView) findViewById(R.id.current_exp_amount)).setText("HK$" + doubleToNumeric(current_purchase_amount));
            ((TextView) findViewById(R.id.next_grade_amount)).setText("HK$" + doubleToNumeric(next_grade_amount));

            String nextmsg = "累積消費尚餘HK$" + doubleToNumeric(remaining) + "升級至" + defaultValues.kGradeDisplayName(user_profile.getString("next_grade"));
            ((TextView) findViewById(R.id.next_grade_message)).setText(nextmsg);
        }
    }

    /**
     * A check_login reply with an empty body changes nothing. A reply with any status other than
     * success logs the user out.
     */
    @Override
    public void didThreadPost(String result, String tag) {
        if (tag.equals("check_login")) {
            if (result.length()>0) {
                mJSONObject obj = new mJSONObject(result);
                if (obj.getString("status").equals("success")) {
                    user_profile = obj.getObject("profile");
                    String user_profile_json = user_profile.toString();
                    SharedPreferences.Editor edit = sh.edit();
                    edit.putString("user_profile", user_profile_json);
                    // The profile is committed before redrawing, so a later launch starts from the
                    // newest cached profile.
                    edit.commit();
                    showUserProfile();
                } else {
                    // Removing UserID makes MainActivity's startup take the no-login path and show
                    // the register and login buttons.
                    SharedPreferences.Editor editor = sh.edit();
                    editor.remove("UserID");
                    editor.remove("loginSession");
                    editor.remove("user_profile");
                    editor.commit();
                    launchAtTop(new Intent(thisActivity, MainActivity.class));
                }
            }
        }
    }
}
