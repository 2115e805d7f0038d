/*
 * Shows a two-column grid of products fetched from one of several API endpoints, chosen in
 * onCreate from the launching intent's extras. For the all-products and filter modes, a cached
 * response no older than 60 seconds is read on a background thread. Otherwise a POST tagged
 * product_list is sent, and its reply arrives in didThreadPost, which caches it. Both paths end in
 * processProductList, which parses the JSON into the title, description, banner and product_list
 * fields and then builds the page on the UI thread in makeMainScreen. Each error dialog here uses
 * id 1000, which dialogResponse answers by finishing the activity.
 */
package com.calladex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends BaseActivity {
    /**
     * Products from the last parsed response. Null means the empty-cover mode, which
     * makeMainScreen renders as a placeholder image instead of a grid.
     */
    private mJSONArray product_list = null;
    /**
     * Endpoint path relative to the API base, and also the cache key after kAPIPath. It is set
     * once in onCreate and reused when reading, writing or dropping the cache.
     */
    private String loadDataURI = "";
    /**
     * bNoCacheHandle skips the cache check and always POSTs. bShowEmpty shows the in-page empty
     * cover rather than a closing dialog. bSearchProduct adds the search fields to the POST.
     */
    private boolean bNoCacheHandle = false, bShowEmpty = false, bSearchProduct = false;
    /**
     * An empty description or bannerURI leaves that section out of the page. A non-empty
     * product_ids is sent as a POST field.
     */
    private String searchPattern = "", title = "", description = "", bannerURI = "", product_ids = "";
    private SharedPreferences sharedPrefs;

    /**
     * Runs off the UI thread so reading the cache file does not block it, then hands the text to
     * processProductList.
     */
    private class LoadCache implements Runnable {
        @Override
        public void run() {
            String URI = defaultValues.kAPIPath(loadDataURI);
            processProductList(cacheTools.readFile(thisActivity, URI));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopview);

        baseSetup();

        setHeaderTitle("");
        showBackButton(true);

        setupTabBar();
        activateBackButton();
        activateWishListButton();
        activateCartButton();

        if (getIntent().hasExtra("tab_id") == false) {
            highLightTabIcon(R.id.bottom_product_button);
        } else {
            highLightTabIcon(getIntent().getIntExtra("tab_id", 0));
        }
        loadCachedWishList();

        sharedPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Extras are checked in this order and the first match wins, so an intent carrying both
        // wishlist and search_products opens the wishlist.
        if (getIntent().hasExtra("wishlist")) {
            loadDataURI = "/api/wishlist/";
            bShowEmpty = true;
            bNoCacheHandle = true;
            title = "願望清單";
            setHeaderTitle("願望清單");
        } else if (getIntent().hasExtra("search_products")) {
            searchPattern = getIntent().getStringExtra("search_products");
            loadDataURI = "/api/products_search/";
            title = "搜尋結果:\"" + searchPattern + "\"";
            setHeaderTitle(title);
            bNoCacheHandle = true;
            bSearchProduct = true;
        } else if (getIntent().hasExtra("all_products")) {
            loadDataURI = "/api/all_product_list/";
            title = "所有產品";
            setHeaderTitle(title);
        } else if (getIntent().hasExtra("product_ids")) {
            product_ids = getIntent().getStringExtra("product_ids");
            loadDataURI = "/api/select_product/";
            title = "特選產品";
            if (getIntent().hasExtra("title")) {
                title = getIntent().getStringExtra("title");
            }
            setHeaderTitle(title);
            bNoCacheHandle = true;
        } else {
            // In the default filter mode, options starting with '%' are taken as already encoded
            // and appended verbatim, while other options are encoded. A category segment is only
            // added when options is non-empty. For example, filter a, options x y and category c
            // give /api/product_list/a/x%20y/c/.
            loadDataURI = "/api/product_list/" + getIntent().getStringExtra("filter") + "/";
            if (getIntent().hasExtra("options")) {
                String options = getIntent().getStringExtra("options");
                if (options.length() > 0) {
                    if (options.charAt(0) == '%') {
                        loadDataURI += options + "/";
                    } else {
                        loadDataURI += Uri.encode(options) + "/";
                    }
                    if (getIntent().hasExtra("category")) {
                        String cat = getIntent().getStringExtra("category");
                        if (cat.length() > 0) {
                            loadDataURI += Uri.encode(cat) + "/";
                        }
                    }
                }
            }
        }

        showBusyCover();
        String URI = defaultValues.kAPIPath(loadDataURI);
        // Only the all-products and filter modes reach this cached path.
        if (bNoCacheHandle == false) {
            if (cacheTools.fileExist(thisActivity, URI)) {
                long lastModify = cacheTools.getCacheTimestamp(thisActivity, URI);
                long now = System.currentTimeMillis();
                long seconds = (now - lastModify) / 1000L;
                // A cache older than 60 seconds is deleted, so the second fileExist check falls
                // through to a fresh POST. For example, a file written 90 s ago is removed and
                // refetched, while one written 30 s ago is loaded.
                if (seconds > (1 * 60)/*60 seconds*/) {
                    cacheTools.removeCache(thisActivity, URI);
                }
            }

            if (cacheTools.fileExist(thisActivity, URI)) {
                Thread thread = new Thread(new LoadCache());
                thread.start();
            } else {
                List<String> data = new ArrayList<String>();
                // Missing preferences are sent as empty values.
                data.add("user_id=" + sharedPrefs.getString("UserID", ""));
                data.add("session_id=" + sharedPrefs.getString("loginSession", ""));
                doPost(URI, data, "product_list");
            }
        } else {
            List<String> data = new ArrayList<String>();
            data.add("user_id=" + sharedPrefs.getString("UserID", ""));
            data.add("session_id=" + sharedPrefs.getString("loginSession", ""));
            if (bSearchProduct) {
                // The search pattern is appended as given, with no encoding at this point.
                data.add("search=" + searchPattern);
                data.add("cnt_only=0");
            }
            if (product_ids.length() > 0) {
                data.add("product_ids=" + product_ids);
            }
            doPost(URI, data, "product_list");
        }
    }

    @Override
    public void cleanUpBeforeCloseActivity() {
        super.cleanUpBeforeCloseActivity();

        // Drops the generated product views when the activity is closed.
        final ViewGroup layout = (ViewGroup) this.findViewById(R.id.shop_content);
        layout.removeAllViews();
    }

    @Override
    public void dialogResponse(int dialogId, int button)
    {
        // Id 1000 belongs to the no-products and empty-reply dialogs, and any button closes the
        // screen.
        if (dialogId == 1000) {
            finish();
        }
    }

    /**
     * Called from the cache-reading thread or from didThreadPost with the raw response text.
     */
    private void processProductList(final String resp) {
        mJSONObject json = new mJSONObject(resp);
        if (json.getString("status").equals("success")) {
            // An empty or absent title in the response keeps the one chosen in onCreate.
            if (json.has("title") && (json.getString("title").length() > 0)) {
                title = json.getString("title");
                setHeaderTitle(title);
            }
            if (json.has("description")) {
                description = json.getString("description");
            }
            if (json.has("banner")) {
                bannerURI = json.getString("banner");
            }
            product_list = json.getArray("products");
            if (product_list.length() == 0) {
                // No return follows this dialog, so the page build below still runs with zero
                // products behind it.
                if (bShowEmpty == false) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideBusyCover();
                            setupDialog("暫時沒有產品可以顯示", 1000, 1);
                        }
                    });
                } else {
                    findViewById(R.id.empty_list_cover).setVisibility(View.VISIBLE);
                }
            }
        } else {
            // On failure the cached copy is deleted, so the next open refetches instead of
            // reloading the same reply. The return skips the page build.
            if (bShowEmpty == false) {
                cacheTools.removeCache(thisActivity, defaultValues.kAPIPath(loadDataURI));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBusyCover();
                        setupDialog("暫時沒有產品可以顯示", 1000, 1);
                    }
                });
                return;
            } else {
                // A null product_list makes makeMainScreen draw the empty placeholder.
                product_list = null;
                findViewById(R.id.empty_list_cover).setVisibility(View.VISIBLE);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The build is posted again, so it runs after this runnable returns. The busy
                // cover is hidden 500 ms later by a sleeping thread, and an interrupted sleep
                // still hides it.
                ProductListActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        makeMainScreen();
                    }
                });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        ProductListActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                hideBusyCover();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Appends to shop_content in order: an optional banner, an optional description block, then
     * the product rows. With no product_list it appends a text view and the empty-favourite image
     * instead.
     */
    private void makeMainScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fScale = metrics.density;

        LinearLayout layout = (LinearLayout) findViewById(R.id.shop_content);
        Bitmap bmp = null;
        if (null != product_list) {
            if (bannerURI.length() > 0) {
                ImageView bannerImg = new ImageView(thisActivity);
                // Banner height is the screen height divided by 5.3, so 1920px gives 362px. The
                // image itself loads on its own thread.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(getResources().getDisplayMetrics().heightPixels / 5.3f));
                bannerImg.setLayoutParams(param);
                bannerImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Thread thread = new Thread(new setImageInThread(true, bannerImg, bannerURI));
                thread.start();

                layout.addView(bannerImg);
            }

            if (description.length() > 0) {
                RelativeLayout dLayout = new RelativeLayout(thisActivity);
                dLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                final int dID = View.generateViewId();
                TextView desc = new TextView(thisActivity);
                String descBody = description;
                // A leading paragraph tag is rewritten as a span. substring(2) keeps the tail of
                // the tag, so <p class=x>Hi</p> becomes <span class=x>Hi</span> and <p>Hi</p>
                // becomes <span>Hi</span>.
                if (descBody.startsWith("<p ") || descBody.startsWith("<p>")) {
                    descBody = descBody.substring(2);
                    int end_tag = descBody.lastIndexOf("</p>");
                    if (end_tag != -1) {
                        descBody = descBody.substring(0, end_tag);
                    }
                    descBody = "<span" + descBody + "</span>";
                }
                // The title heads the block as h1 whether or not the description had a paragraph
                // tag.
                descBody = "<h1>" + title + "</h1>" + descBody;

                desc.setId(dID);
                desc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                desc.setPadding(Math.round(8 * fScale), Math.round(8 * fScale), Math.round(8 * fScale), Math.round(16 * fScale));
                desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                desc.setTextColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    desc.setText(Html.fromHtml(descBody, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    desc.setText(Html.fromHtml(descBody));
                }

                ImageView descBg = new ImageView(thisActivity);
                descBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViewSetResource(descBg, R.drawable.pl_banner_bg);
                RelativeLayout.LayoutParams bgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Pinning the background's top and bottom to the text makes it stretch to the
                // text's height. It is added before the text, so it is drawn underneath it.
                bgParam.addRule(RelativeLayout.ALIGN_TOP, dID);
                bgParam.addRule(RelativeLayout.ALIGN_BOTTOM, dID);
                descBg.setLayoutParams(bgParam);
                dLayout.addView(descBg);

                dLayout.addView(desc);

                layout.addView(dLayout);
            }

            // The subtitle shows the product count, which is zero when the success reply had an
            // empty list.
            setHeaderSubTitle(Integer.toString(product_list.length()) + "件產品");

            LinearLayout prodLayout, prodHolder;
            int hPadding = Math.round(8 * fScale);
            int vPadding = Math.round(4 * fScale);

            prodHolder = new LinearLayout(thisActivity);
            prodHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            prodHolder.setPadding(hPadding, vPadding, hPadding, vPadding);

            // Two columns share the screen width less three paddings for the left, middle and
            // right gaps. For example, 1080px at density 3 gives hPadding 24 and (1080-72)/2=504px
            // per card.
            int iProdWidth = getResources().getDisplayMetrics().widthPixels;
            iProdWidth = (iProdWidth - (hPadding * 3)) / 2;
            for (int iLoop = 0; iLoop < product_list.length(); iLoop++) {
                mJSONObject productItem = product_list.getObject(iLoop);
                // Even indices start a row and pass hPadding as spacing, while odd ones pass 0.
                // Each odd index completes its row, which is added to the layout and replaced by a
                // fresh holder.
                int iCount = iLoop % 2;
                int spacing = (iCount == 0) ? hPadding : 0;
                prodLayout = createProductView(productItem, iProdWidth, true, spacing);
                prodHolder.addView(prodLayout);
                if (iCount != 0) {
                    layout.addView(prodHolder);
                    prodHolder = new LinearLayout(thisActivity);
                    prodHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    prodHolder.setPadding(hPadding, vPadding, hPadding, vPadding);
                }
            }

            // An odd product count leaves the last card alone in a row that was never flushed, so
            // it is added here.
            if (prodHolder.getChildCount() > 0) {
                layout.addView(prodHolder);
            }

            checkCountDownTimer();
        } else {
            TextView desc = new TextView(thisActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, Math.round(4 * fScale), 0, 0);
            desc.setLayoutParams(params);
            desc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            desc.setTextColor(Color.BLACK);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            desc.setTypeface(desc.getTypeface(), Typeface.BOLD);
            layout.addView(desc);

            ImageView bgImg = new ImageView(thisActivity);
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.empty_favourite);
            int iWidth = getResources().getDisplayMetrics().widthPixels;
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    iWidth * bmp.getHeight() / bmp.getWidth()
            );
            params1.setMargins(0, Math.round(4 * fScale), 0, 0);
            bgImg.setLayoutParams(params1);
            bgImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bgImg.setImageBitmap(bmp);
            layout.addView(bgImg);
        }
    }

    @Override
    public void didThreadPost(String resp, String tag) {
        // Only replies tagged product_list are handled here.
        if (tag.equals("product_list")) {
            if (resp.length() > 0) {
                // Every non-empty reply is cached under the same key, including in modes that
                // never read the cache. An empty reply instead shows the dialog that closes the
                // screen.
                cacheTools.writeFile(thisActivity, resp, defaultValues.kAPIPath(loadDataURI));
                processProductList(resp);
            } else {
                hideBusyCover();
                setupDialog("資料傳送過時", 1000, 1);
            }
        }
    }
}
