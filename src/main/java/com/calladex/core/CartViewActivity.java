/*
 * Shows the shopping cart in a WebView by POSTing the stored member ID and login session to the
 * cart API, and keeps the native header, toolbar and back button in step with the pages it loads.
 * A WebViewClient routes links through handleUri and clears history on cart and order-end pages. A
 * WebChromeClient handles alerts, image file choosers, popup windows and page titles. Popup
 * windows are stacked as extra WebViews in web_container above cartView. Back removes those popups
 * and asks the server, through doPost and didThreadPost, for a redirect page back to the cart.
 * Page scripts reach the activity through the tcbJS interface to update the item count or show a
 * discount popup.
 */
package com.calladex.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseActivity, whose tab bar, header, busy cover, posting and image-chooser helpers it
 * calls throughout.
 */
public class CartViewActivity extends BaseActivity {

    private SharedPreferences sh;
    private WebView cartView;
    /**
     * Id of the most recently shown popup cover, set in showPopupContent and used by its close
     * handlers to find and remove it.
     */
    private int popupCoverId = 0;
    /**
     * Set once a server redirect page has been loaded, so the next onPageFinished clears history;
     * every onPageFinished resets it to false.
     */
    private boolean bClearHistory = false;
    /**
     * Callback of the page's pending file chooser; held until onActivityResult or a newer chooser
     * answers it, then set back to null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartview);
        baseSetup();
        setupTabBar();
        highLightTabIcon(R.id.bottom_product_button); //Call after setupTabBar();
        showBackButton(true);
        activateBackButton();
        activateWishListButton();
        loadCachedWishList();
        showCartButton(false);
        // The toolbar stays hidden until an order-completion or payment-finish title arrives in
        // onReceivedTitle.
        findViewById(R.id.toolbar).setVisibility(View.GONE);

        // set header title
        if (getIntent().hasExtra("qty")) {
            // With a qty extra of 3, the title is the cart label followed by the count 3 in
            // full-width brackets.
            setHeaderTitle("購物車（" + getIntent().getIntExtra("qty", 0) + "件）");
        } else {
            setHeaderTitle("購物車");
        }

        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        cartView = (WebView) findViewById(R.id.cart_container);
        cartView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The busy cover shown at each page start is hidden again when the page's title
                // arrives in onReceivedTitle, not when the page finishes.
                showBusyCover();
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning true stops the WebView loading the URL itself; handleUri returns false
                // only for http or https links outside the shop path, so only those load here.
                return handleUri(url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Cart, order-complete and payment-finish pages become the start of history, so
                // Back from them cannot step into earlier checkout pages.
                if (url.startsWith(defaultValues.kAPIPath("/cart/")) || url.startsWith(defaultValues.kAPIPath("/complete_order/")) || url.startsWith(defaultValues.kAPIPath("/payme/queue_fin/"))) {
                    view.clearHistory();
                } else if (bClearHistory) {
                    view.clearHistory();
                }
                bClearHistory = false;
                super.onPageFinished(view, url);
            }
            // Request-based overload from API 24 on; it sends the same URL string to handleUri as
            // the older overload does.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl().toString());
            }
        });
        setWebViewChromeClient(cartView);
        cartView.setBackgroundColor(Color.WHITE);
        // Clearing before the first load makes the cart POST the first history entry.
        cartView.clearHistory();
        setDefaultWebViewSetting(cartView);
        // Each @JavascriptInterface method of WebJSInterface becomes callable from page script as
        // tcbJS followed by the method name.
        cartView.addJavascriptInterface(new WebJSInterface(this, thisActivity), "tcbJS");
        showBusyCover();
        // Both values fall back to empty strings when not stored, so the POST is still sent
        // without a login.
        String postData = "member_id=" + sh.getString("UserID", "") +
                "&session_id=" + sh.getString("loginSession", "");
        cartView.postUrl(defaultValues.kAPIPath("/api/cart"), postData.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // An OK result with a chooser waiting answers it with the photo; any other result answers
        // a waiting chooser with null below.
        if (resultCode == Activity.RESULT_OK && mFilePathCallback != null) {
            // Stays null when no photo can be found, and the null is passed to the callback, which
            // the page takes as a cancelled choice.
            Uri[] results = null;
            // 17987: camera capture, 18000: photo picker
            if (requestCode == 17987) {
                // A camera result carrying a "data" bitmap is written to a new JPEG at quality 90;
                // otherwise the photo is taken from mCurrentPhotoPath, if one was made.
                if (intent != null && intent.hasExtra("data")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Bitmap bmp = (Bitmap) extras.getParcelable("data");
                        if (bmp != null) {
                            File file = null;
                            try {
                                // If no file can be made or the write throws, results stays null.
                                file = createLocalImageFile();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            if (file != null) {
                                try {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                    fos.close();
                                    results = new Uri[]{Uri.fromFile(file)};
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else if (mCurrentPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCurrentPhotoPath)};
                }
            } else if (requestCode == 18000 && intent != null) {
                // For the picker, the chosen item's URI string is passed on as the single result.
                results = new Uri[]{Uri.parse(intent.getDataString())};
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            // After the chooser has its answer, the superclass gets RESULT_CANCELED instead of the
            // real code, and the early return keeps the null answer below from being sent a second
            // time.
            super.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            return;
        }
        // A cancelled or other result still answers a pending chooser with null so the page's file
        // input is released.
        if (mFilePathCallback != null)
            mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = null;
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Shared by cartView and every popup window made in onCreateWindow, so all of them run script,
     * keep DOM storage and zoom alike.
     */
    private void setDefaultWebViewSetting(WebView wv) {
        WebSettings settings = wv.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // Together with the next line, lets script calls such as window.open reach onCreateWindow.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);
        // Every view set up here sends this same fixed user agent string.
        settings.setUserAgentString(
                "Mozilla/5.0 (iPhone; CPU iPhone OS 13_6 like Mac OS X) " +
                        "AppleWebKit/605.1.15 (KHTML, like Gecko) " +
                        "CriOS/84.0.4147.122 Mobile/15E148 Safari/604.3" +
                        "SampleShop_MA.SampleShop_android");
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setScrollbarFadingEnabled(false);
    }

    private void setWebViewChromeClient(WebView wv) {
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The dialog is cancelable and has no buttons, so it is closed by tapping outside
                // it or by Back.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setCancelable(true)
                        .show();
                // Confirming at once lets the page's script carry on without waiting for the
                // dialog to close.
                result.confirm();
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier chooser still waiting is answered with null before it is replaced, so
                // no callback is left unanswered.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                // Returning true tells the WebView the app shows its own chooser; the answer comes
                // back through onActivityResult.
                selectImage(getResources().getString(R.string.app_name), "上傳入數紙");
                return true;
            }
            @Override
            public void onCloseWindow(WebView wv) {
                // Closing the cart view itself ends the activity; a popup window is just removed
                // from its parent.
                if (wv.equals(cartView)) {
                    finish();
                } else {
                    if (wv.getParent() != null) {
                        ((ViewGroup) wv.getParent()).removeView(wv);
                    }
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Windows opened without a user gesture get no WebView and resultMsg is not sent,
                // so the page gets no new window.
                if (isUserGesture) {
                    WebView newWebView = new WebView(thisActivity);
                    // Links in a popup window do not go through handleUri, since this client only
                    // calls super.
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                        }
                    });
                    setDefaultWebViewSetting(newWebView);
                    // The same chrome client lets popups open further popups and show alerts and
                    // choosers like the cart view.
                    setWebViewChromeClient(newWebView);

                    // add the new webview overlaying the entire screen
                    RelativeLayout.LayoutParams coverViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    coverViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.web_container);
                    // Stacked above cartView in web_container; onBackPressed removes every child
                    // after the first.
                    parentLayout.addView(newWebView, coverViewParams);

                    // set this window into resultMsg
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    // Handing the new view through the transport and sending the message lets the
                    // WebView load the popup's content into it.
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                }

                return true;
            }
            @Override
            public void onReceivedTitle(WebView wv, String title) {
                // Strips the site's title suffix; a title without it is kept whole.
                String cleanTitle = title.replace("- Sample Shop - Your Well-Being Expert", "");
                // Titles of internal pages such as about:blank are not shown.
                if (!cleanTitle.startsWith("about:")){
                    setHeaderTitle(cleanTitle);
                }
                hideBusyCover();
                String url = wv.getUrl();
                // wv may be a popup window, but cartView's history is what is cleared, and the
                // toolbar hidden in onCreate is shown again.
                if (url != null && (url.startsWith(defaultValues.kAPIPath("/complete_order/")) || url.startsWith(defaultValues.kAPIPath("/payme/queue_fin/")))) {
                    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                    cartView.clearHistory();
                }
                super.onReceivedTitle(wv, title);
            }
        });
    }

    private boolean handleUri(String url) {
        if (url.startsWith("https://api.whatsapp.com/")) {
            String newURI = "whatsapp://" + url.substring(25);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newURI)));
            } catch (ActivityNotFoundException e) {
            }
            return true;
        } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
            // Any scheme other than http or https, such as tel: or mailto:, is handed to the
            // system; one that no app takes is dropped.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
            }
            return true;
        } else if (url.startsWith(defaultValues.kAPIPath("/shop/"))) {
            // A link into the shop closes the cart and returns to the screen below it.
            finish(); return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.web_container);
        // With no history, Back leaves the activity; otherwise every popup window above cartView
        // is removed first.
        if (cartView.canGoBack()) {
            if (parentLayout.getChildCount() > 1) {
                while (parentLayout.getChildCount() > 1){
                    parentLayout.removeViewAt(parentLayout.getChildCount() - 1);
                }
            }
            cartView.clearHistory(); //back button should only get back to cart page
            showBusyCover();
            List<String> postParam = new ArrayList<>();
            postParam.add("memID=" + sh.getString("UserID", ""));
            postParam.add("session=" + sh.getString("loginSession", ""));
            // The path is encoded, so /cart/ is sent as %2Fcart%2F.
            postParam.add("url=" + Uri.encode("/cart/"));
            // The reply HTML comes back in didThreadPost under the tag "redirect".
            doPost(defaultValues.kAPIPath("/_app_redirect/"), postParam, "redirect");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void didThreadPost(String outStr, String tag) {
        if (tag.equals("redirect")) {
            // The returned HTML is loaded with the site's base URL so its relative links and
            // scripts resolve against the site.
            cartView.loadDataWithBaseURL("https://www.shop.example/", outStr, "text/html", "UTF-8", "");
            // Setting the flag makes the redirect page the start of history once it finishes
            // loading.
            bClearHistory = true;
        }
    }

    /**
     * Builds a dimmed full-screen cover holding a rounded card with a close mark, product image,
     * HTML title, divider and HTML description, and adds it over the screen.
     */
    private void showPopupContent(String contentImg, String contentTitle, String contentDesp) {
        float density = getResources().getDisplayMetrics().density;
        popupCoverId = View.generateViewId();
        RelativeLayout.LayoutParams coverViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        coverViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout coverLayout = new RelativeLayout(thisActivity);
        coverLayout.setId(popupCoverId);
        coverLayout.setLayoutParams(coverViewParams);
        // ARGB value with alpha 0x7f, about half-opaque black.
        coverLayout.setBackgroundColor(0x7f000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            coverLayout.getBackground().setTint(ContextCompat.getColor(thisActivity, android.R.color.transparent));
            coverLayout.getBackground().setTintMode(PorterDuff.Mode.SCREEN);
        }

        LinearLayout contentLayout = new LinearLayout(thisActivity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams contentLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and turned into pixels; at density 2.0 each side margin is 40
        // px.
        contentLayoutParam.setMargins(Math.round(20f * density), 0, Math.round(20f * density), 0);
        contentLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        contentLayout.setLayoutParams(contentLayoutParam);
        contentLayout.setBackgroundResource(R.drawable.white_round10);

        TextView closeBtn = new TextView(thisActivity);
        closeBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        closeBtn.setPadding(Math.round(8f * density), Math.round(4f * density), Math.round(8f * density), Math.round(4f * density));
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f);
        closeBtn.setTypeface(closeBtn.getTypeface(), Typeface.BOLD);
        closeBtn.setText("✕");
        closeBtn.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finds the cover by the id saved for the newest popup and removes it from its
                // parent.
                View bgCover = findViewById(popupCoverId);
                ((ViewGroup) bgCover.getParent()).removeView(bgCover);
            }
        });
        contentLayout.addView(closeBtn);

        RelativeLayout imageLayout = new RelativeLayout(thisActivity);
        // Image area height is one sixth of the screen height, e.g. 320 px on a 1920 px tall
        // screen.
        imageLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 6));
        imageLayout.setBackgroundColor(Color.WHITE);

        ImageView productImg = new ImageView(thisActivity);
        productImg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        productImg.setBackgroundColor(Color.WHITE);
        productImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image loads on its own thread so building the popup is not held up by the download.
        new Thread(new setImageInThread(productImg, contentImg)).start();

        imageLayout.addView(productImg);
        contentLayout.addView(imageLayout);

        TextView textTitle = new TextView(thisActivity);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        textTitle.setTypeface(textTitle.getTypeface(), Typeface.BOLD);
        textTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textTitle.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams textTitleParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textTitleParam.setMargins(Math.round(8f * density), Math.round(4f * density), Math.round(8f * density), Math.round(4f * density));
        textTitle.setLayoutParams(textTitleParam);
        // From API 24 the legacy mode flag is passed; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textTitle.setText(Html.fromHtml(contentTitle, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textTitle.setText(Html.fromHtml(contentTitle));
        }
        contentLayout.addView(textTitle);

        TextView lineview = new TextView(thisActivity);
        // A 1 px high view with a light gray background serves as the divider line.
        LinearLayout.LayoutParams lineviewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineviewParams.setMargins(0, 0, 0, Math.round(4f * density));
        lineview.setLayoutParams(lineviewParams);
        lineview.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightGray));
        contentLayout.addView(lineview);

        TextView textDesp = new TextView(thisActivity);
        textDesp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        textDesp.setLineSpacing(0, 1.5f);
        textDesp.setTextColor(Color.DKGRAY);
        LinearLayout.LayoutParams textDespParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textDespParam.setMargins(Math.round(8f * density), Math.round(4f * density), Math.round(8f * density), Math.round(4f * density));
        textDesp.setLayoutParams(textDespParam);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textDesp.setText(Html.fromHtml(contentDesp, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textDesp.setText(Html.fromHtml(contentDesp));
        }
        contentLayout.addView(textDesp);

        TextView padView = new TextView(thisActivity);
        padView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(8f * density)));
        contentLayout.addView(padView);

        coverLayout.addView(contentLayout);
        // Tapping the dimmed area also removes the popup.
        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View bgCover = findViewById(popupCoverId);
                ((ViewGroup) bgCover.getParent()).removeView(bgCover);
            }
        });
        // The cover is added to the layout holding top_status, so it spans that whole layout.
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.top_status).getParent();
        parentLayout.addView(coverLayout);
    }

    /**
     * Runnable that sets the header title, posted to the UI thread from the script interface.
     */
    private class setTitleInThread implements Runnable {
        String title;
        public setTitleInThread(String title) {
            this.title = title;
        }
        @Override
        public void run() {
            setHeaderTitle(this.title);
        }
    }

    /**
     * Runnable that carries the popup's image URL, title and description to showPopupContent on
     * the UI thread.
     */
    private class showPopup implements Runnable {
        private String imgURL;
        private String title;
        private String desp;
        public showPopup(String imgURL, String title, String desp) {
            this.imgURL = imgURL;
            this.title = title;
            this.desp = desp;
        }
        public void run() {
            showPopupContent(this.imgURL, this.title, this.desp);
        }
    }

    private class WebJSInterface{
        private Context mContext;
        private Activity mActivity;

        public WebJSInterface(Context c, Activity a) {
            mContext = c;
            mActivity = a;
        }

        /**
         * Script interface methods run on a WebView background thread, so every UI change here
         * goes through runOnUiThread.
         */
        @JavascriptInterface
        public void changeTotalQty(int total_num) {
            // A count of zero or less means the cart is empty, and the activity closes.
            if (total_num > 0) {
                runOnUiThread(new setTitleInThread("購物車（" + total_num + "件）"));
            } else {
                runOnUiThread(new Runnable(){
                    public void run() {
                        finish();
                    }
                });
            }
        }

        @JavascriptInterface
        public void popup(String jsonObj) {
            mJSONObject jPrd = new mJSONObject(jsonObj);
            // The product image path is built from id and encoded name, e.g. id 42 and name Tea
            // Set give /products/mainphoto/42/Tea%20Set.jpg.
            String imagePath = "/products/mainphoto/" + jPrd.getLong("id") + "/" + Uri.encode(jPrd.getString("name")) + ".jpg";
            runOnUiThread(new showPopup(
                    defaultValues.kAPIPath(imagePath),
                    jPrd.getString("discount_title"),
                    jPrd.getString("discount_description")));
        }
    }
}
