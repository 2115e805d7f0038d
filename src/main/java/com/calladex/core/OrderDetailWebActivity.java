/*
 * Shows either one order's detail page or the bonus history page as HTML returned by the server
 * inside a WebView, chosen by the extras of the launching intent. onCreate sets up the WebView and
 * posts the stored user and session ids through doPost, adding order_id for an order.
 * didThreadPost then receives the HTML and loads it, or shows a retry message. A busy cover stays
 * up from the post until the page reports its title or the post fails. File inputs in the page go
 * through onShowFileChooser, and its pending callback is answered in onActivityResult when the
 * camera or gallery returns.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailWebActivity extends BaseActivity {

    private WebView mainWeb = null ;
    private String order_id = "";
    /**
     * True when the intent carries a bonus_history extra. Only the extra's presence is tested, not
     * its value, and in that mode order_id stays empty.
     */
    private boolean bBonusHistory = false;

    private SharedPreferences sh;

    private String uploadURL = "";
    private String filefname = "";

    /**
     * Pending answer for the page's file input. It is set in onShowFileChooser and cleared in
     * onActivityResult once answered, so each chooser request gets a single reply.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        baseSetup();

        sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        String title = "";
        if (getIntent().hasExtra("title"))
            title = getIntent().getStringExtra("title");

        setupHeader(title, false, false, true);

        // Without bonus_history, order_id comes from the intent; if that extra is also missing it
        // is null, and the post line later reads "order_id=null".
        if (getIntent().hasExtra("bonus_history"))
            bBonusHistory = true;
        else
            order_id = getIntent().getStringExtra("order_id");

        mainWeb = (WebView) findViewById(R.id.main_web);

        // set webview client
        mainWeb.setWebViewClient(new WebViewClient() {

            // Returning true for every navigation, in both overloads, means the WebView never
            // follows a link itself and nothing here opens it elsewhere. The view therefore stays
            // on the posted HTML.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

        });

        mainWeb.setWebChromeClient (new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A request still waiting for an answer is finished with null before the new
                // callback replaces it, so the earlier one is not left open.
                if (mFilePathCallback != null){
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                // Returning true tells the WebView the chooser is handled here, so
                // mFilePathCallback must later get a value in onActivityResult.
                selectImage(getResources().getString(R.string.app_name), "上傳入數紙");

                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // Only window requests made from a user gesture get a new WebView sent back, and
                // that view is never added to the layout. Other requests still return true but
                // never send resultMsg.
                if (isUserGesture) {
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    WebView webView = new WebView(thisActivity);
                    transport.setWebView(webView);
                    resultMsg.sendToTarget();
                }
                return true;
            }

            @Override
            public void onReceivedTitle (WebView view, String title) {
                // The arriving page title is where the busy cover shown before doPost comes down
                // after a successful load.
                hideBusyCover();

                super.onReceivedTitle (view, title);
            }
        });

        mainWeb.setBackgroundColor(Color.WHITE);

        // start with an empty history
        mainWeb.clearHistory();

        WebSettings settings = mainWeb.getSettings();
        settings.setBuiltInZoomControls ( true );
        settings.setSupportZoom ( true );
        settings.setDisplayZoomControls ( false );
        settings.setUseWideViewPort ( true );
        // JavaScript, DOM storage and multiple-window support let the returned page run its
        // scripts and request new windows, which onCreateWindow handles.
        settings.setJavaScriptEnabled ( true );
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically ( true );
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);

        mainWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        mainWeb.setScrollbarFadingEnabled(false);

        // Every request from this WebView carries this fixed agent string in place of the device
        // default.
        settings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/84.0.4147.122 Mobile/15E148 Safari/604.3ShopBrand_MA.ShopBrand_android");

        mainWeb.setScrollBarSize ( 0 );

        List<String> postLine = new ArrayList<String>();
        // The user is identified by the UserID and loginSession values in shared preferences.
        // Empty strings are posted when they are absent.
        postLine.add ( "user_id=" + sh.getString("UserID", "") );
        postLine.add("session_id=" + sh.getString("loginSession", ""));

        showBusyCover();

        if ( bBonusHistory )
            doPost ( defaultValues.kAPIPath("/api/bonus_history/"), postLine , "load_web" );
        else
        {
            // Only the order detail post carries order_id. Both posts use the tag "load_web", so
            // didThreadPost handles them the same way.
            postLine.add ( "order_id=" + order_id );
            doPost ( defaultValues.kAPIPath("/api/order_details/"), postLine, "load_web" );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("HERE", "code " + resultCode + ", " + requestCode);

        // Any other result code, such as a cancelled picker, answers the page with null, so the
        // WebView can open the chooser again, and goes on to the superclass.
        if (resultCode == RESULT_OK){
            // Stays null unless a file is produced, so a failed capture or pick still answers the
            // page, with null.
            Uri[] results = null;
            // camera capture
            if (requestCode == 17987){
                // A camera result holding a thumbnail bitmap is written to a new local JPEG;
                // without one, mCurrentPhotoPath is used instead, if one was made.
                if ( data != null && data.hasExtra("data") )  {

                    Bundle bundle = data.getExtras();
                    if (bundle != null) {

                        Bitmap photoTaken = bundle.getParcelable("data");

                        if (photoTaken != null) {
                            File imageFile = null;
                            try{
                                // If the file cannot be created, the exception is only logged and
                                // imageFile stays null, which leaves results null.
                                imageFile = createLocalImageFile();
                            }
                            catch(IOException ex){
                                ex.printStackTrace();
                            }

                            if (imageFile != null) {
                                try {

                                    FileOutputStream out = new FileOutputStream(imageFile);
                                    // The thumbnail is re-encoded as JPEG at quality 90 into the
                                    // new file, and that file's URI is what the page receives. Any
                                    // write failure resets results to null.
                                    photoTaken.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.close();
                                    results = new Uri[]{Uri.fromFile(imageFile)};
                                }
                                catch (Exception ex) {
                                    results = null;
                                }
                            }
                        }

                    }
                }
                else if (mCurrentPhotoPath != null)
                    results = new Uri[]{ Uri.parse(mCurrentPhotoPath)};

            }
            // gallery pick
            else if (requestCode == 18000 && data != null  ){

                // The picked item's URI string is passed on as the page's single file.
                results = new Uri[]{ Uri.parse(data.getDataString()) };
            }
            // On every OK result the callback is answered and then cleared, even when results
            // stayed null.
            if (mFilePathCallback != null)
                mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

            // The superclass receives RESULT_CANCELED here instead of the real result code.
            super.onActivityResult(requestCode, RESULT_CANCELED, data);
        }
        else {
            if (mFilePathCallback != null)
                mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void didThreadPost ( String posted, String sTag )
    {
        // Receives the doPost response text together with the tag given there. Only a non-empty
        // "load_web" response is loaded; anything else counts as a failure.
        if ( sTag.equals ( "load_web" ) && posted.length () > 0 ) {
            // A fixed base URL is given so that relative links and resources in the HTML resolve
            // against that site. The busy cover stays up until onReceivedTitle fires.
            mainWeb.loadDataWithBaseURL ( "https://www.shop.example/", posted, "text/html", "UTF-8", "" );
        }
        else
        {
            // An empty response or another tag takes the cover down and shows the retry message.
            hideBusyCover();
            popupMessage ( "網絡不穩，稍後再試。" );
        }
    }
}
