/*
 * Builds the "more" menu screen, which sends each tapped entry to another activity, an external
 * app or a logout. The version label falls back to a placeholder when the package lookup fails.
 * Logout removes the cached member QR code and the stored session keys, then returns to
 * MainActivity. External links go through openURL, which ignores failures after logging them.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class OtherActivity extends BaseActivity {

    private ShopSettings webSiteSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others);
        baseSetup();

        // Social page addresses come from shop settings read once here, and the click handler
        // checks them when tapped.
        webSiteSettings = new webValues(thisActivity).getShopSetting();

        setupHeader("更多", false, false, true);

        // Every id here must have a case in buttonClick; an unlisted id is ignored by the default
        // branch.
        int[] controlIDList = new int[] { R.id.member_bonus_button, R.id.member_mamaclub_button, R.id.member_referral_button, R.id.member_editprofile_button, R.id.member_orderhist_button, R.id.member_point_hist_button, R.id.member_setting_button, R.id.member_logout_button, R.id.member_shopinfo_button, R.id.cs_whatsapp, R.id.facebook_page, R.id.instagram_page, R.id.youtube_page };

        assignOnClick(findViewById(android.R.id.content), controlIDList, buttonClick);

        String versionName = "App ver. " + "- -";
        // If the package lookup throws, the label keeps its "- -" placeholder.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = "App ver. " + pInfo.versionName;
        }
        catch  (Exception ex) { }

        ((TextView)findViewById(R.id.app_version)).setText(versionName);
    }

    View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {

            switch (v.getId())
            {

                case R.id.cs_whatsapp:
                    // Hands a whatsapp send link to openURL; if no app handles that scheme,
                    // openURL logs the failure and the tap has no visible effect.
                    openURL("whatsapp://send?phone=85200000000&text=%E6%88%91%E6%83%B3%E5%95%8F%E5%95%8FShopBrand(APP)");
                    break;

                case R.id.member_bonus_button:

                    Intent intent1 = new Intent(thisActivity, MemberBonusActivity.class);

                    startActivityWithBusyView(intent1);
                    break;

                case R.id.member_mamaclub_button:
                    Intent intent0 = new Intent(thisActivity, MMClubRegistrationActivity.class);

                    startActivityWithBusyView(intent0);
                    break;

                case R.id.member_point_hist_button:

                    // Reuses the order web screen in bonus history mode. Only the presence of the
                    // bonus_history extra matters there, not the "YES" value.
                    Intent intent2 = new Intent(thisActivity, OrderDetailWebActivity.class);
                    intent2.putExtra ("bonus_history", "YES" );
                    intent2.putExtra ( "title", "積分紀錄");
                    startActivity ( intent2 );
                    break;

                case R.id.member_referral_button:

                    Intent intent3 = new Intent(thisActivity, ReferralActivity.class);

                    startActivityWithBusyView(intent3);
                    break;

                case R.id.member_editprofile_button:

                    Intent intent4_1 = new Intent(thisActivity, EditProfileActivity.class);

                    startActivityWithBusyView(intent4_1);
                    break;

                case R.id.member_orderhist_button:
                    Intent intent4 = new Intent(thisActivity, OrderListActivity.class);

                    startActivityWithBusyView(intent4);
                    break;


                case R.id.member_setting_button:

                    Intent intent6 = new Intent(thisActivity, SettingActivity.class);

                    startActivityWithBusyView(intent6);
                    break;

                case R.id.member_shopinfo_button:

                    Intent intent7 = new Intent(thisActivity, ShopMapActivity.class);

                    startActivityWithBusyView(intent7);
                    break;

                case R.id.member_logout_button:

                    showBusyCover();

                    // remove the cached member QR code
                    String cacheKey = cacheTools.getCachedFileName( defaultValues.kAPIPath("/qrcode/members/") );
                    try {
                        cacheTools.removeCache(thisActivity, cacheKey);
                    }
                    catch (Exception ex) {

                    }

                    // remove session variable
                    SharedPreferences sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                    SharedPreferences.Editor myEdit = sh.edit();

                    // These three keys hold the session that the order screens post.
                    myEdit.remove("UserID");
                    myEdit.remove("loginSession");
                    myEdit.remove("user_profile");

                    // commit writes synchronously, so the keys are already gone when MainActivity
                    // starts.
                    myEdit.commit();

                    Intent intents = new Intent(thisActivity, MainActivity.class);

                    launchAtTop(intents);
                    break;


                case R.id.facebook_page:

                    // An empty address means the shop has none set, and the tap does nothing.
                    if ( webSiteSettings.facebook_page.length() > 0 )
                        openURL(webSiteSettings.facebook_page);
                    break;

                case R.id.instagram_page:

                    if ( webSiteSettings.ig_page.length() > 0 )
                        openURL(webSiteSettings.ig_page);
                    break;

                case R.id.youtube_page:

                    if ( webSiteSettings.youtube_page.length() > 0 )
                        openURL(webSiteSettings.youtube_page);
                    break;

                default:

                    break;

            }
        }
    };

    private void openURL(String sendUrl)
    {
        try
        {
            // Any exception, such as no app being able to open the URI, is caught and logged, and
            // the current screen stays.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sendUrl));

            startActivity(browserIntent);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
