/*
 * Shows the user's redeemable gifts as a two-column grid, filtered by tab, and lets the user spend
 * points on one of them. onCreate requests the list. didThreadPost stores the list and schedules
 * WaitMakeList, which waits until the container has been measured before makeList builds rows of
 * cells with createGiftView. A redeem button, in the grid or in the detail popup from
 * showPopupContent, records the gift through prepareToRedeem and opens confirmation dialog 3000.
 * dialogResponse then posts the redemption, and didThreadPost deducts the points, saves the
 * profile and re-checks every grid button against the new balance. itemTobeRedeem and user_profile
 * carry the chosen gift and the point balance across these separate callbacks.
 */
package com.calladex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class GiftViewActivity extends BaseActivity {

    private LinearLayout container;
    /**
     * Stays null until a "get_gift" response arrives with status "success", and makeList draws
     * nothing while it is null.
     */
    private mJSONArray giftList;
    /**
     * 0 shows every gift, 1 hides PRODUCT gifts and 2 shows only PRODUCT gifts. The value is also
     * the index of the matching tab in the id arrays used by onCreate and setTabHighlight.
     */
    private int currentTab=0;
    private SharedPreferences sh;
    /**
     * user_profile's "points" is the balance that every redeem_points value is compared with.
     * itemTobeRedeem is set by prepareToRedeem and read both when the dialog is confirmed and when
     * the server answers, so picking another gift in between replaces it.
     */
    private mJSONObject user_profile, itemTobeRedeem;
    /**
     * A new id is generated for each popup, and all three close handlers find the cover again
     * through this field.
     */
    private int popupCoverId;
    /**
     * Each branch rebuilds the highlight and the grid only when the tapped tab differs from the
     * current one, so tapping the active tab does nothing.
     */
    private View.OnClickListener tabClick=new View.OnClickListener() {
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.all_gifts_tab:
                    if(currentTab!=0) {
                        currentTab=0;
                        setTabHighlight();
                        makeList();
                    }
                    break;

                case R.id.coupon_gifts_tab:
                    if(currentTab!=1) {
                        currentTab=1;
                        setTabHighlight();
                        makeList();
                    }
                    break;

                case R.id.products_gifts_tab:
                    if(currentTab!=2) {
                        currentTab=2;
                        setTabHighlight();
                        makeList();
                    }
                    break;
            }
        }
    };
    /**
     * The tag is the gift JSON that createGiftView stored on the button. Buttons disabled for lack
     * of points deliver no clicks, so only affordable gifts reach this handler.
     */
    private View.OnClickListener redeemClick=new View.OnClickListener() {
        public void onClick(View view) {
            prepareToRedeem((mJSONObject)view.getTag());
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftlistview);
        baseSetup();
        setupHeader("獎賞兌換", false, true, true);
        sh=getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Parsed once here. After a successful redemption, didThreadPost changes this same object
        // and writes it back under the same key.
        user_profile=new mJSONObject(sh.getString("user_profile", ""));
        container=(LinearLayout)findViewById(R.id.gifts_content);
        // The busy cover stays up until WaitMakeList hides it after the "get_gift" response has
        // been handled.
        showBusyCover();
        doPost(defaultValues.kAPIPath("/api/redeem_list/"), "get_gift");
        int tabs[]={R.id.all_gifts_tab,R.id.coupon_gifts_tab,R.id.products_gifts_tab};
        assignOnClick(findViewById(android.R.id.content), tabs, tabClick);
    }

    /**
     * The loop index doubles as the tab number, so the order of the ids in this array must match
     * the currentTab values 0, 1 and 2.
     */
    private void setTabHighlight() {
        int tabs[]={R.id.all_gifts_tab,R.id.coupon_gifts_tab,R.id.products_gifts_tab};
        for(int a=0; a<tabs.length; a++) {
            TextView title=(TextView)findViewById(tabs[a]);
            if(currentTab==a) {
                title.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.mainPink));
                title.setTextColor(0xffffffff);
            } else {
                title.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPink));
                title.setTextColor(0xffcccccc);
            }
        }
    }

    /**
     * The gift is stored before the dialog opens because dialogResponse receives only the dialog
     * and button ids, not the gift.
     */
    private void prepareToRedeem(mJSONObject itemTobeRedeem) {
        this.itemTobeRedeem=itemTobeRedeem;
        setupDialog("積分一經使用來兌換禮品，積分將即時扣減。扣減之積分將不獲重發。", 3000, 0);
    }

    /**
     * Builds one grid cell as a vertical stack: image, name, points and redeem button. Both cells
     * in a row have weight 1, so they split the row evenly. isLeft adds a 4dp right margin that
     * forms the gap between the two columns.
     */
    private LinearLayout createGiftView(mJSONObject giftDetail, boolean isLeft) {
        float screenDensity=getResources().getDisplayMetrics().density;
        //this is the main container for each gift item button.
        LinearLayout giftView=new LinearLayout(thisActivity);
        LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        if(isLeft) mlp.setMargins(0, 0, Math.round(4*screenDensity), 0);
        giftView.setOrientation(LinearLayout.VERTICAL);
        giftView.setLayoutParams(mlp);
        //first the image part
        ImageView imageFrame=new ImageView(thisActivity);
        imageFrame.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is square with half the row width minus the gap. For example, a 720px
        // container at density 2 gives round((720-8)/2) = 356px. This needs a measured container,
        // which is why WaitMakeList delays makeList.
        imageFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round((container.getWidth()-(4*screenDensity))/2)));
        // PRODUCT gifts use the linked product's main photo, keyed by the product id. Other gifts
        // use their own image, keyed by the gift id. The same rule appears in showPopupContent.
        String kImgUrl=giftDetail.getObject("type").getString("code").equals("PRODUCT")?
                defaultValues.kAPIPath("/products/mainphoto/"+giftDetail.getObject("product").getString("id")+"/mobile.jpg"):
                defaultValues.kAPIPath("/gifts/image/"+giftDetail.getString("id")+"/mobile.jpg");
        // The download runs on its own thread through setImageInThread, so building the grid does
        // not wait for images.
        Thread imgThread=new Thread(new setImageInThread(imageFrame, kImgUrl));
        imgThread.start();
        giftView.addView(imageFrame);

        // Tapping the image opens the detail popup for the gift held in the view's tag.
        imageFrame.setTag(giftDetail);
        imageFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mJSONObject g=(mJSONObject)view.getTag();
                showPopupContent(g);
            }
        });

        TextView giftNameLabel=new TextView(thisActivity);
        giftNameLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        giftNameLabel.setPadding(Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity));
        giftNameLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        giftNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        giftNameLabel.setTypeface(giftNameLabel.getTypeface(), Typeface.BOLD);
        giftNameLabel.setSingleLine(true);
        String giftName;
        // Product gifts show the product's name, and other gifts show their own name field.
        if(giftDetail.getObject("type").getString("code").equals("PRODUCT")) {
            giftName=giftDetail.getObject("product").getString("name");
        } else {
            giftName=giftDetail.getString("name");
        }
        // The name goes through Html.fromHtml, so markup in it is rendered. API 24 and later needs
        // the overload that takes a flags argument.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            giftNameLabel.setText(Html.fromHtml(giftName, Html.FROM_HTML_MODE_LEGACY));
        } else {
            giftNameLabel.setText(Html.fromHtml(giftName));
        }
        giftView.addView(giftNameLabel);

        TextView priceLabel=new TextView(thisActivity);
        priceLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        priceLabel.setPadding(Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity));
        priceLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        priceLabel.setSingleLine(true);
        priceLabel.setText(giftDetail.getString("redeem_points")+"積分");
        giftView.addView(priceLabel);

        TextView redeemBtn=new TextView(thisActivity);
        redeemBtn.setClickable(true);
        // This shared id is how didThreadPost finds the button inside each cell after a
        // redemption. It finds it by searching each cell, not through an id unique to the
        // activity.
        redeemBtn.setId(R.id.property_action);
        redeemBtn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        redeemBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(Math.round(10*screenDensity), Math.round(1*screenDensity), Math.round(10*screenDensity), Math.round(1*screenDensity));
        redeemBtn.setLayoutParams(llp);
        redeemBtn.setPadding(Math.round(8*screenDensity), Math.round(4*screenDensity), Math.round(8*screenDensity), Math.round(4*screenDensity));
        redeemBtn.setTag(giftDetail);
        // Equal values count as affordable. For example, a 200-point gift with a 200-point balance
        // gets the enabled pink button.
        if(giftDetail.getLong("redeem_points")<=user_profile.getLong("points")) {
            redeemBtn.setText("立即兌換");
            redeemBtn.setTextColor(0xffffffff);
            redeemBtn.setBackgroundResource(R.drawable.pink_round10);
        } else {
            redeemBtn.setText("積分不足");
            redeemBtn.setTextColor(0xff000000);
            redeemBtn.setBackgroundResource(R.drawable.ltgray_round10);
            redeemBtn.setEnabled(false);
        }
        giftView.addView(redeemBtn);

        redeemBtn.setOnClickListener(redeemClick);

        return giftView;
    }

    /**
     * Clears the container and refills it with rows of two cells, in list order. itemCount counts
     * the cells already placed in the current row (0 or 1).
     */
    private void makeList() {
        emptySubView(container);
        if(giftList==null) return;
        float screenDensity=getResources().getDisplayMetrics().density;
        //create each item
        LinearLayout newItemRowLayout=new LinearLayout(thisActivity);
        newItemRowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        newItemRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        newItemRowLayout.setPadding(0, 0, 0, Math.round(4* screenDensity));
        int itemCount=0;
        for(int a=0; a<giftList.length(); a++) {
            mJSONObject g=giftList.getObject(a);
            boolean isProduct=g.getObject("type").getString("code").equals("PRODUCT");
            //check tabbing to see if needed
            if(isProduct?(currentTab==1): (currentTab==2)) continue;
            // The first cell of a row is the left one, so only that cell gets the gap margin.
            newItemRowLayout.addView(createGiftView(g, itemCount==0));
            // A second cell completes the row. The row is attached and a fresh empty row with the
            // same layout starts.
            if(itemCount!=0) {
                container.addView(newItemRowLayout);
                newItemRowLayout=new LinearLayout(thisActivity);
                newItemRowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                newItemRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                newItemRowLayout.setPadding(0, 0, 0, Math.round(4* screenDensity));
                itemCount=0;
            } else {
                itemCount++;
            }
        }
        // An odd count leaves one cell waiting in the last row. For example, 3 gifts give a full
        // row, then gift 3 plus an empty weighted filler view. The filler keeps the single cell at
        // half width instead of letting it stretch.
        if(itemCount!=0) {
            TextView updateLabel=new TextView(thisActivity);
            LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            updateLabel.setLayoutParams(tlp);
            newItemRowLayout.addView(updateLabel);
            container.addView(newItemRowLayout);
        }
    }

    /**
     * Dialog 3000 is the confirmation that prepareToRedeem opens. Dialog 4000 is the success
     * dialog for product redemptions.
     */
    public void dialogResponse(int dialogID, int buttonID) {
        switch(dialogID) {
            case 3000:
                // A button id of 0 closes the confirmation without any request. Any other button
                // sends the user id, session id and gift id, read from shared preferences and
                // itemTobeRedeem.
                if(buttonID!=0) {
                    showBusyCover();
                    List<String> submitVals=new ArrayList<String>();
                    submitVals.add("user_id="+sh.getString("UserID", ""));
                    submitVals.add("session_id="+sh.getString("loginSession", ""));
                    submitVals.add("gift_id="+itemTobeRedeem.getString("id"));
                    doPost(defaultValues.kAPIPath("/api/redeem_gift/"), submitVals, "redeem");
                }
                break;

            case 4000:
                showProductAddedMessage();
                break;
        }
    }

    /**
     * Handles both server replies, told apart by the tag passed to doPost.
     */
    public void didThreadPost(String output, String forTag) {
        if(forTag.equals("get_gift")) {
            Log.v("HERE", output);
            // An empty reply or a non-success status leaves giftList unchanged. WaitMakeList still
            // runs, so the busy cover is hidden and the grid is drawn from whatever list is held,
            // which is nothing on first load.
            if(output.length()>0) {
                mJSONObject jsonResult=new mJSONObject(output);
                String statusCode=jsonResult.getString("status");
                if(statusCode.equals("success")) {
                    giftList=jsonResult.getArray("list");
                }
            }
            // Runs through runOnUiThread so the views are built on the UI thread. The busy
            // cover shown in onCreate is hidden once the list is built, or found missing.
            runOnUiThread(new WaitMakeList());
        } else if(forTag.equals("redeem")) {
            hideBusyCover();
            // An empty reply shows no message at all. Only a parsed reply with a status other than
            // "success" shows the failure popup.
            if(output.length()>0) {
                mJSONObject jsonResult=new mJSONObject(output);
                String statusCode=jsonResult.getString("status");
                if(statusCode.equals("success")) {
                    int dialogID=3200;
                    // A reply carrying "is_product" switches to dialog 4000. Confirming that
                    // dialog leads dialogResponse to showProductAddedMessage, while dialog 3200
                    // has no case there.
                    if(jsonResult.has("is_product")) dialogID=4000;
                    // The balance is deducted locally from the stored gift's cost instead of read
                    // from the reply. For example, 500 points minus a 200-point gift leaves 300.
                    long newPoints=user_profile.getLong("points")-itemTobeRedeem.getLong("redeem_points");
                    user_profile.put("points", newPoints);
                    SharedPreferences.Editor prefEditor=sh.edit();
                    prefEditor.putString("user_profile", user_profile.toString());
                    // commit writes synchronously, so later screens reading "user_profile" see the
                    // new balance.
                    prefEditor.commit();
                    // Every grid button is re-checked against the new balance, both ways. With 300
                    // points left, a 350-point gift is disabled and a 250-point gift stays
                    // enabled.
                    for(int x=0; x<container.getChildCount(); x++) {
                        ViewGroup row=(ViewGroup)container.getChildAt(x);
                        //each row holds up to two gift views
                        for(int y=0; y<row.getChildCount(); y++) {
                            TextView btn=(TextView)row.getChildAt(y).findViewById(R.id.property_action);
                            // The filler view that pads an odd last row has no property_action id,
                            // so no button is found in it and it is skipped.
                            if(btn==null) continue;
                            mJSONObject g=(mJSONObject)btn.getTag();
                            if(g.getLong("redeem_points")<=newPoints) {
                                btn.setText("立即兌換");
                                btn.setTextColor(0xffffffff);
                                btn.setBackgroundResource(R.drawable.pink_round10);
                                btn.setEnabled(true);
                            } else {
                                btn.setText("積分不足");
                                btn.setTextColor(0xff000000);
                                btn.setBackgroundResource(R.drawable.ltgray_round10);
                                btn.setEnabled(false);
                            }
                        }
                    }
                    setupDialog("兌換禮品已完成", dialogID, 1);
                } else {
                    popupMessage("兌換不成功，請稍後再試");
                }
            }
        }
    }

    /**
     * Runs on the UI thread and retries until the container has a real width, because
     * createGiftView sizes the images from that width.
     */
    private class WaitMakeList implements Runnable {
        public void run() {
            if(container.getMeasuredWidth()!=0) {
                hideBusyCover();
                makeList();
            } else {
                // Each retry posts a new instance to the container's queue, so the next check runs
                // after pending layout work. It repeats for as long as the width stays 0.
                container.post(new WaitMakeList());
            }
        }
    }

    /**
     * Builds a full-screen tinted cover with a centred white card showing the gift's image, name,
     * points, optional expiry, optional description and a redeem button. The cover is attached
     * over the activity's main layout.
     */
    private void showPopupContent(mJSONObject gift) {
        float screenDensity=getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams llp;
        popupCoverId=View.generateViewId();
        RelativeLayout.LayoutParams prlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        prlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout popupCoverLayout=new RelativeLayout(thisActivity);
        popupCoverLayout.setId(popupCoverId);
        popupCoverLayout.setLayoutParams(prlp);
        popupCoverLayout.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPinkTrans));
        //white popup bg
        LinearLayout whiteBgLayout=new LinearLayout(thisActivity);
        whiteBgLayout.setOrientation(LinearLayout.VERTICAL);
        prlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        prlp.setMargins(Math.round(20*screenDensity), 0, Math.round(20*screenDensity), 0);
        prlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        whiteBgLayout.setLayoutParams(prlp);
        whiteBgLayout.setBackgroundResource(R.drawable.white_round10);
        //cross
        TextView crossLabel=new TextView(thisActivity);
        crossLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        crossLabel.setPadding(Math.round(8*screenDensity), Math.round(4*screenDensity), Math.round(8*screenDensity), Math.round(4*screenDensity));
        crossLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        crossLabel.setTypeface(crossLabel.getTypeface(), Typeface.BOLD);
        crossLabel.setText("✕");
        crossLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        crossLabel.setClickable(true);
        crossLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The popup is looked up by popupCoverId and removed from its parent.
                View oldView=findViewById(popupCoverId);
                ViewGroup parent=(ViewGroup)oldView.getParent();
                parent.removeView(oldView);
            }
        });
        whiteBgLayout.addView(crossLabel);
        //create image
        RelativeLayout imageContainer=new RelativeLayout(thisActivity);
        // The image area is one sixth of the screen height, regardless of the image's own
        // proportions.
        imageContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels/6));
        imageContainer.setBackgroundColor(0xffffffff);
        ImageView popupImage=new ImageView(thisActivity);
        popupImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupImage.setBackgroundColor(0xffffffff);
        popupImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String kImgUrl=gift.getObject("type").getString("code").equals("PRODUCT")?
                defaultValues.kAPIPath("/products/mainphoto/"+gift.getObject("product").getString("id")+"/mobile.jpg"):
                defaultValues.kAPIPath("/gifts/image/"+gift.getString("id")+"/mobile.jpg");
        Thread imgThread=new Thread(new setImageInThread(popupImage, kImgUrl));
        imgThread.start();
        imageContainer.addView(popupImage);
        whiteBgLayout.addView(imageContainer);
        //gift name
        TextView giftNameLabel=new TextView(thisActivity);
        giftNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        giftNameLabel.setTypeface(giftNameLabel.getTypeface(), Typeface.BOLD);
        giftNameLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        giftNameLabel.setTextColor(0xff000000);
        llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(Math.round(8*screenDensity), Math.round(4*screenDensity), Math.round(8*screenDensity), Math.round(4*screenDensity));
        giftNameLabel.setLayoutParams(llp);
        String productName;
        if(gift.getObject("type").getString("code").equals("PRODUCT")) {
            productName=gift.getObject("product").getString("name");
        } else {
            productName=gift.getString("name");
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            giftNameLabel.setText(Html.fromHtml(productName, Html.FROM_HTML_MODE_LEGACY));
        } else {

            giftNameLabel.setText(Html.fromHtml(productName));
        }
        whiteBgLayout.addView(giftNameLabel);
        //price
        TextView priceLabel=new TextView(thisActivity);
        priceLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        priceLabel.setPadding(Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity));
        priceLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        priceLabel.setSingleLine(true);

        priceLabel.setText(gift.getString("redeem_points")+"積分");
        whiteBgLayout.addView(priceLabel);
        //expiry
        if(gift.has("expire_date") && gift.getString("expire_date").length()>0) {
            TextView expiryLable=new TextView(thisActivity);
            expiryLable.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            expiryLable.setPadding(Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity), Math.round(1*screenDensity));
            expiryLable.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            expiryLable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            expiryLable.setSingleLine(true);
            expiryLable.setText("兌換至"+gift.getString("expire_date"));
            whiteBgLayout.addView(expiryLable);
        }

        String giftDesc=gift.getString("description");
        // The divider and the description appear only for a non-empty description.
        if(giftDesc.length()>0) {
            TextView borderElement=new TextView(thisActivity);
            // The divider is 1 raw pixel tall, not 1dp, so it stays a hairline on any density.
            llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            llp.setMargins(0,0,0,Math.round(4*screenDensity));
            borderElement.setLayoutParams(llp);
            borderElement.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightGray));
            whiteBgLayout.addView(borderElement);
            //description
            TextView descriptionLabel=new TextView(thisActivity);
            descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            descriptionLabel.setLineSpacing(0, 1);
            descriptionLabel.setTextColor(0xff444444);
            llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(Math.round(8*screenDensity), Math.round(4*screenDensity), Math.round(8*screenDensity), Math.round(4*screenDensity));
            descriptionLabel.setLayoutParams(llp);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                descriptionLabel.setText(Html.fromHtml(giftDesc, Html.FROM_HTML_MODE_LEGACY));
            } else {
                descriptionLabel.setText(Html.fromHtml(giftDesc));
            }
            whiteBgLayout.addView(descriptionLabel);
        }

        TextView redeemBtn=new TextView(thisActivity);
        redeemBtn.setClickable(true);
        redeemBtn.setId(R.id.property_action);
        redeemBtn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        redeemBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        llp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(Math.round(10*screenDensity), Math.round(1*screenDensity), Math.round(10*screenDensity), Math.round(1*screenDensity));
        redeemBtn.setLayoutParams(llp);
        redeemBtn.setPadding(Math.round(8*screenDensity), Math.round(4*screenDensity), Math.round(8*screenDensity), Math.round(4*screenDensity));
        redeemBtn.setTag(gift);
        // Uses the same affordability rule as the grid. A disabled button here also delivers no
        // click.
        if(gift.getLong("redeem_points")<=user_profile.getLong("points")) {
            redeemBtn.setText("立即兌換");
            redeemBtn.setTextColor(0xffffffff);
            redeemBtn.setBackgroundResource(R.drawable.pink_round10);
        } else {
            redeemBtn.setText("積分不足");
            redeemBtn.setTextColor(0xff000000);
            redeemBtn.setBackgroundResource(R.drawable.ltgray_round10);
            redeemBtn.setEnabled(false);
        }

        whiteBgLayout.addView(redeemBtn);

        // The popup is removed before prepareToRedeem opens the confirmation dialog, so the dialog
        // is not shown behind the cover.
        redeemBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mJSONObject g=(mJSONObject)view.getTag();
                View oldView=findViewById(popupCoverId);
                ViewGroup parent=(ViewGroup)oldView.getParent();
                parent.removeView(oldView);
                prepareToRedeem(g);
            }
        });


        TextView spaceLabel=new TextView(thisActivity);
        llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(8*screenDensity));
        spaceLabel.setLayoutParams(llp);
        whiteBgLayout.addView(spaceLabel);
        //prepare view

        popupCoverLayout.addView(whiteBgLayout);

        // Tapping the tinted cover closes the popup in the same way as the cross.
        popupCoverLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                View oldView=findViewById(popupCoverId);
                ViewGroup parent=(ViewGroup)oldView.getParent();
                parent.removeView(oldView);
            }
        });

        //get the main outer layout (by way of getting the top_status bar)
        RelativeLayout mainLayout=(RelativeLayout)findViewById(R.id.top_status).getParent();
        // The cover is added as the last child, so it is drawn above the existing content. The
        // cast requires the parent of top_status to be a RelativeLayout.
        mainLayout.addView(popupCoverLayout);
    }

}
