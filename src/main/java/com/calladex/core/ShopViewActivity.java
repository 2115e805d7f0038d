/*
 * Builds the shop home tab from cached API replies. onCreate queues cache downloads through a
 * cacheFileHandler, sets up the member card and QR panel, posts the popup and wish-list requests,
 * and starts a loadData thread. On a first run loadData waits for the forced downloads, then
 * dataLoadFromCache fills the section fields and doMakeMainScreen renders them into shop_content
 * in four chained steps on the UI thread. When the last forced download reports back, the cache
 * callback waits for the running build to finish and calls loadData again, so the page is rebuilt
 * from fresh data. Replies to doPost arrive in didThreadPost keyed by suffix, and two background
 * scrollers, each holding a task token and watching bRunning, page the banner and site-message
 * pagers until onPause or a newer scroller replaces them.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.calladex.core.defaultValues.kAPIPath;
import static com.calladex.core.defaultValues.kGradeDisplayName;

/**
 * Shop tab activity. Section fields are written by dataLoadFromCache on a worker thread and read
 * by doMakeMainScreen on the UI thread. A null section is left out of the page entirely, caption
 * included.
 */
public class ShopViewActivity extends BaseActivity {
    /**
     * Section arrays parsed from the cached replies. Each one is assigned only when its reply
     * reports success, so it stays null until then and keeps its previous value after a failed
     * reload; doMakeMainScreen skips any section whose array is null.
     */
    private mJSONArray sitemessage = null;
    private mJSONArray banners = null;
    private mJSONArray hot_products = null;
    private mJSONArray featured_products = null;
    private mJSONArray medican_products = null;
    private mJSONArray product_features = null;
    private mJSONArray product_concerns = null;
    private mJSONArray new_promo_contents = null;
    private mJSONArray blogs_contents = null;
    /**
     * Menu entries whose menu_type is CAT. The list is cleared and refilled whenever the cached
     * menu reply succeeds, and an empty list hides the category row.
     */
    private List<mJSONObject> categories = new ArrayList<>();
    /**
     * The items array of a BRAND menu entry, read later as integer brand ids; if the menu has
     * several BRAND entries, the last one read wins.
     */
    private mJSONArray all_brands = null;
    /**
     * Keeps both scroller loops alive; onPause sets it false so each loop exits after its current
     * half-second sleep.
     */
    private boolean bRunning = true;
    /**
     * Becomes true only after the first complete four-step build; until then onResume starts no
     * scrollers, because the pager views have not been created yet.
     */
    private boolean bDataLoaded = false;
    /**
     * True once step 3 of a build has run, reset to false when loadData starts a rebuild; the
     * cache callback polls it so a refresh never clears the page while a build is still in
     * progress.
     */
    private boolean bFinishMainScreen = false;
    /**
     * Generation tokens for the scrollers. Each start stores the current time here and hands the
     * same value to the new thread, and any older thread whose token no longer matches stops
     * looping.
     */
    private long currSiteMessageTask = 0;
    private long currBannerTask = 0;
    /**
     * Pagers created in step 0 and read by the scroller threads; a rebuild replaces them with new
     * views.
     */
    private PageHorizontalScrollView siteMessageContainer;
    private PageHorizontalScrollView bannerContainer;
    /**
     * Dot indicator laid over the banner pager; it is created only when at least one banner exists
     * and is updated from the pager's page-change listener.
     */
    private PageIndicatorView bannerPageIndicator;
    /**
     * Generated view id of the current popup cover, used by the close handlers to find and remove
     * it.
     */
    private int popupCoverId = 0;
    /**
     * Read once in onCreate; its bUsingCRM flag chooses the member number format on the member
     * card.
     */
    private ShopSettings webSiteSettings;
    /**
     * Profile JSON loaded from preferences in onCreate; check_login replies rewrite the stored
     * preference copy but do not update this field.
     */
    private mJSONObject user_profile;
    private SharedPreferences prefs;
    /**
     * Downloads API replies into the cache; the callback installed in onCreate turns the end of
     * the forced downloads into a page rebuild.
     */
    private cacheFileHandler chandler = null;
    /**
     * Login parameters posted with the member requests (QR image, wish list, login check); empty
     * values are sent when the preferences hold no login.
     */
    private List<String> uparams = new ArrayList<String>();
    /**
     * Suffixes of forced cache fetches still in flight. loadData waits on this list, and the cache
     * callback empties it from the download threads, one at a time.
     */
    private List<String> forceCache = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Order matters: the cache callback is installed before any doUpdateRemoteContent call so
     * completions of the forced downloads reach it, and the loadData thread starts only after
     * every download has been queued, so its first-run wait sees the full forceCache list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopview);
        /* Setup caching handler */
        chandler = new cacheFileHandler(ShopViewActivity.this);
        chandler.setCallback(new cacheFileHandler.callback() {
            // Synchronized on the callback object so two completions cannot both remove an entry
            // and both see an empty list. A reported name that is not in forceCache, such as one
            // from an unforced download, is ignored.
            public synchronized void cacheSuccess(String referDom, String cacheFilename) {
                if (forceCache.indexOf(cacheFilename) != -1) {
                    int i = forceCache.indexOf(cacheFilename);
                    forceCache.remove(i);
                    // Only the completion that empties the list starts a refresh; with five forced
                    // downloads outstanding, the first four removals do nothing further.
                    if (forceCache.size() == 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                // Polls every 50 ms until the current four-step build has reached
                                // step 3, so the rebuild's step 0 does not clear shop_content
                                // while an earlier build is still appending rows.
                                while (bFinishMainScreen == false) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {}
                                }
                                // Rebuild from the refreshed cache; loadData resets
                                // bFinishMainScreen and starts again at step 0.
                                new Thread(new ShopViewActivity.loadData()).start();
                            }
                        }).start();

                    }
                }
            }
        });
        /* Shop Settings */
        webSiteSettings = new webValues(this).getShopSetting();
        /* Remote content, forced ones are waited for before the first screen */
        doUpdateRemoteContent("/api/get_mobile_menu/", "menu", true);
        // Forced entries, like the menu entry above, are refetched once older than one minute and
        // held in forceCache until their download reports back, so a first run shows these
        // sections with current data. The remaining entries use the two-hour limit and never delay
        // the first screen.
        doUpdateRemoteContent("/api/mobile_banners/", "banner", true);
        doUpdateRemoteContent("/api/hot_products/", "hotProducts", true);
        doUpdateRemoteContent("/api/featured_products/", "featureProduct", true);
        // The tag name is percent-encoded into the path; dataLoadFromCache builds the identical
        // string so it reads back the same cache entry.
        doUpdateRemoteContent("/api/tag_products/" + Uri.encode("藥劑師推薦") + "/", "medicanProducts", true);
        doUpdateRemoteContent("/api/brand_list/", "brands");
        doUpdateRemoteContent("/api/product_features/", "featuresList");
        doUpdateRemoteContent("/api/product_concerns/", "concernsList");
        doUpdateRemoteContent("/api/random_featured_contents/new_promo/", "featuredContent");
        doUpdateRemoteContent("/api/random_contents/blogs/", "blogContent");
        // Empty suffix: prepareFile is called in its one-argument form, and this download is not
        // forced, so it never enters forceCache.
        doUpdateRemoteContent("/api/site_message/TOP/", "");
        baseSetup();
        setupTabBar();
        activateMenuButton();
        activateWishListButton();
        activateCartButton();
        // The wish list is cleared so it stays empty until the member_wishlist reply below fills
        // it again.
        wishList_array = null;
        // Private preferences named after the package; UserID, loginSession, user_profile and the
        // QR launch choice all live here.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // The stored profile string, or an empty string when nobody has logged in, is parsed into
        // user_profile.
        user_profile = new mJSONObject(prefs.getString("user_profile", ""));
        uparams = new ArrayList<String>();
        // Missing login keys give empty values, e.g. "user_id=" and "session_id=", which are still
        // posted.
        uparams.add("user_id=" + prefs.getString("UserID", ""));
        uparams.add("session_id=" + prefs.getString("loginSession", ""));
        /* QR Code Display */
        new Thread(new setImageInThread(R.id.qrcode_image, "/qrcode/members/", uparams, true)).start();
        /* Load Wish List */
        doPost(kAPIPath("/api/get_member_wishlist/"), uparams, "member_wishlist");
        /* Updating QR Code Display Part */
        if (prefs.getBoolean("just_login", false) == true) {
            // just_login is a one-shot flag: it is removed at once, so the member card and QR
            // panel are set up here only on the first launch after a login.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("just_login");
            editor.commit();
            ((TextView) findViewById(R.id.member_name)).setText(user_profile.getString("display_name"));
            // kGradeDisplayName turns the grade code into the label shown beside the tube image.
            String mgrade = kGradeDisplayName(user_profile.getString("grade"));
            // Looks up a drawable named after the grade, e.g. grade gold gives gold_user_tube;
            // getIdentifier returns 0 when no drawable has that name.
            int gid = getResources().getIdentifier(user_profile.getString("grade") + "_user_tube", "drawable", getPackageName());
            // The tube image is a seventh of the screen width, e.g. 1080 px gives 154 px.
            int imgwid = getResources().getDisplayMetrics().widthPixels / 7;
            imageViewSetResource(((ImageView) findViewById(R.id.member_grade_tube)), gid, imgwid);
            ((TextView) findViewById(R.id.member_grade_name)).setText(mgrade);
            String display_member_id = "";
            // With CRM the numeric user_id is shown as is. Otherwise a non-zero Mirgate value is
            // shown with the WC- prefix, and when Mirgate is 0 the user_id gets TC-, e.g. user_id
            // 123 with Mirgate 0 shows TC-123.
            if (webSiteSettings.bUsingCRM == true) {
                display_member_id = display_member_id + user_profile.getLong("user_id");
            } else {
                if (user_profile.getLong("Mirgate") != 0) {
                    display_member_id = "WC-" + user_profile.getLong("Mirgate");
                } else {
                    display_member_id = "TC-" + user_profile.getString("user_id");
                }
            }
            ((TextView) findViewById(R.id.member_id_text)).setText("會員號碼：" + display_member_id);
            // The launch choice defaults to true, so the QR panel opens unless the member turned
            // the switch off; the switch is set to the same value so it shows the stored state.
            if (prefs.getBoolean("qrcode_show_at_launch", true)) {
                ((Switch) findViewById(R.id.show_qrcode_on_start)).setChecked(true);
                findViewById(R.id.qrcode_view).setVisibility(View.VISIBLE);
            } else {
                ((Switch) findViewById(R.id.show_qrcode_on_start)).setChecked(false);
                findViewById(R.id.qrcode_view).setVisibility(View.GONE);
            }
        }
        /* Qr Code */
        ((Switch) findViewById(R.id.show_qrcode_on_start)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                                                          @Override
                                                                                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                                              // Stores each toggle immediately; in this class the
                                                                                              // stored value is read only in the just_login block
                                                                                              // above, so it takes effect on the next launch after
                                                                                              // a login.
                                                                                              SharedPreferences.Editor editor = prefs.edit();
                                                                                              editor.putBoolean("qrcode_show_at_launch", isChecked);
                                                                                              editor.commit();
                                                                                          }
                                                                                      }
        );
        /* Closing Qr Code Display */
        findViewById(R.id.qrcode_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tap on the QR panel hides it.
                findViewById(R.id.qrcode_view).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.goto_playstore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store listing for this package id through ACTION_VIEW, leaving the
                // choice of handler to the system.
                Intent goto_play_store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(goto_play_store);
            }
        });
        highLightTabIcon(R.id.bottom_product_button);
        // Called from the UI thread, runOnUiThread runs this runnable at once, so the QR image and
        // grade tube are sized before the first layout pass.
        runOnUiThread(new fixLayout());

        /* Load Start Up PopUp Messages */
        List<String> apiValues = new ArrayList<String>();
        // Requests the popup messages of the APP_MAIN group; the reply arrives in didThreadPost as
        // popup_messages.
        apiValues.add("group=APP_MAIN");
        doPost(kAPIPath("/api/get_site_message/"), apiValues, "popup_messages");
        /* Local Store Data Setup */
        new Thread(new loadData()).start();

        // A start_with_url extra opens the matching product screen or web page on top of the shop
        // tab straight away, while the shop content keeps loading behind it.
        if (getIntent().hasExtra("start_with_url")) {
            callUrlDisplay(getIntent().getStringExtra("start_with_url"));
        }
    }

    /**
     * Unforced form: uses the two-hour lifetime and never adds to forceCache.
     */
    private void doUpdateRemoteContent(String kUrl, String suffix) {
        doUpdateRemoteContent(kUrl, suffix, false);
    }

    /**
     * Starts a cache download for kUrl when no copy exists or the copy is older than maxLife
     * minutes (120, or 1 when forced); a fresh copy triggers nothing. Forced downloads are
     * recorded in forceCache by suffix so loadData and the callback can track them. Example: a
     * forced entry cached 90 s ago gives 90 > 1 * 60 and is refetched, while an unforced entry of
     * the same age is kept until 7200 s have passed.
     */
    private void doUpdateRemoteContent(String kUrl, String suffix, boolean forceValidate) {
        String CacheURL = kAPIPath(kUrl);
        // A timestamp of 0 is treated as no cached copy for this URL.
        long lastupdate = chandler.getCacheTimeStamp(CacheURL);
        int maxLife = 60 * 2;
        if (forceValidate) {
            maxLife = 1;
        }
        if (lastupdate == 0) {
            if (forceValidate) {
                forceCache.add(suffix);
            }
            // The suffix, when present, is passed on to prepareFile; the empty suffix uses the
            // one-argument form.
            if (suffix.length() > 0) {
                chandler.prepareFile(CacheURL, suffix);
            } else {
                chandler.prepareFile(CacheURL);
            }
        } else if ((System.currentTimeMillis() - lastupdate) / 1000 > maxLife * 60) {
            /* Expired */
            if (forceValidate) {
                forceCache.add(suffix);
            }
            // An expired copy is refetched exactly like a missing one, including the forceCache
            // entry for forced downloads.
            if (suffix.length() > 0) {
                chandler.prepareFile(CacheURL, suffix);
            } else {
                chandler.prepareFile(CacheURL);
            }
        }
    }

    /**
     * Reads the cached reply for an API path, keyed by the full kAPIPath URL that
     * doUpdateRemoteContent downloaded to; when no file exists a new empty mJSONObject is returned
     * instead.
     */
    private mJSONObject loadJSONObject(String kUrl) {
        if (cacheTools.fileExist(thisActivity, kAPIPath(kUrl))) {
            return cacheTools.getJSONObject(thisActivity, kAPIPath(kUrl));
        }
        return new mJSONObject();
    }

    /**
     * Removes all generated sections from shop_content after the base cleanup.
     */
    @Override
    public void cleanUpBeforeCloseActivity() {
        super.cleanUpBeforeCloseActivity();
        ((ViewGroup) findViewById(R.id.shop_content)).removeAllViews();
    }

    /**
     * Every resume repeats the version and session checks. Scrollers are restarted with new tokens
     * only after the first full build, because onPause ended the previous ones and the pagers
     * exist only once step 0 has run.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUpdate();
        // bRunning must be true before the threads below start, or their loops would end on the
        // first check.
        bRunning = true;
        if (bDataLoaded) {
            if (sitemessage != null) {
                // If the pause and resume fall within one 500 ms sleep, the old thread still sees
                // bRunning true; the new token is what makes it stop instead of running alongside
                // the new one.
                currSiteMessageTask = System.currentTimeMillis();
                new Thread(new ShopViewActivity.SiteMessageScrolling(currSiteMessageTask)).start();
            }
            if (banners != null) {
                currBannerTask = System.currentTimeMillis();
                new Thread(new ShopViewActivity.BannerScrolling(currBannerTask)).start();
            }
        }
    }

    /**
     * Ends the scrollers while the screen is away; onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        bRunning = false;
    }

    /**
     * Sends two posts, each from its own short-lived thread: the version check with device=android
     * (reply check_update) and the session check with uparams (reply check_login).
     */
    private void getUpdate() {
        new Thread(new Runnable() {
            public void run() {
                List<String> apiValues = new ArrayList<String>();
                apiValues.add("device=android");
                doPost(kAPIPath("/api/get_mobile_version/"), apiValues, "check_update");
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                doPost(kAPIPath("/api/check_login/"), uparams, "check_login");
            }
        }).start();
    }

    /**
     * Fills the section fields from the cached replies; runs on the loadData thread. Each field is
     * overwritten only when its reply reports success, so a missing or failed reply leaves the
     * value from the previous load, null on the first.
     */
    private void dataLoadFromCache() {
        mJSONObject results;
        /* Site Message */
        results = loadJSONObject("/api/site_message/TOP/");
        if (results.getString("status").equals("success")) {
            // The array key differs per endpoint: messages for site messages, banners for banners,
            // records for hot groups, features and concerns, products for the two product lists,
            // blocks for promotions and blogs.
            sitemessage = results.getArray("messages");
        }
        /* Banners */
        results = loadJSONObject("/api/mobile_banners/");
        if (results.getString("status").equals("success")) {
            banners = results.getArray("banners");
        }
        /* Hot Products */
        results = loadJSONObject("/api/hot_products/");
        if (results.getString("status").equals("success")) {
            hot_products = results.getArray("records");
        }
        /* Feature Products */
        results = loadJSONObject("/api/featured_products/");
        if (results.getString("status").equals("success")) {
            featured_products = results.getArray("products");
        }
        /* Medican Products */
        results = loadJSONObject("/api/tag_products/" + Uri.encode("藥劑師推薦") + "/");
        // The path is built exactly as in onCreate so the lookup hits the same cache key.
        if (results.getString("status").equals("success")) {
            medican_products = results.getArray("products");
        }
        /* Product Features and Concerns */
        results = loadJSONObject("/api/product_features/");
        if (results.getString("status").equals("success")) {
            product_features = results.getArray("records");
        }
        results = loadJSONObject("/api/product_concerns/");
        if (results.getString("status").equals("success")) {
            product_concerns = results.getArray("records");
        }
        /* New Promotion */
        results = loadJSONObject("/api/random_featured_contents/new_promo/");
        if (results.getString("status").equals("success")) {
            new_promo_contents = results.getArray("blocks");
        }
        /* Blog Content */
        results = loadJSONObject("/api/random_contents/blogs/");
        if (results.getString("status").equals("success")) {
            blogs_contents = results.getArray("blocks");
        }
        /* Refresh SubMenu */
        results = loadJSONObject("/api/get_mobile_menu/");
        if (results.getString("status").equals("success")) {
            mJSONArray catitems = results.getArray("mobile_menu");
            mJSONObject item;
            // Cleared only when the menu reply succeeded, so a failed reply keeps the earlier
            // categories.
            categories.clear();
            // Each mobile_menu entry is sorted by menu_type: CAT entries become category tiles, a
            // BRAND entry supplies the brand id list, and other types are ignored.
            for (int i = 0; i < catitems.length(); i++) {
                item = catitems.getObject(i);
                if (item.getString("menu_type").equals("CAT")) {
                    categories.add(item);
                } else if (item.getString("menu_type").equals("BRAND")) {
                    all_brands = item.getArray("items");
                }
            }
        }
    }

    /**
     * Builds one slice of the page into shop_content, chosen by maxStep: 0 clears the container
     * and adds the site-message ticker, the banner pager, the hot product groups and the featured
     * row; 1 adds the pharmacist-tag row and categories; 2 adds features, concerns and promotions;
     * 3 adds blogs, brands and a spacer. Must run on the UI thread. Each call schedules the next
     * step until step 3, which marks the build finished and starts the scrollers.
     */
    private void doMakeMainScreen(int maxStep) {
        mJSONObject item;
        // Density turns dp values into pixels throughout, e.g. 8 dp at density 2.75 gives
        // Math.round(22.0) = 22 px.
        float scale_factor = getResources().getDisplayMetrics().density;
        ViewGroup contContainer = findViewById(R.id.shop_content);
        if (maxStep == 0) {
            // Clearing happens only in step 0, so a rebuild replaces the old page and steps 1 to 3
            // append below the new top rows.
            if (contContainer.getChildCount() > 0) {
                contContainer.removeAllViews();
            }
            if (sitemessage != null) {
                PageHorizontalScrollView siteMessage = new PageHorizontalScrollView(thisActivity);
                siteMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                siteMessage.setPadding(0, Math.round(4 * scale_factor), 0, Math.round(4 * scale_factor));
                siteMessage.setNoUserAction();
                // One single-line, centered page per message, taken from each entry's messages
                // key; SiteMessageScrolling moves through them every 30 half-second ticks.
                for (int i = 0; i < sitemessage.length(); i++) {
                    TextView textView = new TextView(thisActivity);
                    textView.setTextColor(Color.BLACK);
                    textView.setBackgroundColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f);
                    textView.setSingleLine(true);
                    textView.setText(sitemessage.getObject(i).getString("messages"));
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setGravity(Gravity.CENTER);
                    siteMessage.addPage(textView);
                }
                this.siteMessageContainer = siteMessage;
                contContainer.addView(siteMessage);
            }

            if (banners != null) {
                // The banner is a square as wide as the screen, e.g. 1080 x 1080 px on a 1080 px
                // display; the pager and the indicator share one RelativeLayout so the dots
                // overlay the bottom of the image.
                int bannerDim = getResources().getDisplayMetrics().widthPixels;
                RelativeLayout bannerRLayout = new RelativeLayout(thisActivity);
                bannerRLayout.setLayoutParams(new ViewGroup.LayoutParams(bannerDim, bannerDim));
                final PageHorizontalScrollView banner = new PageHorizontalScrollView(thisActivity);
                banner.setLayoutParams(new ViewGroup.LayoutParams(bannerDim, bannerDim));
                for (int i = 0; i < banners.length(); i++) {
                    final mJSONObject banner_item = banners.getObject(i);
                    // banner_media equal to video in any letter case gives a muted, looping video
                    // page; any other value gives an image page.
                    if (banner_item.getString("banner_media").equalsIgnoreCase("video")) {
                        // Video
                        RelativeLayout bannervideo = new RelativeLayout(thisActivity);
                        bannervideo.setLayoutParams(new ViewGroup.LayoutParams(bannerDim, bannerDim));
                        // Aligning to all four parent edges stretches the VideoView over the whole
                        // square page.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        final VideoView vv = new VideoView(thisActivity);
                        vv.setLayoutParams(params);
                        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Looping with zero volume lets the banner play silently without
                                // end.
                                mp.setLooping(true);
                                mp.setVolume(0, 0);
                                // The ratio of video aspect to view aspect decides which axis to
                                // enlarge. Example: a 1920 x 1080 video in a 1080 x 1080 view
                                // gives 1.778 / 1.0 = 1.778, so the view is stretched 1.778 times
                                // horizontally; a 1080 x 1920 video gives 0.5625, so scaleY
                                // becomes 1 / 0.5625 = 1.778.
                                float screenRatio =
                                        ((float) mp.getVideoWidth() / (float) mp.getVideoHeight()) /
                                                ((float) vv.getWidth() / (float) vv.getHeight());
                                if (screenRatio >= 1f) {
                                    vv.setScaleX(screenRatio);
                                } else {
                                    vv.setScaleY(1f / screenRatio);
                                }
                            }
                        });
                        String sVideoURL = banner_item.getString("banner_video_url");
                        // A cached copy within 24 * 3600 (the seconds in a day) plays at once from
                        // the cache file; otherwise setVideoInThread downloads the video and
                        // starts playback when it has been written.
                        if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(sVideoURL)) &&
                                !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(sVideoURL), 24 * 3600)) {
                            vv.setVideoPath(cacheTools.getCacheAbsFileName(thisActivity, cacheTools.getCachedFileName(sVideoURL)));
                            vv.start();
                        } else {
                            new Thread(new ShopViewActivity.setVideoInThread(vv, sVideoURL)).start();
                        }
                        bannervideo.addView(vv);
                        banner.addPage(bannervideo);
                        // The banner item is kept as the page's tag; the item click listener reads
                        // it back to decide what to do.
                        bannervideo.setTag(banner_item);
                    } else {
                        ImageView bannerImg = new ImageView(thisActivity);
                        bannerImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The image URL is built from the banner id and its encoded name with .jpg
                        // appended; the same string serves as the cache key checked below.
                        String sImageURL = kAPIPath("/banners/mobile_images/" + banner_item.getString("id") + "/" + Uri.encode(banner_item.getString("name")) + ".jpg");
                        if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(sImageURL)) &&
                                !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(sImageURL), 24 * 3600)) {
                            // Only images without a fresh cached copy need a download thread; a
                            // cached one is set directly on the UI thread.
                            setImageFromURL(bannerImg, sImageURL, true);
                        } else {
                            new Thread(new setImageInThread(true, bannerImg, sImageURL)).start();
                        }
                        banner.addPage(bannerImg);
                        bannerImg.setTag(banner_item);
                    }
                }
                this.bannerContainer = banner;
                bannerRLayout.addView(banner);
                // Only banners flagged have_click_url react: the busy cover is shown and the click
                // is posted to banner_click with the banner id, and the banner_jump branch of
                // didThreadPost hides the cover and follows the returned URL.
                banner.addOnItemClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final mJSONObject jobj = (mJSONObject) view.getTag();
						if (jobj.getBoolean("have_click_url")) {
						    showBusyCover();
							String kURL = kAPIPath("/api/banner_click/"+jobj.getString("id")+"/");
							doPost(kURL, "banner_jump");
						}
					}
				});
                // No indicator is created for an empty banner list.
                if (banners.length() > 0) {
                    PageIndicatorView indicator = new PageIndicatorView(thisActivity);
                    // A 20 dp strip pinned to the bottom centre with a 4 dp gap below it.
                    RelativeLayout.LayoutParams iLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(20 * scale_factor));
                    iLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    iLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    iLayout.setMargins(0, 0, 0, Math.round(4 * scale_factor));
                    indicator.setLayoutParams(iLayout);
                    indicator.setPageIndicatorColor(ContextCompat.getColor(thisActivity, R.color.lightGray), ContextCompat.getColor(thisActivity, R.color.mainPink));
                    indicator.setBackgroundColor(ContextCompat.getColor(thisActivity, android.R.color.transparent));
                    // One dot per banner.
                    indicator.setMax(banners.length());
                    bannerPageIndicator = indicator;
                    bannerRLayout.addView(indicator);
                }
                contContainer.addView(bannerRLayout);
                banner.addOnPageChangeListener(new OnPageChangeListener() {
                    @Override
                    public void onPageChange(PageHorizontalScrollView view) {
                        // The page index is the scroll offset divided by the page width, e.g.
                        // scrollX 2160 on a 1080 px wide pager gives page 2, the third banner.
                        int pageX = view.getScrollX();
                        int pageId = pageX / view.getWidth();
                        bannerPageIndicator.setCurrent(pageId);
                    }

                    @Override
                    public void onPageCountChange(PageHorizontalScrollView view) {

                    }
                });
            }
            /* Start Show Hot Products */
            if (hot_products != null) {
                // Each hot_products entry is a group with its own title and products array, so
                // every group gets one caption and one horizontal row.
                for (int i = 0; i < hot_products.length(); i++) {
                    item = hot_products.getObject(i);
                    // An 8 dp spacing used for caption margins, row edges and tile gaps.
                    final int MARGIN_TITLE = Math.round(8 * scale_factor);
                    TextView captionText = new TextView(thisActivity);
                    LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    captionTextParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                    captionText.setLayoutParams(captionTextParams);
                    captionText.setGravity(Gravity.CENTER_VERTICAL);
                    captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                    captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                    captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                    captionText.setText(item.getString("title"));
                    contContainer.addView(captionText);
                    HorizontalScrollView productScroll = new HorizontalScrollView(thisActivity);
                    productScroll.setSmoothScrollingEnabled(true);
                    productScroll.setScrollBarSize(0);
                    productScroll.setVerticalScrollBarEnabled(false);
                    productScroll.setHorizontalScrollBarEnabled(false);
                    // Product tiles are 60% of the screen width, e.g. 1080 * 6 / 10 = 648 px.
                    int tileWidth = getResources().getDisplayMetrics().widthPixels * 6 / 10;
                    LinearLayout.LayoutParams productScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    productScrollParams.setMargins(MARGIN_TITLE, Math.round(2 * scale_factor), MARGIN_TITLE, Math.round(2 * scale_factor));
                    productScroll.setLayoutParams(productScrollParams);
                    LinearLayout container = new LinearLayout(thisActivity);
                    container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    container.setOrientation(LinearLayout.HORIZONTAL);
                    productScroll.addView(container);
                    mJSONArray jprods = item.getArray("products");
                    for (int j = 0; j < jprods.length(); j++) {
                        mJSONObject prod = jprods.getObject(j);
                        // createProductView builds the tile for each product; the hot, featured
                        // and pharmacist-tag rows all call it with this same width and margin.
                        container.addView(createProductView(prod, tileWidth, false, MARGIN_TITLE));

                    }
                    contContainer.addView(productScroll);
                }
            }
            /* Recommend Products */
            if (featured_products != null) {
                int MARGIN_TITLE = Math.round(8 * scale_factor);
                LinearLayout captionLayout = new LinearLayout(thisActivity);
                LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                captionLayoutParams.setMargins(MARGIN_TITLE, Math.round(8 * scale_factor), MARGIN_TITLE, Math.round(8 * scale_factor));
                captionLayout.setLayoutParams(captionLayoutParams);
                captionLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Both caption children are MATCH_PARENT with weights 1 and 2, so LinearLayout
                // shares out a negative leftover: on width W the title gets W - W/3 = 2W/3 and the
                // see-all link gets W - 2W/3 = W/3.
                captionTextParams.weight = 1;
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("人氣產品");
                captionLayout.addView(captionText);

                TextView moretext = new TextView(thisActivity);
                LinearLayout.LayoutParams moretextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                moretextParams.weight = 2;
                moretext.setLayoutParams(moretextParams);
                moretext.setGravity(Gravity.CENTER_VERTICAL);
                moretext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                moretext.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                moretext.setTypeface(moretext.getTypeface(), Typeface.BOLD);
                moretext.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                // Html.fromHtml with a mode flag exists from Android N; older versions use the
                // one-argument form. Both render the underlined see-all label.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>"));
                }
                captionLayout.addView(moretext);

                // See-all for this row opens the product list with filter featured.
                moretext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                        pintent.putExtra("filter", "featured");
                        startActivity(pintent);
                    }
                });
                contContainer.addView(captionLayout);
                HorizontalScrollView productScroll = new HorizontalScrollView(thisActivity);
                productScroll.setSmoothScrollingEnabled(true);
                productScroll.setScrollBarSize(0);
                productScroll.setVerticalScrollBarEnabled(false);
                productScroll.setHorizontalScrollBarEnabled(false);
                int tileWidth = getResources().getDisplayMetrics().widthPixels * 6 / 10;
                LinearLayout.LayoutParams productScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                productScrollParams.setMargins(MARGIN_TITLE, Math.round(2 * scale_factor), MARGIN_TITLE, Math.round(2 * scale_factor));
                productScroll.setLayoutParams(productScrollParams);
                LinearLayout container = new LinearLayout(thisActivity);
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setOrientation(LinearLayout.HORIZONTAL);
                productScroll.addView(container);

                for (int j = 0; j < featured_products.length(); j++) {
                    mJSONObject prod = featured_products.getObject(j);
                    container.addView(createProductView(prod, tileWidth, false, MARGIN_TITLE));
                }
                contContainer.addView(productScroll);
            }
        }
        /* Half-way */
        if (maxStep == 1) {
            /* Medican Products */
            if (medican_products != null) {
                // Pharmacist-tag row: same caption and tile layout as the featured row, but
                // see-all passes filter tags with the tag name as options.
                int MARGIN_TITLE = Math.round(8 * scale_factor);
                LinearLayout captionLayout = new LinearLayout(thisActivity);
                LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                captionLayoutParams.setMargins(MARGIN_TITLE, Math.round(8 * scale_factor), MARGIN_TITLE, Math.round(8 * scale_factor));
                captionLayout.setLayoutParams(captionLayoutParams);
                captionLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                captionTextParams.weight = 1;
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("藥劑師推薦");
                captionLayout.addView(captionText);
                TextView moretext = new TextView(thisActivity);
                LinearLayout.LayoutParams moretextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                moretextParams.weight = 2;
                moretext.setLayoutParams(moretextParams);
                moretext.setGravity(Gravity.CENTER_VERTICAL);
                moretext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                moretext.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                moretext.setTypeface(moretext.getTypeface(), Typeface.BOLD);
                moretext.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>"));
                }
                captionLayout.addView(moretext);

                moretext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                        pintent.putExtra("filter", "tags");
                        pintent.putExtra("options", "藥劑師推薦");
                        startActivity(pintent);
                    }
                });
                contContainer.addView(captionLayout);
                HorizontalScrollView productScroll = new HorizontalScrollView(thisActivity);
                productScroll.setSmoothScrollingEnabled(true);
                productScroll.setScrollBarSize(0);
                productScroll.setVerticalScrollBarEnabled(false);
                productScroll.setHorizontalScrollBarEnabled(false);
                int tileWidth = getResources().getDisplayMetrics().widthPixels * 6 / 10;
                LinearLayout.LayoutParams productScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                productScrollParams.setMargins(MARGIN_TITLE, Math.round(2 * scale_factor), MARGIN_TITLE, Math.round(2 * scale_factor));
                productScroll.setLayoutParams(productScrollParams);
                LinearLayout container = new LinearLayout(thisActivity);
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setOrientation(LinearLayout.HORIZONTAL);
                productScroll.addView(container);
                for (int j = 0; j < medican_products.length(); j++) {
                    mJSONObject prod = medican_products.getObject(j);
                    container.addView(createProductView(prod, tileWidth, false, MARGIN_TITLE));
                }
                contContainer.addView(productScroll);
            }
            /* Categories */
            if (categories.size() > 0) {
                // Category row: one tile per CAT menu entry, which opens the product list filtered
                // by that entry's menu_keyword.
                final int MARGIN_TITLE = Math.round(8 * scale_factor);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                captionTextParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("產品分類");
                contContainer.addView(captionText);
                /* Scrollview */
                HorizontalScrollView categoryScroll = new HorizontalScrollView(thisActivity);
                categoryScroll.setSmoothScrollingEnabled(true);
                categoryScroll.setScrollBarSize(0);
                categoryScroll.setVerticalScrollBarEnabled(false);
                categoryScroll.setHorizontalScrollBarEnabled(false);
                // Tiles are 40% of the screen width, e.g. 432 px on 1080 px, with an 8 dp gap
                // after each.
                float tileWidth = getResources().getDisplayMetrics().widthPixels * 4f / 10f;
                LinearLayout.LayoutParams categoryScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                categoryScrollParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                categoryScroll.setLayoutParams(categoryScrollParams);
                LinearLayout container = new LinearLayout(thisActivity);
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setOrientation(LinearLayout.HORIZONTAL);
                categoryScroll.addView(container);
                for (int i = 0; i < categories.size(); i++) {
                    final mJSONObject cat = categories.get(i);
                    LinearLayout catLayout = new LinearLayout(thisActivity);
                    LinearLayout.LayoutParams catLayoutParams = new LinearLayout.LayoutParams(Math.round(tileWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                    catLayoutParams.setMargins(0, 0, MARGIN_TITLE, 0);
                    catLayout.setLayoutParams(catLayoutParams);
                    catLayout.setOrientation(LinearLayout.VERTICAL);
                    catLayout.setTag(cat);
                    /* Category Image */
                    RCRectImageView categoryImg = new RCRectImageView(thisActivity);
                    categoryImg.setCornerRadius(10 * scale_factor);
                    // The image size uses integer maths, width * 4 / 10 and then times 1.25 for
                    // the height, e.g. 1080 px gives 432 x 540 px.
                    LinearLayout.LayoutParams catImgParams = new LinearLayout.LayoutParams(Math.round(getResources().getDisplayMetrics().widthPixels * 4 / 10), Math.round(getResources().getDisplayMetrics().widthPixels * 4 / 10 * 1.25f));
                    categoryImg.setLayoutParams(catImgParams);
                    categoryImg.setBackgroundColor(ContextCompat.getColor(thisActivity, android.R.color.transparent));
                    categoryImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    catLayout.addView(categoryImg);
                    String catImgUrl = "/megamenu_app_banner/"+cat.getString("id")+"/menu.jpg";
                    // The same one-day freshness test is applied to every image in this method: a
                    // fresh cached file is set at once, anything else is fetched on a new thread.
                    if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(catImgUrl)) &&
                            !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(catImgUrl), 24 * 3600)) {
                        setImageFromURL(categoryImg, catImgUrl);
                    } else {
                        new Thread(new setImageInThread(categoryImg, kAPIPath(catImgUrl))).start();
                    }
                    TextView categoryLabel = new TextView(thisActivity);
                    categoryLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    categoryLabel.setPadding(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                    categoryLabel.setTextColor(Color.BLACK);
                    categoryLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    categoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    categoryLabel.setText(cat.getString("menu_keyword"));
                    catLayout.addView(categoryLabel);
                    catLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag set on the tile identifies the tapped category, not the loop
                            // variable.
                            final mJSONObject cat = (mJSONObject) v.getTag();
                            Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                            pintent.putExtra("filter", "category");
                            pintent.putExtra("options", cat.getString("menu_keyword"));
                            startActivity(pintent);
                        }
                    });
                    container.addView(catLayout);
                }
                contContainer.addView(categoryScroll);
            }
        }

        /* Refresh Features and Concerns */
        if (maxStep == 2) {
            // Feature row: see-all passes the whole features array as a JSON string to
            // ProductOptListActivity, together with the keys it should read (code for names and
            // options, id for ids) and the image folder prefix.
            if (product_features != null) {
                final int MARGIN_TITLE = Math.round(8 * scale_factor);
                LinearLayout captionLayout = new LinearLayout(thisActivity);
                LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                captionLayoutParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                captionLayout.setLayoutParams(captionLayoutParams);
                captionLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                captionTextParams.weight = 1;
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("功能分類");
                captionLayout.addView(captionText);
                TextView moretext = new TextView(thisActivity);
                LinearLayout.LayoutParams moretextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                moretextParams.weight = 2;
                moretext.setLayoutParams(moretextParams);
                moretext.setGravity(Gravity.CENTER_VERTICAL);
                moretext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                moretext.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                moretext.setTypeface(moretext.getTypeface(), Typeface.BOLD);
                moretext.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>"));
                }
                captionLayout.addView(moretext);

                moretext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent pintent = new Intent(thisActivity, ProductOptListActivity.class);
                        /* pass json array */
                        pintent.putExtra("loadData", product_features.toString());
                        pintent.putExtra("title", "功能分類");
                        pintent.putExtra("imagePrefix", "features_m_image");
                        pintent.putExtra("nameKey", "code");
                        pintent.putExtra("idKey", "id");
                        pintent.putExtra("Option", "features");
                        pintent.putExtra("OptionKey", "code");
                        startActivity(pintent);
                    }
                });

                contContainer.addView(captionLayout);
                /* Scrollview */
                HorizontalScrollView featureScroll = new HorizontalScrollView(thisActivity);
                featureScroll.setSmoothScrollingEnabled(true);
                featureScroll.setScrollBarSize(0);
                featureScroll.setVerticalScrollBarEnabled(false);
                featureScroll.setHorizontalScrollBarEnabled(false);
                // Feature and concern tiles are 35% of the screen width with an image 1/2.5 of
                // that high, e.g. 378 x 151 px on 1080 px.
                float tileWidth = getResources().getDisplayMetrics().widthPixels * 3.5f / 10f;
                LinearLayout.LayoutParams featureScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                featureScrollParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                featureScroll.setLayoutParams(featureScrollParams);
                LinearLayout wordLayout = new LinearLayout(thisActivity);
                wordLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                featureScroll.addView(wordLayout);
                for (int i = 0; i < product_features.length(); i++) {
                    mJSONObject feature = product_features.getObject(i);
                    LinearLayout subLayout = new LinearLayout(thisActivity);
                    subLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(Math.round(tileWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                    subLayoutParams.setMargins(0, 0, MARGIN_TITLE, 0);
                    subLayout.setLayoutParams(subLayoutParams);
                    /* Feature Image */
                    RCRectImageView featureImg = new RCRectImageView(thisActivity);
                    LinearLayout.LayoutParams featureImgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(tileWidth / 2.5f));
                    featureImg.setLayoutParams(featureImgParams);
                    featureImg.setCornerRadius(10 * scale_factor);
                    featureImg.setBackgroundResource(R.drawable.ltgray_panel);
                    featureImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    subLayout.addView(featureImg);
                    // Uri.encode covers the code and .jpg together; the resulting URL is both the
                    // download address and the cache key.
                    final String sImageURL = kAPIPath("/features_m_image/" + feature.getString("id") + "/" + Uri.encode(feature.getString("code") + ".jpg"));
                    if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(sImageURL)) &&
                            !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(sImageURL), 24 * 3600)) {
                        setImageFromURL(featureImg, sImageURL);
                    } else {
                        new Thread(new setImageInThread(featureImg, sImageURL)).start();
                    }
                    TextView subword = new TextView(thisActivity);
                    subword.setPadding(0, Math.round(2 * scale_factor), 0, Math.round(2 * scale_factor));
                    subword.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    subword.setTextColor(Color.BLACK);
                    subword.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    subword.setText(feature.getString("code"));
                    subword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    subLayout.addView(subword);
                    subLayout.setTag(feature);
                    // Tapping opens the product list with filter features and the feature code as
                    // the option.
                    subLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final mJSONObject cat = (mJSONObject) v.getTag();
                            Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                            pintent.putExtra("filter", "features");
                            pintent.putExtra("options", cat.getString("code"));
                            startActivity(pintent);
                        }
                    });
                    wordLayout.addView(subLayout);
                }
                contContainer.addView(featureScroll);
            }


            // Concerns
            if (product_concerns != null) {
                // Concern row: same layout as the feature row, with the concerns keys, the
                // concerns image folder and filter concerns.
                final int MARGIN_TITLE = Math.round(8 * scale_factor);
                LinearLayout captionLayout = new LinearLayout(thisActivity);
                LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                captionLayoutParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                captionLayout.setLayoutParams(captionLayoutParams);
                captionLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                captionTextParams.weight = 1;
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("關注問題分類");
                captionLayout.addView(captionText);
                TextView moretext = new TextView(thisActivity);
                LinearLayout.LayoutParams moretextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                moretextParams.weight = 2;
                moretext.setLayoutParams(moretextParams);
                moretext.setGravity(Gravity.CENTER_VERTICAL);
                moretext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                moretext.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                moretext.setTypeface(moretext.getTypeface(), Typeface.BOLD);
                moretext.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>"));
                }
                captionLayout.addView(moretext);

                moretext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent pintent = new Intent(thisActivity, ProductOptListActivity.class);
                        /* pass json array */
                        pintent.putExtra("loadData", product_concerns.toString());
                        pintent.putExtra("title", "關注問題分類");
                        pintent.putExtra("imagePrefix", "concerns_m_image");
                        pintent.putExtra("nameKey", "code");
                        pintent.putExtra("idKey", "id");
                        pintent.putExtra("Option", "concerns");
                        pintent.putExtra("OptionKey", "code");
                        startActivity(pintent);
                    }
                });

                contContainer.addView(captionLayout);
                /* Scrollview */
                HorizontalScrollView concernScroll = new HorizontalScrollView(thisActivity);
                concernScroll.setSmoothScrollingEnabled(true);
                concernScroll.setScrollBarSize(0);
                concernScroll.setVerticalScrollBarEnabled(false);
                concernScroll.setHorizontalScrollBarEnabled(false);
                float tileWidth = getResources().getDisplayMetrics().widthPixels * 3.5f / 10f;
                LinearLayout.LayoutParams concernScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                concernScrollParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                concernScroll.setLayoutParams(concernScrollParams);
                LinearLayout wordLayout = new LinearLayout(thisActivity);
                wordLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                concernScroll.addView(wordLayout);
                for (int i = 0; i < product_concerns.length(); i++) {
                    mJSONObject concern = product_concerns.getObject(i);
                    LinearLayout subLayout = new LinearLayout(thisActivity);
                    subLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(Math.round(tileWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                    subLayoutParams.setMargins(0, 0, MARGIN_TITLE, 0);
                    subLayout.setLayoutParams(subLayoutParams);
                    /* Concern Image */
                    RCRectImageView concernImg = new RCRectImageView(thisActivity);
                    LinearLayout.LayoutParams concernImgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(tileWidth / 2.5f));
                    concernImg.setLayoutParams(concernImgParams);
                    concernImg.setCornerRadius(10 * scale_factor);
                    concernImg.setBackgroundResource(R.drawable.ltgray_panel);
                    concernImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    subLayout.addView(concernImg);
                    final String sImageURL = kAPIPath("/concerns_m_image/" + concern.getString("id") + "/" + Uri.encode(concern.getString("code") + ".jpg"));
                    if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(sImageURL)) &&
                            !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(sImageURL), 24 * 3600)) {
                        setImageFromURL(concernImg, sImageURL);
                    } else {
                        new Thread(new setImageInThread(concernImg, sImageURL)).start();
                    }
                    TextView subword = new TextView(thisActivity);
                    subword.setPadding(0, Math.round(2 * scale_factor), 0, Math.round(2 * scale_factor));
                    subword.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    subword.setTextColor(Color.BLACK);
                    subword.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    subword.setText(concern.getString("code"));
                    subword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    subLayout.addView(subword);
                    subLayout.setTag(concern);
                    subLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final mJSONObject cat = (mJSONObject) v.getTag();
                            Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                            pintent.putExtra("filter", "concerns");
                            pintent.putExtra("options", cat.getString("code"));
                            startActivity(pintent);
                        }
                    });
                    wordLayout.addView(subLayout);
                }
                contContainer.addView(concernScroll);
            }

            /* New Promotion */
            if (new_promo_contents != null) {
                final int MARGIN_TITLE = Math.round(8 * scale_factor);
                LinearLayout captionLayout = new LinearLayout(thisActivity);
                LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                captionLayoutParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                captionLayout.setLayoutParams(captionLayoutParams);
                captionLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                captionTextParams.weight = 1;
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("最新推廣");
                captionLayout.addView(captionText);
                TextView moretext = new TextView(thisActivity);
                LinearLayout.LayoutParams moretextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                moretextParams.weight = 2;
                moretext.setLayoutParams(moretextParams);
                moretext.setGravity(Gravity.CENTER_VERTICAL);
                moretext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                moretext.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                moretext.setTypeface(moretext.getTypeface(), Typeface.BOLD);
                moretext.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>"));
                }
                captionLayout.addView(moretext);

                moretext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // See-all opens PromotionActivity for the new_promo category; only this
                        // row also sends rectangle_banner.
                        Intent pintent = new Intent(thisActivity, PromotionActivity.class);
                        pintent.putExtra("title", "最新推廣");
                        pintent.putExtra("category_name", "new_promo");
                        pintent.putExtra("from_shop_tab", 1);
                        pintent.putExtra("rectangle_banner", 1);
                        startActivity(pintent);
                    }
                });

                contContainer.addView(captionLayout);
                /* Scrollview */
                HorizontalScrollView promoScroll = new HorizontalScrollView(thisActivity);
                promoScroll.setSmoothScrollingEnabled(true);
                promoScroll.setScrollBarSize(0);
                promoScroll.setVerticalScrollBarEnabled(false);
                promoScroll.setHorizontalScrollBarEnabled(false);
                float tileWidth = getResources().getDisplayMetrics().widthPixels * 6f / 10f;
                // Promotion tiles are 60% of the width and half as tall, e.g. 648 x 324 px on 1080
                // px.
                int tileHeight = Math.round(tileWidth / 2f);
                LinearLayout.LayoutParams promoScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                promoScrollParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                promoScroll.setLayoutParams(promoScrollParams);
                LinearLayout wordLayout = new LinearLayout(thisActivity);
                wordLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                promoScroll.addView(wordLayout);

                for (int i = 0; i < new_promo_contents.length(); i++) {
                    mJSONObject promo = new_promo_contents.getObject(i);
                    LinearLayout subLayout = new LinearLayout(thisActivity);
                    LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(Math.round(tileWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                    subLayoutParams.setMargins(0, 0, MARGIN_TITLE, 0);
                    subLayout.setLayoutParams(subLayoutParams);
                    /* Promotion Image */
                    RCRectImageView promoImg = new RCRectImageView(thisActivity);
                    LinearLayout.LayoutParams promoImgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileHeight);
                    promoImg.setLayoutParams(promoImgParams);
                    promoImg.setCornerRadius(10 * scale_factor);
                    promoImg.setBackgroundResource(R.drawable.ltgray_panel);
                    subLayout.addView(promoImg);
                    // image_url is used unchanged as the download URL and to derive the cache file
                    // name.
                    if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(promo.getString("image_url"))) &&
                            !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(promo.getString("image_url")), 24 * 3600)) {
                        setImageFromURL(promoImg, promo.getString("image_url"));
                    } else {
                        new Thread(new setImageInThread(promoImg, promo.getString("image_url"))).start();
                    }
                    subLayout.setTag(promo);
                    subLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final mJSONObject promo = (mJSONObject) v.getTag();
							final Intent intent = new Intent(thisActivity, WebViewActivity.class);
							// Promotion and blog taps open WebViewActivity on a contents path
							// built from the item id, passing the item title with title_freeze
							// set.
							intent.putExtra("redirect_url", "/contents/d/test/" + promo.getString("id") + "/");
							intent.putExtra("title", promo.getString("title"));
							intent.putExtra("title_freeze", "1");
							startActivity(intent);
						}
                    });
                    wordLayout.addView(subLayout);
                }
                contContainer.addView(promoScroll);
            }
        }
        /* Last Screen */
        if (maxStep == 3) {
            /* Blog Content */
            if (blogs_contents != null) {
                // Blog row: square tiles 1/2.5 of the screen width, e.g. 432 x 432 px on 1080 px;
                // see-all opens PromotionActivity for the blogs category without the
                // rectangle_banner extra.
                final int MARGIN_TITLE = Math.round(8 * scale_factor);
                LinearLayout captionLayout = new LinearLayout(thisActivity);
                LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                captionLayoutParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                captionLayout.setLayoutParams(captionLayoutParams);
                captionLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                captionTextParams.weight = 1;
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("藥劑日誌");
                captionLayout.addView(captionText);

                TextView moretext = new TextView(thisActivity);
                LinearLayout.LayoutParams moretextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                moretextParams.weight = 2;
                moretext.setLayoutParams(moretextParams);
                moretext.setGravity(Gravity.CENTER_VERTICAL);
                moretext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                moretext.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                moretext.setTypeface(moretext.getTypeface(), Typeface.BOLD);
                moretext.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    moretext.setText(Html.fromHtml("<u>查看全部</u>"));
                }
                captionLayout.addView(moretext);

                moretext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent pintent = new Intent(thisActivity, PromotionActivity.class);
                        pintent.putExtra("title", "藥劑日誌");
                        pintent.putExtra("category_name", "blogs");
                        pintent.putExtra("from_shop_tab", 1);
                        startActivity(pintent);
                    }
                });

                contContainer.addView(captionLayout);
                /* Scrollview */
                HorizontalScrollView blogScroll = new HorizontalScrollView(thisActivity);
                blogScroll.setSmoothScrollingEnabled(true);
                blogScroll.setScrollBarSize(0);
                blogScroll.setVerticalScrollBarEnabled(false);
                blogScroll.setHorizontalScrollBarEnabled(false);
                float screenWidth = getResources().getDisplayMetrics().widthPixels;
                LinearLayout.LayoutParams blogScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                blogScrollParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                blogScroll.setLayoutParams(blogScrollParams);
                LinearLayout wordLayout = new LinearLayout(thisActivity);
                wordLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                wordLayout.setOrientation(LinearLayout.HORIZONTAL);
                blogScroll.addView(wordLayout);

                for (int i = 0; i < blogs_contents.length(); i++) {
                    mJSONObject blog = blogs_contents.getObject(i);
                    LinearLayout subLayout = new LinearLayout(thisActivity);
                    LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(Math.round(screenWidth / 2.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
                    subLayoutParams.setMargins(0, 0, MARGIN_TITLE, 0);
                    subLayout.setLayoutParams(subLayoutParams);
                    /* Blog Image */
                    RCRectImageView blogImg = new RCRectImageView(thisActivity);
                    LinearLayout.LayoutParams blogImgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(screenWidth / 2.5f));
                    blogImg.setLayoutParams(blogImgParams);
                    blogImg.setCornerRadius(10 * scale_factor);
                    blogImg.setBackgroundColor(ContextCompat.getColor(thisActivity, android.R.color.transparent));

                    subLayout.addView(blogImg);
                    if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(blog.getString("image_url"))) &&
                            !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(blog.getString("image_url")), 24 * 3600)) {
                        setImageFromURL(blogImg, blog.getString("image_url"));
                    } else {
                        new Thread(new setImageInThread(blogImg, blog.getString("image_url"))).start();
                    }
                    subLayout.setTag(blog);
                    subLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final mJSONObject blog = (mJSONObject) v.getTag();
							final Intent intent = new Intent(thisActivity, WebViewActivity.class);
							intent.putExtra("redirect_url", "/contents/d/test/" + blog.getString("id") + "/");
							intent.putExtra("title", blog.getString("title"));
							intent.putExtra("title_freeze", "1");
                            startActivity(intent);
                        }
                    });
                    wordLayout.addView(subLayout);
                }
                contContainer.addView(blogScroll);
            }
            /* All Brands */
            if (all_brands != null) {
                // Brand row: one logo per id in all_brands, with each image fetched from the
                // brand_logo path built from that id.
                final int MARGIN_TITLE = Math.round(8 * scale_factor);
                TextView captionText = new TextView(thisActivity);
                LinearLayout.LayoutParams captionTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                captionTextParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                captionText.setLayoutParams(captionTextParams);
                captionText.setGravity(Gravity.CENTER_VERTICAL);
                captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                captionText.setTextColor(ContextCompat.getColor(thisActivity, R.color.secPink));
                captionText.setTypeface(captionText.getTypeface(), Typeface.BOLD);
                captionText.setText("所有品牌");
                contContainer.addView(captionText);

                /* Scrollview */
                HorizontalScrollView brandScroll = new HorizontalScrollView(thisActivity);
                brandScroll.setSmoothScrollingEnabled(true);
                brandScroll.setScrollBarSize(0);
                brandScroll.setVerticalScrollBarEnabled(false);
                brandScroll.setHorizontalScrollBarEnabled(false);
                // Logo tiles are width / 2.5 wide and width / 8 high, e.g. 432 x 135 px on 1080
                // px.
                int tileHeight = Math.round(getResources().getDisplayMetrics().widthPixels / 8f);
                LinearLayout.LayoutParams brandScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                brandScrollParams.setMargins(MARGIN_TITLE, Math.round(4 * scale_factor), MARGIN_TITLE, Math.round(4 * scale_factor));
                brandScroll.setLayoutParams(brandScrollParams);
                LinearLayout container = new LinearLayout(thisActivity);
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setOrientation(LinearLayout.HORIZONTAL);
                brandScroll.addView(container);
                for (int j = 0; j < all_brands.length(); j++) {
                    final int brandId = all_brands.getInt(j);
                    RCRectImageView brandLogo = new RCRectImageView(thisActivity);
                    LinearLayout.LayoutParams brandLogoParams = new LinearLayout.LayoutParams(Math.round(getResources().getDisplayMetrics().widthPixels / 2.5f), tileHeight);
                    brandLogoParams.setMargins(0, 0, MARGIN_TITLE, 0);
                    brandLogo.setLayoutParams(brandLogoParams);
                    brandLogo.setClipMethod();
                    brandLogo.setCornerRadius(10 * scale_factor);
                    brandLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    brandLogo.setPadding(MARGIN_TITLE, MARGIN_TITLE, MARGIN_TITLE, MARGIN_TITLE);
                    brandLogo.setBackgroundResource(R.drawable.white_round10);
                    brandLogo.setBorder(ContextCompat.getColor(thisActivity, R.color.lightGray), 1f * scale_factor);
                    final String sImageURL = kAPIPath("/brand_logo/" + brandId + "/");
                    if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(sImageURL)) &&
                            !cacheTools.checkCacheTimeExpiry(thisActivity, cacheTools.getCachedFileName(sImageURL), 24 * 3600)) {
                        setImageFromURL(brandLogo, sImageURL);
                    } else {
                        new Thread(new setImageInThread(brandLogo, sImageURL)).start();
                    }
                    // The id is stored as a string tag and passed unchanged as the brand filter
                    // option.
                    brandLogo.setTag(Integer.toString(brandId));
                    brandLogo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String sbrnd = (String) v.getTag();
                            Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                            pintent.putExtra("filter", "brand");
                            pintent.putExtra("options", sbrnd);
                            startActivity(pintent);
                        }
                    });
                    container.addView(brandLogo);
                }
                contContainer.addView(brandScroll);
            }
            // A 10 dp blank view after the last row closes the page.
            TextView spacer = new TextView(thisActivity);
            spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(10 * scale_factor)));
            contContainer.addView(spacer);
        }
        // Runs after every step, hiding any busy cover shown by loadData's first-run wait.
        hideBusyCover();
        /* Check Next Steps */
        if (maxStep < 3) {
            // Steps 2 and 3 are posted with runOnUiThread from the UI thread, which runs them at
            // once inside this call. Step 1 goes through pauseMakeMainScreen instead, whose 50 ms
            // background sleep hands control back to the UI thread so step 0 can be drawn first.
            // Trace: step 0 defers step 1, then step 1 runs 2 and 2 runs 3 directly.
            if (maxStep + 1 >= 2) {
                runOnUiThread(new ShopViewActivity.makeMainScreen(maxStep + 1));
            } else {
                new Thread(new ShopViewActivity.pauseMakeMainScreen(maxStep + 1)).start();
            }
        } else {
            // Step 3 ends the build: the cache callback's rebuild may now proceed, the scrollers
            // start with new tokens, and bDataLoaded lets onResume restart them later.
            bFinishMainScreen = true;
            checkCountDownTimer();
            if (sitemessage != null) {
                currSiteMessageTask = System.currentTimeMillis();
                new Thread(new ShopViewActivity.SiteMessageScrolling(currSiteMessageTask)).start();
            }
            if (banners != null) {
                currBannerTask = System.currentTimeMillis();
                new Thread(new ShopViewActivity.BannerScrolling(currBannerTask)).start();
            }
            bDataLoaded = true;
        }
    }

    /**
     * Routes a site URL to a screen: paths under /products/, given either relative or with the
     * kAPIPath prefix, open product details or a filtered product list, and anything else opens
     * WebViewActivity. An empty string does nothing.
     */
    private void callUrlDisplay(String kURL) {
        if (kURL.length() > 0) {
            if (kURL.startsWith(kAPIPath("/products/")) || kURL.startsWith("/products/")) {
                /* Process Local */
                String path = kURL.substring(10);
                if (!kURL.startsWith("/products/")) {
                    // For the prefixed form the kAPIPath("/products/") part is cut off and a
                    // leading slash dropped, e.g. that prefix followed by brand/x/5 gives
                    // brand/x/5.
                    path = kURL.substring(kAPIPath("/products/").length());
                    if (path.length() > 0 && path.charAt(0) == '/') {
                        path = path.substring(1);
                    }
                }
                String paths[] = path.split("/");
                // d/<segment>/<id> opens ProductDetailActivity with the third segment parsed as an
                // int, e.g. d/name/123 gives product 123; the third segment must therefore be
                // present and numeric.
                if (paths[0].equals("d")) {
                    /* Call Product Details */
                    Intent intent = new Intent(thisActivity, ProductDetailActivity.class);
                    intent.putExtra("product_id", Integer.parseInt(paths[2]));
                    startActivity(intent);
                } else {
                    Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                    // Otherwise the first segment is the filter. For brand the third segment is
                    // the option; for other filters the second is the option and the third the
                    // category, e.g. category/skin/face gives options skin and category face.
                    pintent.putExtra("filter", paths[0]);
                    if (paths[0].equals("brand")) {
                        if (paths.length > 2) {
                            pintent.putExtra("options", paths[2]);
                        }
                    } else {
                        if (paths.length > 1) {
                            pintent.putExtra("options", paths[1]);
                        }
                        if (paths.length > 2) {
                            pintent.putExtra("category", paths[2]);
                        }
                    }
                    startActivity(pintent);
                }
            } else {
                /* Open in the in-app web view */
                Intent intent = new Intent(thisActivity, WebViewActivity.class);
                // Absolute http(s) URLs go in the url extra; other strings are treated as
                // site-relative and passed as redirect_url.
                if (kURL.startsWith("https://") || kURL.startsWith("http://")) {
                    intent.putExtra("url", kURL);
                } else {
                    intent.putExtra("redirect_url", kURL);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Receives the replies of this class's doPost calls, told apart by the suffix given with each
     * post. An empty reply causes no action apart from hiding the busy cover for banner_jump and
     * clearing the list for member_wishlist.
     */
    @Override
    public void didThreadPost(String rtn, String suffix) {
        /* all rtn: return json string */
        if (suffix.equals("banner_jump")) {
            // The cover shown by the banner click is hidden whatever the reply holds.
            hideBusyCover();
            if (rtn.length() > 0) {
                mJSONObject response = new mJSONObject(rtn);
                if (response.getString("status").equals("success")) {
                    String urlv = response.getString("url");
                    if (urlv.length() > 0) {
                        // A non-zero local flag routes the URL through callUrlDisplay so product
                        // links open native screens; otherwise the URL is shown in
                        // WebViewActivity.
                        if (response.getInt("local") != 0) {
                            callUrlDisplay(urlv);
                        } else {
                            Intent intent = new Intent(thisActivity, WebViewActivity.class);
                            intent.putExtra("url", urlv);
                            startActivity(intent);
                        }
                    }
                }
            }
        } else if (suffix.equals("popup_messages")) {
            if (rtn.length() > 0) {
                mJSONObject response = new mJSONObject(rtn);
                if (response.getString("status").equals("success")) {
                    // still need to check image  last_modified, if updated then use async wait
                    if (response.has("image")) {
                        // get image
                        String cacheFile = cacheTools.getCachedFileName(response.getString("image"));
                        // A popup with an image waits for it: when the cached copy is older than
                        // the reply's last_modify time, or there is no copy, waitPopupImage
                        // downloads it and shows the popup itself afterwards, so returning here
                        // keeps the popup from showing twice.
                        if (cacheTools.fileExist(thisActivity, cacheFile)) {
                            // check modified
                            if (cacheTools.getCacheTimestamp(thisActivity, cacheFile) < dateFromSqlDate(response.getString("last_modify")).getTime()) {
                                // update
                                new Thread(new ShopViewActivity.waitPopupImage(response)).start();
                                return;
                            }
                        } else {
                            // get image
                            new Thread(new ShopViewActivity.waitPopupImage(response)).start();
                            return;
                        }
                    }
                    // Shown directly when there is no image or the cached image is current.
                    showPopupContent(response);
                }
            }
        } else if (suffix.equals("check_update")) {
            if (rtn.length() > 0) {
                mJSONObject update = new mJSONObject(rtn);
                if (update.getString("status").equals("success")) {
                    String currVersion = "";
                    try {
                        // The installed versionName; if it cannot be read, currVersion stays empty
                        // and the comparison is skipped.
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        currVersion = info.versionName;
                    } catch (Exception e) {
                    }
                    if (currVersion.length() > 0) {
                        // A negative versionCompare of the installed against the server version
                        // triggers the update handling: a non-zero force_update shows the full
                        // force_update_view and returns, otherwise a new-version notice is shown.
                        if (versionCompare(currVersion, update.getObject("info").getString("version_number")) < 0) {
                            if (update.getObject("info").getInt("force_update") != 0) {
                                // force update
                                // show force update screen
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        findViewById(R.id.force_update_view).setVisibility(View.VISIBLE);
                                    }
                                });
                                return;
                            } else {
                                // show newer version available
                                showSystemMessage("最新版本經已登場");
                            }
                        }
                    }
                }

            }
        } else if (suffix.equals("check_login")) {
            if (rtn.length() > 0) {
                mJSONObject response = new mJSONObject(rtn);
                // A valid session stores the returned profile; a failed one removes all three
                // login keys and relaunches MainActivity at the top.
                if (response.getString("status").equals("success")) {
                    String profile = response.getObject("profile").toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user_profile", profile);
                    editor.commit();
                } else {
                    // session expired
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("UserID");
                    editor.remove("loginSession");
                    editor.remove("user_profile");
                    editor.commit();
                    // back to main ..
                    launchAtTop(new Intent(thisActivity, MainActivity.class));
                }
            }
        } else if (suffix.equals("member_wishlist")) {
            // Cleared first so a failed or empty reply leaves no list from an earlier reply.
            wishList_array = null;
            if (rtn.length() > 0) {
                /* Save Cache */
                cacheTools.writeFile(thisActivity, rtn, "wish_list_" + prefs.getString("UserID", ""));
                mJSONObject response = new mJSONObject(rtn);
                if (response.getString("status").equals("success")) {
                    wishList_array = response.getArray("wishlist");
                }
            }
        }
    }

    /**
     * Background job that turns the cache into a screen. On a first run, detected by the
     * site-message reply not being cached, it shows the busy cover, waits for the forced downloads
     * and then for the handler to go idle; afterwards it loads the section fields and posts step 0
     * to the UI thread.
     */
    private class loadData implements Runnable {
        /**
         * Counts half-second waits per instance, so each loadData run gets the full wait.
         */
        private int waitCnt = 0;
        public void run() {
            String kURL = kAPIPath("/api/site_message/TOP/");
            if (chandler.isInCache(kURL) == false) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showBusyCover();
                    }
                });
                /* limited to 6 seconds */
                while (forceCache.size() > 0 && waitCnt <= 12) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    // The wait ends when forceCache empties or after 13 sleeps (waitCnt 0 through
                    // 12), about 6.5 s, whichever comes first.
                    waitCnt++;
                }
                /* now wait for caching to complete */
                while (chandler.isIdle() == false) {
                    // This second wait has no limit: it continues until chandler.isIdle() returns
                    // true.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
            dataLoadFromCache();
            // Reset before building so a refresh requested by the cache callback waits for this
            // build's step 3.
            bFinishMainScreen = false;
            runOnUiThread(new ShopViewActivity.makeMainScreen(0));
        }
    }

    /**
     * Overlays a full-screen translucent cover on the parent of top_status, holding a centered
     * white panel with an optional image, title, HTML message and button, plus a close mark above
     * the panel's right edge. Only the button and the cover have click handlers, so taps on the
     * close mark, the panel or the background pass up to the cover and remove it.
     */
    private void showPopupContent(mJSONObject jobj) {
        float scale_factor = getResources().getDisplayMetrics().density;
        // A new id for each popup; popupCoverId names the most recently shown cover.
        popupCoverId = View.generateViewId();
        RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        coverLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        RelativeLayout coverLayout = new RelativeLayout(thisActivity);
        coverLayout.setId(popupCoverId);
        coverLayout.setLayoutParams(coverLayoutParams);
        coverLayout.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPinkTrans));


        LinearLayout subLayout = new LinearLayout(thisActivity);
        int subLayoutId = View.generateViewId();
        subLayout.setId(subLayoutId);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams subLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        subLayout.setLayoutParams(subLayoutParams);
        subLayout.setBackgroundColor(Color.WHITE);

        TextView closeImg = new TextView(thisActivity);
        RelativeLayout.LayoutParams closeImgParams = new RelativeLayout.LayoutParams(Math.round(32 * scale_factor), Math.round(32 * scale_factor));
        // The close mark sits above the panel, aligned to its right edge, by referring to the
        // panel's generated id.
        closeImgParams.addRule(RelativeLayout.ALIGN_RIGHT, subLayoutId);
        closeImgParams.addRule(RelativeLayout.ABOVE, subLayoutId);
        closeImgParams.setMargins(0, 0, 0, Math.round(4 * scale_factor));
        closeImg.setLayoutParams(closeImgParams);
        closeImg.setPadding(Math.round(8 * scale_factor), Math.round(4 * scale_factor), Math.round(8 * scale_factor), Math.round(4 * scale_factor));
        closeImg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        closeImg.setTypeface(closeImg.getTypeface(), Typeface.BOLD);
        closeImg.setText("✕");
        closeImg.setBackgroundResource(R.drawable.badge_pink_white);
        closeImg.setTextColor(ContextCompat.getColor(thisActivity, R.color.mainPink));
        closeImg.setGravity(Gravity.CENTER);
        /* Body */
        if (jobj.has("image")) {
            String cacheFile = cacheTools.getCachedFileName(jobj.getString("image"));
            try {
                // directly using inputstream
                InputStream fis = cacheTools.getFileInputStream(thisActivity, cacheFile);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                fis.close();
                if (bmp != null) {
                    /* image */
                    ImageView popupImg = new ImageView(thisActivity);
                    LinearLayout.LayoutParams popupImgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupImgParams.setMargins(0, 0, 0, Math.round(4 * scale_factor));
                    popupImg.setLayoutParams(popupImgParams);
                    popupImg.setAdjustViewBounds(true);
                    popupImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    popupImg.setImageBitmap(bmp);
                    subLayout.addView(popupImg);
                }
            } catch (Exception e) {
            }

        }

        /* Title */
        if (jobj.getString("title").length() > 0) {
            // Title and message are added only when non-empty; the message is rendered as HTML
            // with the same Android N split as the see-all links.
            TextView title = new TextView(thisActivity);
            title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setPadding(0, Math.round(4 * scale_factor), 0, Math.round(2 * scale_factor));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            title.setText(jobj.getString("title"));
            title.setTextColor(ContextCompat.getColor(thisActivity, R.color.mainPink));
            subLayout.addView(title);
        }
        /* Message */
        if (jobj.getString("message").length() > 0) {
            TextView message = new TextView(thisActivity);
            message.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            message.setPadding(0, Math.round(4 * scale_factor), 0, Math.round(2 * scale_factor));
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            message.setTextColor(Color.BLACK);
            String rText = jobj.getString("message");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                message.setText(Html.fromHtml(rText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                message.setText(Html.fromHtml(rText));
            }
            subLayout.addView(message);
        }
        /* Button */
        if (jobj.has("click_url") && jobj.getString("click_url").length() > 0) {
            // The button appears only when click_url is non-empty; its label is click_title and
            // the URL is kept as the button's tag.
            Button btn = new Button(thisActivity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, Math.round(8 * scale_factor));
            lp.gravity = Gravity.CENTER;
            btn.setLayoutParams(lp);
            btn.setPadding(Math.round(16 * scale_factor), Math.round(2 * scale_factor), Math.round(16 * scale_factor), Math.round(2 * scale_factor));
            btn.setText(jobj.getString("click_title"));
            btn.setBackgroundResource(R.drawable.pink_round10);
            btn.setTextColor(Color.BLACK);
            btn.setTag(jobj.getString("click_url"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove popup
                    View popupCover = findViewById(popupCoverId);
                    // The popup is removed before any navigation.
                    ViewGroup parent = (ViewGroup) popupCover.getParent();
                    parent.removeView(popupCover);
                    String clickUrl = (String) view.getTag();

                    // Only click URLs starting with the shop's own site prefix are handled; any
                    // other URL just closes the popup. The prefix is stripped and a leading slash
                    // ensured, e.g. products/d/x/5 becomes /products/d/x/5.
                    if (clickUrl.length() > 0 && clickUrl.startsWith("https://www.shop.example/")) {
                        String local_url = clickUrl.substring("https://www.shop.example/".length());
                        if (local_url.length() == 0 || local_url.charAt(0) != '/')
                            local_url = "/" + local_url;
                        // Product paths are split after the 10-character /products/ and routed the
                        // same way as in callUrlDisplay; other site paths open the full URL
                        // through ACTION_VIEW.
                        if (local_url.startsWith("/products/")) {
                            String paths[] = local_url.substring(10).split("/");
                            if (paths[0].equals("d")) {
                                /* Call Product Details */
                                Intent intent = new Intent(thisActivity, ProductDetailActivity.class);
                                intent.putExtra("product_id", Integer.parseInt(paths[2]));
                                startActivity(intent);
                            } else {
                                Intent pintent = new Intent(thisActivity, ProductListActivity.class);
                                pintent.putExtra("filter", paths[0]);
                                if (paths[0].equals("brand")) {
                                    if (paths.length > 2) {
                                        pintent.putExtra("options", paths[2]);
                                    }
                                } else {
                                    if (paths.length > 1) {
                                        pintent.putExtra("options", paths[1]);
                                    }
                                    if (paths.length > 2) {
                                        pintent.putExtra("category", paths[2]);
                                    }
                                }
                                startActivity(pintent);
                            }
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                            startActivity(browserIntent);
                        }
                    }
                }
            });
            subLayout.addView(btn);
        }

        coverLayout.addView(subLayout);
        coverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/* Remove from parent */
				final View popupCover = findViewById(popupCoverId);
				ViewGroup parent = (ViewGroup) (popupCover.getParent());
				parent.removeView(popupCover);
			}
		});
        coverLayout.addView(closeImg);
        // Added to the parent of top_status, which this cast requires to be a RelativeLayout, so
        // the cover lies above the rest of the screen.
        RelativeLayout topParent = (RelativeLayout) (findViewById(R.id.top_status).getParent());
        topParent.addView(coverLayout);
    }

    /**
     * Runnable wrapper that runs one doMakeMainScreen step; it is always posted to the UI thread.
     */
    private class makeMainScreen implements Runnable {
        private int currStep = 0;

        public makeMainScreen(int currStep) {
            this.currStep = currStep;
        }

        public void run() {
            doMakeMainScreen(currStep);
        }
    }

    /**
     * Delays one step by 50 ms on a background thread before posting it to the UI thread, so the
     * screen can draw between step 0 and step 1.
     */
    private class pauseMakeMainScreen implements Runnable {
        private int currStep = 0;

        public pauseMakeMainScreen(int currStep) {
            this.currStep = currStep;
        }

        public void run() {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            runOnUiThread(new ShopViewActivity.makeMainScreen(currStep));
        }
    }


    /**
     * Downloads the popup image into the cache file named from its URL, then shows the popup on
     * the UI thread. If the stream is null or any step throws, no popup is shown.
     */
    private class waitPopupImage implements Runnable {
        private mJSONObject jobj;

        public waitPopupImage(mJSONObject jobj) {
            this.jobj = jobj;
        }

        public void run() {
            try {
                String image_url = jobj.getString("image");
                // CommonUtil.doGetInputStream opens the image URL; a null stream means nothing is
                // written or shown.
                InputStream iStream = CommonUtil.doGetInputStream(thisActivity, image_url);
                if (iStream != null) {
                    String cacheFile = cacheTools.getCachedFileName(image_url);
                    cacheTools.writeFromStream(thisActivity, iStream, cacheFile);
                    runOnUiThread(new Runnable() {
						public void run() {
							showPopupContent(jobj);
						}
					});
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Downloads a banner video into the cache and starts playback from the cached file on the UI
     * thread; a response other than 200 or any exception leaves the page without video.
     */
    private class setVideoInThread implements Runnable {
        private VideoView videoView;
        private String vUrl;

        public setVideoInThread(VideoView videoView, String vUrl) {
            this.videoView = videoView;
            this.vUrl = vUrl;
        }

        public void run() {
            try {
                String cfilename = cacheTools.getCachedFileName(vUrl);
                HttpURLConnection cn = CommonUtil.getNewHttpConnection(vUrl);
                cn.setDoInput(true);
                cn.connect();
                if (cn.getResponseCode() == HttpURLConnection.HTTP_OK && thisActivity != null) {
                    InputStream iStream = cn.getInputStream();
                    cacheTools.writeFromStream(thisActivity, iStream, cfilename);
                    runOnUiThread(new Runnable() {
						public void run() {
							videoView.setVideoPath(cacheTools.getCacheAbsFileName(thisActivity, cfilename));
							videoView.start();
						}
					});
                }
                // The connection is closed after the stream has been copied or the response
                // rejected.
                cn.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Advances the banner pager every 12 half-second ticks, about 6 s. Ticks count only while the
     * pager has a measured width, and the loop ends when bRunning drops or currBannerTask names a
     * newer scroller.
     */
    private class BannerScrolling implements Runnable {
        int cnt = 0;
        long currTask;

        public BannerScrolling(long currTask) {
            this.currTask = currTask;
        }

        public void run() {
            while (bRunning && currTask == currBannerTask) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                // The conditions are checked again after the sleep so a pause or a replacement
                // during it stops this scroll.
                if (bRunning && currTask == currBannerTask &&
                        bannerContainer.getMeasuredWidth() > 0) {
                    cnt++;
                    if (cnt >= 12) {
                        cnt = 0;
                        runOnUiThread(new Runnable() {
							public void run() {
								bannerContainer.scrollToNextPage();
							}
						});
                    }
                }
            }
        }
    }

    /**
     * Same scheme for the site-message ticker, with 30 ticks, about 15 s per message, tied to
     * currSiteMessageTask.
     */
    private class SiteMessageScrolling implements Runnable {
        int cnt = 0;
        long currTask;

        public SiteMessageScrolling(long currTask) {
            this.currTask = currTask;
        }

        public void run() {
            while (bRunning && currTask == currSiteMessageTask) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                if (bRunning && currTask == currSiteMessageTask &&
                        siteMessageContainer.getMeasuredWidth() > 0) {
                    cnt++;
                    if (cnt >= 30) {
                        cnt = 0;
                        runOnUiThread(new Runnable() {
							public void run() {
								siteMessageContainer.scrollToNextPage();
							}
						});
                    }
                }
            }
        }
    }
    /**
     * Sizes the QR image to a square half the screen width, e.g. 540 x 540 px on 1080 px. Half the
     * width over the height then decides the grade tube: 1080 x 2400 gives 0.225 and 1080 x 1920
     * gives 0.281, both at most 0.30, so the tube gets a fixed 280 px height with a 20 dp top
     * margin and close_qrcode is shown; 1200 x 1920 gives 0.3125 and only hides close_qrcode.
     */
    private class fixLayout implements Runnable {
        public void run() {
            // Adjusting Layout
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            LinearLayout.LayoutParams dimLP = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
            findViewById(R.id.qrcode_image).setLayoutParams(dimLP);
            // member picture
            float ratio = screenWidth * 1f / 2f / screenHeight;
            if (ratio <= 0.30) {
                dimLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 280);
                dimLP.setMargins(0, Math.round(20 * getResources().getDisplayMetrics().density), 0, 0);
                findViewById(R.id.member_grade_tube).setLayoutParams(dimLP);
                // close
                findViewById(R.id.close_qrcode).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.close_qrcode).setVisibility(View.GONE);
            }
        }
    }
}
