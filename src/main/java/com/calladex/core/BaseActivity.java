/*
 * Shared plumbing for the app's screens, each of which extends this activity. Network requests run
 * on new threads and hand their body back on the UI thread: cart and booking tags are answered by
 * baseReply, and every other tag goes to the overridable didThreadPost. The lifecycle drives the
 * shared state. onResume refreshes the header badge and cart quantity and restarts the handler
 * that ticks countdown badges and polls a shown treatment. onPause suspends that handler, and
 * cleanUpBeforeCloseActivity stops it, dismisses tracked dialogs and removes the busy cover.
 * Pickers, photo capture, property cells and the QR overlay report back through empty hooks such
 * as setEditingData, returnImageBitmap, property_update_content and dialogResponse.
 */
package com.calladex.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of every screen: networking with replies in didThreadPost on the UI thread, the busy cover,
 * dialogs, images, formatting, and the header, tab bar and shop parts shared by the screens.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Set right after super.onCreate and cleared after super.onDestroy, so it is null before
     * creation and after destruction.
     */
    protected BaseActivity thisActivity;
    /**
     * Stays null until loadCachedWishList finds a cached array, and keeps its old value when the
     * cache holds neither accepted form.
     */
    protected mJSONArray wishList_array = null;
    // EXIF orientation of the last captured or picked image; 1 is normal.
    protected int mediaOrientation = 1;
    /**
     * Holds a URI string built with Uri.fromFile (a "file:" URI), not a bare filesystem path; only
     * createLocalImageFile sets it.
     */
    protected String mCurrentPhotoPath;

    /**
     * Built lazily the first time the cover is wanted, then reused: applyBusyCover only attaches
     * it to or detaches it from the content view.
     */
    private View busyCover = null;
    /**
     * Written by showBusyCover and hideBusyCover from any thread and read by applyBusyCover on the
     * UI thread. Because each posted run applies the value current at that moment, the latest call
     * decides the outcome.
     */
    private volatile boolean coverWanted = false;
    /**
     * Set by startActivityWithBusyView so the cover it shows is taken down the next time this
     * screen resumes.
     */
    private boolean hideCoverOnResume = false;
    /**
     * Set by cleanUpBeforeCloseActivity so onDestroy does not run the cleanup a second time.
     */
    private boolean closing = false;
    /**
     * Dialogs shown through showBaseDialog. Each one removes itself in its dismiss listener, and
     * the cleanup dismisses whatever is left. It is touched only on the UI thread.
     */
    private List<Dialog> baseDialogs = new ArrayList<Dialog>();

    /**
     * Gets the response body on the UI thread, from basePost only.
     */
    interface BasePostCallback {
        void done(String result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // thisActivity is assigned after the superclass has restored state.
        super.onCreate(savedInstanceState);
        thisActivity = this;
    }

    @Override
    protected void onResume() {
        // hideCoverOnResume is checked first so the cover left by a launch disappears before the
        // header and tickers are refreshed.
        super.onResume();
        // The cover put up by startActivityWithBusyView goes once the user is back here.
        if (hideCoverOnResume) {
            hideCoverOnResume = false;
            hideBusyCover();
        }
        headerOnResume();
        tickerResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown ticks and the treatment poll while the screen is not visible;
        // onResume restarts them through tickerResume.
        tickerPause();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs before super.onDestroy so dialogs and handler callbacks are removed while
        // the window still exists; it is skipped when the screen already called it itself.
        if (!closing) cleanUpBeforeCloseActivity();
        super.onDestroy();
        // Cleared last, so code running inside super.onDestroy still sees the activity.
        thisActivity = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the camera and gallery results to the photo decoding. A subclass that overrides
        // onActivityResult must call super, or returnImageBitmap is never reached.
        photoActivityResult(requestCode, resultCode, data);
    }

    // ---- hooks for the screens ----

    /**
     * Gets the reply of every doPost, doPost(url, tag) and doPostUpload exactly once, on the UI
     * thread; result is "" when the request failed.
     */
    public void didThreadPost(String result, String tag) {
    }

    /**
     * Runs once when the screen closes; repeated calls do no harm.
     */
    public void cleanUpBeforeCloseActivity() {
        // Marked first so that onDestroy, which checks this flag, skips a repeated cleanup.
        closing = true;
        tickerStop();
        // The loop walks a copy because the dismiss listener added in showBaseDialog removes
        // entries from baseDialogs; iterating the live list could see it change underneath.
        for (Dialog d : new ArrayList<Dialog>(baseDialogs)) {
            if (d.isShowing()) d.dismiss();
        }
        // Clears entries whose dismiss listener has not run yet, so no dialog reference outlives
        // the screen.
        baseDialogs.clear();
        // hideBusyCover posts its work through runOnUiThread, so the cover is removed even when
        // cleanup is called off the UI thread.
        hideBusyCover();
    }

    /**
     * Receives each picker choice as (key, code) and each date choice as (key, "yyyy-MM-dd"); the
     * title view is updated separately by the picker code.
     */
    public void setEditingData(String key, String value) {
    }

    /**
     * Called by photoActivityResult with the name "camera.jpg" for a camera thumbnail, the URI's
     * last path segment for a gallery pick, or "image.jpg" when the URI has none.
     */
    public void returnImageBitmap(String name, Bitmap bmp) {
    }

    /**
     * Called with ("TREATMENT_BOOK", the current property id) after a successful booking, and with
     * ("TREATMENT_USED", treatment id) when the poll finds the treatment used.
     */
    public void property_update_content(String action, String propId) {
    }

    /**
     * button is 1 for OK and 0 for cancel.
     */
    public void dialogResponse(int dialogId, int button) {
    }

    // ---- networking ----

    public void doPost(String url, List<String> params, final String tag) {
        // Every reply passes through baseReply first, and didThreadPost sees it only when
        // baseReply returns false, so a screen never gets the three cart and booking tags.
        basePost(url, params, new BasePostCallback() {
            public void done(String result) {
                if (!baseReply(result, tag)) didThreadPost(result, tag);
            }
        });
    }

    public void doPost(String url, String tag) {
        // Sends no form fields; the url alone defines the request.
        doPost(url, new ArrayList<String>(), tag);
    }

    /**
     * Multipart POST: each "k=v" param is a text part, data a JPEG file part named fileField.
     */
    public void doPostUpload(final String url, List<String> params, final String fileField, final byte[] data, final String tag) {
        // The params are copied so that later changes by the caller cannot affect the list the
        // worker thread reads.
        final List<String> p = new ArrayList<String>(params);
        new Thread(new Runnable() {
            public void run() {
                // Runs on the new thread; it never throws because postMultipart turns every
                // failure into "".
                final String result = postMultipart(url, p, fileField, data);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A reply arriving after finish() or destruction is dropped, so
                        // didThreadPost then does not run at all.
                        if (!isFinishing() && !isDestroyed()) didThreadPost(result, tag);
                    }
                });
            }
        }).start();
    }

    /**
     * Posts on a worker thread and hands the body ("" on failure) to cb on the UI thread. The
     * base's own requests use this directly, so their replies never reach didThreadPost.
     */
    protected void basePost(final String url, List<String> params, final BasePostCallback cb) {
        // A null params list is sent as no fields. Otherwise the list is copied, as in
        // doPostUpload.
        final List<String> p = params == null ? new ArrayList<String>() : new ArrayList<String>(params);
        new Thread(new Runnable() {
            public void run() {
                final String result = CommonUtil.doPost(getApplicationContext(), url, p);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // As in doPostUpload, a callback whose screen is finishing or destroyed is
                        // never called.
                        if (!isFinishing() && !isDestroyed()) cb.done(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the whole multipart body in memory before connecting, so its exact length is known
     * when the request starts.
     */
    private String postMultipart(String url, List<String> params, String fileField, byte[] data) {
        try {
            // The boundary is the marker plus the current milliseconds; the same string opens
            // every part and, with "--" added, closes the body.
            String boundary = "----calladex" + System.currentTimeMillis();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String kv : params) {
                // The first '=' splits key and value. "a=b=c" sends field a with value "b=c", and
                // "note" with no '=' sends field note with an empty value.
                int eq = kv.indexOf('=');
                String key = eq < 0 ? kv : kv.substring(0, eq);
                String value = eq < 0 ? "" : kv.substring(eq + 1);
                // Each text part is the boundary line, a Content-Disposition header naming the
                // field, a blank line, the value and a CRLF, all UTF-8 encoded.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                        + value + "\r\n").getBytes("UTF-8"));
            }
            // The file part always has the file name upload.jpg and the type image/jpeg, whatever
            // bytes data holds.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            // A null data array throws here, and the catch below turns that into "".
            body.write(data);
            // The closing boundary carries the trailing "--" that ends a multipart body.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

            HttpURLConnection cn = CommonUtil.getNewHttpConnection(url);
            cn.setDoOutput(true);
            cn.setRequestMethod("POST");
            cn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Fixed-length streaming sends a Content-Length equal to the buffered size instead of
            // chunked encoding, so body.size() must not change after this point.
            cn.setFixedLengthStreamingMode(body.size());
            OutputStream os = cn.getOutputStream();
            body.writeTo(os);
            os.close();
            // Only 2xx codes are read. For example 404 / 100 is 4, so the caller gets "", the same
            // as for a network error.
            if (cn.getResponseCode() / 100 != 2) return "";
            return CommonUtil.readText(cn.getInputStream());
        } catch (Exception e) {
        }
        // Reached after any exception, so every failure looks the same to the caller.
        return "";
    }

    /**
     * Replies to the tags no screen handles: adding a property or products to the cart, and
     * booking a treatment. Returns false for every other tag.
     */
    private boolean baseReply(String result, String tag) {
        // These three tags are answered here and are never passed on to the screen.
        if (!tag.equals("ADD_PROP_TO_CART") && !tag.equals("TREATMENT_BOOK") && !tag.equals("ADD_PRODUCT_TO_CART")) {
            return false;
        }
        mJSONObject obj = new mJSONObject(result);
        // The status is compared case-insensitively here, while submitAddToCart, refreshCartQty
        // and the treatment poll compare it exactly.
        if (obj.getString("status").equalsIgnoreCase("success")) {
            if (tag.equals("TREATMENT_BOOK")) {
                // The screen is told which property was booked through the id last stored by
                // assignPropertyId.
                property_update_content("TREATMENT_BOOK", getCurrentPropertyId());
                popupMessage("已收到預約要求，我們將會電話聯絡閣下確認預約時間。");
            } else {
                // Both cart tags end in the same "added" dialog.
                showProductAddedMessage();
                // Re-reads the header state, which brings the cart quantity up to date.
                headerOnResume();
            }
        } else {
            // On failure the server's own text is shown when it has one.
            popupMessage(serverMessage(obj));
        }
        return true;
    }

    private String serverMessage(mJSONObject obj) {
        // "message" is preferred, then "reason"; when both are empty the generic network text is
        // shown.
        if (obj.getString("message").length() > 0) return obj.getString("message");
        if (obj.getString("reason").length() > 0) return obj.getString("reason");
        return defaultValues.kNetworkProblem;
    }

    // ---- header, tab bar and navigation ----
    private int cartQty = -1;
    /**
     * Set by activateCartButton. headerOnResume asks the server for the cart total only on screens
     * that turned the cart button on.
     */
    private boolean cartActivated = false;

    private SharedPreferences basePrefs() {
        // One private preference file named after the package; this class reads UserID,
        // loginSession, notify_count and user_profile from it.
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    private List<String> loginPairParams() {
        // Both values are empty strings for a guest; refreshCartQty checks UserID itself before
        // posting.
        List<String> params = new ArrayList<String>();
        params.add("user_id=" + basePrefs().getString("UserID", ""));
        params.add("session_id=" + basePrefs().getString("loginSession", ""));
        return params;
    }

    /**
     * Sets the visibility of a header or tab view that may not exist in this layout; returns the view or null.
     */
    private View showView(int id, boolean show) {
        // findViewById gives null when this screen's layout has no such view, so callers must
        // check the result.
        View v = findViewById(id);
        if (v != null) v.setVisibility(show ? View.VISIBLE : View.GONE);
        return v;
    }

    private void wireNav(int id) {
        View v = findViewById(id);
        // Every header and tab button shares navClick, which chooses its action by view id.
        if (v != null) v.setOnClickListener(navClick);
    }

    /**
     * extra, when given, is put as a boolean extra set to true. tab marks tab-bar navigation,
     * which reuses an existing instance of the screen.
     */
    private void openScreen(Class<?> target, String extra, boolean tab) {
        // A tab that leads to the screen already shown does nothing.
        if (tab && target == getClass()) return;
        Intent intent = new Intent(this, target);
        if (extra != null) intent.putExtra(extra, true);
        // With CLEAR_TOP and SINGLE_TOP, an instance already in the back stack is brought forward
        // and the screens above it close, instead of another copy being stacked.
        if (tab) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openCart() {
        Intent intent = new Intent(this, CartViewActivity.class);
        // CartViewActivity reads it with getIntExtra, so it must be an int.
        if (cartQty >= 0) intent.putExtra("qty", cartQty);
        startActivity(intent);
    }

    /**
     * Only views wired through wireNav reach this listener; ids not listed in the switch do
     * nothing.
     */
    private View.OnClickListener navClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button:
                    onBackPressed();
                    break;
                case R.id.status_bell:
                    // On the message list itself the bell does nothing, so no second copy of that
                    // screen is stacked.
                    if (!(BaseActivity.this instanceof MessageListActivity)) openScreen(MessageListActivity.class, null, false);
                    break;
                case R.id.status_cart:
                    openCart();
                    break;
                case R.id.status_wishlist:
                    // The boolean "wishlist" extra has ProductListActivity open in wish-list form.
                    openScreen(ProductListActivity.class, "wishlist", false);
                    break;
                case R.id.status_menu:
                    openScreen(ProductsActivity.class, null, false);
                    break;
                case R.id.status_more:
                    openScreen(OtherActivity.class, null, false);
                    break;
                case R.id.bottom_main_button:
                    // The home tab passes "not_first" so HomeActivity can tell a tab return from
                    // app entry.
                    openScreen(HomeActivity.class, "not_first", true);
                    break;
                case R.id.bottom_product_button:
                    openScreen(ShopViewActivity.class, null, true);
                    break;
                case R.id.bottom_promo_button:
                    openScreen(ExploreActivity.class, null, true);
                    break;
                case R.id.bottom_wallet_button:
                    openScreen(WalletActivity.class, null, true);
                    break;
            }
        }
    };

    /**
     * Runs once after setContentView. Header buttons keep their layout visibility; only the bell
     * is wired here, and its badge comes from the stored unread count.
     */
    public void baseSetup() {
        // Only the bell is wired here; the other header buttons are wired by setupHeader and the
        // activate methods.
        wireNav(R.id.status_bell);
        // The badge starts from the stored unread count and is read again on every resume by
        // headerOnResume.
        setTopbarBadge(basePrefs().getLong("notify_count", 0));
    }

    void headerOnResume() {
        // The badge is re-read on each resume, so a count saved by another screen shows up on
        // return.
        setTopbarBadge(basePrefs().getLong("notify_count", 0));
        // Each resume fetches the cart total again, so openCart has a recent quantity.
        if (cartActivated) refreshCartQty();
    }

    /**
     * showMore shows the "更多" button (OtherActivity), showPoints the member's points from the
     * cached user_profile, showBack the back button. Safe to call again, and before baseSetup.
     */
    public void setupHeader(String title, boolean showMore, boolean showPoints, boolean showBack) {
        // setHeaderTitle posts to the UI thread, so the title may appear after this method
        // returns.
        setHeaderTitle(title);
        showView(R.id.status_more, showMore);
        // The "more" button is wired even when hidden, so a later showView on it needs no extra
        // wiring.
        wireNav(R.id.status_more);
        showView(R.id.header_points, showPoints);
        if (showPoints) {
            // The points come from the cached user_profile JSON, not from the server, so they show
            // whatever was last stored.
            updateTopBonusPoints(new mJSONObject(basePrefs().getString("user_profile", "")).getInt("points"));
        }
        showBackButton(showBack);
        // The back button gets its click listener only when shown; hiding it later leaves the
        // listener in place.
        if (showBack) activateBackButton();
    }

    public void setupHeader(String title, boolean showMore, boolean showPoints) {
        setupHeader(title, showMore, showPoints, false);
    }

    public void setHeaderTitle(final String title) {
        // ProductListActivity calls this from a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = (TextView) findViewById(R.id.header_title);
                if (tv != null) tv.setText(title);
            }
        });
    }

    public void setHeaderSubTitle(final String subTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The subtitle view is hidden for null or empty text and shown otherwise; showView
                // returns null when the layout has no subtitle.
                TextView tv = (TextView) showView(R.id.header_subtitle, subTitle != null && subTitle.length() > 0);
                if (tv != null) tv.setText(subTitle);
            }
        });
    }

    public void showBackButton(boolean show) {
        // This only toggles visibility; activateBackButton adds the click handling.
        showView(R.id.back_button, show);
    }

    public void activateBackButton() {
        // The back button then calls onBackPressed.
        wireNav(R.id.back_button);
    }

    public void activateCartButton() {
        // Showing and wiring happen together, so the cart button always opens the cart once
        // activated.
        showView(R.id.status_cart, true);
        wireNav(R.id.status_cart);
        // The quantity for the "qty" extra is fetched in onResume.
        cartActivated = true;
    }

    /**
     * This toggles visibility only and does not change cartActivated, so the quantity is still
     * fetched on resume.
     */
    public void showCartButton(boolean show) {
        showView(R.id.status_cart, show);
    }

    public void activateWishListButton() {
        showView(R.id.status_wishlist, true);
        wireNav(R.id.status_wishlist);
    }

    public void activateMenuButton() {
        showView(R.id.status_menu, true);
        wireNav(R.id.status_menu);
    }

    /**
     * The tabs go through openScreen with the tab flag, which ignores a tap on the current
     * screen's own tab.
     */
    public void setupTabBar() {
        wireNav(R.id.bottom_main_button);
        wireNav(R.id.bottom_product_button);
        wireNav(R.id.bottom_promo_button);
        wireNav(R.id.bottom_wallet_button);
    }

    /**
     * Selects tabId and deselects the other tabs; 0 selects none.
     */
    public void highLightTabIcon(int tabId) {
        // These are the four tabs setupTabBar wires; an id outside them leaves all four
        // deselected, as 0 does.
        int[] tabs = new int[]{R.id.bottom_main_button, R.id.bottom_product_button, R.id.bottom_promo_button, R.id.bottom_wallet_button};
        for (int id : tabs) {
            View v = findViewById(id);
            if (v != null) v.setSelected(id == tabId);
        }
    }

    public void setTopbarBadge(long unread) {
        // The badge is hidden when unread is zero or less, but its text is still set, so showing
        // it later shows the right number.
        TextView badge = (TextView) showView(R.id.status_bell_badge, unread > 0);
        if (badge != null) badge.setText(Long.toString(unread));
    }

    public void updateTopBonusPoints(int points) {
        TextView tv = (TextView) findViewById(R.id.header_points);
        // For example 12345 points shows as "積分 12,345".
        if (tv != null) tv.setText("積分 " + intToNumeric(points));
    }

    /**
     * Reads the member's cart total for the "qty" extra of the cart screen. Not for guests.
     */
    public void refreshCartQty() {
        // Guests have no cart on the server, so nothing is posted and cartQty stays as it was.
        if (basePrefs().getString("UserID", "").length() == 0) return;
        basePost(defaultValues.kAPIPath(defaultValues.kGetCartTotalQty), loginPairParams(), new BasePostCallback() {
            @Override
            public void done(String result) {
                mJSONObject reply = new mJSONObject(result);
                // A failed or empty reply leaves the previous cartQty, which is -1 if no fetch has
                // succeeded yet.
                if (reply.getString("status").equals("success")) cartQty = reply.getInt("total_qty");
            }
        });
    }

    // ---- forms and pickers ----
    public void assignOnClick(View root, int[] ids, View.OnClickListener listener) {
        // Ids not found under root are skipped, so one id list can serve layouts that lack some
        // views.
        if (root == null) return;
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null) v.setOnClickListener(listener);
        }
    }

    public void setEditDoneHideKeyboard(int editTextId) {
        TextView field = (TextView) findViewById(editTextId);
        if (field == null) return;
        // Sets the keyboard's action key to Done for this field.
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or the Enter key hides the keyboard. The event is null for IME actions,
                // hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    CommonUtil.hideKeyboard(BaseActivity.this);
                }
                // Returning false leaves the event unconsumed, so the field's default action
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Code → label map, items ordered by code.
     */
    public void showPicker(View anchor, HashMap<String, String> options, String key, int titleViewId) {
        // TreeMap orders the codes as strings, so "10" sorts before "2".
        List<String> codes = new ArrayList<String>(new TreeMap<String, String>(options).keySet());
        List<String> labels = new ArrayList<String>();
        for (String code : codes) labels.add(options.get(code));
        // The labels serve both as menu text and as the text put in the title view after a pick.
        popupPicker(anchor, codes, labels, labels, key, titleViewId);
    }

    public void showPicker(View anchor, List<String> items, String key, int titleViewId) {
        // Each item is its own code, label and title.
        popupPicker(anchor, items, items, items, key, titleViewId);
    }

    /**
     * Rows of maps: the pick stores row[valueKey]; with titleShowsValue the title shows that value
     * (e.g. the area code "852") and the items show "label (value)".
     */
    public void showPicker(View anchor, List<HashMap<String, String>> rows, String valueKey, String labelKey, String key, int titleViewId, boolean titleShowsValue) {
        List<String> codes = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        for (HashMap<String, String> row : rows) {
            codes.add(row.get(valueKey));
            // For example a row with value "852" and label "Hong Kong" shows "Hong Kong (852)",
            // stores "852" and titles "852"; without titleShowsValue it shows and titles "Hong
            // Kong".
            labels.add(titleShowsValue ? row.get(labelKey) + " (" + row.get(valueKey) + ")" : row.get(labelKey));
            titles.add(titleShowsValue ? row.get(valueKey) : row.get(labelKey));
        }
        popupPicker(anchor, codes, labels, titles, key, titleViewId);
    }

    /**
     * The priority codes come first in their given order, then the others sorted by label.
     */
    public void showPickerSpecial(View anchor, final HashMap<String, String> options, List<String> priorityKeys, String key, int titleViewId) {
        List<String> codes = new ArrayList<String>();
        // Priority codes missing from options are skipped; a code listed twice in priorityKeys
        // appears twice.
        for (String code : priorityKeys) {
            if (options.containsKey(code)) codes.add(code);
        }
        List<String> others = new ArrayList<String>(options.keySet());
        // removeAll takes out every occurrence, so no priority code shows up again among the
        // sorted rest.
        others.removeAll(codes);
        Collections.sort(others, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // String.valueOf turns a null label into "null", so sorting never throws on a
                // missing label.
                return String.valueOf(options.get(a)).compareTo(String.valueOf(options.get(b)));
            }
        });
        codes.addAll(others);
        List<String> labels = new ArrayList<String>();
        for (String code : codes) labels.add(options.get(code));
        popupPicker(anchor, codes, labels, labels, key, titleViewId);
    }

    private void popupPicker(View anchor, final List<String> codes, List<String> labels, final List<String> titles, final String key, final int titleViewId) {
        // Each menu item's id and order are its index, so the click handler maps back to codes and
        // titles by that index.
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < labels.size(); i++) popup.getMenu().add(0, i, i, labels.get(i));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                // The code goes to the screen's setEditingData and the matching title goes to
                // titleViewId, if that view exists.
                setEditingData(key, codes.get(i));
                TextView title = (TextView) findViewById(titleViewId);
                if (title != null) title.setText(titles.get(i));
                return true;
            }
        });
        popup.show();
    }

    /**
     * direction -1: no date after today (birthdays); 1: no date before today (due date); 0: no limit.
     * The value is stored as "yyyy-MM-dd".
     */
    public void popupDatePickerDialog(Date initial, final String key, final int titleViewId, int direction) {
        Calendar cal = Calendar.getInstance();
        // A null initial date opens the picker on today.
        cal.setTime(initial == null ? new Date() : initial);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, so month 0, day 5 is stored with "-01-05"
                // after the year.
                String value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                setEditingData(key, value);
                TextView title = (TextView) findViewById(titleViewId);
                // The title shows the chosen date as "dd/MM/yyyy" through displayDateFromSQLDate.
                if (title != null) title.setText(displayDateFromSQLDate(value));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The upper limit is the current moment, so later days cannot be chosen.
        if (direction < 0) dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The lower limit is one second before now, so earlier days cannot be chosen.
        if (direction > 0) dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    // ---- photo capture: 17987 camera, 18000 gallery ----
    public void selectImage(String title, String message) {
        // Camera, album and cancel choices; the album is the neutral button, so it shows between
        // the other two.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("相機", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhotoFromCamera();
                    }
                })
                .setNeutralButton("相簿", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhotoFromLibrary();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling fires the OnCancelListener below, so the cancel button also
                        // reports a cancelled result to onActivityResult.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No choice answers the screen as a cancelled camera or album would.
                        onActivityResult(0, RESULT_CANCELED, null);
                    }
                })
                .show();
    }

    /**
     * Result code 17987 routes the reply to photoActivityResult's camera branch.
     */
    public void takePhotoFromCamera() {
        // No EXTRA_OUTPUT: the camera returns its "data" thumbnail, so no FileProvider is needed.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // startActivityForResult throws ActivityNotFoundException when no app handles the
            // intent.
            startActivityForResult(intent, 17987);
        } catch (Exception e) {
            // A failed launch is reported as a cancelled result, so the screen's onActivityResult
            // still hears back.
            onActivityResult(17987, RESULT_CANCELED, null);
        }
    }

    public void takePhotoFromLibrary() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            // Result code 18000 routes the reply to the gallery branch.
            startActivityForResult(intent, 18000);
        } catch (Exception e) {
            // As with the camera, a failed launch is reported as cancelled.
            onActivityResult(18000, RESULT_CANCELED, null);
        }
    }

    /**
     * Creates a unique JPEG file and keeps its URI string in mCurrentPhotoPath.
     */
    public File createLocalImageFile() throws IOException {
        // getExternalFilesDir gives null when shared storage is unavailable; the app's cache
        // directory is used then.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = getCacheDir();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds random characters between prefix and suffix, so two calls in the
        // same second still give different files.
        File image = File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
        mCurrentPhotoPath = Uri.fromFile(image).toString();
        return image;
    }

    /**
     * The base part of onActivityResult: decodes the photo (downscaled to at most 2048 px), sets
     * mediaOrientation from its EXIF data and hands it to returnImageBitmap.
     */
    void photoActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled result, returns at once with no hook call.
        if (resultCode != RESULT_OK || (requestCode != 17987 && requestCode != 18000)) return;
        Bitmap bmp = null;
        String name = "image.jpg";
        // Reset for every result, so a camera thumbnail or a failed EXIF read reports normal
        // orientation.
        mediaOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            Uri source = null;
            // The camera thumbnail comes as a Parcelable bitmap in the "data" extra; source stays
            // null, so no file decoding or EXIF reading follows.
            if (requestCode == 17987 && data != null && data.hasExtra("data")) {
                bmp = data.getExtras().getParcelable("data");
                name = "camera.jpg";
            } else if (requestCode == 18000 && data != null) {
                // A gallery reply with no URI leaves source null and bmp null, so no hook is
                // called.
                source = data.getData();
            }
            if (source != null) {
                if (source.getLastPathSegment() != null) name = source.getLastPathSegment();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the image dimensions into outWidth and outHeight and
                // allocates no pixels.
                opts.inJustDecodeBounds = true;
                InputStream is = getContentResolver().openInputStream(source);
                BitmapFactory.decodeStream(is, null, opts);
                is.close();
                // The sample doubles until the longer side divided by it is at most 2048. A
                // 4000x3000 image gives 2 (2000 px), a 5000 px side gives 4 (1250). If the bounds
                // pass failed, outWidth is -1 and the sample stays 1.
                int sample = 1;
                while (Math.max(opts.outWidth, opts.outHeight) / sample > 2048) sample *= 2;
                // New options clear inJustDecodeBounds, so this second pass decodes pixels.
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                is = getContentResolver().openInputStream(source);
                // inSampleSize n decodes about 1/n of each dimension.
                bmp = BitmapFactory.decodeStream(is, null, opts);
                is.close();
                try {
                    ExifInterface exif;
                    // From API 24 ExifInterface can read the content stream itself; older releases
                    // only get the URI's path, which works when that path is a real file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        is = getContentResolver().openInputStream(source);
                        exif = new ExifInterface(is);
                        is.close();
                    } else {
                        exif = new ExifInterface(source.getPath());
                    }
                    // The orientation tag is read with normal as the default when the tag is
                    // missing.
                    mediaOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Whatever failed above, the hook runs only when a bitmap was decoded.
        if (bmp != null) returnImageBitmap(name, bmp);
    }

    // ---- product tiles, countdown and cart ----
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each live countdown badge to its expiry time. Insertion order is kept, so badges update
     * in the order they were made.
     */
    private final Map<TextView, Date> countDownBadges = new LinkedHashMap<TextView, Date>();
    /**
     * True while a tick chain runs or is waiting to run after a pause; countDownTick clears it
     * once no badge is left.
     */
    private boolean tickerRunning = false;
    /**
     * True between onPause and onResume. The tick and the poll then stop rescheduling and
     * tickerResume restarts them.
     */
    private boolean tickerPaused = false;

    public LinearLayout createProductView(mJSONObject p, int width, boolean gridMode, int rightMargin) {
        // A plain tile shows its price and opens the product page when tapped.
        return createProductView(p, width, gridMode, rightMargin, false, true);
    }

    /**
     * A product tile: square photo with listing flag and countdown badge, name and price. hidePrice
     * is set for the parts of a GROUP product; a clickable tile opens ProductDetailActivity.
     * Grid tiles allow two lines of name, strip tiles one.
     */
    public LinearLayout createProductView(final mJSONObject p, int width, boolean gridMode, int rightMargin, boolean hidePrice, boolean clickable) {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        // width is in pixels and is also used for the photo's height, so the photo is square.
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        tileParams.setMargins(0, 0, rightMargin, 0);
        tile.setLayoutParams(tileParams);

        RelativeLayout photo = new RelativeLayout(this);
        photo.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        photo.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The photo URL holds the product id and the URL-encoded name; each tile starts its own
        // download thread.
        new Thread(new setImageInThread(image, defaultValues.kAPIPath("/products/mainphoto/" + p.getString("id") + "/" + Uri.encode(p.getString("name")) + ".jpg"))).start();
        if (p.getString("listing_flags").length() > 0) {
            ImageView flag = new ImageView(this);
            flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The flag image covers the whole photo area and is drawn above it because it is added
            // later.
            photo.addView(flag, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            new Thread(new setImageInThread(flag, defaultValues.kAPIPath("/prod_list_flags/" + p.getString("listing_flags")))).start();
        }
        // Same rule as the product page: a non-empty disc_expire_time wins over extra_count_down.
        String expire = p.getString("disc_expire_time");
        // extra_count_down is used only when it is a JSON object holding a "value".
        if (expire.length() == 0 && p.getType("extra_count_down") == mJSONObject.OBJECT) {
            expire = p.getObject("extra_count_down").getString("value");
        }
        if (expire.length() > 0) {
            // An unparsable date makes dateFromSqlDate return now, so secondsLeft is 0 or less and
            // no badge appears.
            long secondsLeft = (dateFromSqlDate(expire).getTime() - System.currentTimeMillis()) / 1000;
            // makeCountDownBadge only registers the badge; the screen must call
            // checkCountDownTimer to start the ticks.
            if (secondsLeft > 0) makeCountDownBadge(photo, secondsLeft, expire);
        }
        tile.addView(photo);

        TextView name = new TextView(this);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setTextColor(Color.BLACK);
        // Long names are cut with an ellipsis after two lines in grid mode and one line otherwise.
        name.setMaxLines(gridMode ? 2 : 1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, Math.round(4 * dp), 0, 0);
        name.setText(p.getString("name"));
        tile.addView(name);

        if (!hidePrice) {
            TextView price = new TextView(this);
            price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            price.setTextColor(Color.BLACK);
            String current = "HK$" + doubleToNumeric(p.getDouble("unit_price"));
            // For example org_price 1280 with unit_price 980 shows "HK$1,280 HK$980". The old
            // price (characters 0 to 8) is struck through and the new price (9 to 15) is red and
            // bold.
            if (p.getDouble("org_price") > 0 && p.getDouble("unit_price") != p.getDouble("org_price")) {
                String original = "HK$" + doubleToNumeric(p.getDouble("org_price"));
                SpannableString span = new SpannableString(original + " " + current);
                int start = original.length() + 1;
                span.setSpan(new StrikethroughSpan(), 0, original.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.discountRed)), start, start + current.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), start, start + current.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                price.setText(span);
            } else {
                price.setText(current);
            }
            tile.addView(price);
        }

        if (clickable) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BaseActivity.this, ProductDetailActivity.class);
                    // ProductDetailActivity reads it with getIntExtra.
                    intent.putExtra("product_id", p.getInt("id"));
                    startActivity(intent);
                }
            });
        }
        return tile;
    }

    /**
     * A 22dp badge at the top left of parent, showing the time left; checkCountDownTimer keeps it
     * up to date until expireSqlDateTime.
     */
    public void makeCountDownBadge(RelativeLayout parent, long secondsLeft, String expireSqlDateTime) {
        // dp converts the fixed 6 dp padding and 22 dp height into pixels for this screen.
        float dp = getResources().getDisplayMetrics().density;
        TextView badge = new TextView(this);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(ContextCompat.getColor(this, R.color.discountRed));
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setPadding(Math.round(6 * dp), 0, Math.round(6 * dp), 0);
        // The first text is set from secondsLeft; later updates compute the time from the stored
        // expiry date.
        badge.setText(countDownText(secondsLeft));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(22 * dp));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        parent.addView(badge, lp);
        // The expiry is parsed again from the string; an invalid string gives now, and the badge
        // is hidden on the first tick.
        countDownBadges.put(badge, dateFromSqlDate(expireSqlDateTime));
    }

    private String countDownText(long seconds) {
        // For example 90061 seconds gives "限時優惠 1天 01:01:01"; under one day the day part is left
        // out.
        long days = seconds / 86400;
        return "限時優惠 " + (days > 0 ? days + "天 " : "")
                + String.format(Locale.US, "%02d:%02d:%02d", (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Once a second: updates every badge, hides expired ones and forgets badges no longer on
     * screen (the screens clear and rebuild their content). Stops when none is left.
     */
    private final Runnable countDownTick = new Runnable() {
        @Override
        public void run() {
            // The explicit iterator lets entries be removed during the walk.
            Iterator<Map.Entry<TextView, Date>> it = countDownBadges.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<TextView, Date> entry = it.next();
                long left = (entry.getValue().getTime() - System.currentTimeMillis()) / 1000;
                // A badge whose root view is no longer this window's decor view has been detached
                // by a rebuild, so it is dropped without being updated.
                if (entry.getKey().getRootView() != getWindow().getDecorView()) {
                    it.remove();
                } else if (left <= 0) {
                    // An expired badge is hidden rather than removed, and is no longer tracked.
                    entry.getKey().setVisibility(View.GONE);
                    it.remove();
                } else {
                    entry.getKey().setText(countDownText(left));
                }
            }
            // With no badges left the chain ends; checkCountDownTimer can start it again later.
            tickerRunning = !countDownBadges.isEmpty();
            // While paused no next tick is posted, but tickerRunning stays true so tickerResume
            // knows to restart.
            if (tickerRunning && !tickerPaused) tickHandler.postDelayed(this, 1000);
        }
    };

    public void checkCountDownTimer() {
        // An existing chain is not started twice, and with no badges there is nothing to tick.
        if (tickerRunning || countDownBadges.isEmpty()) return;
        tickerRunning = true;
        // While paused only the flag is set; tickerResume posts the first tick.
        if (!tickerPaused) tickHandler.postDelayed(countDownTick, 1000);
    }

    void tickerPause() {
        tickerPaused = true;
        // Both handler tasks share tickHandler, so both are removed here.
        tickHandler.removeCallbacks(countDownTick);
        tickHandler.removeCallbacks(treatmentPoll);
    }

    void tickerResume() {
        tickerPaused = false;
        // The pending tick is removed before posting again so only one chain runs. The immediate
        // post brings the badges up to date right away.
        if (tickerRunning) {
            tickHandler.removeCallbacks(countDownTick);
            tickHandler.post(countDownTick);
        }
        // The poll restarts only while a treatment overlay is still on screen.
        if (treatmentCover != null) scheduleTreatmentPoll();
    }

    void tickerStop() {
        tickerRunning = false;
        // Forgetting the badges means a later checkCountDownTimer does nothing until new badges
        // are made.
        countDownBadges.clear();
        tickHandler.removeCallbacks(countDownTick);
        // The overlay is removed and its poll cancelled with the tickers.
        closeTreatmentQRCode();
    }

    /**
     * Reads the cached wish list: the raw get_member_wishlist reply ({"wishlist":[...]}) or the
     * bare array ProductDetailActivity writes. Anything else leaves wishList_array as it is.
     */
    public void loadCachedWishList() {
        // The cache file is per user id; a guest reads the file with an empty id suffix. The text
        // is trimmed so leading whitespace does not hide its first character.
        String cached = cacheTools.readFile(this, "wish_list_" + basePrefs().getString("UserID", "")).trim();
        if (cached.startsWith("[")) {
            wishList_array = new mJSONArray(cached);
        } else if (cached.startsWith("{")) {
            mJSONObject reply = new mJSONObject(cached);
            // An object reply without an array "wishlist" leaves wishList_array unchanged.
            if (reply.getType("wishlist") == mJSONObject.ARRAY) wishList_array = reply.getArray("wishlist");
        }
    }

    public void submitAddToCart(String productId, int qty) {
        // The product and quantity are added to the login pair, so guests post empty ids.
        List<String> params = loginPairParams();
        params.add("pid=" + productId);
        params.add("qty=" + qty);
        basePost(defaultValues.kAPIPath(defaultValues.kAddProductToCart), params, new BasePostCallback() {
            @Override
            public void done(String result) {
                // An empty body is the failure result of basePost, so no parsing is tried.
                if (result.length() == 0) {
                    popupMessage(defaultValues.kNetworkProblem);
                    return;
                }
                mJSONObject reply = new mJSONObject(result);
                if (reply.getString("status").equals("success")) {
                    showProductAddedMessage();
                    // The total is fetched again after a success, so the cart screen gets the new
                    // quantity.
                    refreshCartQty();
                } else {
                    String message = reply.getString("message").length() > 0 ? reply.getString("message") : reply.getString("reason");
                    // When the server gives neither message nor reason, a fixed cart failure text
                    // is shown.
                    popupMessage(message.length() > 0 ? message : "未能加入購物車");
                }
            }
        });
    }

    // ---- member properties ----
    private String currentPropertyId = "";
    /**
     * The overlay view while a treatment QR code is shown, otherwise null; the poll and
     * tickerResume use it to tell whether an overlay is open.
     */
    private View treatmentCover = null;
    /**
     * The id of the treatment whose overlay is open; poll replies for any other id are ignored.
     */
    private String treatmentId = "";

    private String propertyName(mJSONObject prop) {
        // A "title" key of any kind wins over the type rules; otherwise PRODUCT and TREATMENT read
        // their nested name, and every other type reads the gift's name.
        if (prop.getType("title") != mJSONObject.NOT_EXIST) return prop.getString("title");
        if (prop.getString("type").equals("PRODUCT")) return prop.getObject("product").getString("name");
        if (prop.getString("type").equals("TREATMENT")) return prop.getObject("product_data").getString("name");
        return prop.getObject("gift").getString("name");
    }

    private CharSequence htmlText(String html) {
        // From API 24 the flag form of Html.fromHtml is used, and the one-argument form before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    private String propertyImage(mJSONObject prop) {
        // The image path follows the same type choice as propertyName, ending with the gift image
        // for other types.
        if (prop.getString("type").equals("PRODUCT")) return "/products/mainphoto/" + prop.getObject("product").getString("id") + "/mobile.jpg";
        if (prop.getString("type").equals("TREATMENT")) return "/products/mainphoto/" + prop.getObject("product_data").getString("id") + "/mobile.jpg";
        return "/gifts/image/" + prop.getObject("gift").getString("id") + "/mobile.jpg";
    }

    public void makePropertiesView(int containerId, mJSONArray props, int mode) {
        // Cells get no click listener.
        makePropertiesView(containerId, props, mode, null);
    }

    /**
     * Redraws the container with one cell per property: mode 0 one row each (home page), mode 2
     * two columns (rewards page). Each cell carries its property's mJSONObject as its tag.
     */
    public void makePropertiesView(int containerId, mJSONArray props, int mode, View.OnClickListener onClick) {
        // A container missing from the layout makes this a no-op.
        ViewGroup container = (ViewGroup) findViewById(containerId);
        if (container == null) return;
        container.removeAllViews();
        // A null list still clears the container, leaving it empty.
        if (props == null) return;
        float dp = getResources().getDisplayMetrics().density;
        // Any mode of 2 or more gives two columns; modes 0 and 1 give one.
        int columns = (mode >= 2) ? 2 : 1;
        // A quarter of the screen width is used for the image height, and also its width in
        // one-column mode.
        int imageSize = getResources().getDisplayMetrics().widthPixels / 4;
        LinearLayout row = null;
        for (int i = 0; i < props.length(); i++) {
            mJSONObject prop = props.getObject(i);
            // A new row starts every columns cells: each cell in one-column mode, every second
            // cell in two-column mode.
            if (i % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(columns > 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            cell.setBackgroundResource(R.drawable.white_round10);
            cell.setPadding(Math.round(8 * dp), Math.round(8 * dp), Math.round(8 * dp), Math.round(8 * dp));
            // Width 0 with weight 1 gives every cell in a row an equal share.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cellParams.setMargins(Math.round(4 * dp), Math.round(4 * dp), Math.round(4 * dp), Math.round(4 * dp));

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // In two columns the image fills the cell width at a fixed height; in one column it is
            // an imageSize square beside the texts.
            cell.addView(image, new LinearLayout.LayoutParams(columns > 1 ? ViewGroup.LayoutParams.MATCH_PARENT : imageSize, imageSize));
            new Thread(new setImageInThread(image, defaultValues.kAPIPath(propertyImage(prop)))).start();

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(Math.round(8 * dp), Math.round(4 * dp), 0, 0);
            TextView name = new TextView(this);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            name.setTypeface(name.getTypeface(), Typeface.BOLD);
            name.setTextColor(Color.BLACK);
            // Names can hold HTML markup, which is rendered as styled text.
            name.setText(htmlText(propertyName(prop)));
            texts.addView(name);
            if (prop.getString("expire_date").length() > 0) {
                TextView date = new TextView(this);
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                date.setTextColor(Color.DKGRAY);
                date.setText("有效期至" + prop.getString("expire_date"));
                texts.addView(date);
            }
            cell.addView(texts);

            // Click handlers get the property back with getTag on the cell.
            cell.setTag(prop);
            if (onClick != null) cell.setOnClickListener(onClick);
            row.addView(cell, cellParams);
        }
        // An odd last cell keeps its column width.
        if (row != null && row.getChildCount() < columns) {
            // The filler's weight is the number of missing cells. Five properties in two columns
            // leave one cell in the last row, so a filler of weight 1 keeps it at half width.
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 0, columns - row.getChildCount()));
        }
    }

    public void assignPropertyId(String id) {
        // This id is the one baseReply passes back after a treatment booking.
        currentPropertyId = id;
    }

    public String getCurrentPropertyId() {
        return currentPropertyId;
    }

    /**
     * Full-screen overlay with the member's QR code for a booked treatment. While it is shown the
     * server is asked every 3 seconds whether the treatment has been used; when it has, the overlay
     * closes and property_update_content("TREATMENT_USED", id) updates the list.
     */
    public void showTreatmentQRCode(mJSONObject treatment) {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        if (root == null) return;
        // Any previous overlay and its poll are removed first, so only one is shown at a time.
        closeTreatmentQRCode();
        treatmentId = treatment.getString("id");
        float dp = getResources().getDisplayMetrics().density;

        RelativeLayout cover = new RelativeLayout(this);
        cover.setBackgroundColor(ContextCompat.getColor(this, R.color.lightPinkTrans));
        // A clickable cover takes all touches, so the screen below cannot be used while the code
        // is shown.
        cover.setClickable(true);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackgroundResource(R.drawable.white_round10);
        card.setPadding(Math.round(8 * dp), 0, Math.round(8 * dp), Math.round(16 * dp));
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(Math.round(20 * dp), 0, Math.round(20 * dp), 0);
        cardParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        TextView close = new TextView(this);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        close.setTypeface(close.getTypeface(), Typeface.BOLD);
        close.setText("✕");
        close.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTreatmentQRCode();
            }
        });
        card.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView name = new TextView(this);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setTextColor(Color.BLACK);
        name.setText(htmlText(propertyName(treatment)));
        card.addView(name);

        // The QR image is half the screen width on each side.
        int qrSize = getResources().getDisplayMetrics().widthPixels / 2;
        ImageView qr = new ImageView(this);
        // setImageInThread finds the view again with findViewById on the UI thread, so it needs a
        // generated id.
        qr.setId(View.generateViewId());
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(qr, new LinearLayout.LayoutParams(qrSize, qrSize));

        TextView hint = new TextView(this);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setTextColor(Color.DKGRAY);
        hint.setText("請向職員出示此二維碼以使用療程");
        card.addView(hint);

        cover.addView(card, cardParams);
        // The overlay is added last to the content view, so it is drawn above the screen's layout.
        root.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        treatmentCover = cover;

        // The same member QR code the home screen shows, with the treatment's id added.
        List<String> params = loginPairParams();
        params.add("prop_id=" + treatmentId);
        // The shop setting picks which of the two QR code endpoints is asked.
        String qrPath = (new webValues(this)).getShopSetting().bUsingCRM ? defaultValues.kNewUserQRCode : defaultValues.kUserQRCode;
        // The code is fetched by POST with the login pair and prop_id; large keeps it at full
        // decoded size.
        new Thread(new setImageInThread(qr.getId(), qrPath, params, true)).start();
        // When paused, tickerResume starts the poll because treatmentCover is now set.
        if (!tickerPaused) scheduleTreatmentPoll();
    }

    private void closeTreatmentQRCode() {
        // The poll is cancelled before the view goes, so no pending check runs against a closed
        // overlay.
        tickHandler.removeCallbacks(treatmentPoll);
        if (treatmentCover != null && treatmentCover.getParent() != null) {
            ((ViewGroup) treatmentCover.getParent()).removeView(treatmentCover);
        }
        // Set to null even when the view had no parent, so later checks treat the overlay as
        // closed.
        treatmentCover = null;
    }

    private void scheduleTreatmentPoll() {
        // Removing first keeps at most one poll waiting.
        tickHandler.removeCallbacks(treatmentPoll);
        tickHandler.postDelayed(treatmentPoll, 3000);
    }

    private final Runnable treatmentPoll = new Runnable() {
        @Override
        public void run() {
            // The overlay may have been closed while this run waited.
            if (treatmentCover == null) return;
            // The id is captured now, so the reply can be matched against the treatment still on
            // screen.
            final String id = treatmentId;
            List<String> params = loginPairParams();
            params.add("prop_id=" + id);
            basePost(defaultValues.kAPIPath(defaultValues.kCheckTreatmentUsed), params, new BasePostCallback() {
                @Override
                public void done(String result) {
                    // A reply is ignored if the overlay has closed or another treatment has been
                    // shown since the request.
                    if (treatmentCover == null || !id.equals(treatmentId)) return;
                    mJSONObject reply = new mJSONObject(result);
                    // Any nonzero "used" value counts as used.
                    if (reply.getString("status").equals("success") && reply.getInt("used") != 0) {
                        closeTreatmentQRCode();
                        popupMessage("療程已使用，謝謝！");
                        property_update_content("TREATMENT_USED", id);
                    } else if (!tickerPaused) {
                        scheduleTreatmentPoll();
                    }
                }
            });
        }
    };

    // ---- busy cover and launching ----

    /**
     * A full-screen cover with a spinner that takes every touch. Showing it twice is the same as
     * once; callable from any thread, the last call wins.
     */
    public void showBusyCover() {
        coverWanted = true;
        // The shared runnable applies the current coverWanted value when it runs, not the value at
        // posting time.
        runOnUiThread(applyBusyCover);
    }

    public void hideBusyCover() {
        coverWanted = false;
        // Hiding when no cover exists does nothing.
        runOnUiThread(applyBusyCover);
    }

    private Runnable applyBusyCover = new Runnable() {
        public void run() {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            // A cover that is not wanted, or a screen with no content view, ends with the cover
            // detached.
            if (!coverWanted || content == null) {
                if (busyCover != null && busyCover.getParent() != null) {
                    ((ViewGroup) busyCover.getParent()).removeView(busyCover);
                }
                return;
            }
            if (busyCover == null) {
                FrameLayout cover = new FrameLayout(BaseActivity.this);
                cover.setBackgroundColor(0x66000000);
                // A clickable cover takes every touch, so nothing underneath reacts while busy.
                cover.setClickable(true);
                cover.addView(new ProgressBar(BaseActivity.this), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                busyCover = cover;
            }
            // The cover is attached only when it has no parent, so repeated shows never add it
            // twice.
            if (busyCover.getParent() == null) {
                content.addView(busyCover, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Raises the cover above views added after it was attached.
            busyCover.bringToFront();
        }
    };

    public void startActivityWithBusyView(Intent i) {
        showBusyCover();
        // The flag is set before launching, so this screen's next onResume takes the cover down.
        hideCoverOnResume = true;
        startActivity(i);
    }

    /**
     * The started screen becomes the root of a new task and this one closes.
     */
    public void launchAtTop(Intent i) {
        // NEW_TASK with CLEAR_TASK empties the task before the new screen starts, so Back cannot
        // return to this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Called once at app entry. BaseActivity keeps no state beyond a screen, so there is nothing
     * to reset; the login and the cache stay.
     */
    public void NewSession() {
    }

    // ---- messages and dialogs ----

    private void showBaseDialog(final AlertDialog.Builder b) {
        // The dialog is built and shown on the UI thread, so this can be called from worker
        // threads.
        runOnUiThread(new Runnable() {
            public void run() {
                // No dialog is shown on a closing screen, where it would outlive its window.
                if (isFinishing() || isDestroyed()) return;
                final AlertDialog d = b.create();
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Each dismissal removes its own entry, so baseDialogs holds only open
                        // dialogs.
                        baseDialogs.remove(d);
                    }
                });
                baseDialogs.add(d);
                d.show();
            }
        });
    }

    public void popupMessage(String msg) {
        // A null listener means the OK button only closes the dialog.
        showBaseDialog(new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("確定", null));
    }

    public void showSystemMessage(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The toast is made on the UI thread, so this can also be called from workers.
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * mode 0: Cancel and OK; mode 1: OK only. The answer goes to dialogResponse(dialogId, 0 or 1).
     */
    public void setupDialog(String msg, final int dialogId, int mode) {
        // Not cancelable, so back and outside touches cannot close it; only the buttons end it.
        AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogResponse(dialogId, 1);
                    }
                });
        // Any mode other than 0 shows OK only.
        if (mode == 0) {
            b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialogResponse(dialogId, 0);
                }
            });
        }
        showBaseDialog(b);
    }

    /**
     * A literal "\n" in msg becomes a line break; the negative button only closes the dialog.
     */
    public void setupDialog(String msg, String negText, String posText, DialogInterface.OnClickListener onPositive) {
        // Only the two-character sequence backslash-n is replaced; real line breaks pass through
        // unchanged.
        showBaseDialog(new AlertDialog.Builder(this).setMessage(msg.replace("\\n", "\n"))
                .setNegativeButton(negText, null).setPositiveButton(posText, onPositive));
    }

    /**
     * Texts come negative first, listeners positive first; empty texts fall back to 取消/確定.
     */
    public void setupDialogAddView(String title, String msg, View content, String negText, String posText,
                                   DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        // Empty button texts fall back to the default labels; the negative listener may be null,
        // and the button then only closes the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title).setView(content)
                .setPositiveButton(posText.length() > 0 ? posText : "確定", onPositive)
                .setNegativeButton(negText.length() > 0 ? negText : "取消", onNegative);
        // The message is set only when not empty, so a dialog with a custom view has no blank
        // message area.
        if (msg.length() > 0) b.setMessage(msg);
        showBaseDialog(b);
    }

    public void showProductAddedMessage() {
        // "Continue shopping" only closes the dialog; the positive button opens the cart with no
        // "qty" extra.
        showBaseDialog(new AlertDialog.Builder(this).setMessage("已加入購物車")
                .setNegativeButton("繼續購物", null)
                .setPositiveButton("前往購物車", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(BaseActivity.this, CartViewActivity.class));
                    }
                }));
    }

    // ---- images ----

    /**
     * Downloads an image into the cache under cacheTools.getCachedFileName(url), then shows it.
     * A relative url is taken from the server. When the download fails the cached copy, if any, is
     * shown. Unless large, the picture is decoded no wider than the view or screen.
     */
    public class setImageInThread implements Runnable {
        /**
         * Set by the view constructors. It is null for the id constructor, which looks the view up
         * by imageViewId when the picture is ready.
         */
        private ImageView imageView = null;
        private int imageViewId = 0;
        /**
         * May be relative; run() makes it absolute before use.
         */
        private String url;
        /**
         * Null means GET; when set, the image is fetched by POST with these fields.
         */
        private List<String> postParams = null;
        /**
         * When true the picture is decoded at full size, with no downsampling.
         */
        private boolean large = false;

        public setImageInThread(ImageView iv, String url) {
            this.imageView = iv;
            this.url = url;
        }

        /**
         * Same as the two-argument form, with a choice of full-size decoding.
         */
        public setImageInThread(boolean large, ImageView iv, String url) {
            this(iv, url);
            this.large = large;
        }

        public setImageInThread(int imageViewId, String path, List<String> postParams, boolean large) {
            this.imageViewId = imageViewId;
            this.url = path;
            // The params are copied, so caller changes after construction are not sent.
            this.postParams = new ArrayList<String>(postParams);
            this.large = large;
        }

        public void run() {
            try {
                String absUrl = absoluteURL(url);
                // The cache file name comes from the absolute URL, so relative and absolute forms
                // of one image share an entry.
                String cacheName = cacheTools.getCachedFileName(absUrl);
                // POST or GET is chosen by whether params were given.
                InputStream is = postParams != null
                        ? CommonUtil.doPostInputStream(BaseActivity.this, absUrl, postParams)
                        : CommonUtil.doGetInputStream(BaseActivity.this, absUrl);
                // A null stream skips the write, leaving any earlier cached copy to be shown.
                if (is != null) {
                    cacheTools.writeFromStream(BaseActivity.this, is, cacheName);
                    is.close();
                }
                // With large the limit is 0, which means no downsampling. Otherwise the view's
                // width, or the screen width when it has none yet, caps the sampling.
                final Bitmap bmp = decodeCached(cacheName, large ? 0 : fitWidth(imageView));
                // With neither a download nor a cached copy nothing is shown, and the view keeps
                // its current picture.
                if (bmp == null) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The view is found by id only now, on the UI thread; a view gone from the
                        // layout is skipped.
                        ImageView iv = imageView != null ? imageView : (ImageView) findViewById(imageViewId);
                        if (iv != null) iv.setImageBitmap(bmp);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public void setImageFromURL(ImageView iv, String url) {
        // Pictures are fitted to the view width by default.
        setImageFromURL(iv, url, false);
    }

    /**
     * Shows the cached copy of url at once, or downloads it when there is none.
     */
    public void setImageFromURL(ImageView iv, String url, boolean large) {
        // A null view makes the call a no-op.
        if (iv == null) return;
        // The cached file is decoded on the caller's thread; a hit starts no download, so a cached
        // image is not refreshed here.
        Bitmap bmp = decodeCached(cacheTools.getCachedFileName(absoluteURL(url)), large ? 0 : fitWidth(iv));
        if (bmp != null) {
            iv.setImageBitmap(bmp);
        } else {
            // On a miss the download thread writes the cache and shows the image when done.
            new Thread(new setImageInThread(large, iv, url)).start();
        }
    }

    /**
     * Id 0 (no such drawable) is ignored. The picture is decoded no larger than the screen.
     */
    public void imageViewSetResource(ImageView iv, int resId) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A screen-sized cap keeps large drawables from decoding at full resolution.
        setResourceImage(iv, resId, dm.widthPixels, dm.heightPixels, false);
    }

    /**
     * Scaled to width, keeping the aspect ratio.
     */
    public void imageViewSetResource(ImageView iv, int resId, int width) {
        // A height of 0 means no height cap.
        setResourceImage(iv, resId, width, 0, true);
    }

    /**
     * Scaled to fit width x height, keeping the aspect ratio.
     */
    public void imageViewSetResource(ImageView iv, int resId, int width, int height) {
        setResourceImage(iv, resId, width, height, true);
    }

    /**
     * Width 0 (a view not laid out yet) means the screen width.
     */
    public void viewSetBackgroundResource(View v, int resId, int width) {
        // A null view or a resource id of 0 is ignored.
        if (v == null || resId == 0) return;
        // The scaled width keeps the aspect ratio; a drawable that is not a bitmap falls back to
        // setBackgroundResource below.
        Bitmap bmp = decodeResource(resId, width > 0 ? width : getResources().getDisplayMetrics().widthPixels, 0, true);
        if (bmp != null) {
            v.setBackground(new BitmapDrawable(getResources(), bmp));
        } else {
            v.setBackgroundResource(resId);
        }
    }

    public void emptySubView(LinearLayout v) {
        if (v != null) v.removeAllViews();
    }

    private String absoluteURL(String url) {
        // Any URL starting with "http" (https too) is kept as is; everything else is joined to the
        // API path.
        return url.startsWith("http") ? url : defaultValues.kAPIPath(url);
    }

    private int fitWidth(View v) {
        // A view not yet laid out has width 0, so the screen width is used then.
        if (v != null && v.getWidth() > 0) return v.getWidth();
        return getResources().getDisplayMetrics().widthPixels;
    }

    // Largest power of two that keeps the picture at least maxW x maxH (0 = no limit).
    private static int sampleSize(int w, int h, int maxW, int maxH) {
        // The sample starts at 1, and with no width limit it stays 1.
        int s = 1;
        if (maxW <= 0) return s;
        // The next power of two is taken only while the halved size still meets both limits. For
        // example w=1000 and maxW=300 gives 2, since 500 ≥ 300 but 250 < 300, so the decoded width
        // is 500.
        while (w / (s * 2) >= maxW && (maxH <= 0 || h / (s * 2) >= maxH)) {
            s *= 2;
        }
        return s;
    }

    private Bitmap decodeCached(String cacheName, int maxW) {
        File f = cacheTools.fileFromURL(this, cacheName);
        // No cached file means no bitmap, and callers then download or leave the view alone.
        if (!f.exists()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // Bounds of 0 or less mean the file is not a decodable image.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // Height is not limited; only width sets the sample.
        o.inSampleSize = sampleSize(o.outWidth, o.outHeight, maxW, 0);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }

    // Null for drawables that are not bitmaps.
    private Bitmap decodeResource(int resId, int maxW, int maxH, boolean scale) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, o);
        // Non-bitmap drawables such as XML or vector resources report no size, and null is
        // returned for them.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        o.inSampleSize = sampleSize(o.outWidth, o.outHeight, maxW, maxH);
        o.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, o);
        // Without scale, or with no width limit, the sampled bitmap is returned as decoded.
        if (bmp == null || !scale || maxW <= 0) return bmp;
        int w = maxW;
        // The height follows the width. A 400x300 bitmap with maxW 200 becomes 200x150; with maxH
        // 100 it becomes 133x100.
        int h = bmp.getHeight() * maxW / bmp.getWidth();
        if (maxH > 0 && h > maxH) {
            h = maxH;
            w = bmp.getWidth() * maxH / bmp.getHeight();
        }
        // Each side is at least 1 pixel, since createScaledBitmap rejects 0.
        return Bitmap.createScaledBitmap(bmp, Math.max(w, 1), Math.max(h, 1), true);
    }

    private void setResourceImage(ImageView iv, int resId, int maxW, int maxH, boolean scale) {
        // A null view or resource id 0 is ignored.
        if (iv == null || resId == 0) return;
        Bitmap bmp = decodeResource(resId, maxW, maxH, scale);
        if (bmp != null) {
            iv.setImageBitmap(bmp);
        } else {
            // Drawables BitmapFactory cannot decode are set the normal way.
            iv.setImageResource(resId);
        }
    }

    // ---- formatting and validation ----

    /**
     * Grouped, with no decimals for whole numbers: 1280.0 gives "1,280", 12.5 gives "12.5".
     */
    public String doubleToNumeric(double v) {
        // DecimalFormat rounds to two decimals, so 12.345 gives "12.35" under the default
        // rounding.
        return new DecimalFormat("#,##0.##").format(v);
    }

    public String intToNumeric(int v) {
        // Whole numbers get grouping separators: 1280 gives "1,280".
        return new DecimalFormat("#,##0").format(v);
    }

    // "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when neither fits.
    private Date parseSqlDate(String s) {
        // A null value parses to null.
        if (s == null) return null;
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        // The longer format is tried first. parse ignores trailing text, so a value with a time
        // but no seconds fails the first format and is read by the second as midnight.
        for (String f : formats) {
            try {
                // The format is lenient, so out-of-range fields roll over: month 13 becomes
                // January of the next year.
                return new SimpleDateFormat(f, Locale.US).parse(s.trim());
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Never null: empty or invalid text gives the current time.
     */
    public Date dateFromSqlDate(String s) {
        Date d = parseSqlDate(s);
        // Falling back to now means an invalid expiry counts as already expired.
        return d != null ? d : new Date();
    }

    /**
     * "dd/MM/yyyy", or "" for empty or invalid text.
     */
    public String displayDateFromSQLDate(String s) {
        Date d = parseSqlDate(s);
        // The result is day/month/year with zero padding.
        return d != null ? new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(d) : "";
    }

    public String chineseDateFromSQLDate(String s) {
        Date d = parseSqlDate(s);
        // No zero padding, so single-digit months and days stay one digit.
        return d != null ? new SimpleDateFormat("yyyy年M月d日", Locale.US).format(d) : "";
    }

    public String lastDayOfCurrentYear() {
        // Built from the calendar year as "31/12/" followed by the four-digit year.
        return "31/12/" + Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Compares the leading dotted numbers, so "1.1.30 (2023011302)" reads as 1.1.30; missing parts
     * count as 0. Negative when a is older than b.
     */
    public int versionCompare(String a, String b) {
        String[] pa = versionParts(a);
        String[] pb = versionParts(b);
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? versionNumber(pa[i]) : 0;
            int y = i < pb.length ? versionNumber(pb[i]) : 0;
            // For example "1.1.30 (build)" against "1.2" differs at the second part (1 < 2) and
            // returns -1.
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private String[] versionParts(String v) {
        // The pattern can match nothing, so find always succeeds and group gives the leading
        // digits and dots, possibly "".
        Matcher m = Pattern.compile("^[0-9.]*").matcher(v == null ? "" : v.trim());
        m.find();
        // An empty string splits to one empty part, which versionNumber reads as 0.
        return m.group().split("\\.");
    }

    private int versionNumber(String part) {
        try {
            // Parts that are not numbers, such as empty pieces from ".." or overflowing values,
            // count as 0.
            return Integer.parseInt(part);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * At least 6 characters, with at least one letter and one digit.
     */
    public boolean validPassword(String p) {
        // matches needs the whole string, hence the ".*" on both sides of each class; only ASCII
        // letters and digits count.
        return p.length() >= 6 && p.matches(".*[A-Za-z].*") && p.matches(".*[0-9].*");
    }

    public boolean isEmailValid(String s) {
        // A null value is invalid rather than an exception.
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public boolean isAllDigits(String s) {
        // The "+" requires at least one digit, so "" is false; only ASCII 0 to 9 count.
        return s != null && s.matches("[0-9]+");
    }

    public String uriencode(String s) {
        // Uri.encode leaves only unreserved characters as they are and percent-encodes the rest as
        // UTF-8, spaces included.
        return Uri.encode(s);
    }
}
