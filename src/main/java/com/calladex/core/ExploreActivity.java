/*
 * Builds an explore screen in code from two JSON responses read from the local cache. The screen
 * has a horizontally scrolling strip of promotion banners and a strip of blog tiles, each under a
 * header with a "view all" link, then three fixed full-width rows that open product lists.
 * onCreate does the shared base setup, then loadData fills the two arrays, then makeMainScreen
 * appends every view to the shop_content container in a fixed order, so loadData must run before
 * makeMainScreen. The only background work is loading tile images, with one thread started per
 * tile. cleanUpBeforeCloseActivity empties the same container.
 */
package com.calladex.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ExploreActivity extends BaseActivity {

    /**
     * Both arrays start empty rather than null. Without a cached success response, makeMainScreen
     * still draws the section header with an empty strip instead of skipping the section.
     */
    private mJSONArray new_promo_contents = new mJSONArray();
    private mJSONArray blogs_contents = new mJSONArray();
    private SharedPreferences sh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopview);

        baseSetup();
        setupTabBar();

        showBackButton(true);
        activateBackButton();
        activateCartButton();
        activateWishListButton();
        activateWishListButton();

        // The promo tab id highlighted here is also sent as "tab_id" by all three fixed rows in
        // makeMainScreen.
        highLightTabIcon(R.id.bottom_promo_button);

        setHeaderTitle("探索");

        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // loadData fills new_promo_contents and blogs_contents, which makeMainScreen reads, so
        // this order matters.
        loadData();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                makeMainScreen();
            }
        });
    }

    /**
     * After the base cleanup, this drops every view makeMainScreen added to shop_content,
     * including the tiles that hold their JSON items as tags and their click listeners.
     */
    public void cleanUpBeforeCloseActivity() {
        super.cleanUpBeforeCloseActivity();
        ViewGroup layout = (ViewGroup) findViewById(R.id.shop_content);
        layout.removeAllViews();

    }

    /**
     * Maps the API path to its cache file name with defaultValues.kAPIPath and returns the parsed
     * cached object. It returns null when no such file exists, and it makes no network request, so
     * the screen shows whatever the cache holds.
     */
    private mJSONObject loadJSONData(String defaultFilename) {
        String cacheFilename = defaultValues.kAPIPath(defaultFilename);
        if (cacheTools.fileExist(thisActivity, cacheFilename)) {
            return cacheTools.getJSONObject(thisActivity, cacheFilename);
        }
        return null;
    }

    /**
     * For each endpoint, the "blocks" array replaces the field only when a cached response exists
     * and its status is "success". Otherwise the field keeps its initial empty array.
     */
    private void loadData() {
        mJSONObject resp = loadJSONData("/api/random_featured_contents/new_promo/");
        if (resp != null) {
            if (resp.getString("status").equals("success")) {
                new_promo_contents = resp.getArray("blocks");
            }
        }

        resp = loadJSONData("/api/random_contents/blogs/");
        if (resp != null) {
            if (resp.getString("status").equals("success")) {
                blogs_contents = resp.getArray("blocks");
            }
        }
    }

    private void makeMainScreen() {
        // density converts dp values to pixels. For example, at density 3 the 8dp pad becomes
        // round(8*3) = 24 px.
        float density = getResources().getDisplayMetrics().density;
        ViewGroup shop_layout = (ViewGroup) findViewById(R.id.shop_content);

        int height_px = getResources().getDisplayMetrics().heightPixels;
        // Each fixed row is one fifteenth of the screen height, for example 1920 / 15 = 128 px,
        // and this height also sizes the arrow icons. The integer division truncates, so 2000
        // gives 133.
        int spHeight = height_px/15;
        // This check only skips the section if getArray yielded null. An empty array still
        // produces the header and an empty strip.
        if (new_promo_contents != null) {
            int pad = Math.round(8*density);

            LinearLayout linear = new LinearLayout(thisActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(pad, Math.round(4*density), pad, Math.round(4*density));
            linear.setLayoutParams(params);
            linear.setOrientation(LinearLayout.HORIZONTAL);
            TextView titleView = new TextView(thisActivity);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            titleView.setLayoutParams(labelParams);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            titleView.setTextColor(ContextCompat.getColor(thisActivity, R.color.mainPink));
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            titleView.setText("最新推廣");
            linear.addView(titleView);

            TextView linkView = new TextView(thisActivity);
            LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Both children are MATCH_PARENT, so LinearLayout shares out negative leftover space
            // by weight. On a row of width W, the leftover is W - 2W = -W, so the title gets W -
            // W/3 = 2W/3 and the link, despite its larger weight, gets W/3.
            linkParams.weight = 2;
            linkView.setLayoutParams(linkParams);
            linkView.setGravity(Gravity.CENTER_VERTICAL);
            linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            linkView.setTextColor(ContextCompat.getColor(thisActivity, R.color.mainPink));
            linkView.setTypeface(linkView.getTypeface(), Typeface.BOLD);
            linkView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);

            // The flags overload of Html.fromHtml exists only from API 24 (N), so older devices
            // use the single-argument form. Both parse the <u> tag to underline the link text.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                linkView.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                linkView.setText(Html.fromHtml("<u>查看全部</u>"));
            }
            linear.addView(linkView);

            // Opens the promotion list for the "new_promo" category. Only this section adds the
            // rectangle_banner extra; the blog link sends no such extra.
            linkView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(thisActivity, PromotionActivity.class);
                    intent.putExtra("title", "最新推廣");
                    intent.putExtra("category_name", "new_promo");
                    intent.putExtra("from_shop_tab", 1);
                    intent.putExtra("rectangle_banner", 1);
                    startActivity(intent);
                }
            });
            shop_layout.addView(linear);

            HorizontalScrollView hs = new HorizontalScrollView(thisActivity);
            hs.setSmoothScrollingEnabled(true);
            // The scroll bar is sized to zero and both bars are disabled, so the strip scrolls
            // with no visible indicator.
            hs.setScrollBarSize(0);
            hs.setVerticalScrollBarEnabled(false);
            hs.setHorizontalScrollBarEnabled(false);
            // Tiles are sized from the full display width, not the measured container. Their size
            // is therefore known before layout and does not change with the pad margins.
            int scroln_width = getResources().getDisplayMetrics().widthPixels;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(pad, Math.round(4*density), pad, Math.round(4*density));
            hs.setLayoutParams(layoutParams);

            LinearLayout scroln_linear = new LinearLayout(thisActivity);
            // A WRAP_CONTENT width lets the row grow with the number of tiles, so it can become
            // wider than the screen and the HorizontalScrollView has something to scroll.
            scroln_linear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroln_linear.setOrientation(LinearLayout.HORIZONTAL);
            hs.addView(scroln_linear);

            for (int i=0; i<new_promo_contents.length(); i++) {
                mJSONObject item = new_promo_contents.getObject(i);
                LinearLayout master = new LinearLayout(thisActivity);
                // each banner takes 6/10 of the screen width, with a 2:1 aspect ratio
                float itemWidth = scroln_width*6.0f/10.0f;
                // On a 1080 px wide display, each banner is round(648.0) = 648 px wide and its
                // picture is 324 px tall. The right margin of pad separates banners, and the last
                // banner also has it.
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        Math.round(itemWidth),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.setMargins(0, 0, pad, 0);
                master.setLayoutParams(params2);

                RCRectImageView picView = new RCRectImageView(thisActivity);
                picView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(itemWidth/2.0f)));
                picView.setCornerRadius(10*density);
                // The gray panel stays visible behind the picture until its image has loaded.
                picView.setBackgroundResource(R.drawable.ltgray_panel);
                master.addView(picView);

                // Each banner starts its own thread to load the item's "image_url" into picView.
                // makeMainScreen does not wait for any image before adding the next tile.
                new Thread(new setImageInThread(picView, item.getString("image_url"))).start();

                // The item is stored as the tile's tag, and the listener reads it back from the
                // clicked view v. The listener itself holds no reference to the loop's item.
                master.setTag(item);
                master.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mJSONObject info = (mJSONObject) v.getTag();
                        Intent intent = new Intent(thisActivity, WebViewActivity.class);
                        // The web view path is built from the item's "id". The item's "title" is
                        // passed too, with title_freeze set to "1".
                        intent.putExtra("redirect_url", "/contents/d/test/"+info.getString("id")+"/");
                        intent.putExtra("title", info.getString("title"));
                        intent.putExtra("title_freeze", "1");
                        startActivity(intent);
                    }
                });

                scroln_linear.addView(master);
            }
            shop_layout.addView(hs);
        }
        // Same structure as the promotion section, with these differences: category "blogs", no
        // rectangle_banner extra, square tiles and a transparent picture background.
        if (blogs_contents != null) {
            int pad = Math.round(8*density);

            // Header row with the same weight split as above, giving the title about two thirds of
            // the width and the link one third.
            LinearLayout linear = new LinearLayout(thisActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(pad, Math.round(4*density), pad, Math.round(4*density));
            linear.setLayoutParams(params);
            linear.setOrientation(LinearLayout.HORIZONTAL);
            TextView titleView = new TextView(thisActivity);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            titleView.setLayoutParams(labelParams);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            titleView.setTextColor(ContextCompat.getColor(thisActivity, R.color.mainPink));
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            titleView.setText("藥劑日誌");
            linear.addView(titleView);

            TextView linkView = new TextView(thisActivity);
            LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linkParams.weight = 2;
            linkView.setLayoutParams(linkParams);
            linkView.setGravity(Gravity.CENTER_VERTICAL);
            linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            linkView.setTextColor(ContextCompat.getColor(thisActivity, R.color.mainPink));
            linkView.setTypeface(linkView.getTypeface(), Typeface.BOLD);
            linkView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                linkView.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                linkView.setText(Html.fromHtml("<u>查看全部</u>"));
            }

            linear.addView(linkView);

            linkView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(thisActivity, PromotionActivity.class);
                    intent.putExtra("title", "藥劑日誌");
                    intent.putExtra("category_name", "blogs");
                    intent.putExtra("from_shop_tab", 1);
                    startActivity(intent);
                }
            });
            // The header is added before the strip, so it appears above it.
            shop_layout.addView(linear);

            HorizontalScrollView hs = new HorizontalScrollView(thisActivity);
            hs.setSmoothScrollingEnabled(true);
            hs.setScrollBarSize(0);
            hs.setVerticalScrollBarEnabled(false);
            hs.setHorizontalScrollBarEnabled(false);

            int scroln_width = getResources().getDisplayMetrics().widthPixels;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(pad, Math.round(4*density), pad, Math.round(4*density));
            hs.setLayoutParams(layoutParams);

            LinearLayout scroln_linear = new LinearLayout(thisActivity);
            scroln_linear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroln_linear.setOrientation(LinearLayout.HORIZONTAL);
            hs.addView(scroln_linear);

            // Tiles are created one per array entry, in array order.
            for (int i=0; i<blogs_contents.length(); i++) {
                mJSONObject item = blogs_contents.getObject(i);
                LinearLayout master = new LinearLayout(thisActivity);
                // square tiles, 1/2.5 of the screen width
                float div = 2.5f;
                // Tiles are square. On a 1080 px display, round(1080 / 2.5) = 432 px, used for
                // both the tile width and the picture height.
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        Math.round(scroln_width/div),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.setMargins(0, 0, pad, 0);
                master.setLayoutParams(params2);

                RCRectImageView picView = new RCRectImageView(thisActivity);
                picView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(scroln_width/div)));
                picView.setCornerRadius(10*density);
                picView.setBackgroundColor(ContextCompat.getColor(thisActivity, android.R.color.transparent));
                master.addView(picView);

                // As with the banners, each blog tile starts its own image-loading thread.
                new Thread(new setImageInThread(picView, item.getString("image_url"))).start();

                master.setTag(item);
                master.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mJSONObject info = (mJSONObject) v.getTag();
                        Intent intent = new Intent(thisActivity, WebViewActivity.class);
                        // Same web view path and extras as the promotion banners, built from the
                        // item's "id" and "title".
                        intent.putExtra("redirect_url", "/contents/d/test/"+info.getString("id")+"/");
                        intent.putExtra("title", info.getString("title"));
                        intent.putExtra("title_freeze", "1");
                        startActivity(intent);
                    }
                });

                scroln_linear.addView(master);
            }
            shop_layout.addView(hs);

        }

        // These three rows are always added after both strips, whatever data was loaded. Their
        // backgrounds go light pink, white, light pink.
        RelativeLayout brand_btn = new RelativeLayout(thisActivity);
        brand_btn.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPink));
        // Plain ViewGroup.LayoutParams carry no margins, so the rows span the container edge to
        // edge and sit directly against each other.
        brand_btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spHeight));
        brand_btn.setPadding(Math.round(4*density), Math.round(4*density), Math.round(4*density), Math.round(4*density));

        TextView brand_tv = new TextView(thisActivity);
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The label fills the whole row. With CENTER_VERTICAL gravity, its text stays at the left
        // and is vertically centered, while the arrow is laid over the right end.
        rl_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        brand_tv.setGravity(Gravity.CENTER_VERTICAL);
        brand_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        brand_tv.setTextColor(0xff000000);
        brand_tv.setTypeface(brand_tv.getTypeface(), Typeface.BOLD);
        brand_tv.setText("所有品牌");
        brand_btn.addView(brand_tv, rl_params);

        // The arrow side is the row height minus the 4dp top and bottom padding, so it fills the
        // inner height. For example, 128 - 8*3 = 104 px at density 3.
        RelativeLayout.LayoutParams rl_params2 = new RelativeLayout.LayoutParams(
                Math.round(spHeight-8*density),
                Math.round(spHeight-8*density));
        rl_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        ImageView goImg = new ImageView(thisActivity);
        imageViewSetResource(goImg, R.drawable.right_pink_arrow,
                Math.round(spHeight-8*density),
                Math.round(spHeight-8*density));
        goImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand_btn.addView(goImg, rl_params2);
        shop_layout.addView(brand_btn);

        brand_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                intent = new Intent(thisActivity, ProductListActivity.class);
                // Opens the product list with all_products set to 1 and no filter.
                intent.putExtra("all_products", 1);
                intent.putExtra("tab_id", R.id.bottom_promo_button);
                startActivity(intent);
            }
        });

        RelativeLayout common_btn = new RelativeLayout(thisActivity);
        common_btn.setBackgroundColor(0xffffffff);
        common_btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spHeight));
        common_btn.setPadding(Math.round(4*density), Math.round(4*density), Math.round(4*density), Math.round(4*density));

        TextView common_tv = new TextView(thisActivity);
        RelativeLayout.LayoutParams crl_params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        crl_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        common_tv.setGravity(Gravity.CENTER_VERTICAL);
        common_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        common_tv.setTextColor(0xff000000);
        common_tv.setTypeface(common_tv.getTypeface(), Typeface.BOLD);
        common_tv.setText("人氣產品");
        common_btn.addView(common_tv, crl_params);

        RelativeLayout.LayoutParams crl_params2 = new RelativeLayout.LayoutParams(
                Math.round(spHeight-8*density),
                Math.round(spHeight-8*density));
        crl_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        ImageView goImg2 = new ImageView(thisActivity);
        imageViewSetResource(goImg2, R.drawable.right_pink_arrow,
                Math.round(spHeight-8*density),
                Math.round(spHeight-8*density));
        goImg2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        common_btn.addView(goImg2, crl_params2);
        shop_layout.addView(common_btn);

        common_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                intent = new Intent(thisActivity, ProductListActivity.class);
                // Opens the product list with the "featured" filter.
                intent.putExtra("filter", "featured");
                intent.putExtra("tab_id", R.id.bottom_promo_button);
                startActivity(intent);
            }
        });

        RelativeLayout pharmacist_btn = new RelativeLayout(thisActivity);
        pharmacist_btn.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPink));
        pharmacist_btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spHeight));
        pharmacist_btn.setPadding(Math.round(4*density), Math.round(4*density), Math.round(4*density), Math.round(4*density));

        TextView pharmacist_tv = new TextView(thisActivity);
        RelativeLayout.LayoutParams prl_params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        prl_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pharmacist_tv.setGravity(Gravity.CENTER_VERTICAL);
        pharmacist_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        pharmacist_tv.setTextColor(0xff000000);
        pharmacist_tv.setTypeface(pharmacist_tv.getTypeface(), Typeface.BOLD);
        pharmacist_tv.setText("藥劑師推薦");
        pharmacist_btn.addView(pharmacist_tv, prl_params);

        RelativeLayout.LayoutParams prl_params2 = new RelativeLayout.LayoutParams(
                Math.round(spHeight-8*density),
                Math.round(spHeight-8*density));
        prl_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        ImageView goImg3 = new ImageView(thisActivity);
        imageViewSetResource(goImg3, R.drawable.right_pink_arrow,
                Math.round(spHeight-8*density),
                Math.round(spHeight-8*density));
        goImg3.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pharmacist_btn.addView(goImg3, prl_params2);
        shop_layout.addView(pharmacist_btn);

        pharmacist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                intent = new Intent(thisActivity, ProductListActivity.class);
                // Opens the product list with the "tags" filter, using this row's own label as the
                // options value.
                intent.putExtra("filter", "tags");
                intent.putExtra("options", "藥劑師推薦");
                intent.putExtra("tab_id", R.id.bottom_promo_button);
                startActivity(intent);
            }
        });

    }

}
