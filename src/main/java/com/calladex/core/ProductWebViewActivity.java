/*
 * Shows a product page inside a WebView. onCreate configures the view, then a background thread
 * posts the saved member ID, login session and target URL to a redirect endpoint. didThreadPost
 * loads the returned HTML into the WebView under the site's base URL. handleUri decides which
 * links leave the app: WhatsApp links, the site root and non-http schemes go out through intents,
 * while other links load in place behind the busy cover. Back steps through page history before
 * leaving the screen.
 */
package com.calladex.core;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class ProductWebViewActivity extends BaseActivity  {
    private SharedPreferences prefs;
    private String url = "";

    private WebView mainWeb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_productwebview);

        setupHeader("產品", false, false, true);

        baseSetup();
        setupTabBar();
        highLightTabIcon(R.id.bottom_product_button);

        prefs = getSharedPreferences(
                    getPackageName(), Context.MODE_PRIVATE);

        // Without the extra the URL stays empty but is still posted.
        if(getIntent().hasExtra("url")){
            url =  getIntent().getStringExtra("url");
        }


        mainWeb = findViewById(R.id.main_web);
        // Both overloads route through handleUri; the request-based one is used from API 24
        // onward.
        mainWeb.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String uri = request.getUrl().toString();
                return handleUri(uri);
            }
        });
        mainWeb.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Only user-initiated popups get a new WebView. Returning true still claims every
                // request, and because resultMsg is not sent for the others, no window opens for
                // them.
                if (isUserGesture) {
                    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                    transport.setWebView(new WebView(thisActivity));
                    resultMsg.sendToTarget();
                }
                return true;
            }


            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title marks the end of loading and clears the cover that handleUri or
                // onCreate raised. Titles starting "about:" come from blank pages and leave the
                // header unchanged.
                hideBusyCover();
                String newTitle = title.replace("- Acme - Your Well-Being Expert", "");
                if(!newTitle.startsWith("about:")) setHeaderTitle(newTitle);

                super.onReceivedTitle(view, title);

            }
        });

        mainWeb.setBackgroundColor(Color.WHITE);
        mainWeb.clearHistory();

        WebSettings webSettings = mainWeb.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setUseWideViewPort(true);

        webSettings.setJavaScriptEnabled(true);
        // Needed so that window.open calls reach onCreateWindow above.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);

        mainWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWeb.setScrollbarFadingEnabled(false);

        webSettings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_6 like Mac OS X) " +
                "AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/84.0.4147.122 Mobile/15E148 " +
                "Safari/604.Acme_MA.Acme_android");
        showBusyCover();
        mainWeb.setScrollBarSize(0);

        // The post runs off the UI thread; missing login values are sent as empty strings.
        Thread thread =  new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> vars = new ArrayList<String>();
                vars.add("memID" + "=" + prefs.getString("UserID",""));
                vars.add("session" + "=" + prefs.getString("loginSession",""));
                vars.add("url" + "=" + url);

                doPost(defaultValues.kAPIPath("/_app_redirect/"), vars, "load_web");
            }
        });
        thread.start();
    }



    @Override
    public void onBackPressed() {
        if (mainWeb.canGoBack()) {
            mainWeb.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private boolean handleUri(String uri){
        if(uri.startsWith("https://api.whatsapp.com/")){
            String scheme = "whatsapp://" + uri.substring("https://api.whatsapp.com/".length());
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }else if(uri.equals("https://www.acme.example/")){
            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        }else if(!uri.startsWith("http")){
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }
        // Returning false lets the WebView load the page itself, and the cover stays up until
        // onReceivedTitle.
        showBusyCover();
        return false;
    }

    @Override
    public void didThreadPost(String result, String action) {
        // Any other action only clears the busy cover.
        if( action.equalsIgnoreCase("load_web") ) mainWeb.loadDataWithBaseURL("https://www.acme.example/", result, "text/html", "UTF-8","");
        else hideBusyCover();
    }



}
