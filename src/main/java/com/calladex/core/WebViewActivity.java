/*
 * Shows web content in a WebView and picks one source from the launching intent: a direct URL, an
 * API path whose JSON body is HTML, an image path, a redirect fetched with the stored login, or
 * inline HTML text. HTML from the API and inline HTML are wrapped by assignHTMLToWebContainer in a
 * page with the site's stylesheets. Every navigation goes through handleUri, which opens product
 * links in native screens, hands non-web schemes to the system and lets other web links load here.
 * The page title replaces the header unless title_freeze was passed.
 */
package com.calladex.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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

public class WebViewActivity extends BaseActivity {

    private String html_text = "";
    private String url = "";
    private boolean titleChangeWithWeb = true;
    private WebView mainWeb = null;
    private SharedPreferences sh;

    /**
     * The source chosen in onCreate: 1 for url, 2 for api, 3 for image_url, 4 for redirect_url,
     * and 0 for inline text or no extra.
     */
    private int iLoadType = 0;
    /**
     * Set only when the url extra starts with the shortened-link prefix. While it is set,
     * iURLCount counts handleUri calls.
     */
    private boolean bShortenURL = false;
    private int iURLCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        baseSetup();

        sh = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // custom title
        setupHeader((getIntent().hasExtra("title")) ? getIntent().getStringExtra("title") : "", false, false, true);
        if (getIntent().hasExtra("title_freeze")) {
            titleChangeWithWeb = false;
        }
        // The extras are checked in this order and the first one present wins, so an intent with
        // both url and text loads only the url.
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
            bShortenURL = url.startsWith("https://bit.ly/");
            iLoadType = 1;
        } else if (getIntent().hasExtra("api")) {
            url = getIntent().getStringExtra("api");
            iLoadType = 2;
        } else if (getIntent().hasExtra("image_url")) {
            url = getIntent().getStringExtra("image_url");
            iLoadType = 3;
        } else if (getIntent().hasExtra("redirect_url")) {
            url = getIntent ().getStringExtra("redirect_url");
            iLoadType = 4;
        } else if (getIntent().hasExtra("text")) {
            html_text = getIntent().getStringExtra("text");
        }

        mainWeb = (WebView) findViewById(R.id.main_web);
        // Both overloads route to handleUri. Returning true stops the WebView from loading the
        // link itself.
        mainWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                return handleUri(uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl().toString());
            }

        });
        mainWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Only popups opened by a user gesture get a new WebView, which is passed back
                // through the transport message. True is returned in both cases.
                if (isUserGesture) {
                    WebView newWebView = new WebView(thisActivity);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                }
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleChangeWithWeb) {
                    setupHeader(title, false, false, true);
                }
                // Hiding the busy cover here means it drops once a page reports its title,
                // whichever loader showed it.
                hideBusyCover();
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
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);
        mainWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWeb.setScrollbarFadingEnabled(false);
        // Every page request from this view carries this fixed user-agent string.
        webSettings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/84.0.4147.122 Mobile/15E148 Safari/604.3ChemBio_MA.3ChemBio_android");

        if (iLoadType == 1) {
            mainWeb.loadUrl(url);
        } else if (iLoadType == 2) {
            showBusyCover();
            // The API reply arrives in didThreadPost under the tag content.
            doPost(defaultValues.kAPIPath(url), new ArrayList<String>(), "content");
        } else if (iLoadType == 3) {
            // The image path is resolved with kAPIPath and stretched to the view's width.
            assignHTMLToWebContainer("<body><img src='" + defaultValues.kAPIPath(url) + "' width=100%/></body>");
        } else if (iLoadType == 4) {
            showBusyCover();
            // The redirect endpoint receives the stored member id, the session and the target URL.
            // Its reply is loaded as a page under the tag redirect.
            List<String> params = new ArrayList<String>();
            params.add("memID=" + sh.getString("UserID", ""));
            params.add("session=" + sh.getString("loginSession", ""));
            params.add("url=" + url);

            doPost(defaultValues.kAPIPath("/_app_redirect/"), params, "redirect");
        } else {
            assignHTMLToWebContainer(html_text);
        }

        mainWeb.setScrollBarSize(0);
    }

    private void assignHTMLToWebContainer(String text) {
        // The busy cover shown here is hidden by onReceivedTitle once the page reports its title.
        showBusyCover();
        String link_list[] = {
                "/js/fontawesome/css/all.min.css",
                "/js/fontawesome/css/fontawesome.min.css",
                "/js/facompatible.css",
                "/js/bootstrap.min.css",
                "/styles/style.css",
                "/styles/store.css",
                "/css-templates/3cb/style.css",
                "/styles/custom.css"
        };
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\"><meta name=\"apple-mobile-web-app-capable\" content=\"yes\"><meta name=\"apple-touch-fullscreen\" content=\"yes\"><meta name=\"google\" value=\"notranslate\" /><meta name=\"google\" content=\"notranslate\" />";

        // The bound 8 matches the length of link_list. The relative hrefs resolve against the base
        // URL passed to loadDataWithBaseURL.
        for (int i = 0; i < 8; i ++) {
            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + link_list[i] + "\" />";
        }

        html += "</head><body><div class='site'>";
        html += text;
        html += "</div></body></html>";
        mainWeb.loadDataWithBaseURL("https://www.shop.example/", html, "text/html", "UTF-8", "");
    }

    private boolean handleUri(String uri) {
        // Counts every URL offered to this handler while a shortened start link is in use.
        if (bShortenURL) {
            iURLCount ++;
        }

        if (uri.startsWith("https://api.whatsapp.com/")) {
            // Dropping the 25-character web prefix keeps the path and query and moves them onto
            // the app scheme. If no app handles that scheme nothing opens, but the link is still
            // consumed.
            String app_link = "whatsapp://" + uri.substring(25);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }

        if (uri.startsWith(defaultValues.kAPIPath("/products/"))) {
            String redirectURL = uri.substring(defaultValues.kAPIPath("/products/").length());
            // A leading slash left after the prefix is dropped, so rf_code[0] holds the route
            // name.
            if (redirectURL.startsWith("/")) {
                redirectURL = redirectURL.substring(1);
            }

            // The path is split on "/". For example, "d/x/42" opens product 42; a detail link
            // without such a number loads in this view. "brand/x/7" gives filter brand with
            // options 7. "cat/3/5" gives filter cat, options 3 and category 5.
            String[] rf_code = redirectURL.split("/");

            if (rf_code[0].equals("d")) {
                if (rf_code.length < 3 || !rf_code[2].matches("\\d+")) return false;
                // d = detail
                Intent intent = new Intent(thisActivity, ProductDetailActivity.class);
                intent.putExtra("product_id", Integer.parseInt(rf_code[2]));
                startActivity(intent);

                // If the start link was shortened and at most two URLs have passed through here,
                // this view closes behind the product screen.
                if (bShortenURL && iURLCount <= 2) {
                    finish();
                }
            } else {
                Intent intent = new Intent(thisActivity, ProductListActivity.class);
                intent.putExtra("filter", rf_code[0]);
                // Brand links take options from the third segment and skip the second. Other
                // routes read options from the second segment and category from the third.
                if (rf_code[0].equals("brand")) {
                    // for product_list in brand
                    if (rf_code.length > 2) {
                        intent.putExtra("options", rf_code[2]);
                    }
                } else {
                    if (rf_code.length > 1) {
                        intent.putExtra("options", rf_code[1]);
                    }
                    if (rf_code.length > 2) {
                        intent.putExtra("category", rf_code[2]);
                    }
                }
                startActivity(intent);

                if (bShortenURL && iURLCount <= 2) {
                    finish();
                }
            }
            return true;
        } else {
            // Schemes other than http or https go to the system through ACTION_VIEW; with no app
            // to take them nothing opens. Returning false keeps web links inside this view.
            if (!uri.startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void didThreadPost(String content, String tag) {
        if (tag.equals("content")) {
            hideBusyCover();
            if (content.length() > 0) {
                mJSONObject jRoot = new mJSONObject(content);
                // Only a success status loads the body. Any other status leaves the page as it is,
                // with the cover already hidden.
                if (jRoot.getString("status").equals("success")) {
                    assignHTMLToWebContainer(jRoot.getString("body"));
                }
            } else {
                popupMessage("網絡不穩，稍後再試。");
            }
        } else if (tag.equals("redirect")) {
            // The redirect reply is loaded as raw HTML under the fixed base URL so its relative
            // links resolve. The busy cover stays until the page reports a title.
            mainWeb.loadDataWithBaseURL("https://www.shop.example/", content, "text/html", "UTF-8", "");
        } else {
            popupMessage("網絡不穩，稍後再試。");
        }
    }

}
