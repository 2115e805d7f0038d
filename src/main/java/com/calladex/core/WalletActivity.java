/*
 * Shows the wallet screen, whose four image buttons open the coupon, stamp, stamp-registration and
 * gift screens and are sized to the screen width. On every resume it posts the stored user and
 * session ids to the check_login API. A success reply refreshes the cached profile and the points
 * shown in the header. Any other status removes the stored login and launches MainActivity through
 * launchAtTop. The request parameters are built once in onCreate, so onResume relies on onCreate
 * having run first.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WalletActivity extends BaseActivity {

    /**
     * Holds key=value pairs for check_login. They are filled once in onCreate from the stored ids
     * and reused on every resume.
     */
    private List<String> params = new ArrayList<String>();
    private SharedPreferences sh;
    /**
     * Starts as the profile cached in preferences and is replaced by the profile from each
     * successful login check.
     */
    private mJSONObject user_profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet);

        sh = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        params.add("user_id=" + sh.getString("UserID", ""));
        params.add("session_id=" + sh.getString("loginSession", ""));

        user_profile = new mJSONObject(sh.getString("user_profile", ""));

        baseSetup();

        setupHeader("錢包", true, true);
        setupTabBar();
        highLightTabIcon(R.id.bottom_wallet_button);

        int button_id[] = {R.id.my_stamp_button, R.id.my_coupon_button, R.id.stamp_redeam_button, R.id.reg_stamp_button};
        // buttonClick is a field initialiser, so it already exists when the four ids are wired to
        // it here.
        assignOnClick(findViewById(android.R.id.content), button_id, buttonClick);

        // onCreate runs on the UI thread, so runOnUiThread runs the resize at once rather than
        // queueing it.
        runOnUiThread(new resizeButtons());
    }

    @Override
    public void onResume() {
        super.onResume();

        doPost(defaultValues.kAPIPath("/api/check_login/"), params, "check_login");
    }

    @Override
    public void didThreadPost(String content, String tag) {
        // Only check_login replies are handled. An empty body is ignored, which leaves the cached
        // profile and the login untouched.
        if (tag.equals("check_login")) {
            if (content.length() > 0) {
                mJSONObject jRoot = new mJSONObject(content);
                if (jRoot.getString("status").equals("success")) {
                    user_profile = jRoot.getObject("profile");

                    // The fresh profile is cached so that the next onCreate starts from it.
                    String jStr = user_profile.toString();
                    SharedPreferences.Editor editor = sh.edit();
                    editor.putString("user_profile", jStr);
                    editor.commit();

                    updateTopBonusPoints(user_profile.getInt("points"));
                } else {
                    // Any status other than success is treated as an invalid session. The ids and
                    // profile are removed before MainActivity is launched.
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

    View.OnClickListener buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_coupon_button:
                    Intent intent = new Intent(thisActivity, RewardsActivity.class);
                    startActivity(intent);
                    break;

                case R.id.my_stamp_button:
                    intent = new Intent(thisActivity, MyStampsActivity.class);
                    startActivity(intent);
                    break;

                case R.id.reg_stamp_button:
                    // The registration button shows fixed HTML in WebViewActivity. title_freeze
                    // keeps this title so the page title does not replace it.
                    intent = new Intent(thisActivity, WebViewActivity.class);
                    intent.putExtra("text", "<center style='font-family:Arial; font-size:17px; color:black;'>即將推出，密切留意</center>");
                    intent.putExtra("title", "登記電⼦印花");
                    intent.putExtra("title_freeze", "yes");
                    startActivity(intent);
                    break;

                case R.id.stamp_redeam_button:
                    intent = new Intent(thisActivity, GiftViewActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    private class resizeButtons implements Runnable {
        @Override
        public void run() {
            int[] size = CommonUtil.resourceDrawableSize(getResources(), R.drawable.my_coupon_btn);

            int w = getResources().getDisplayMetrics().widthPixels;
            // The height keeps the coupon drawable's aspect ratio at full screen width: a 750x300
            // drawable on a 1080-pixel screen gives 300*1080/750 = 432. Multiplying before
            // dividing keeps integer precision. One LayoutParams instance is shared by all four
            // buttons.
            int h = size[1] * w / size[0];

            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, h);
            findViewById(R.id.my_coupon_button).setLayoutParams(l);
            findViewById(R.id.my_stamp_button).setLayoutParams(l);
            findViewById(R.id.reg_stamp_button).setLayoutParams(l);
            findViewById(R.id.stamp_redeam_button).setLayoutParams(l);
        }
    }
}
