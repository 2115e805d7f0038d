/*
 * Shows a switch for the user's notification preference. The switch is loaded from the
 * get_notification field of the cached user_profile JSON. Each toggle writes the new value back to
 * that cache and posts it to the set_notify API. MessageSync reads the cached value to decide
 * between a notification and a badge alone.
 */
package com.calladex.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public class MobileSettingActivity extends BaseActivity {

    private SharedPreferences sh;
    private mJSONObject profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_settings);

        baseSetup();
        setupHeader("手機應用程式設定", false, false, true);

        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        profile = new mJSONObject(sh.getString("user_profile", ""));

        Switch mySwitch = (Switch) findViewById(R.id.notification_switch);
        // The initial state is set before the listener is attached, so loading the screen sends
        // nothing to the server.
        mySwitch.setChecked(profile.getInt("get_notification") == 1);

        // set on-off listener
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The cache is updated before the request is sent, so it reflects the switch even
                // if the post fails.
                profile.put("get_notification", isChecked ? 1 : 0);

                SharedPreferences.Editor Ed = sh.edit();
                Ed.putString("user_profile", profile.toString());
                Ed.commit();

                List<String> p = new ArrayList<String>();
                p.add("memID="+sh.getString("UserID", ""));
                p.add("notify="+(isChecked ? 1:0));

                doPost(defaultValues.kAPIPath("/api/set_notify/"), p, "set_notify");
            }

        });
    }
}
