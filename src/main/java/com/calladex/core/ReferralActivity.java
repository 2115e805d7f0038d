/*
 * Shows the referral code taken from the user profile JSON stored in shared preferences and lets
 * the user share it as plain text through the system chooser.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ReferralActivity extends BaseActivity {

    private SharedPreferences sharedPreferences;

    private mJSONObject user_profile;

    private String user_referral_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        baseSetup();

        setupHeader("推薦朋友", false, false, true );

        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // An empty string is passed when no profile has been saved.
        user_profile = new mJSONObject(sharedPreferences.getString("user_profile", ""));

        // The key is spelled as the stored profile uses it; the field keeps this value for the
        // share handler.
        user_referral_code = user_profile.getString( "user_referr_code");

        TextView tv = (TextView) findViewById(R.id.user_referral_code);
        tv.setText( user_referral_code);

        findViewById(R.id.share_button).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享邀請碼");
                // The message body is the bare code, and the chooser lets the user pick the target
                // app each time.
                sendIntent.putExtra(Intent.EXTRA_TEXT, user_referral_code );

                startActivity(Intent.createChooser(sendIntent, "分享"));

            }
        } );
    }

}
