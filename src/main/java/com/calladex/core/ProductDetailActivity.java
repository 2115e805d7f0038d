/*
 * Shows one product's detail screen. It fetches the product by the id from the launching Intent,
 * using a cached reply if it is still fresh and a POST otherwise, then builds the whole page in
 * code inside shop_content. processProductData parses the reply and stores the product, gifts,
 * extra settings and also-bought list in fields. It then posts makeMainScreen to the UI thread,
 * which reads those fields, and after that requests related contents. Server replies come back
 * through didThreadPost, which routes them by the tag given to doPost, while pop-ups, collapsible
 * sections and WebView HTML are built on demand and links tapped inside those WebViews go through
 * handleUri.
 */
package com.calladex.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductDetailActivity extends BaseActivity {
    /**
     * Extra-setting entries from the response, keyed by each entry's "key" value. They are filled
     * in processProductData before makeMainScreen runs, and makeMainScreen reads them to decide
     * whether the good_to_know section is shown and how its text is looked up. Entries without a
     * key are left out, and a later entry with the same key replaces an earlier one because
     * HashMap.put overwrites.
     */
    private HashMap<String, mJSONObject> extra_settings = new HashMap<String, mJSONObject>();
    /**
     * Collects the collapsible description and extra-setting sections as makeMainScreen builds
     * them, in the order they are added to the page.
     */
    private List<LinearLayout> despList = new ArrayList<LinearLayout>();
    /**
     * The product record from the last successful response. Every builder, share action, wish-list
     * toggle and price request reads its id and fields, so none of them may run before
     * processProductData has set it.
     */
    private mJSONObject product;
    /**
     * Arrays taken from the response beside the product: gifts, extra settings (walked again in
     * makeMainScreen to build the extra sections) and products others also bought. Gift rows store
     * their index in gift_list as the row tag and look the gift up again on tap.
     */
    private mJSONArray gift_list;
    private mJSONArray extra_list;
    private mJSONArray others_purchased;
    /**
     * The price TextView built by makeMainScreen; get_price replies rewrite its text when the
     * chosen quantity changes.
     */
    private TextView priceLabel;
    /**
     * Full API address for this product's details, also used as the cache key, so the failure
     * branch in processProductData can drop a bad cached copy with the same value.
     */
    private String loadDataURL;
    private ImageView wishListImageView;
    private LinearLayout qtyPanel;
    private SharedPreferences prefs;
    /**
     * Generated id of the current pop-up cover. Each close handler finds the cover by this id and
     * removes it from its parent, so a new pop-up overwrites the value and only the latest cover
     * can be found this way.
     */
    private int popupCoverId;
    private PageIndicatorView pageIndicator;
    /**
     * Millisecond timestamp of the newest price request, also embedded in its post tag.
     * didThreadPost ignores get_price replies whose tag carries any other value, so a slow reply
     * for an older quantity cannot overwrite the newer price.
     */
    private long currentTask = 0;

    /**
     * Blank view kept as the last child of shop_content. processAddBlog removes it, appends the
     * related contents and adds a new one, so the filler stays at the bottom.
     */
    private TextView bottomFiller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopview);

        // Base setup, tab bar and header buttons come first; the header title stays empty until
        // makeMainScreen sets it to the product name.
        baseSetup();
        setupTabBar();
        setHeaderTitle("");

        showBackButton(true);
        activateBackButton();
        activateWishListButton();
        activateCartButton();

        // qtyPanel comes from the layout, not from makeMainScreen, so it exists before any data
        // arrives; ShowQtyPanel only changes its visibility and wires its buttons.
        qtyPanel = (LinearLayout) findViewById(R.id.quantity_panel);
        // The cached wish list loaded here decides whether the heart icon starts filled when
        // makeMainScreen builds it.
        loadCachedWishList();

        // highlight the 產品 button of tab bar
        highLightTabIcon(R.id.bottom_product_button);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // Without a product_id extra there is nothing to show, so the activity finishes at once.
        // The busy cover shown here is hidden either in didThreadPost for a network reply or 500
        // ms after parsing starts in processProductData.
        if(getIntent().hasExtra("product_id")){
            showBusyCover();
            // getIntExtra falls back to 0 when the extra is not an int, and the URL then ends in
            // /0/.
            loadDataURL = defaultValues.kAPIPath("/api/product_details/" + getIntent().getIntExtra("product_id", 0) + "/");

            //check file cache time
            if(cacheTools.fileExist(thisActivity, loadDataURL)) {
                // A cached copy that checkCacheTimeExpiry reports as past the limit of 60 is
                // deleted first. The second fileExist check below then sees only a fresh copy and
                // otherwise falls through to a new request.
                if(cacheTools.checkCacheTimeExpiry(thisActivity, loadDataURL, 60)){
                    cacheTools.removeCache(thisActivity, loadDataURL);
                }
            }

            if(cacheTools.fileExist(thisActivity, loadDataURL)){
                // A cached response is parsed on a worker thread. processProductData posts every
                // view change through runOnUiThread, so it works from this thread as well as from
                // the didThreadPost path.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processProductData(cacheTools.readFile(thisActivity, loadDataURL));
                    }
                }).start();
            }else{
                // Fresh fetch: user and session come from the private preferences and default to
                // empty strings when those keys are absent. The reply arrives in didThreadPost
                // under the tag product_data.
                List<String> paramPair = new ArrayList<String>();
                paramPair.add("user_id=" + prefs.getString("UserID", ""));
                paramPair.add("session_id=" + prefs.getString("loginSession", ""));
                doPost(loadDataURL, paramPair, "product_data");
            }
        }else{
            finish();
        }
    }

    /**
     * Shows or hides the quantity panel and is meant to run on the UI thread, as
     * processProductData posts it. bOnlyOne hides plus and minus and disables the quantity button.
     * Because ChangeQuantity checks isEnabled, this also makes it ignore discount-tier taps.
     */
    private class ShowQtyPanel implements Runnable {
        private boolean bShowIt;
        private boolean bOnlyOne;

        public ShowQtyPanel(boolean bShow, boolean bOnlyOne){
            this.bShowIt = bShow;
            this.bOnlyOne = bOnlyOne;
        }

        @Override
        public void run() {
            if(bShowIt) {
                // Visibility is set before the wiring below; in the one-left case plus and minus
                // disappear while add-to-cart stays usable.
                qtyPanel.setVisibility(View.VISIBLE);
                if(bOnlyOne){
                    qtyPanel.findViewById(R.id.plus_qty_btn).setVisibility(View.GONE);
                    qtyPanel.findViewById(R.id.minus_qty_btn).setVisibility(View.GONE);
                    qtyPanel.findViewById(R.id.qty_btn).setEnabled(false);
                }
                // The panel's buttons take taps in both cases; with one left only add-to-cart shows.
                {
                    // One listener serves all four ids and branches on the tapped view's id. Each
                    // branch reads the current quantity back from the quantity button's text, so
                    // that text is the only store of the chosen quantity.
                    int[] buttons = new int[]{R.id.plus_qty_btn, R.id.minus_qty_btn, R.id.qty_btn, R.id.add_to_cart};
                    assignOnClick(qtyPanel, buttons, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Button qty_btn = (Button) qtyPanel.findViewById(R.id.qty_btn);
                            switch (v.getId()) {
                                case R.id.add_to_cart:
                                    // Adds the number shown on the button as the quantity of this
                                    // product's id.
                                    Integer qty = Integer.parseInt(qty_btn.getText().toString());
                                    submitAddToCart(product.getString("id"), qty);
                                    break;
                                case R.id.minus_qty_btn:
                                    int num = Integer.parseInt(qty_btn.getText().toString());
                                    // Minus stops at 1 and plus at 999, the same bounds the picker
                                    // uses, so all three paths keep the quantity within 1..999.
                                    // For example, at 1 a minus tap does nothing and no price
                                    // request is sent.
                                    if (num > 1) {
                                        ChangeQuantity(--num);
                                    }
                                    break;
                                case R.id.plus_qty_btn:
                                    int num2 = Integer.parseInt(qty_btn.getText().toString());
                                    if (num2 < 999) {
                                        ChangeQuantity(++num2);
                                    }
                                    break;
                                case R.id.qty_btn:
                                    // The picker is built fresh per tap in a themed context and
                                    // kept in the QtyEditPanel field so the confirm callback can
                                    // read its value. setValue starts it at the current quantity,
                                    // and wrapping lets 999 roll over to 1.
                                    ContextThemeWrapper cptw = new ContextThemeWrapper(thisActivity, R.style.NumberPickerText);

                                    QtyEditPanel = new NumberPicker(cptw);
                                    QtyEditPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    QtyEditPanel.setMinValue(1);
                                    QtyEditPanel.setMaxValue(999);
                                    QtyEditPanel.setValue(Integer.parseInt(qty_btn.getText().toString()));
                                    QtyEditPanel.setWrapSelectorWheel(true);

                                    setupDialogAddView("選購數量", "", QtyEditPanel, "取消", "確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming goes through ChangeQuantity, which both
                                            // updates the button and requests the price for the
                                            // new quantity; cancel leaves everything as it was.
                                            int chosen = QtyEditPanel.getValue();
                                            ChangeQuantity(chosen);

                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                }
            }else{
                qtyPanel.setVisibility(View.GONE);
            }
        }
    }

    private NumberPicker QtyEditPanel;

    /**
     * Sets the quantity and asks the server for the selling price at that quantity. It does
     * nothing while the panel is hidden or the quantity button is disabled (stock status not A, or
     * one left). Discount-tier taps therefore cannot set a quantity the panel does not allow.
     */
    private void ChangeQuantity(int num){
        // select quantity by picker, update real-time price
        if(qtyPanel.getVisibility() == View.VISIBLE) {
            Button qty_btn = (Button) qtyPanel.findViewById(R.id.qty_btn);
            if(qty_btn.isEnabled()) {
                qty_btn.setText(Integer.toString(num));

                // get latest price
                currentTask = System.currentTimeMillis();

                List<String> paramPair = new ArrayList<String>();
                paramPair.add("pid=" + product.getString("id"));
                paramPair.add("qty=" + num);
                paramPair.add("dp=1");
                // The tag is get_price: followed by the timestamp just stored in currentTask, and
                // didThreadPost compares the two. Two calls in the same millisecond share a value,
                // so both replies are accepted.
                doPost(defaultValues.kAPIPath("/api/get_selling_price/"), paramPair, "get_price:" + currentTask);
            }
        }
    }

    /**
     * After the base cleanup, drops every view built into shop_content, including WebViews and
     * pager images, so they are detached when the screen closes.
     */
    @Override
    public void cleanUpBeforeCloseActivity(){
        super.cleanUpBeforeCloseActivity();
        LinearLayout shop_content = (LinearLayout) findViewById(R.id.shop_content);
        shop_content.removeAllViews();
    }

    /**
     * Builds the product page path /products/d/<encoded name>/<id>/, the same form handleUri
     * parses back into an id, and opens it through WhatsApp's app scheme. Uri.encode turns a name
     * such as "A B" into "A%20B". If no app handles the scheme, the exception is swallowed and the
     * tap does nothing.
     */
    private void shareWithWhatsapp(){
        String productURL = "/products/d/" + Uri.encode(product.getString("name")) + "/" + product.getString("id") + "/";
        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?text=" + "我想同你分享" + product.getString("name") + " " + defaultValues.kAPIPath(productURL)));
        try {
            startActivity(whatsappIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Asks the server to flip this product's wish-list state. The local list and heart icon change
     * only in didThreadPost after a success reply, not here.
     */
    private void toggleWishList(){
        List<String> paramPair = new ArrayList<String>();
        paramPair.add("user_id=" + prefs.getString("UserID", ""));
        paramPair.add("session_id=" + prefs.getString("loginSession", ""));
        paramPair.add("pid=" + product.getString("id"));
        doPost(defaultValues.kAPIPath("/api/toggle_wish_list/"), paramPair, "toggle_wish_list");
    }

    /**
     * Uses the same product link as shareWithWhatsapp but offers it through the system chooser as
     * plain text with a subject line, so the user picks the target app.
     */
    private void shareProductClick(){
        String productURL = "/products/d/" + Uri.encode(product.getString("name")) + "/" + product.getString("id") + "/";

        // launch share menu
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "我想同你分享");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "我想同你分享" + product.getString("name") + " " + defaultValues.kAPIPath(productURL));
        Intent shareIntent = Intent.createChooser(sendIntent, "分享此產品到");
        startActivity(shareIntent);
    }

    /**
     * Overlays a full-screen tinted cover holding a centered card: close mark, photo with optional
     * listing-flag overlay, HTML title, divider, HTML description and, when productId is not 0, a
     * buy button. The cover is added to the parent of top_status, which the cast assumes is a
     * RelativeLayout, so it sits above the page rather than inside the scroll content.
     */
    private void showPopupContent(String photoUrl, String titleHtml, String despHtml, String listingFlagUrl, int productId){
        float scale = getResources().getDisplayMetrics().density;
        int htmlInsidePadding = 4;
        int htmlOutsidePadding = 8;

        int popupCoverWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int popupCoverHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        int popupContentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int titleTextColor = 0xFF000000; // black
        int descTextColor = 0xFF444444; // dark gray
        // A fresh id per pop-up is stored in the field because the close handlers are separate
        // listeners that can only find the cover by id.
        popupCoverId = View.generateViewId();

        RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(popupCoverWidth, popupCoverHeight);
        rellp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout relLayout=new RelativeLayout(thisActivity);
        relLayout.setId(popupCoverId);

        relLayout.setLayoutParams(rellp);
        relLayout.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPinkTrans));

        LinearLayout popupContent = new LinearLayout(thisActivity);
        popupContent.setOrientation(LinearLayout.VERTICAL);
        rellp = new RelativeLayout.LayoutParams(popupContentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The card spans the width minus 20 dp on each side; scale converts dp to pixels, so 20 dp
        // is 60 px at density 3.
        rellp.setMargins(Math.round(20 * scale), 0, Math.round(20 * scale), 0);
        rellp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        popupContent.setLayoutParams(rellp);
        popupContent.setBackgroundResource(R.drawable.white_round10);

        TextView btnClose = new TextView(thisActivity);
        btnClose.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Close-mark padding is 8 dp at the sides and 8 - 4 = 4 dp above and below, so the large
        // glyph adds little height.
        btnClose.setPadding(Math.round(scale * htmlOutsidePadding), Math.round((scale * (htmlOutsidePadding - 4))), Math.round(scale * htmlOutsidePadding), Math.round((scale * (htmlOutsidePadding - 4))));
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        btnClose.setTypeface(btnClose.getTypeface(), Typeface.BOLD);
        btnClose.setText("✕");
        btnClose.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        btnClose.setClickable(true);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the cover by id from whatever parent holds it, which closes the whole
                // pop-up in one step.
                View coverPanel = findViewById(popupCoverId);
                ((ViewGroup) coverPanel.getParent()).removeView(coverPanel);
            }
        });

        popupContent.addView(btnClose);

        // add product photo
        RelativeLayout photoPanel = new RelativeLayout(thisActivity);
        // The photo area is a sixth of the screen height, e.g. 320 px on a 1920 px tall screen.
        // The photo and the optional flag each load on their own thread through setImageInThread.
        int popupHeight = (getResources().getDisplayMetrics().heightPixels / 6);
        photoPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, popupHeight));
        photoPanel.setBackgroundColor(0xFFFFFFFF);

        ImageView productImage = new ImageView(thisActivity);
        productImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        productImage.setBackgroundColor(0xFFFFFFFF);
        productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        new Thread(new setImageInThread(productImage, photoUrl)).start();
        photoPanel.addView(productImage);
        // The flag image is stacked over the photo in the same RelativeLayout, with a transparent
        // background so the photo shows through.
        if(listingFlagUrl.length() > 0) {
            ImageView cornerImage = new ImageView(thisActivity);
            cornerImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cornerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cornerImage.setBackgroundColor(0x00000000); // transparent background color

            new Thread(new setImageInThread(cornerImage, listingFlagUrl)).start();
            photoPanel.addView(cornerImage);
        }
        popupContent.addView(photoPanel);

        // add title
        TextView lblTitle = new TextView(thisActivity);
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lblTitle.setTypeface(lblTitle.getTypeface(), Typeface.BOLD);
        lblTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        lblTitle.setTextColor(titleTextColor);

        ViewGroup.MarginLayoutParams margInput = (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Title margins are 8 dp at the sides and 8 - 4 = 4 dp above and below.
        margInput.setMargins(Math.round(htmlOutsidePadding * scale), Math.round((htmlOutsidePadding - htmlInsidePadding) * scale), Math.round(htmlOutsidePadding * scale), Math.round(((htmlOutsidePadding - htmlInsidePadding) * scale)));

        lblTitle.setLayoutParams(margInput);
        // Html.fromHtml with a mode flag exists from API 24 (N); older systems use the
        // single-argument form, and the description below follows the same split.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lblTitle.setText(Html.fromHtml(titleHtml, Html.FROM_HTML_MODE_LEGACY));
        }else{
            lblTitle.setText(Html.fromHtml(titleHtml));
        }
        popupContent.addView(lblTitle);

        // add divider
        TextView lblDivider = new TextView(thisActivity);
        margInput = (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        margInput.setMargins(0, 0, 0, Math.round((htmlInsidePadding * scale)));
        lblDivider.setLayoutParams(margInput);
        lblDivider.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.lightGray));
        popupContent.addView(lblDivider);

        // add description
        TextView lblDescription = new TextView(thisActivity);
        lblDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lblDescription.setLineSpacing(0, 1);
        lblDescription.setTextColor(descTextColor);
        
        margInput = (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        margInput.setMargins(Math.round(htmlOutsidePadding * scale), Math.round((htmlInsidePadding * scale)), Math.round(htmlOutsidePadding * scale), Math.round((htmlInsidePadding * scale)));

        lblDescription.setLayoutParams(margInput);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lblDescription.setText(Html.fromHtml(despHtml, Html.FROM_HTML_MODE_LEGACY));
        }else{
            lblDescription.setText(Html.fromHtml(despHtml));
        }
        popupContent.addView(lblDescription);

        // showGift and showCrossProduct pass 0 here, so only add-on products get a buy button.
        if(productId != 0){
            // add buy button
            TextView btnBuy = new TextView(thisActivity);

            btnBuy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btnBuy.setTypeface(btnBuy.getTypeface(), Typeface.BOLD);
            btnBuy.setText("立即購買");
            btnBuy.setTextColor(0xFFFFFFFF);
            btnBuy.setBackgroundResource(R.drawable.pink_round10);
            btnBuy.setPadding(Math.round(scale * (htmlOutsidePadding + 4)), Math.round(scale * htmlOutsidePadding), Math.round(scale * (htmlOutsidePadding + 4)), Math.round(scale * htmlOutsidePadding));
            btnBuy.setClickable(true);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_HORIZONTAL;

            popupContent.addView(btnBuy, llp);
            // The id travels as a string tag. The listener adds one unit of that product and then
            // closes the cover through popupCoverId.
            btnBuy.setTag(Long.toString(productId));
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // adding product to shopping cart
                    String productId = (String) v.getTag();
                    submitAddToCart(productId, 1);

                    View coverPanel = findViewById(popupCoverId);
                    ((ViewGroup) coverPanel.getParent()).removeView(coverPanel);
                }
            });
        }

        // A spacer 8 dp high leaves room below the last item of the card.
        TextView lblSpacer = new TextView(thisActivity);

        lblSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round((htmlOutsidePadding * scale))));

        popupContent.addView(lblSpacer);

        // add to the coverPanel
        relLayout.addView(popupContent);

        // Tapping the tinted cover outside the card closes the pop-up the same way the close mark
        // does.
        relLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View coverPanel = findViewById(popupCoverId);
                ((ViewGroup) coverPanel.getParent()).removeView(coverPanel);
            }
        });

        // top_status is used only to reach its parent container, which receives the cover.
        View topStatus = findViewById(R.id.top_status);
        RelativeLayout pPanel = (RelativeLayout) topStatus.getParent();
        pPanel.addView(relLayout);
    }

    /**
     * The gift photo path defaults to the gift image by gift id. For PRODUCT gifts it uses the
     * linked product's main photo, named by the encoded product name plus .jpg. It passes 0 as
     * productId, so the pop-up has no buy button.
     */
    private void showGift(mJSONObject gift){
        // clear screen and show gift photo with description
        String photoUrl = "/gifts/image/" + gift.getString("id") + "/";

        if(gift.getString("add_condition").equals("PRODUCT")){
            photoUrl = "/products/mainphoto/" + gift.getObject("product").getString("id") + "/" + Uri.encode(gift.getObject("product").getString("name")) + ".jpg";
        }
        showPopupContent(photoUrl, gift.getString("name"), gift.getString("description"), "", 0);
        
    }

    /**
     * Shows the add-on's discount title and description. The listing-flag URL is built only when
     * listing_flags exists and is non-empty. Unlike showGift and showCrossProduct, it passes the
     * real product id, which enables the buy button.
     */
    private void showAddOnProduct(mJSONObject product){
        // clear screen and show addon product photo with description and price
        String photoUrl = "/products/mainphoto/" + product.getString("id") + "/" + Uri.encode(product.getString("name")) + ".jpg";
        String listingFlagUrl = "";
        if(product.has("listing_flags")) {
            if (product.getString("listing_flags").length() > 0) {
                listingFlagUrl = defaultValues.kAPIPath("/prod_list_flags/" + product.getString("listing_flags"));
            }
        }

        showPopupContent(photoUrl, product.getString("discount_title"), product.getString("discount_description"), listingFlagUrl, product.getInt("id"));
    }

    /**
     * Builds the pop-up the same way as showAddOnProduct but passes 0 as the product id, so it
     * only informs and offers no buy button.
     */
    private void showCrossProduct(mJSONObject product){
        // clear screen and show addon product photo with description and price
        String photoUrl = "/products/mainphoto/" + product.getString("id") + "/" + Uri.encode(product.getString("name")) + ".jpg";
        String listingFlagUrl = "";
        if(product.has("listing_flags")) {
            if (product.getString("listing_flags").length() > 0) {
                listingFlagUrl = defaultValues.kAPIPath("/prod_list_flags/" + product.getString("listing_flags"));
            }
        }

        showPopupContent(photoUrl, product.getString("discount_title"), product.getString("discount_description"), listingFlagUrl, 0);
    }

    /**
     * Expands or collapses a section using the ids in its tag, "title:body" or "title:body:group".
     * The body's current visibility decides the direction, and the optional group view follows it.
     * For example, tag "12:13:14" with view 13 visible hides 13 and 14 and sets the symbol to +.
     * checkChildVisible then scrolls the section into view if needed.
     */
    private void toggleDespListView(View liView){
        String liTag = (String) liView.getTag();
        String [] liChild = liTag.split(":");
        int titleID = Integer.parseInt(liChild[0]);
        int bodyID = Integer.parseInt(liChild[1]);
        int bodyID2 = 0;
        if(liChild.length > 2){
            bodyID2 = Integer.parseInt(liChild[2]);
        }

        if(liView.findViewById(bodyID).getVisibility() == View.VISIBLE){
            liView.findViewById(bodyID).setVisibility(View.GONE);
            if(bodyID2 != 0) {
                liView.findViewById(bodyID2).setVisibility(View.GONE);
            }
            TextView childTitleview = (TextView) liView.findViewById(titleID);
            childTitleview.setText("+");
        }else{
            liView.findViewById(bodyID).setVisibility(View.VISIBLE);
            if(bodyID2 != 0) {
                liView.findViewById(bodyID2).setVisibility(View.VISIBLE);
            }
            TextView childTitleview = (TextView) liView.findViewById(titleID);
            childTitleview.setText("-");
        }
        new Thread(new checkChildVisible(liView)).start();

    }

    /**
     * Waits 500 ms on a worker thread, then checks on the UI thread whether the section lies fully
     * inside the scroll view's visible rect. If not, it scrolls so the section's top sits at the
     * middle of the viewport. Sleeping first lets the visibility change be laid out before getY
     * and getHeight are read.
     */
    private class checkChildVisible implements Runnable {
        private View childview;

        public checkChildVisible(View c){
            childview = c;
        }

        public void run() {
            try {
                Thread.sleep(500);
            }catch(Exception e){

            }
            // The check runs on the UI thread because it reads view positions and scrolls.
            runOnUiThread(new ccv());
        }
        private class ccv implements Runnable {
            @Override
            public void run() {
                LinearLayout shopViews = (LinearLayout) findViewById(R.id.shop_content);
                ScrollView parentScroll = (ScrollView) shopViews.getParent();
                Rect scrollBounds = new Rect();
                parentScroll.getDrawingRect(scrollBounds);
                // getY is relative to shop_content, which is the scroll view's single child, so it
                // can be compared directly with the scroll rect.
                float top = childview.getY();
                float bottom = childview.getHeight() + top;

                if(scrollBounds.top < top && scrollBounds.bottom > bottom){
                    // it's already visible. no auto-scroll needed.
                }else{
                    // midX is a vertical position, the middle of the visible area. For example, a
                    // visible top of 1000 and height 1600 give 1800, so a section at y 2500
                    // scrolls by 700; a section above the view gives a negative distance and
                    // scrolls up.
                    int midX = scrollBounds.top + (parentScroll.getMeasuredHeight()/2);
                    int scrD = Math.round( top - midX);
                    parentScroll.smoothScrollBy(0, scrD);
                }
            }
        }
    }

    /**
     * Parses a product response from either the cache or the network. On success it fills product,
     * gift_list, extra_list, extra_settings and others_purchased before posting makeMainScreen,
     * which reads them, and then requests related contents. On failure it deletes the cached copy
     * under loadDataURL and finishes the activity. The busy cover is hidden 500 ms later on a
     * separate thread whatever the outcome.
     */
    private void processProductData(String packageData){
        mJSONObject dataPackage = new mJSONObject(packageData);
        // The delayed hide runs on its own thread, so the parsing below does not wait for it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch ( Exception ex){

                }
                runOnUiThread(new Runnable() {
                                  public void run() {
                                      hideBusyCover();
                                  }
                              }
                );
            }
        }).start();
        if(dataPackage.getString("status").equals("success")){
            product = dataPackage.getObject("product");

            // get qty panel visibility
            boolean isVisible = true;
            boolean onlyone = false;
            // Only stock status A shows the panel. onlyone needs stock control on and an
            // on_hand_stock of 1, the only int that is > 0 and <= 1. For example, 3 in stock gives
            // the full panel, 1 gives add-to-cart only, and stock control off gives the full panel
            // at any stock.
            if(product.getString("stock_status_code").equals("A")) {
                boolean stockControl = false;
                if(product.has("stock_control")){
                    stockControl = product.getBoolean("stock_control");
                }
                // exactly one item left in stock
                onlyone = stockControl && product.getInt("on_hand_stock") <= 1 && product.getInt("on_hand_stock") > 0;
            }else{
                isVisible = false;
            }
            runOnUiThread(new ShowQtyPanel(isVisible, onlyone));
            gift_list = dataPackage.getArray("gifts");
            extra_list = dataPackage.getArray("extra_setting");
            // Builds the key lookup makeMainScreen uses for good_to_know; makeMainScreen walks the
            // same extra_list again to render the visible entries.
            for(int i = 0; i < extra_list.length(); i++){
                mJSONObject extraItem = extra_list.getObject(i);
                if(extraItem.has("key")){
                    extra_settings.put(extraItem.getString("key"), extraItem);
                }
            }
            others_purchased = dataPackage.getArray("others_purchased");
            // Screen building and the related-contents request run in one UI-thread task, with the
            // request sent only after the page and bottomFiller exist.
            runOnUiThread(new Runnable() {
                              public void run() {
                                  makeMainScreen();
                                  //显示相關文章
                                  List<String> paramPair = new ArrayList<String>();
                                  paramPair.add("pid=" + product.getString("id"));
                                  doPost(defaultValues.kAPIPath("/api/product_related_contents/"), paramPair, "product_blog");
                              }
                          }
            );

        }else{
            // report error to destroy activity
            cacheTools.removeCache(thisActivity, loadDataURL);
            // finish is posted to the UI thread because this method can run on the cached-data
            // worker thread.
            runOnUiThread(new Runnable() {
                              public void run() {
                                  finish();
                              }
                          }
            );

        }
    }

    /**
     * Appends a related-contents strip when the reply has at least one item; otherwise the page
     * stays as it is. Tiles are half the screen width less 24 dp, e.g. (1080 - 72) / 2 = 504 px at
     * density 3. Tapping a tile opens WebViewActivity at the content's page path, passing its
     * title and title_freeze set to 1.
     */
    private void processAddBlog(String strData){
        mJSONObject blogData = new mJSONObject(strData);

        if(blogData.getString("status").equals("success")){
            mJSONArray cArray = blogData.getArray("contents");
            if(cArray.length() > 0) {

                float scale = getResources().getDisplayMetrics().density;

                float photoPanelSize = (getResources().getDisplayMetrics().widthPixels - 24 * scale) / 2;

                LinearLayout shopViews = (LinearLayout) findViewById(R.id.shop_content);

                // The filler is removed before the strip is added and a new one is appended after
                // it, keeping the filler last.
                shopViews.removeView(bottomFiller);
                bottomFiller = null;

                // add HorizontalScrollView
                TextView lblRelatedContents = new TextView(thisActivity);
                lblRelatedContents.setText("相關文章");
                lblRelatedContents.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lblRelatedContents.setTextColor(0xFF000000);
                lblRelatedContents.setTypeface(lblRelatedContents.getTypeface(), Typeface.BOLD);
                lblRelatedContents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                lblRelatedContents.setPadding(Math.round(8 * scale), 0, Math.round(8 * scale), Math.round(8 * scale));

                shopViews.addView(lblRelatedContents);


                HorizontalScrollView imgScrollView = new HorizontalScrollView(thisActivity);
                imgScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imgScrollView.setPadding(Math.round(8 * scale), 0, Math.round(8 * scale), Math.round(8 * scale));
                imgScrollView.setScrollBarSize(0);
                imgScrollView.setSmoothScrollingEnabled(true);
                imgScrollView.setVerticalScrollBarEnabled(false);
                imgScrollView.setHorizontalScrollBarEnabled(false);
                // use a LinearLayout to same as other list views
                LinearLayout HorizontalProdViewItems = new LinearLayout(thisActivity);
                HorizontalProdViewItems.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                HorizontalProdViewItems.setOrientation(LinearLayout.HORIZONTAL);
                imgScrollView.addView(HorizontalProdViewItems);

                // Each tile stores its content object as its tag, so the single listener reads the
                // tapped item's id and title back from the view.
                for(int i = 0; i < cArray.length(); i++){
                    mJSONObject thisConten = cArray.getObject(i);
                    LinearLayout newListItem = new LinearLayout(thisActivity);

                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Math.round(photoPanelSize), ViewGroup.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(0, 0, Math.round(8 * scale), 0);
                    newListItem.setLayoutParams(llp);
                    newListItem.setOrientation(LinearLayout.VERTICAL);

                    ImageView productImage = new ImageView(thisActivity);
                    productImage.setLayoutParams(new ViewGroup.LayoutParams(Math.round(photoPanelSize), Math.round(photoPanelSize)));
                    productImage.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.lightGray));
                    productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // Image paths are built from the content id, and each image loads on its own
                    // thread.
                    String photoUrl = defaultValues.kAPIPath("/contents/images/" + thisConten.getString("id") + "/");
                    new Thread(new setImageInThread(productImage, photoUrl)).start();

                    newListItem.addView(productImage);

                    TextView prodTitle = new TextView(thisActivity);
                    prodTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    prodTitle.setPadding(0, Math.round(4 * scale), 0, 0);
                    prodTitle.setLines(2);
                    prodTitle.setEllipsize(TextUtils.TruncateAt.END);
                    prodTitle.setTextColor(0xFF000000);
                    prodTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    prodTitle.setTypeface(prodTitle.getTypeface(), Typeface.BOLD);

                    prodTitle.setText(thisConten.getString("title"));
                    newListItem.addView(prodTitle);
                    newListItem.setTag(thisConten);
                    newListItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mJSONObject thisContent = (mJSONObject) v.getTag();
                            Intent intent = new Intent(thisActivity, WebViewActivity.class);
                            intent.putExtra("redirect_url", "/contents/d/test/" + thisContent.getString("id") + "/");
                            intent.putExtra("title", thisContent.getString("title"));
                            intent.putExtra("title_freeze", "1");
                            startActivity(intent);
                        }
                    });
                    HorizontalProdViewItems.addView(newListItem);
                }
                shopViews.addView(imgScrollView);

                //update bottom space
                bottomFiller = new TextView(thisActivity);
                bottomFiller.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height)));
                shopViews.addView(bottomFiller);

            }
        }
    }

    /**
     * Builds one row. When imgURL is non-empty it shows a 96 dp square photo with a caption band;
     * otherwise it shows a 96 x 64 dp caption box. The tag-stripped description and a label on the
     * right follow. The row tag is the index as a string, and the caller's listener parses it back
     * to find the item in its source array.
     */
    private RelativeLayout createGiftRows(int id, String caption, String description, View.OnClickListener listener, String imgURL){
        float scale = getResources().getDisplayMetrics().density;
        int photoWidth = Math.round(96 * scale);
        int photoHeight = Math.round(64 * scale);

        RelativeLayout createdRow;

        //create new item view
        createdRow = new RelativeLayout(thisActivity);

        // Ids are generated so the description can be laid out RIGHT_OF the picture or caption box
        // and LEFT_OF the label; both ids matter only within this row.
        int imageId = View.generateViewId();
        int btnId = View.generateViewId();

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        llp.setMargins(Math.round(8 * scale), Math.round(4 * scale), Math.round(8 * scale), Math.round(4 * scale));
        createdRow.setLayoutParams(llp);
        TextView captionBox;
        if(imgURL.length() > 0){
            // a gift item
            RelativeLayout photoPanel = new RelativeLayout(thisActivity);
            photoPanel.setId(imageId);
            photoPanel.setLayoutParams(new ViewGroup.LayoutParams(photoWidth, photoWidth));

            RCRectImageView giftImage = new RCRectImageView(thisActivity);
            giftImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            giftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            giftImage.setBackgroundResource(R.drawable.ltgray_round10);
            giftImage.setCornerRadius(10 * scale);

            // imgURL arrives as a site path and becomes a full address here, after the non-empty
            // test that chose this branch.
            imgURL = defaultValues.kAPIPath(imgURL);
            photoPanel.addView(giftImage);

            new Thread(new setImageInThread(giftImage, imgURL)).start();

            // caption label
            TextView btnCaption = new TextView(thisActivity);
            btnCaption.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            btnCaption.setBackgroundResource(R.drawable.btn_pink_topround);
            btnCaption.setTextColor(0xFFFFFFFF);
            btnCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            btnCaption.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            btnCaption.setText(caption);
            btnCaption.setPadding(Math.round(12 * scale), Math.round(4 * scale), Math.round(12 * scale), Math.round(4 * scale));
            photoPanel.addView(btnCaption);

            createdRow.addView(photoPanel);

        }else {
            // a normal item
            captionBox = new TextView(thisActivity);
            captionBox.setId(imageId);
            captionBox.setLayoutParams(new ViewGroup.LayoutParams(photoWidth, photoHeight));
            captionBox.setGravity(Gravity.CENTER);
            captionBox.setBackgroundResource(R.drawable.btn_pink_panel);
            captionBox.setTextColor(0xFFFFFFFF);

            captionBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            captionBox.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            captionBox.setText(caption);
            captionBox.setPadding(Math.round(8 * scale), Math.round(4 * scale), Math.round(8 * scale), Math.round(4 * scale));
            createdRow.addView(captionBox);
        }

        TextView description_label = new TextView(thisActivity);
        RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rellp.setMargins(Math.round(8 * scale), 0, Math.round(40 * scale), 0);
        rellp.addRule(RelativeLayout.RIGHT_OF, imageId);
        rellp.addRule(RelativeLayout.LEFT_OF, btnId);
        rellp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        description_label.setLayoutParams(rellp);
        description_label.setPadding(0, 0, Math.round(8 * scale), 0);
        description_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        description_label.setTextColor(0xFF000000);
        description_label.setText(sp_stripTags(description));
        description_label.setEllipsize(TextUtils.TruncateAt.END);
        // The description is capped at the height of the left block: 96 dp with a photo, 64 dp
        // without.
        description_label.setMaxHeight(imgURL.length() > 0 ? photoWidth : photoHeight);
        createdRow.addView(description_label);


        // more button
        TextView moreButton = new TextView(thisActivity);
        // The label sets no listener of its own, so taps on it, like taps anywhere in the row,
        // reach the row's listener.
        moreButton.setId(btnId);
        rellp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rellp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rellp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        moreButton.setLayoutParams(rellp);
        moreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        moreButton.setTextColor(0xFF000000);
        moreButton.setText("了解更多");
        moreButton.setBackgroundResource(R.drawable.underline_text);
        createdRow.addView(moreButton);

        createdRow.setTag(Integer.toString(id));
        createdRow.setOnClickListener(listener);

        return createdRow;
    }

    /**
     * Decides where a link tapped in a page WebView goes; returning true stops the WebView from
     * loading it. WhatsApp web links go to the app, https PayPal links go to an outside viewer,
     * and https product pages open a new detail screen. Any other https link returns false and
     * loads in place, and non-https links are handed to an outside app.
     */
    private boolean handleUri(String pageUrl){
        boolean bHandle = false;

        if(pageUrl.startsWith("https://api.whatsapp.com/")){
            // The web prefix is swapped for the app scheme and the rest is kept, so a tail like
            // send?text=hi keeps its path and query.
            String whatsappUri = "whatsapp://" + pageUrl.substring("https://api.whatsapp.com/".length());
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUri));
            try {
                startActivity(whatsappIntent);
            } catch (ActivityNotFoundException e) {
            }
            bHandle = true;
        }else if(pageUrl.startsWith("https:") && pageUrl.startsWith("https:")){

            if(pageUrl.contains("paypal.com/")){
                // The PayPal page leaves the WebView for whichever app handles it, and the link
                // counts as handled.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                startActivity(browserIntent);

                bHandle = true;

            }else if(pageUrl.startsWith(defaultValues.kAPIPath("/products/d/"))){
                // Takes the last path segment as the product id. For example, "A%20B/42/?ref=1"
                // becomes "A%20B/42" after the query and trailing slash are cut, then "42". This
                // matches the "/products/d/<name>/<id>/" form that the share methods build.
                String prodInfo = pageUrl.substring(defaultValues.kAPIPath("/products/d/").length()).split("[?#]")[0];
                if(prodInfo.endsWith("/")) {
                    prodInfo = prodInfo.substring(0, prodInfo.length() - 1);
                }
                int slashPos = prodInfo.lastIndexOf('/');
                if(slashPos != -1){
                    prodInfo = prodInfo.substring(slashPos + 1);
                }
                int prodId = 0;
                try {
                    prodId = Integer.parseInt(prodInfo);
                } catch (NumberFormatException e) {
                }
                if(prodId > 0){
                    // A new detail screen opens for the linked id and this one finishes, so
                    // following such a link replaces the current screen instead of stacking on it.
                    Intent intent = new Intent(thisActivity, ProductDetailActivity.class);
                    intent.putExtra("product_id", prodId);
                    startActivity(intent);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            thisActivity.finish();
                        }
                    });

                }
                // Set even when the id is not a positive number, so such a link is consumed and the
                // WebView does not navigate to it.
                bHandle = true;
            }

        }else {
            // open any other scheme externally, in apps that accept links from web pages
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
            // CATEGORY_BROWSABLE limits the match to activities that declare they accept such
            // links. Clearing component and selector leaves only action, category and data to pick
            // the target. A missing handler is caught and the link still counts as handled, so the
            // WebView never loads the scheme itself.
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setComponent(null);
            browserIntent.setSelector(null);
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
            }
            bHandle = true;
        }
        return bHandle;
    }

    /**
     * Configures an embedded WebView for HTML snippets: zoom without on-screen controls,
     * JavaScript, DOM storage, pop-up windows, cache before network and no geolocation. It also
     * sets a mobile user agent with an app marker appended directly, with no space. Both
     * shouldOverrideUrlLoading overloads delegate to handleUri, so link handling is the same on
     * older and newer API levels.
     */
    private void setWebSetting(WebView webV){

        webV.getSettings().setBuiltInZoomControls(true);
        webV.getSettings().setSupportZoom(true);
        webV.getSettings().setDisplayZoomControls(false);
        webV.getSettings().setUseWideViewPort(true);
        webV.getSettings().setJavaScriptEnabled(true);
        webV.getSettings().setSupportMultipleWindows(true);
        webV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webV.getSettings().setLoadsImagesAutomatically(true);
        webV.getSettings().setDomStorageEnabled(true);
        webV.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webV.getSettings().setGeolocationEnabled(false);

        webV.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webV.setScrollbarFadingEnabled(false);

        // special character classes for website custom design
        String additionalAgent = "3ChemBio_MA.3ChemBio_android";

        String userAgentString = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/84.0.4147.122 Mobile/15E148 Safari/604.3" + additionalAgent;

        webV.getSettings().setUserAgentString(userAgentString);

        webV.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUri(url);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUri(request.getUrl().toString());
                }
            });
    }

    /**
     * Builds the whole page into shop_content from product and its sibling fields. From the top:
     * photo pager with badges, brand logo, name, weight, price, delivery note, feature and concern
     * rows, quantity tiers with share and wish icons, gifts, add-ons, combination offers,
     * good_to_know HTML, description, extra sections, related and also-bought strips, then the
     * bottom filler. It runs on the UI thread after processProductData, and the order of addView
     * calls is the order on screen.
     */
    private void makeMainScreen(){
        float scale = getResources().getDisplayMetrics().density;
        int bigPad = Math.round(8 * scale);
        int smallPad = Math.round(4 * scale);

        LinearLayout shopViews = (LinearLayout) findViewById(R.id.shop_content);
        String prodBrand = "";
        if(product.has("brand")){
            // The brand is used only when it is a JSON array; its first element supplies the title
            // here and the logo id further down.
            if(product.getType("brand") == mJSONObject.ARRAY){
                prodBrand = product.getArray("brand").getObject(0).getString("title");
            }
        }

        setHeaderTitle(product.getString("name"));

        // add product photo
        int photoPanelSize = getResources().getDisplayMetrics().widthPixels;

        RelativeLayout photoPanel = new RelativeLayout(thisActivity);
        photoPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoPanelSize));

        // Pages are added in order: firstPage, then one page per gallery photo.
        PageHorizontalScrollView imgScrollView = new PageHorizontalScrollView(thisActivity);
        imgScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout firstPage = new RelativeLayout(thisActivity);
        // add product photo
        ImageView productImage = new ImageView(thisActivity);
        productImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        productImage.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightGray));

        firstPage.addView(productImage);
        // send request to get product original image

        String photoUrl = defaultValues.kAPIPath("/products/mainphoto/" + product.getString("id") + "/");

        new Thread(new setImageInThread(true, productImage, photoUrl)).start();

        // A non-empty listing_flags names a frame image stacked over the first photo with a
        // transparent background.
        if(product.getString("listing_flags").length() > 0) {
            // read custom photo frame
            ImageView prodFrame = new ImageView(thisActivity);
            prodFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            prodFrame.setScaleType(ImageView.ScaleType.FIT_CENTER);
            prodFrame.setBackgroundColor(ContextCompat.getColor(thisActivity, android.R.color.transparent)); // transparent background color

            firstPage.addView(prodFrame);
            photoUrl = defaultValues.kAPIPath("/prod_list_flags/" + product.getString("listing_flags"));
            new Thread(new setImageInThread(true, prodFrame, photoUrl)).start();
        }

        boolean hasCountDown = false;
        long diffSec = 0;
        // disc_expire_time is the countdown source when non-empty; extra_count_down is read only
        // when it is empty. diffSec is whole seconds left by long division, e.g. 90500 ms gives
        // 90. Zero or less means expired, and no badge is added.
        if(product.getString("disc_expire_time").length() > 0){
            diffSec = (dateFromSqlDate(product.getString("disc_expire_time")).getTime() - System.currentTimeMillis()) / 1000;
            if(diffSec > 0) {
                // build a count down timer
                makeCountDownBadge(firstPage, diffSec, product.getString("disc_expire_time"));
                hasCountDown = true;
            }
        }else if(product.has("extra_count_down")){
            String eTime = product.getObject("extra_count_down").getString("value");
            diffSec = (dateFromSqlDate(eTime).getTime() - System.currentTimeMillis()) / 1000;
            if(diffSec > 0) {
                // build a count down timer
                makeCountDownBadge(firstPage, diffSec, eTime);

                hasCountDown = true;
            }
        }
        // The stock badge appears when stock control is on and on_hand_stock is below
        // min_stock_level, e.g. 3 below 5 shows 剩餘3件. Its top margin is 4 dp, plus 24 dp when a
        // countdown badge was added to the same page.
        if(product.getInt("stock_control") != 0){
            int stockLeft = product.getInt("on_hand_stock");
            int stockAlertAt = product.getInt("min_stock_level");

            if(stockLeft < stockAlertAt){
                // show stock left label at the top right corner of the first photo
                RelativeLayout.LayoutParams badgeLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                badgeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                badgeLp.setMargins(0, Math.round((hasCountDown ? 24 * scale : 0) + 4 * scale), smallPad, 0);

                // use a text view as badge
                TextView stockAlertLabel = new TextView(thisActivity);
                stockAlertLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                stockAlertLabel.setPadding(Math.round(8 * scale), smallPad, Math.round(8 * scale), smallPad);
                stockAlertLabel.setBackgroundResource(R.drawable.orange_panel);
                stockAlertLabel.setTextColor(0xFFFFFFFF);
                stockAlertLabel.setText("剩餘" + stockLeft + "件");

                firstPage.addView(stockAlertLabel, badgeLp);
            }
        }

        imgScrollView.addPage(firstPage);
        photoPanel.addView(imgScrollView);

        //Scroll contents

        if(product.getInt("gallery_count") > 0){

            // Gallery photos follow the first page, and their paths carry a zero-based index, so
            // gallery_count 3 loads indices 0, 1 and 2.
            for(int i = 0; i < product.getInt("gallery_count"); i++){
                // send request to get product original image
                ImageView prodImage2 = new ImageView(thisActivity);
                prodImage2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgScrollView.addPage(prodImage2);
                photoUrl = defaultValues.kAPIPath("/products/otherphoto/" + product.getString("id") + "/" + i + "/mobile.jpg");

                new Thread(new setImageInThread(true, prodImage2, photoUrl)).start();
            }
        }

        // The indicator exists only when there are gallery photos. Its max is the page count
        // including the first page (4 for gallery_count 3), and each page change moves the
        // highlight.
        if(product.getInt("gallery_count") > 0){
            pageIndicator = new PageIndicatorView(thisActivity);
            pageIndicator.setMax(imgScrollView.getPageCount());
            pageIndicator.setPageIndicatorColor(ContextCompat.getColor(thisActivity, R.color.lightGray), ContextCompat.getColor(thisActivity, R.color.mainPink));

            RelativeLayout.LayoutParams indicatorLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(20 * scale));
            indicatorLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            indicatorLp.setMargins(0, 0, 0, Math.round(8 * scale));
            photoPanel.addView(pageIndicator, indicatorLp);

            imgScrollView.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageChange(PageHorizontalScrollView pageView) {
                  pageIndicator.setCurrent(pageView.getCurrentPage());
                }

                @Override
                public void onPageCountChange(PageHorizontalScrollView pageView) {

                }
            });
        }



        shopViews.addView(photoPanel);

        if (!prodBrand.isEmpty()) {
            ImageView brandLogo = new ImageView(thisActivity);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(80 * scale));

            llp.setMargins(0, 0, 0, smallPad);
            brandLogo.setLayoutParams(llp);
            brandLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The logo path uses the first brand element's id, the same element that gave
            // prodBrand.
            new Thread(new setImageInThread(brandLogo, defaultValues.kAPIPath("/brand_logo/"+product.getArray("brand").getObject(0).getString("id")))).start();
            shopViews.addView(brandLogo);

        }

        // title
        TextView prodTitle = new TextView(thisActivity);
        prodTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        prodTitle.setTextColor(0xFF000000);

        prodTitle.setText(product.getString("name"));
        prodTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        prodTitle.setPadding(bigPad, 0, bigPad, 0);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 0, smallPad);

        prodTitle.setLayoutParams(llp);
        shopViews.addView(prodTitle);

        // add another line for weight
        TextView prodWeightLbl = new TextView(thisActivity);

        // The weight line joins packing_weight and its unit with no space, in small light-gray
        // text.
        prodWeightLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        prodWeightLbl.setTextColor(0xFFCCCCCC);

        prodWeightLbl.setText( "重量：" + product.getString("packing_weight") + product.getString("packing_weight_unit"));
        prodWeightLbl.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        prodWeightLbl.setPadding(bigPad, 0, bigPad, 0);

        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 0, smallPad);
        prodWeightLbl.setLayoutParams(llp);
        shopViews.addView(prodWeightLbl);

        // add price
        TextView prodPrice = new TextView(thisActivity);
        prodPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        prodPrice.setTextColor(0xFF000000);

        // A differing original price shows as a struck-through original followed by a bold red
        // current price. For "HK$100 HK$80", the strike covers 0..6, the space is at index 6, and
        // the red bold span covers 7..12.
        if(product.getDouble("unit_price") != product.getDouble("org_price")){
            String originalPrice = "HK$" + doubleToNumeric(product.getDouble("org_price"));
            String currentPrice = "HK$" + doubleToNumeric(product.getDouble("unit_price"));

            SpannableString strikethroughSpan = new SpannableString(originalPrice + " " + currentPrice);
            strikethroughSpan.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            strikethroughSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(thisActivity, R.color.discountRed)), originalPrice.length() + 1, originalPrice.length() + 1 + currentPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            strikethroughSpan.setSpan(new StyleSpan(Typeface.BOLD), originalPrice.length() + 1, originalPrice.length() + 1+ currentPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            prodPrice.setText(strikethroughSpan);
        }else{
            prodPrice.setText("HK$" + doubleToNumeric(product.getDouble("unit_price")));
        }

        prodPrice.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        prodPrice.setPadding(bigPad, 0, bigPad, 0);

        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 0, smallPad);
        prodPrice.setLayoutParams(llp);
        shopViews.addView(prodPrice);

        // save to instance global variable
        priceLabel = prodPrice;

        // earliest_available is read by position: characters 5-6 are the month and 8-9 the day of
        // a year-month-day string. Each is parsed to int so leading zeros drop, e.g. 03 becomes 3.
        if(product.has("earliest_available")){
            if(product.getString("earliest_available").length() > 0){
                TextView earliest_available = new TextView(thisActivity);

                earliest_available.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                earliest_available.setTextColor(0xFF000000);
                earliest_available.setBackgroundResource(R.drawable.ltgray_round10);

                earliest_available.setText("預計" + Integer.parseInt(product.getString("earliest_available").substring(5, 7))
                        + "月" + Integer.parseInt(product.getString("earliest_available").substring(8, 10)) + "日或之前送貨");
                earliest_available.setPadding(Math.round(12 * scale), smallPad, Math.round(12 * scale), smallPad);

                llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 0, 0, smallPad);
                llp.gravity = Gravity.CENTER_HORIZONTAL;
                earliest_available.setLayoutParams(llp);
                shopViews.addView(earliest_available);
            }
        }
        // add features
        if(product.has("features")){
            // Features collapse to one ellipsized line. The row tag names the symbol and body ids,
            // and the body's own tag of 0 or 1 records collapsed or expanded, so taps switch
            // single-line mode rather than visibility.
            if(product.getType("features") == mJSONObject.ARRAY) {
                if (product.getArray("features").length() > 0) {
                    LinearLayout lineItem = new LinearLayout(thisActivity);
                    lineItem.setOrientation(LinearLayout.VERTICAL);
                    lineItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lineItem.setPadding(bigPad, 0, bigPad, bigPad);

                    int titleId = View.generateViewId();
                    int bodyId = View.generateViewId();

                    LinearLayout titleRow = new LinearLayout(thisActivity);
                    titleRow.setOrientation(LinearLayout.HORIZONTAL);
                    titleRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    //Title
                    TextView childTitle = new TextView(thisActivity);
                    childTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    childTitle.setText("產品功能");
                    childTitle.setTextColor(0xFF000000);
                    childTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    childTitle.setPadding(0, 0, smallPad, 0);
                    titleRow.addView(childTitle);
                    //Icon
                    ImageView arrImage = new ImageView(thisActivity);
                    arrImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    imageViewSetResource(arrImage, R.drawable.function_icon);
                    arrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    titleRow.addView(arrImage);
                    //+ / - Button
                    TextView childSymbol = new TextView(thisActivity);
                    LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    symbolParams.weight = 1;
                    childSymbol.setLayoutParams(symbolParams);
                    childSymbol.setText("+");
                    childSymbol.setId(titleId);
                    childSymbol.setTypeface(childSymbol.getTypeface(), Typeface.BOLD);
                    childSymbol.setTextColor(0xFF000000);
                    childSymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    childSymbol.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
                    titleRow.addView(childSymbol);

                    lineItem.addView(titleRow);

                    // Features are joined with a full-width comma, e.g. A, B and C give A，B，C.
                    String functionDesc = "";
                    for (int i = 0; i < product.getArray("features").length(); i++) {
                        if(i > 0){
                            functionDesc += "，";
                        }
                        String cText = product.getArray("features").getString(i);
                        functionDesc += cText;
                    }
                    TextView childText = new TextView(thisActivity);
                    childText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    childText.setText(functionDesc);
                    childText.setId(bodyId);
                    childText.setTextColor(0xFF444444);
                    childText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    childText.setEllipsize(TextUtils.TruncateAt.END);
                    childText.setSingleLine(true);
                    // Tag 0 marks the body as collapsed; the tap handler flips it to 1 and back.
                    childText.setTag("0");
                    lineItem.addView(childText);

                    TextView dash = new TextView(thisActivity);
                    dash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    dash.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.lightGray));
                    lineItem.addView(dash);

                    // The row tag holds the symbol id and body id joined by a colon, and the
                    // listener below parses them the same way toggleDespListView does.
                    lineItem.setTag(Integer.toString(titleId) + ":" + Integer.toString(bodyId));
                    shopViews.addView(lineItem);
                    lineItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String liTag = (String) v.getTag();
                            String [] liChild = liTag.split(":");
                            int titleID = Integer.parseInt(liChild[0]);
                            int bodyID = Integer.parseInt(liChild[1]);

                            LinearLayout lineView = (LinearLayout) v;

                            TextView childTitleview = (TextView) lineView.findViewById(titleID);
                            TextView childBodyview = (TextView) lineView.findViewById(bodyID);
                            if(childBodyview.getTag().equals("0")){
                                childBodyview.setSingleLine(false);
                                childBodyview.setTag("1");
                                childTitleview.setText("-");
                            }else{
                                childBodyview.setSingleLine(true);
                                childBodyview.setTag("0");
                                childTitleview.setText("+");
                            }
                        }
                    });
                }
            }
        }
        // Concerns repeat the feature row layout with their own title, icon and joined text, and
        // the same tag-driven single-line toggle.
        if(product.has("concerns")) {
            if (product.getType("concerns") == mJSONObject.ARRAY) {
                if (product.getArray("concerns").length() > 0) {
                    LinearLayout lineItem = new LinearLayout(thisActivity);
                    lineItem.setOrientation(LinearLayout.VERTICAL);
                    lineItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lineItem.setPadding(bigPad, 0, bigPad, bigPad);

                    int titleId = View.generateViewId();
                    int bodyId = View.generateViewId();

                    LinearLayout titleRow = new LinearLayout(thisActivity);
                    titleRow.setOrientation(LinearLayout.HORIZONTAL);
                    titleRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    //Title
                    TextView childTitle = new TextView(thisActivity);
                    childTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    childTitle.setText("關注問題");
                    childTitle.setTextColor(0xFF000000);
                    childTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    childTitle.setPadding(0, 0, smallPad, 0);
                    titleRow.addView(childTitle);
                    //Icon
                    ImageView arrImage = new ImageView(thisActivity);
                    arrImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    imageViewSetResource(arrImage, R.drawable.concern_icon);
                    arrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    titleRow.addView(arrImage);
                    //+ / - Button
                    TextView childSymbol = new TextView(thisActivity);
                    LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    symbolParams.weight = 1;
                    childSymbol.setLayoutParams(symbolParams);
                    childSymbol.setText("+");
                    childSymbol.setId(titleId);
                    childSymbol.setTypeface(childSymbol.getTypeface(), Typeface.BOLD);
                    childSymbol.setTextColor(0xFF000000);
                    childSymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    childSymbol.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
                    titleRow.addView(childSymbol);

                    lineItem.addView(titleRow);

                    String concernDesc = "";
                    for (int i = 0; i < product.getArray("concerns").length(); i++) {
                        if(i > 0){
                            concernDesc += "，";
                        }
                        String cText = product.getArray("concerns").getString(i);
                        concernDesc += cText;
                    }
                    TextView childText = new TextView(thisActivity);
                    childText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    childText.setText(concernDesc);
                    childText.setId(bodyId);
                    childText.setTextColor(0xFF444444);
                    childText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    childText.setEllipsize(TextUtils.TruncateAt.END);
                    childText.setSingleLine(true);
                    childText.setTag("0");
                    lineItem.addView(childText);

                    TextView dash = new TextView(thisActivity);
                    dash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    dash.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.lightGray));
                    lineItem.addView(dash);

                    lineItem.setTag(Integer.toString(titleId) + ":" + Integer.toString(bodyId));
                    shopViews.addView(lineItem);
                    lineItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String liTag = (String) v.getTag();
                            String [] liChild = liTag.split(":");
                            int titleID = Integer.parseInt(liChild[0]);
                            int bodyID = Integer.parseInt(liChild[1]);

                            LinearLayout lineView = (LinearLayout) v;

                            TextView childTitleview = (TextView) lineView.findViewById(titleID);
                            TextView childBodyview = (TextView) lineView.findViewById(bodyID);
                            if(childBodyview.getTag().equals("0")){
                                childBodyview.setSingleLine(false);
                                childBodyview.setTag("1");
                                childTitleview.setText("-");
                            }else{
                                childBodyview.setSingleLine(true);
                                childBodyview.setTag("0");
                                childTitleview.setText("+");
                            }
                        }
                    });
                }
            }
        }
        //购买panel
        LinearLayout panelView = new LinearLayout(thisActivity);
        panelView.setOrientation(LinearLayout.HORIZONTAL);
        panelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panelView.setPadding(bigPad, 0,  bigPad, smallPad);

        // The tiers column and the icon column both get weight 1 in panelView, so each takes half
        // the row width.
        LinearLayout discountsHolder = new LinearLayout(thisActivity);
        discountsHolder.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        weightParams.weight = 1;
        discountsHolder.setLayoutParams(weightParams);
        // Quantity tiers come only from the first element of have_qty_discount. Quantities and
        // amounts are comma lists paired by index, so the amount list needs at least as many
        // entries as the quantity list. Tiers are laid out two per row; three tiers give rows
        // [0,1] and [2], with the last row added after the loop.
        if(product.has("have_qty_discount") && product.getType("have_qty_discount") == mJSONObject.ARRAY){
                mJSONObject discCyclesData = product.getArray("have_qty_discount").getObject(0);
                String [] discCycles = discCyclesData.getString("disc_qty_cycle").split(",");
                String [] discAmts = discCyclesData.getString("disc_amt_cycle").split(",");
                String discType = discCyclesData.getString("disc_amt_type");

               LinearLayout discLineHolder = new LinearLayout(thisActivity);
               discLineHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
               discLineHolder.setOrientation(LinearLayout.HORIZONTAL);

               for(int i = 0; i < discCycles.length; i++){
                   String quantTxt = discCycles[i];
                   TextView discItem = new TextView(thisActivity);
                   LinearLayout.LayoutParams discItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                   // Even-index tiers get a right margin that separates them from the odd tier
                   // that ends the row.
                   discItemParams.setMargins(0, 0, (i % 2) == 0? bigPad : 0, 0);
                   discItem.setLayoutParams(discItemParams);
                   discItem.setTextColor(0xFF000000);
                   discItem.setBackgroundResource(R.drawable.underline_text);
                   discItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                   String discStr = quantTxt + "件";
                   // Type P amounts are percent off, shown as a 折 figure. A multiple of 10 is
                   // divided by 10 and subtracted from 10, so 20 shows 8折; any other value is
                   // subtracted from 100, so 15 shows 85折. Other types show a money amount off.
                   if(discType.equals("P")){
                       int discountNum = Integer.parseInt(discAmts[i]);
                       if(discountNum % 10 == 0){
                           discountNum /= 10;
                           discStr += "享" + (10 - discountNum) + "折";
                       }else {
                           discStr += "享" + (100 - discountNum) + "折";
                       }
                   }else{
                       discStr += "減" + doubleToNumeric(Double.parseDouble(discAmts[i]));
                   }

                   discItem.setText(discStr);
                   discItem.setTag(quantTxt);
                   discItem.setClickable(true);
                   discLineHolder.addView(discItem);
                   // Tapping a tier sets the quantity to that tier's count through ChangeQuantity,
                   // which also refreshes the price. It has no effect while the quantity panel is
                   // hidden or locked.
                   discItem.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // set the quantity to qty panel
                           int num = Integer.parseInt((String) v.getTag());
                           ChangeQuantity(num);
                       }
                   });

                   if((i % 2) != 0){
                       discountsHolder.addView(discLineHolder);
                       discLineHolder = new LinearLayout(thisActivity);
                       discLineHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                       discLineHolder.setOrientation(LinearLayout.HORIZONTAL);
                   }
               }
               if(discLineHolder.getChildCount() > 0){
                   discountsHolder.addView(discLineHolder);
               }
               panelView.addView(discountsHolder);
        }else{
           // Without tiers, an empty weight-1 view takes the left half so the icons on the right
           // keep the same position.
           TextView tv = new TextView(thisActivity);
           LinearLayout.LayoutParams llpOut = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           llpOut.weight = 1;
           tv.setLayoutParams(llpOut);
           panelView.addView(tv);
        }

        LinearLayout rightSideHolder = new LinearLayout(thisActivity);
        rightSideHolder.setOrientation(LinearLayout.HORIZONTAL);
        weightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        weightParams.weight = 1;
        rightSideHolder.setLayoutParams(weightParams);

        // The weight-1 spacer pushes the three icons to the right end of their half.
        TextView SpacerTxt = new TextView(thisActivity);
        weightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        weightParams.weight = 1;
        SpacerTxt.setLayoutParams(weightParams);
        rightSideHolder.addView(SpacerTxt);

        // whatsapp button
        ImageView whatsappButton = new ImageView(thisActivity);
        LinearLayout.LayoutParams llpImg = new LinearLayout.LayoutParams(Math.round(24 * scale), Math.round(24 * scale));
        llpImg.setMargins(0, 0, smallPad, smallPad);
        whatsappButton.setLayoutParams(llpImg);

        imageViewSetResource(whatsappButton, R.drawable.cli_whatsapp);
        whatsappButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightSideHolder.addView(whatsappButton);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //当点击按钮时
                shareWithWhatsapp();
            }
        });

        // wish list button
        ImageView wishListButton = new ImageView(thisActivity);
        llpImg = new LinearLayout.LayoutParams(Math.round(24 * scale), Math.round(24 * scale));
        llpImg.setMargins(0, 0, smallPad, smallPad);
        wishListButton.setLayoutParams(llpImg);

        // The heart starts filled when this product's id is in wishList_array, and a null list
        // counts as empty. The view is kept in wishListImageView so didThreadPost can change it
        // after a toggle.
        if(wishList_array != null){
            if(wishList_array.contain(product.getString("id"))){
                imageViewSetResource(wishListButton, R.drawable.cil_heart_fill);
            }else {
                imageViewSetResource(wishListButton, R.drawable.cil_heart);
            }
        }else{
            imageViewSetResource(wishListButton, R.drawable.cil_heart);
        }
        wishListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightSideHolder.addView(wishListButton);
        wishListImageView = wishListButton;
        wishListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //当点击按钮时
                toggleWishList();
            }
        });

        // share button
        ImageView shareButton = new ImageView(thisActivity);
        llpImg = new LinearLayout.LayoutParams(Math.round(24 * scale), Math.round(24 * scale));
        llpImg.setMargins(0, 0, smallPad, smallPad);
        shareButton.setLayoutParams(llpImg);

        imageViewSetResource(shareButton, R.drawable.cil_share);
        shareButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightSideHolder.addView(shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //当点击按钮时
                shareProductClick();
            }
        });

        panelView.addView(rightSideHolder);
        shopViews.addView(panelView);

        // Gift rows depend on add_condition: ALLAMT shows the spend threshold and PURCHASE a plain
        // caption. PRODUCT shows a photo only when the gift's type code is PRODUCT, and any other
        // condition adds no row. The row index i is the tag the click handler uses to fetch the
        // gift again.
        if(gift_list != null) {
            if (gift_list.length() > 0) {
                for (int i = 0; i < gift_list.length(); i++) {
                    mJSONObject giftItem = gift_list.getObject(i);
                    RelativeLayout freeGift = null;
                    View.OnClickListener clickHandler = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String itemTag = (String) v.getTag();
                            mJSONObject gItem = gift_list.getObject(Integer.parseInt(itemTag));
                            showGift(gItem);
                        }
                            };
                    if (giftItem.getString("add_condition").equals("ALLAMT")) {
                        // condition_req is read as an int, so the caption shows whole dollars on
                        // two lines, e.g. 500 gives 消費滿, then $500送.
                        freeGift = createGiftRows(i, "消費滿\n$"+giftItem.getInt("condition_req")+"送", giftItem.getString("name"), clickHandler, "");
                    }else if (giftItem.getString("add_condition").equals("PURCHASE")) {
                        freeGift = createGiftRows(i,  "消費送", giftItem.getString("name"), clickHandler, "");
                    }else if (giftItem.getString("add_condition").equals("PRODUCT")) {
                        String freeGiftImageUrl = "";
                        if (giftItem.getObject("type").getString("code").equals("PRODUCT")) {
                            freeGiftImageUrl = "/products/mainphoto/" + giftItem.getObject("product").getString("id") + "/";
                            freeGiftImageUrl += Uri.encode(giftItem.getObject("product").getString("name")) + ".jpg";
                        }
                        freeGift = createGiftRows(i, "贈品", giftItem.getString("name"), clickHandler, freeGiftImageUrl);
                    }
                    if (freeGift != null) {
                        shopViews.addView(freeGift);
                    }
                }
            }
        }
        // Each add-on gets a text-only row. The tap handler looks the add-on up again by index in
        // addon_products and opens its pop-up.
        if(product.has("addon_products")){
            if(product.getArray("addon_products").length() > 0){
                for(int i = 0; i < product.getArray("addon_products").length(); i++){
                    RelativeLayout freeGift = null;
                    freeGift = createGiftRows(i, "加購優惠", product.getArray("addon_products").getObject(i).getString("discount_title"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String itemTag = (String) v.getTag();
                                    mJSONObject gItem = product.getArray("addon_products").getObject(Integer.parseInt(itemTag));
                                    showAddOnProduct(gItem);
                                }
                            }, "");
                    shopViews.addView(freeGift);
                }
            }
        }

        // One panel per combination rule: product photos in a side strip, a "name x qty" and
        // unit-price row per item, the discount badge, the struck-through original total, the
        // discounted total and an add-all button.
        if(product.has("combine_rules")){
            if(product.getArray("combine_rules").length() > 0){
                LinearLayout lineItem = new LinearLayout(thisActivity);
                lineItem.setOrientation(LinearLayout.VERTICAL);
                lineItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lineItem.setPadding(bigPad, smallPad, bigPad, smallPad);

                TextView titleLabel = new TextView(thisActivity);
                titleLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                titleLabel.setText("組合優惠");
                titleLabel.setTextColor(0xFFFFFFFF);
                titleLabel.setPadding(bigPad, smallPad, bigPad, smallPad);
                titleLabel.setBackgroundResource(R.drawable.pink_top_round10);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                lineItem.addView(titleLabel);

                TextView dash = new TextView(thisActivity);
                dash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1 * scale)));
                dash.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.mainPink));
                lineItem.addView(dash);

                mJSONArray combineArray = product.getArray("combine_rules");

                for(int ci = 0; ci < combineArray.length(); ci++){
                    mJSONObject thisCombine = combineArray.getObject(ci);
                    // combine_ids is a string holding a JSON array of product_id and qty entries;
                    // names and prices come from combine_products, an object keyed by product id.
                    mJSONArray productArray = new mJSONArray(thisCombine.getString("combine_ids"));

                    HorizontalScrollView prodPanelView = new HorizontalScrollView(thisActivity);
                    prodPanelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    prodPanelView.setPadding(bigPad, smallPad, bigPad, bigPad);
                    prodPanelView.setScrollBarSize(0);
                    prodPanelView.setSmoothScrollingEnabled(true);
                    prodPanelView.setVerticalScrollBarEnabled(false);
                    prodPanelView.setHorizontalScrollBarEnabled(false);

                    LinearLayout prodPanelCtn = new LinearLayout(thisActivity);
                    prodPanelCtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    prodPanelCtn.setOrientation(LinearLayout.HORIZONTAL);
                    prodPanelView.addView(prodPanelCtn);

                    // send request to get product original image
                    ImageView prodImage2 = null;
                    // Combination photos are square, half the screen width less 24 dp.
                    float photoWidth = (getResources().getDisplayMetrics().widthPixels - 24 * scale) / 2;
                    for(int i = 0; i < productArray.length(); i++){
                        mJSONObject pItem = productArray.getObject(i);
                        prodImage2 = new ImageView(thisActivity);
                        LinearLayout.LayoutParams llone = new LinearLayout.LayoutParams(Math.round(photoWidth), Math.round(photoWidth));
                        llone.setMargins(0, 0, smallPad, 0);
                        prodImage2.setLayoutParams(llone);
                        prodImage2.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.lightGray));
                        prodImage2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        String photoUrl2 = defaultValues.kAPIPath("/products/mainphoto/" + pItem.getString("product_id") + "/");
                        new Thread(new setImageInThread(prodImage2, photoUrl2)).start();
                        prodPanelCtn.addView(prodImage2);
                    }

                    lineItem.addView(prodPanelView);
                    // list product detail
                    double totalAmt = 0;
                    for(int i = 0; i < productArray.length(); i++) {
                        String pId = productArray.getObject(i).getString("product_id");
                        mJSONObject pItem = thisCombine.getObject("combine_products").getObject(pId);
                        String prodName = pItem.getString("name");
                        int prodQty = productArray.getObject(i).getInt("qty");
                        double priceVal = pItem.getDouble("unit_price");

                        LinearLayout rowsView = new LinearLayout(thisActivity);
                        rowsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        rowsView.setOrientation(LinearLayout.HORIZONTAL);
                        rowsView.setPadding(bigPad, smallPad, bigPad, smallPad);

                        TextView priceLabel1 = new TextView(thisActivity);
                        priceLabel1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        priceLabel1.setText(prodName + " x " + prodQty);
                        priceLabel1.setTextColor(0xFF000000);
                        priceLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        rowsView.addView(priceLabel1);

                        priceLabel1 = new TextView(thisActivity);
                        priceLabel1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        priceLabel1.setText("$" + doubleToNumeric(priceVal));
                        priceLabel1.setTextColor(0xFF000000);
                        priceLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        rowsView.addView(priceLabel1);
                        lineItem.addView(rowsView);
                        // Running total of quantity times unit price, e.g. 100 x 1 plus 50 x 2
                        // gives 200.
                        totalAmt += prodQty * priceVal;
                    }
                    // Type P treats disc_amt as a percent, rounded for the badge; other types
                    // treat it as a money amount. With a total of 200, P 10 gives 200 x 0.9 = 180
                    // and an amount of 30 gives 170.
                    double discountAmt = thisCombine.getDouble("disc_amt");
                    String discStr = "$" + doubleToNumeric(discountAmt) + " 折扣";
                    if(thisCombine.getString("disc_amt_type").equalsIgnoreCase("P")){
                        discStr = Math.round(discountAmt) + "% 折扣";
                    }

                    LinearLayout combinePanelView = new LinearLayout(thisActivity);
                    combinePanelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    combinePanelView.setOrientation(LinearLayout.HORIZONTAL);
                    combinePanelView.setPadding(bigPad, smallPad, bigPad, smallPad);

                    LinearLayout combineInfoPanelView = new LinearLayout(thisActivity);
                    combineInfoPanelView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    combineInfoPanelView.setOrientation(LinearLayout.VERTICAL);

                    TextView discLabel = new TextView(thisActivity);
                    LinearLayout.LayoutParams llpleft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llpleft.setMargins(0, bigPad, 0, 0);
                    discLabel.setLayoutParams(llpleft);

                    discLabel.setPadding(bigPad, smallPad, bigPad, smallPad);
                    discLabel.setText(discStr);
                    discLabel.setTextColor(0xFFFFFFFF);
                    discLabel.setBackgroundResource(R.drawable.pink_round10);

                    discLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                    discLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    combineInfoPanelView.addView(discLabel);
                    String discountedPrice;
                    if(thisCombine.getString("disc_amt_type").equalsIgnoreCase("P")){
                        // calculate total price
                        discountedPrice = "$" + doubleToNumeric(totalAmt * (1 - (discountAmt / 100)));
                    }else{
                        discountedPrice = "$" + doubleToNumeric(totalAmt - discountAmt);
                    }
                    //  add this panel to parent
                    LinearLayout combinePricePanelView = new LinearLayout(thisActivity);
                    combinePricePanelView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    combinePricePanelView.setOrientation(LinearLayout.HORIZONTAL);

                    // original total, struck through
                    TextView priceLabel1 = new TextView(thisActivity);
                    priceLabel1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    priceLabel1.setGravity(Gravity.BOTTOM);
                    priceLabel1.setPadding(0, 0, 0, smallPad);
                    priceLabel1.setText("$" + doubleToNumeric(totalAmt));
                    priceLabel1.setTextColor(0xFF000000);
                    priceLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    priceLabel1.setPaintFlags(priceLabel1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    combinePricePanelView.addView(priceLabel1);

                    priceLabel1 = new TextView(thisActivity);
                    llpleft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llpleft.setMargins(bigPad, 0, 0, 0);
                    priceLabel1.setLayoutParams(llpleft);
                    priceLabel1.setPadding(0, 0, 0, smallPad);
                    priceLabel1.setText(discountedPrice);
                    priceLabel1.setTextColor(ContextCompat.getColor(thisActivity,R.color.discountRed));
                    priceLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    combinePricePanelView.addView(priceLabel1);
                    combineInfoPanelView.addView(combinePricePanelView);

                    combinePanelView.addView(combineInfoPanelView);

                    Button addToCartButton = new Button(thisActivity);

                    llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(0, bigPad, 0, bigPad);
                    addToCartButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    addToCartButton.setPadding(bigPad, smallPad, bigPad, smallPad);
                    addToCartButton.setBackgroundColor(ContextCompat.getColor(thisActivity,android.R.color.transparent));
                    // setBackgroundTintMode exists from API 21 (LOLLIPOP), so the call is guarded;
                    // the background resource set next replaces the transparent color.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        addToCartButton.setBackgroundTintMode(PorterDuff.Mode.SCREEN);
                    }

                    addToCartButton.setBackgroundResource(R.drawable.pink_round10);
                    addToCartButton.setTextColor(0xFF000000);
                    addToCartButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    addToCartButton.setText("一併加入購物車");

                    // The button's tag is the rule index ci, which addCombineRuleProducts reads to
                    // find the rule again.
                    addToCartButton.setTag(Integer.toString(ci));
                    addToCartButton.setOnClickListener(addCombineRuleProducts);
                    combinePanelView.addView(addToCartButton);

                    lineItem.addView(combinePanelView);

                    dash = new TextView(thisActivity);
                    llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1 * scale));
                    llp.setMargins(0, Math.round(2 * scale), 0, Math.round(2 * scale));
                    dash.setLayoutParams(llp);
                    dash.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.lightGray));
                    lineItem.addView(dash);
                }
                shopViews.addView(lineItem);
            }
        }

        // good_to_know needs both the product field and a matching extra setting. When the setting
        // has data-key, the field is an object and value-key names the member that holds the HTML;
        // otherwise the field itself is the HTML.
        if(product.has("good_to_know") && extra_settings.containsKey("good_to_know")){
            mJSONObject good_to_know_desp = extra_settings.get("good_to_know");
            String despRefer;
            if(good_to_know_desp.has("data-key")){
                String gotValueKey = good_to_know_desp.getObject("data-key").getString("value-key");
                despRefer = product.getObject("good_to_know").getString(gotValueKey);
            }else {
                despRefer = product.getString("good_to_know");
            }
            // create a webview to handle html
            WebView wv = new WebView(thisActivity);
            // Link routing and view settings are applied before the HTML is loaded.
            setWebSetting(wv);
            wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            assignHTMLToWebContainer(wv, despRefer);

            shopViews.addView(wv);
        }

        //产品描述
        if((sp_stripTags(product.getString("description")).length() > 0) || (product.getString("type").equalsIgnoreCase("GROUP") && product.has("products"))) {
            //list Item
            LinearLayout lineItem = new LinearLayout(thisActivity);
            lineItem.setOrientation(LinearLayout.VERTICAL);
            lineItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lineItem.setPadding(bigPad, smallPad, bigPad, smallPad);

            // The description section appears when its text is non-empty after tag stripping, or
            // for a GROUP product with products. It starts expanded with a - symbol, and for
            // groups the tag adds groupId so toggling also hides the member strip.
            int titleId = View.generateViewId();
            int bodyId = View.generateViewId();
            int groupId = View.generateViewId();
            if (product.getString("type").equalsIgnoreCase("GROUP") && product.has("products")) {
                lineItem.setTag(Integer.toString(titleId) + ":" + Integer.toString(bodyId) + ":" + Integer.toString(groupId));
            }else{
                lineItem.setTag(Integer.toString(titleId) + ":" + Integer.toString(bodyId));
            }
            despList.add(lineItem);

            LinearLayout titleRow = new LinearLayout(thisActivity);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleRow.setPadding(0,smallPad,    0,    smallPad);

            //Title
            TextView childTitle = new TextView(thisActivity);
            childTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            childTitle.setText("產品資料");
            childTitle.setTextColor(0xFF000000);
            childTitle.setPadding(0, 0,    smallPad,    0);
            childTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleRow.addView(childTitle);

            //Icon
            ImageView arrImage = new ImageView(thisActivity);
            arrImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageViewSetResource(arrImage, R.drawable.product_info_icon);
            arrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            titleRow.addView(arrImage);

            //+ / - Button
            TextView childSymbol = new TextView(thisActivity);
            LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            symbolParams.weight = 1;
            childSymbol.setLayoutParams(symbolParams);

            childSymbol.setText("-");
            childSymbol.setId(titleId);
            childSymbol.setTypeface(childSymbol.getTypeface(), Typeface.BOLD);
            childSymbol.setTextColor(0xFF000000);
            childSymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            childSymbol.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
            titleRow.addView(childSymbol);

            lineItem.addView(titleRow);

            //分隔線
            TextView dash = new TextView(thisActivity);
            dash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1 * scale)));
            dash.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightGray));
            lineItem.addView(dash);

            if (product.getString("type").equalsIgnoreCase("GROUP") && product.has("products")) {
                HorizontalScrollView prodPanelView = new HorizontalScrollView(thisActivity);
                prodPanelView.setId(groupId);
                prodPanelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                prodPanelView.setPadding(bigPad, 0, bigPad, bigPad);
                prodPanelView.setScrollBarSize(0);
                prodPanelView.setSmoothScrollingEnabled(true);
                prodPanelView.setVerticalScrollBarEnabled(false);
                prodPanelView.setHorizontalScrollBarEnabled(false);


                LinearLayout prodPanelCtn = new LinearLayout(thisActivity);
                prodPanelCtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                prodPanelCtn.setOrientation(LinearLayout.HORIZONTAL);
                prodPanelView.addView(prodPanelCtn);

                mJSONArray productArray = product.getArray("products");
                float photoWidth = (getResources().getDisplayMetrics().widthPixels - 24 * scale) / 2;

                for(int i = 0; i < productArray.length(); i++){
                    mJSONObject pItem = productArray.getObject(i);
                    // Group members are drawn as product tiles by createProductView, each half the
                    // screen width less 24 dp.
                    View pView = createProductView(pItem, Math.round(photoWidth), false, bigPad, true, false);
                    prodPanelCtn.addView(pView);
                }
                lineItem.addView(prodPanelView);
            }

            // The description WebView carries bodyId, so toggleDespListView hides and shows it by
            // that id.
            WebView wv = new WebView(thisActivity);
            wv.setId(bodyId);
            setWebSetting(wv);
            wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            assignHTMLToWebContainer(wv, product.getString("description"));

            lineItem.addView(wv);
            shopViews.addView(lineItem);

            lineItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDespListView(v);
                }
            });
        }

        // Extra sections are built only for entries with visible true, a key, and a matching
        // product field whose stripped text is non-empty. Each starts collapsed with a + symbol,
        // and its body is a TextView filled by Html.fromHtml rather than a WebView.
        for(int i = 0; i < extra_list.length(); i++){
            mJSONObject extraItem = extra_list.getObject(i);

            boolean itemVisible = false;
            if(extraItem.has("visible")){
                if(extraItem.getBoolean("visible")){
                    itemVisible = true;
                }
            }

            String itemKey;
            if(itemVisible && extraItem.has("key")){
                itemKey = extraItem.getString("key");
                if(product.has(itemKey)){
                  String extraBody;

                  // As with good_to_know, data-key means the product field is an object and
                  // value-key picks the member that holds the HTML.
                  if(extraItem.has("data-key")){
                      String vKey = extraItem.getObject("data-key").getString("value-key");
                      extraBody = product.getObject(itemKey).getString(vKey);
                  }else {
                      extraBody = product.getString(itemKey);
                  }
                  if(sp_stripTags(extraBody).length() > 0) {
                      LinearLayout lineItem = new LinearLayout(thisActivity);
                      lineItem.setOrientation(LinearLayout.VERTICAL);
                      lineItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                      lineItem.setPadding(bigPad, smallPad, bigPad, smallPad);

                      int titleId = View.generateViewId();
                      int bodyId = View.generateViewId();

                      lineItem.setTag(Integer.toString(titleId) + ":" + Integer.toString(bodyId));
                      despList.add(lineItem);

                      LinearLayout titleRow = new LinearLayout(thisActivity);
                      titleRow.setOrientation(LinearLayout.HORIZONTAL);
                      titleRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                      titleRow.setPadding(0, smallPad, 0, smallPad);

                      //Title
                      TextView childTitle = new TextView(thisActivity);
                      childTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                      childTitle.setText(extraItem.getString("title"));
                      childTitle.setTextColor(0xFF000000);
                      childTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                      childTitle.setPadding(0, 0, smallPad, 0);

                      titleRow.addView(childTitle);

                      //Icon, resolved from the drawable named by the setting
                      ImageView arrImage = new ImageView(thisActivity);
                      arrImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                      // The icon value is turned into a drawable name: dashes become underscores
                      // and the extension is dropped, so leaf-icon.png becomes leaf_icon. It is
                      // then resolved as a drawable of this package, and getIdentifier returns 0
                      // when none exists. The value is expected to carry an extension.
                      String iconName = extraItem.getString("icon").replace("-", "_");
                      iconName = iconName.substring(0, iconName.lastIndexOf('.'));
                      imageViewSetResource(arrImage, getResources().getIdentifier(iconName, "drawable", getPackageName()));
                      arrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                      titleRow.addView(arrImage);

                      //+ / - Button

                      TextView childSymbol = new TextView(thisActivity);
                      LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                      symbolParams.weight = 1;
                      childSymbol.setLayoutParams(symbolParams);

                      childSymbol.setText("+");
                      childSymbol.setId(titleId);
                      childSymbol.setTypeface(childSymbol.getTypeface(), Typeface.BOLD);
                      childSymbol.setTextColor(0xFF000000);
                      childSymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                      childSymbol.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);

                      titleRow.addView(childSymbol);

                      lineItem.addView(titleRow);

                      TextView dash = new TextView(thisActivity);
                      dash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1 * scale)));
                      dash.setBackgroundColor(ContextCompat.getColor(thisActivity,R.color.lightGray));

                      lineItem.addView(dash);

                      TextView childText = new TextView(thisActivity);
                      childText.setId(bodyId);
                      childText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                      // Bodies start hidden; toggleDespListView flips them by bodyId.
                      childText.setVisibility(View.GONE);
                      childText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                      childText.setLineSpacing(0, 1.5f);
                      childText.setTextColor(0xFF444444);
                      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                          childText.setText(Html.fromHtml(extraBody, Html.FROM_HTML_MODE_LEGACY));
                      }else{
                          childText.setText(Html.fromHtml(extraBody));
                      }
                      lineItem.addView(childText);

                      shopViews.addView(lineItem);

                      lineItem.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              toggleDespListView(v);
                          }
                      });
                  }
                }
            }
        }
        // add separator
        TextView sepLine = new TextView(thisActivity);
        // A one-pixel gray line separates the sections above from the product strips.
        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        llp.setMargins(0, smallPad, 0, bigPad);
        sepLine.setLayoutParams(llp);
        sepLine.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightGray));
        shopViews.addView(sepLine);

        TextView lblRelated = new TextView(thisActivity);
        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(bigPad, 0, bigPad, bigPad);
        lblRelated.setLayoutParams(llp);
        lblRelated.setTextColor(0xFF000000);
        lblRelated.setTypeface(lblRelated.getTypeface(), Typeface.BOLD);
        lblRelated.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        lblRelated.setText("你可能會喜歡");
        shopViews.addView(lblRelated);

        // send a horizontal scroll view
        HorizontalScrollView productScrollView = new HorizontalScrollView(thisActivity);
        productScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        productScrollView.setPadding(bigPad, 0, bigPad, bigPad);
        productScrollView.setScrollBarSize(0);
        productScrollView.setSmoothScrollingEnabled(true);
        productScrollView.setVerticalScrollBarEnabled(false);
        productScrollView.setHorizontalScrollBarEnabled(false);

        // use a LinearLayout to same as other list views
        LinearLayout HorizontalProdViewItems = new LinearLayout(thisActivity);
        HorizontalProdViewItems.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        HorizontalProdViewItems.setOrientation(LinearLayout.HORIZONTAL);
        productScrollView.addView(HorizontalProdViewItems);
        // Tiles take 60% of the screen width, computed in int math before the float conversion,
        // e.g. 1080 * 6 / 10 = 648 px.
        float tileWidth = (getResources().getDisplayMetrics().widthPixels * 6) / 10;
        for(int i = 0; i < product.getArray("related_products").length(); i++){
            mJSONObject rProduct = product.getArray("related_products").getObject(i);
            // Related products are listed under a heading that is always added, while the
            // also-bought strip below appears only when others_purchased is non-empty.
            View prodView = createProductView(rProduct, Math.round(tileWidth), false, bigPad);
            HorizontalProdViewItems.addView(prodView);

        }

        shopViews.addView(productScrollView);

        if(others_purchased.length() > 0) {
            lblRelated = new TextView(thisActivity);
            llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(bigPad, 0, bigPad, bigPad);
            lblRelated.setLayoutParams(llp);
            lblRelated.setTextColor(0xFF000000);
            lblRelated.setTypeface(lblRelated.getTypeface(), Typeface.BOLD);
            lblRelated.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            lblRelated.setText("購買此產品的顧客還會買");
            shopViews.addView(lblRelated);

            // send a horizontal scroll view
            productScrollView = new HorizontalScrollView(thisActivity);
            productScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            productScrollView.setPadding(bigPad, 0, bigPad, bigPad);
            productScrollView.setScrollBarSize(0);
            productScrollView.setSmoothScrollingEnabled(true);
            productScrollView.setVerticalScrollBarEnabled(false);
            productScrollView.setHorizontalScrollBarEnabled(false);

            // use a LinearLayout to same as other list views
            HorizontalProdViewItems = new LinearLayout(thisActivity);
            HorizontalProdViewItems.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            HorizontalProdViewItems.setOrientation(LinearLayout.HORIZONTAL);
            productScrollView.addView(HorizontalProdViewItems);

            for (int i = 0; i < others_purchased.length(); i++) {
                mJSONObject productItem = others_purchased.getObject(i);
                View productView = createProductView(productItem, Math.round(tileWidth), false, bigPad);
                HorizontalProdViewItems.addView(productView);
            }
            shopViews.addView(productScrollView);
        }
        //update bottom space
        bottomFiller = new TextView(thisActivity);
        // The filler is as tall as bottom_bar_height; keeping it in the field lets processAddBlog
        // move it below the related contents.
        bottomFiller.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height)));
        shopViews.addView(bottomFiller);

        // The countdown timer starts only when one of the countdown badges was added to the first
        // photo page.
        if(hasCountDown) {
            checkCountDownTimer();
        }
    }

    /**
     * Returns the text with style and script blocks cut before the general tag strip, so their CSS
     * or code does not count as visible text. Each pass cuts from the opening tag up to, but not
     * including, its closing tag, leaving that tag for CommonUtil.stripTags. For example,
     * a<style>x</style>b becomes a</style>b, and because the kept closing tag does not contain
     * "<style", the loop moves on.
     */
    private String sp_stripTags(String rawStr){
        String remStr = rawStr;
        while(true){
            int styleStart = remStr.indexOf("<style");
            if(styleStart == -1){
                break;
            }else{
                int styleEnd = remStr.indexOf("</style>", styleStart);
                remStr = remStr.substring(0, styleStart) + remStr.substring(styleEnd);
            }
        }
        while(true){
            int scriptStart = remStr.indexOf("<script");
            if(scriptStart == -1){
                break;
            }else{
                int scriptEnd = remStr.indexOf("</script>", scriptStart);
                remStr = remStr.substring(0, scriptStart) + remStr.substring(scriptEnd);
            }
        }
        return CommonUtil.stripTags(remStr);
    }

    /**
     * Wraps an HTML fragment in a full page that links the site stylesheets, places the fragment
     * inside a div of class site, and loads it with a base URL. The base URL makes the relative
     * stylesheet paths, and any relative links in the fragment, resolve against the site.
     */
    private void assignHTMLToWebContainer(WebView wv, String htmlContent){
        wv.setBackgroundColor(0xFFFFFFFF);
        // History is cleared before each load, so back navigation inside the view cannot return to
        // earlier content.
        wv.clearHistory();

        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportMultipleWindows(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setGeolocationEnabled(false);

        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setScrollbarFadingEnabled(false);

        // special character classes for website custom design
        String additionalAgent = "3ChemBio_MA.3ChemBio_android";

        String userAgentString = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) CriOS/84.0.4147.122 Mobile/15E148 Safari/604.3" + additionalAgent;

        wv.getSettings().setUserAgentString(userAgentString);
        wv.setScrollBarSize(0);
        // Stylesheets are linked in this order; under CSS cascade rules a later sheet wins at
        // equal specificity, so custom.css, linked last, overrides the others.
        String [] cssList = {
                "/js/fontawesome/css/all.min.css",
                "/js/fontawesome/css/fontawesome.min.css",
                "/js/facompatible.css",
                "/js/bootstrap.min.css",
                "/styles/style.css",
                "/styles/store.css",
                "/css-templates/3cb/style.css",
                "/styles/custom.css"
        };


        // The viewport meta sets the width to the device and fixes the scale at 1.0 with user
        // scaling off.
        String htmlData = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\"><meta name=\"apple-mobile-web-app-capable\" content=\"yes\"><meta name=\"apple-touch-fullscreen\" content=\"yes\"><meta name=\"google\" value=\"notranslate\" /><meta name=\"google\" content=\"notranslate\" />";
        for(int i = 0; i < cssList.length; i++){
            htmlData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssList[i] + "\" />";
        }

        htmlData += "</head><body>";
        htmlData += "<div class='site'>";
        htmlData += htmlContent;

        htmlData += "</div>";
        htmlData += "</body></html>";
        wv.loadDataWithBaseURL("https://www.store.example/", htmlData, "text/html", "UTF-8","");

    }

    /**
     * Dialog id 1000 is the timeout dialog raised in didThreadPost, and any button on it closes
     * the screen.
     */
    @Override
    public void dialogResponse(int id, int button){
        switch(id){
            case 1000:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Routes replies by the tag given to doPost. An empty product_data reply shows the timeout
     * dialog with id 1000 instead of being parsed, and related contents go to processAddBlog.
     */
    @Override
    public void didThreadPost(String response, String postTag) {
        if(postTag.equals("product_data")) {
            hideBusyCover();
            if(response.length() > 0){
                processProductData(response);
            }else{
                setupDialog("資料傳送過時",1000, 1);
            }
        }
        else if(postTag.equals("product_blog")) {
            processAddBlog(response);
        }
        else if(postTag.equals("toggle_wish_list")){
            if(response.length() > 0){
                mJSONObject dataPackage = new mJSONObject(response);
                // The local list changes only on a success reply, based on whether the id is
                // already present locally: absent adds it and fills the heart, present removes it.
                // A null list is created holding just this id. The updated list is then written to
                // a cache file named after the user id.
                if(dataPackage.getString("status").equals("success")){
                    // toggle status of current object
                    if(wishList_array == null){
                        // add item to wish_list
                        wishList_array = new mJSONArray();
                        wishList_array.put(product.getString("id"));
                        imageViewSetResource(wishListImageView, R.drawable.cil_heart_fill);
                    }else{
                        // check if item is in the list
                        if(wishList_array.contain(product.getString("id"))){
                            wishList_array.removeMatch(product.getString("id"));
                            imageViewSetResource(wishListImageView, R.drawable.cil_heart);
                        }else{
                            wishList_array.put(product.getString("id"));
                            imageViewSetResource(wishListImageView, R.drawable.cil_heart_fill);
                        }
                    }
                    // save to disk
                    cacheTools.writeFile(thisActivity, wishList_array.toString(), "wish_list_" + prefs.getString("UserID", ""));
                }
            }
        }else if(postTag.startsWith("get_price:")) {
            // The number after get_price: must equal currentTask; a reply for an earlier quantity
            // is dropped once the user has picked another.
            long taskCode = Long.parseLong(postTag.substring("get_price:".length()));
            if(taskCode == currentTask) {
                mJSONObject dataPackage = new mJSONObject(response);
                if (dataPackage.getString("status").equals("success")) {
                    // read new price and set it to label
                    // Unlike the initial render, which compares doubles, the prices are compared
                    // here as the strings the server returns, and they are shown without
                    // reformatting.
                    if(!dataPackage.getString("unit_price").equals(dataPackage.getString("org_price"))){
                        // Span ranges follow the same layout as in makeMainScreen: the original
                        // price, one space, then the current price.
                        String originalPrice = "HK" + dataPackage.getString("org_price");
                        String currentPrice = "HK" + dataPackage.getString("unit_price");

                        SpannableString strikethroughSpan = new SpannableString(originalPrice + " " + currentPrice);
                        strikethroughSpan.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        strikethroughSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(thisActivity, R.color.discountRed)), originalPrice.length() + 1, originalPrice.length() + 1 + currentPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        strikethroughSpan.setSpan(new StyleSpan(Typeface.BOLD), originalPrice.length() + 1, originalPrice.length() + 1+ currentPrice.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        priceLabel.setText(strikethroughSpan);
                    }else{
                        priceLabel.setText("HK" + dataPackage.getString("unit_price"));
                    }
                }
            }
        }
    }

    /**
     * Adds every item of one combination rule in a single request. The rule index comes from the
     * button tag, and items are joined as id:qty pairs separated by commas, e.g. 12:1,34:2 for two
     * items.
     */
    private View.OnClickListener addCombineRuleProducts = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            try {
                int rule_id = Integer.parseInt(v.getTag().toString());

                if(product.has("combine_rules")){
                    if(product.getArray("combine_rules").length() > 0){
                        mJSONObject crule = product.getArray("combine_rules").getObject(rule_id);

                        mJSONArray combineItems = new mJSONArray(crule.getString("combine_ids"));
                        String combineString = "";
                        String separator = "";
                        for(int i = 0; i < combineItems.length(); i++ ){
                            mJSONObject citem = combineItems.getObject(i);
                            combineString += separator + citem.getString("product_id") + ":" + citem.getString("qty");
                            separator = ",";
                        }

                        // send this request to server
                        List<String> paramPair = new ArrayList<String>();
                        paramPair.add("user_id=" + prefs.getString("UserID", ""));
                        paramPair.add("session_id=" + prefs.getString("loginSession", ""));
                        paramPair.add("combine=" + combineString);
                        doPost(defaultValues.kAPIPath("/api/add_some_to_cart/"), paramPair, "ADD_PRODUCT_TO_CART");
                    }
                }
            }catch (Exception e){
                // silent exception
            }
        }
    };
}
