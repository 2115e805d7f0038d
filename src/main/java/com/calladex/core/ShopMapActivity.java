/*
 * Shows a shop map screen in which one shared click listener handles ten buttons. After the base
 * setup and header, every listed view id is attached to buttonClick. Each click either shows or
 * hides one of two shop popup panels, or builds a mailto, tel or whatsapp URI and passes it to
 * openURL. openURL fires a system view intent and only logs any failure.
 */
package com.calladex.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class ShopMapActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopmap);

        baseSetup();
        setupHeader("3ChemBio 概念店", false, false, true);

        // The switch in buttonClick handles exactly these ten ids, so a new button needs both an
        // entry here and a case there.
        int[] needOnClick = new int[]{R.id.view_cwb_shop, R.id.view_tst_shop,
                R.id.shop_cwb_phone, R.id.shop_cwb_phone_1, R.id.shop_tst_phone,
                R.id.cwb_back_button, R.id.tst_back_button,
                R.id.cs_phone, R.id.cs_email, R.id.cs_whatsapp};
        // The activity's root content view is the container that assignOnClick is given to search
        // for the ids.
        final View thisView = findViewById(android.R.id.content);
        assignOnClick(thisView, needOnClick, buttonClick);
    }

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The view buttons set their popup panel to VISIBLE and the matching back buttons
                // set it to GONE, so a closed panel takes no layout space.
                case R.id.view_cwb_shop:
                    ShopMapActivity.this.findViewById(R.id.popup_cwb_shop).setVisibility(View.VISIBLE);
                    break;
                case R.id.view_tst_shop:
                    ShopMapActivity.this.findViewById(R.id.popup_tst_shop).setVisibility(View.VISIBLE);
                    break;
                case R.id.cwb_back_button:
                    ShopMapActivity.this.findViewById(R.id.popup_cwb_shop).setVisibility(View.GONE);
                    break;
                case R.id.tst_back_button:
                    ShopMapActivity.this.findViewById(R.id.popup_tst_shop).setVisibility(View.GONE);
                    break;
                case R.id.cs_email:
                    ShopMapActivity.this.openURL("mailto:cs@shop.example");
                    break;
                case R.id.cs_phone:
                    ShopMapActivity.this.openURL("tel://+85200000001");
                    break;
                case R.id.cs_whatsapp:
                    ShopMapActivity.this.openURL("whatsapp://send?phone=85200000004&text=%E6%88%91%E6%83%B3%E5%95%8F%E5%95%8F3ChemBio(APP)");
                    break;
                // The two shop phone buttons fall through to the same case and dial the same
                // number.
                case R.id.shop_cwb_phone:
                case R.id.shop_cwb_phone_1:
                    ShopMapActivity.this.openURL("tel://+85200000002");
                    break;
                case R.id.shop_tst_phone:
                    ShopMapActivity.this.openURL("tel://+85200000003");
                    break;
            }
        }
    };

    /**
     * Any URI the user taps goes through here, so a missing handler app is logged instead of
     * crashing the screen.
     */
    private void openURL(String url) {
        try {
            // ACTION_VIEW lets the system choose an app by the URI's scheme; when none can handle
            // it, startActivity throws and the catch below only prints the trace.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
