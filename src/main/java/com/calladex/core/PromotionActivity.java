/*
 * Shows a category's content items as a two-column grid of image cards and opens the tapped item
 * in WebViewActivity. onCreate reads the intent extras to choose the header style, category and
 * card height. It then draws the grid at once from a cached copy, or shows a busy cover when there
 * is none, and always asks the server for a fresh list on a background thread. A successful reply,
 * handled in didThreadPost, is written back to the same cache key and replaces the grid. dataList
 * is shared state: the click handler indexes into it, and makeContents rebuilds the grid from it.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends BaseActivity {

    private SharedPreferences sharedPreferences;

    /**
     * Holds the current "contents" array from the cache or the latest reply; null until one of
     * them has been parsed, and makeContents draws nothing while it is null.
     */
    private mJSONArray dataList = null;

    /**
     * Used both as the "cat" post parameter and as the cache file name, so the cached reply and
     * the fresh request always refer to the same category.
     */
    private String thisCategory = "promotion";
    private String thisTitle = "探索";

    private boolean bRectangleBanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents);

        baseSetup();

        setupTabBar();

        // The title is read before either header branch runs, because both branches pass thisTitle
        // to the header.
        if (getIntent().hasExtra("title")) {
            thisTitle = getIntent().getStringExtra("title");
        }

        // Opened from the shop tab: the bell is removed and the cart is shown with back, cart and
        // wish-list buttons; otherwise the cart is removed and the standard header is used.
        if (getIntent().hasExtra("from_shop_tab")) {
            highLightTabIcon(R.id.bottom_product_button);

            View statusView = findViewById(R.id.status_bell);
            ViewGroup pv = (ViewGroup) statusView.getParent();
            pv.removeView(statusView);

            statusView = findViewById(R.id.status_cart);
            statusView.setVisibility(View.VISIBLE);

            showBackButton(true);
            setHeaderTitle(thisTitle);

            activateBackButton();
            activateCartButton();
            activateWishListButton();
        }
        else {
            highLightTabIcon(R.id.bottom_promo_button);

            View statusView = findViewById(R.id.status_cart);
            ViewGroup pv = (ViewGroup) statusView.getParent();
            pv.removeView(statusView);

            setupHeader(thisTitle, false, false, true);
        }

        if(getIntent().hasExtra("category_name")) {
            thisCategory = getIntent().getStringExtra("category_name");
        }

        if (getIntent().hasExtra("rectangle_banner")) {
            // Any nonzero int extra turns on the shorter banner layout, which shrinks card rows in
            // makeContents.
            bRectangleBanner = (getIntent().getIntExtra("rectangle_banner", 0) == 0)?false:true;
        }

        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // With an empty category the cache is not read and no busy cover is shown, but the request
        // below is still sent.
        if (thisCategory.length() > 0) {
            if (cacheTools.fileExist(thisActivity, thisCategory)) {
                String promotionData = cacheTools.readFile(thisActivity, thisCategory );

                mJSONObject js = new mJSONObject(promotionData);
                this.dataList = js.getArray("contents");

                makeContents();
            }
            else {
                showBusyCover();
            }
        }

        // Runs even after a cache hit, so the cached grid is shown first and then replaced by the
        // server's version.
        loadContentCat();
    }

    private void loadContentCat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> params = new ArrayList<String>();
                params.add("cat=" + thisCategory);

                doPost(defaultValues.kAPIPath("/api/cat_contents/"), params, "load_promotion");
            }
        }).start();
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the item's index as a string, set in makeContents, and it is resolved
            // against the dataList that built the grid.
            int idx = Integer.parseInt((String) view.getTag());
            mJSONObject itemData = dataList.getObject(idx);

            Intent intent = new Intent(thisActivity, WebViewActivity.class);
            intent.putExtra("redirect_url", "/contents/" + "d/test/" + itemData.getString("id")+ "/" );

            // Items with an empty title fall back to the activity's own title for the web view
            // header.
            if (!"".equals(itemData.getString("title"))) {
                intent.putExtra("title", itemData.getString("title"));
            }
            else {
                intent.putExtra("title", thisTitle);
            }

            intent.putExtra("title_freeze", "1");
            startActivity(intent);


        }
    };

    /**
     * Cards are paired into horizontal rows: each even index starts a new row and each odd index
     * fills the second half. Row height is a third of the screen height plus 8dp, or that third
     * divided by 1.8 for rectangle banners. For example, with heightPixels 1920, density 3 and
     * rectangle banners on, 640 becomes 355, so rows are 379 px tall.
     */
    private void makeContents() {
        if (dataList == null) return;

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.products_list);
        // Cleared first so that a refresh after a cached draw replaces the grid instead of
        // appending a second copy.
        linearLayout.removeAllViews();

        LinearLayout boxL = null;
        LinearLayout.LayoutParams lp = null;

        float density = getResources().getDisplayMetrics().density;

        int minimalHeight = Math.round(getResources().getDisplayMetrics().heightPixels / 3f);

        if (bRectangleBanner) {
            minimalHeight = (int) (minimalHeight / 1.8);
        }

        for(int i = 0; i < dataList.length(); i++) {
            mJSONObject itemData = dataList.getObject(i);

            if ((i & 1) == 0) {
                // A finished row is added only when the next one starts, so the last row is added
                // after the loop.
                if (boxL != null) linearLayout.addView(boxL);

                boxL = new LinearLayout(thisActivity);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(minimalHeight + 8 * density));

                lp.setMargins(0, Math.round(8 * density), 0, Math.round(8 * density) );

                boxL.setOrientation(LinearLayout.HORIZONTAL);
                boxL.setLayoutParams(lp);
            }

            LinearLayout boxC = new LinearLayout(thisActivity);
            // Weight 1 with width MATCH_PARENT makes the two cells of a row split its width
            // equally.
            LinearLayout.LayoutParams lpx = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            lpx.setMargins(Math.round(4 * density), 0, Math.round(4 * density), 0 );
            boxC.setLayoutParams(lpx);
            boxC.setOrientation(LinearLayout.VERTICAL);

            ImageView imageView = new ImageView(thisActivity);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String imgUrl = defaultValues.kAPIPath("/contents/" + "images/" + itemData.getString("id") );

            boxC.addView(imageView);

            // Each card starts its own thread with the image view and the URL built from the item
            // id.
            new Thread( new setImageInThread(imageView, imgUrl)).start();

            TextView titleView = new TextView(thisActivity);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(60 * density)));
            titleView.setPadding(Math.round(16 * density), Math.round(4 * density), Math.round(16 * density), Math.round(4 * density));
            titleView.setGravity(Gravity.TOP | Gravity.LEFT);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            titleView.setTextColor(Color.BLACK);
            titleView.setText(itemData.getString("title"));

            boxC.addView(titleView);

            TextView moreView = new TextView(thisActivity);

            moreView.setGravity(Gravity.RIGHT);
            moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            moreView.setTextColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                moreView.setText( Html.fromHtml("<u>閱讀更多</u>", Html.FROM_HTML_MODE_LEGACY) );
            }
            else {
                moreView.setText( Html.fromHtml("<u>閱讀更多</u>") );
            }

            boxC.addView(moreView);

            boxC.setTag(Integer.toString(i));
            boxC.setOnClickListener( itemClick);

            boxL.addView(boxC);

        }

        if (boxL != null) {
            // With an odd count the last row has one card, so an empty weighted view takes the
            // other half and the card keeps half width; five items give three rows, and the third
            // gets padding.
            if ((dataList.length() & 1) != 0) {
                TextView padView = new TextView(thisActivity);
                padView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

                boxL.addView( padView);
            }

            linearLayout.addView(boxL);
        }
    }

    @Override
    public void didThreadPost(String rtString, String threadTag) {
        if (threadTag.equalsIgnoreCase("load_promotion")) {
            // The cover is hidden for every reply on this tag, including empty or failed ones,
            // which leave any cached grid in place.
            hideBusyCover();

            if (rtString.length() > 0) {
                mJSONObject rtJSON = new mJSONObject(rtString);

                if (rtJSON.getString("status").equalsIgnoreCase("success")) {
                    // The raw reply is cached under the category name, the key onCreate reads on
                    // the next launch.
                    cacheTools.writeFile( thisActivity, rtString, thisCategory );

                    this.dataList = rtJSON.getArray("contents");

                    makeContents();
                }
            }
        }
    }
}
