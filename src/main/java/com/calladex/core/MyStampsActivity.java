/*
 * Displays the user's stamp count and a grid of stamp images, five per row. Filled images are used
 * up to the count from the cached user profile, and empty ones after it. The grid covers at least
 * the screen height.
 */
package com.calladex.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyStampsActivity extends BaseActivity {

    SharedPreferences sh;
    mJSONObject user_profile;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mystamps);

        baseSetup();
        setupHeader("我的電子印花", false, true, true);

        // get user profile from storage.
        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        user_profile = new mJSONObject(sh.getString("user_profile", ""));

        // onCreate already runs on the UI thread, so the runnable executes immediately rather than
        // being queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                display_profile();
            }
        });

    }

    private void display_profile() {
        float ratio = getResources().getDisplayMetrics().density;
        int screen_width = getResources().getDisplayMetrics().widthPixels;
        int screen_height = getResources().getDisplayMetrics().heightPixels;

        int _tot = user_profile.getInt("stamps");

        TextView titleview=(TextView)findViewById(R.id.stamps_count);
        titleview.setText("現有印花 x " + _tot);

        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.stamps_list);

        // Sizes are given in dp and converted to pixels with the display density.
        int _sp = Math.round(4*ratio);
        int _gap = Math.round(8*ratio);
        // Row height is a fifth of the width less 16 dp, minus the gap. At density 3 and width
        // 1080, (1080 − 48) / 5 − 24 rounds to 182 px.
        int _h = Math.round((screen_width-16*ratio)/5 - _gap);
        // The number of rows that fill the height less 80 dp. At a height of 1920, (1920 − 240) /
        // 182 rounds to 9 rows.
        int _row = Math.round((screen_height-80*ratio)/_h);

        LinearLayout _cl= null;
        int k=0;
        int _i=0;
        int l=0;

        // Rows of five stamps; keep adding until the screen is filled and all stamps are shown.
        while(k<_row || _i<_tot) {
            // A row is added to the layout only when the next one starts, so the last row is added
            // after the loop.
            if(l==0) {
                if(_cl!=null){
                    mainLayout.addView(_cl);
                }
                _cl = new LinearLayout(thisActivity);
                _cl.setOrientation(LinearLayout.HORIZONTAL);
                _cl.setPadding(_sp,_sp,_sp,_sp);

                LinearLayout.LayoutParams Params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _h);
                Params.setMargins(0,0,0,_gap);
                _cl.setLayoutParams(Params);
            }
            ImageView imageView = new ImageView(thisActivity);
            // Weight 1.0 shares the row width equally among the images in it.
            LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            ip.setMargins(0,0,_sp,0);
            imageView.setLayoutParams(ip);
            imageView.setPadding(Math.round(2*ratio),Math.round(2*ratio),Math.round(2*ratio),Math.round(2*ratio));

            if(_i<_tot) {
                imageViewSetResource(imageView, R.drawable.stamps_on, _h, _h);
            } else {
                imageViewSetResource(imageView, R.drawable.stamps_off, _h, _h);
            }
            _cl.addView(imageView);

            l++;
            _i++;
            if(l>=5) {
                k++;
                l=0;
            }
        }
        if(_cl!=null){
            mainLayout.addView(_cl);
        }
    }
}
