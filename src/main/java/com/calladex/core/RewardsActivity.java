/*
 * Shows the member's coupons and rewards as a list and opens a detail popup for the item that is
 * tapped. On create it draws the list from the cached "member_properties" file if there is one,
 * and in every case it then fetches fresh data from the server on a background thread.
 * didThreadPost saves a successful reply to that cache, keeps its "properties" array in
 * user_properties and redraws the list. Tapping a row passes the row's JSON object to
 * showPopupContent, whose buttons add a product to the cart, show a treatment's QR code or request
 * a treatment booking. property_update_content edits user_properties in place after a treatment is
 * used or booked, then redraws the list.
 */
package com.calladex.core;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RewardsActivity extends BaseActivity {
    /**
     * Id of the overlay now shown by showPopupContent. A fresh id is generated on each open, and
     * every close handler looks the overlay up through this field.
     */
    private int popupCoverId;

    SharedPreferences sh;

    /**
     * The properties array from the latest successful server reply. It is assigned only in
     * didThreadPost, so a list drawn from cache alone leaves it unset; property_update_content
     * edits it in place.
     */
    private mJSONArray user_properties;

    /**
     * Row listener passed to makePropertiesView. It reads the mJSONObject stored as the tapped
     * view's tag, so each row must carry such a tag or the cast throws.
     */
    private View.OnClickListener property_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final mJSONObject data = (mJSONObject) view.getTag();
            showPopupContent(data);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);
        baseSetup();

        setupHeader("我的優惠券及獎賞", false, true, true);

        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // With a cached reply the list is drawn at once, and the busy cover is shown only if the
        // cached file is empty. The server fetch runs in both branches, so the list is refreshed
        // either way.
        if (cacheTools.fileExist(thisActivity, "member_properties")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String jsd = cacheTools.readFile(thisActivity, "member_properties");
                    if (jsd.length() > 0) {
                        mJSONObject json = new mJSONObject(jsd);
                        // This redraw uses the overload without property_click, and
                        // user_properties stays unset until the server reply arrives.
                        makePropertiesView(R.id.reward_list, json.getArray("properties"), 2);
                    } else {
                        showBusyCover();
                    }
                    loadMemberProperties();
                }
            });
        } else {
            showBusyCover();
            loadMemberProperties();
        }
    }

    /**
     * Only the first entry with propId is changed. An id that matches nothing redraws the list
     * unchanged, and other actions are ignored.
     */
    @Override
    public void property_update_content(String action, String propId) {
        if (action.equals("TREATMENT_USED")) {
            for (int i = 0; i < user_properties.length(); i++) {
                if (propId.equals(user_properties.getObject(i).getString("id"))) {
                    user_properties.remove(i);
                    break;
                }
            }
            makePropertiesView(R.id.reward_list, user_properties, 2, property_click);
        } else if (action.equals("TREATMENT_BOOK")) {
            for (int i = 0; i < user_properties.length(); i++) {
                if (propId.equals(user_properties.getObject(i).getString("id"))) {
                    user_properties.getObject(i).put("is_on_list", 1);
                    break;
                }
            }
            makePropertiesView(R.id.reward_list, user_properties, 2, property_click);
        }
    }

    /**
     * Posts the saved user id and login session on a new thread so the network call stays off the
     * UI thread. Missing preferences are sent as empty strings, and the op tag "member_properties"
     * is the one didThreadPost matches.
     */
    private void loadMemberProperties() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> d = new ArrayList<>();
                d.add("user_id=" + sh.getString("UserID", ""));
                d.add("session_id=" + sh.getString("loginSession", ""));
                doPost(defaultValues.kAPIPath("/api/get_member_properties/"), d, "member_properties");
            }
        }).start();
    }

    /**
     * Handles only the member_properties reply. An empty body, or a status other than "success"
     * (case-insensitive), is ignored, which leaves the list and the busy cover as they were.
     */
    @Override
    public void didThreadPost(String jsd, String op) {
        if (op.equalsIgnoreCase("member_properties") && jsd.length() > 0) {
            mJSONObject json = new mJSONObject(jsd);
            if (json.getString("status").equalsIgnoreCase("success")) {
                // Save to cache first
                try {
                    // Storing the raw reply lets the next onCreate draw the list before the
                    // network answers. A failed write is swallowed so the list is still drawn.
                    cacheTools.writeFile(thisActivity, jsd, "member_properties");
                } catch (Exception e) {

                }
                user_properties = json.getArray("properties");
                makePropertiesView(R.id.reward_list, user_properties, 2, property_click);
                hideBusyCover();
            }
        }
    }

    /**
     * Builds the detail overlay for one property and adds it above the screen. The item's type
     * picks the image path, the fallback name and the action button: "PRODUCT" and "TREATMENT"
     * have their own branches, and any other type is read as a gift.
     */
    @SuppressLint("SetTextI18n")
    private void showPopupContent(final mJSONObject x) {
        // Density turns dp into pixels; on a density-3 screen the 20 dp side margins become 60 px.
        float pxd = getResources().getDisplayMetrics().density;
        popupCoverId = View.generateViewId();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        RelativeLayout popupCover = new RelativeLayout(thisActivity);
        popupCover.setId(popupCoverId);
        popupCover.setLayoutParams(layoutParams);
        popupCover.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPinkTrans));

        LinearLayout popupView = new LinearLayout(thisActivity);
        popupView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams popupParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupParam.setMargins(Math.round(20 * pxd), 0, Math.round(20 * pxd), 0);
        popupParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        popupView.setLayoutParams(popupParam);
        popupView.setBackgroundResource(R.drawable.white_round10);

        TextView closeBtn = new TextView(thisActivity);
        closeBtn.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        closeBtn.setPadding(Math.round(8 * pxd), Math.round(4 * pxd), Math.round(8 * pxd), Math.round(4 * pxd));
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        closeBtn.setTypeface(closeBtn.getTypeface(), Typeface.BOLD);
        closeBtn.setText("✕");
        closeBtn.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the overlay found through popupCoverId from its parent, which closes the
                // popup.
                View x = findViewById(popupCoverId);
                ((ViewGroup) x.getParent()).removeView(x);
            }
        });

        popupView.addView(closeBtn);

        RelativeLayout productImageRow = new RelativeLayout(thisActivity);
        productImageRow.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDisplayMetrics().heightPixels / 6));
        productImageRow.setBackgroundColor(Color.WHITE);

        ImageView productImg = new ImageView(thisActivity);
        productImg.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        productImg.setBackgroundColor(Color.WHITE);
        productImg.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Products take the image id from "product", treatments from "product_data", and every
        // other type from "gift". The image is then loaded on its own thread by setImageInThread,
        // so building the popup does not wait for it.
        String mainImg;
        if (x.getString("type").equals("PRODUCT")) {
            mainImg = defaultValues.kAPIPath("/products/mainphoto/" + x.getObject("product").getString("id") + "/mobile.jpg");
        } else if (x.getString("type").equals("TREATMENT")) {
            mainImg = defaultValues.kAPIPath("/products/mainphoto/" + x.getObject("product_data").getString("id") + "/mobile.jpg");
        } else {
            // GIFT
            mainImg = defaultValues.kAPIPath("/gifts/image/" + x.getObject("gift").getString("id") + "/mobile.jpg");
        }

        (new Thread(new setImageInThread(productImg, mainImg))).start();

        productImageRow.addView(productImg);

        popupView.addView(productImageRow);

        TextView itemName = new TextView(thisActivity);
        itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        itemName.setTypeface(itemName.getTypeface(), Typeface.BOLD);
        itemName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        itemName.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(Math.round(8 * pxd), Math.round(4 * pxd), Math.round(8 * pxd), Math.round(4 * pxd));
        itemName.setLayoutParams(linearLayoutParams);

        String desc;

        // A "title" key wins; otherwise the name comes from the nested object that matches the
        // type.
        if (x.has("title")) {
            desc = x.getString("title");
        } else if (x.getString("type").equals("PRODUCT")) {
            desc = x.getObject("product").getString("name");
        } else if (x.getString("type").equals("TREATMENT")) {
            desc = x.getObject("product_data").getString("name");
        } else {
            desc = x.getObject("gift").getString("name");
        }
        // FROM_HTML_MODE_LEGACY needs API 24 (N), so older devices use the one-argument fromHtml.
        // The same check is repeated for each HTML text below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemName.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
        } else {
            itemName.setText(Html.fromHtml(desc));
        }

        popupView.addView(itemName);

        // Description sources in priority order: the top-level key, then "gift", then "gift_data";
        // the nested ones are used only when getType says they are objects.
        if (x.has("description")) {
            desc = x.getString("description");
        } else if (x.has("gift") && x.getType("gift") == mJSONObject.OBJECT && x.getObject("gift").has("description")) {
            desc = x.getObject("gift").getString("description");
        } else if (x.has("gift_data") && x.getType("gift_data") == mJSONObject.OBJECT && x.getObject("gift_data").has("description")) {
            desc = x.getObject("gift_data").getString("description");
        } else {
            desc = "";
        }

        // The divider and the description view are added only when one of the sources gave
        // non-empty text.
        if (desc.length() > 0) {
            TextView hr = new TextView(thisActivity);
            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayoutParams.setMargins(0, 0, 0, Math.round(4 * pxd));
            hr.setLayoutParams(linearLayoutParams);
            hr.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightGray));
            popupView.addView(hr);

            // Product descriptions.
            TextView itemDesc = new TextView(thisActivity);
            itemDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            itemDesc.setLineSpacing(0, 1);
            itemDesc.setTextColor(Color.DKGRAY);
            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(Math.round(8 * pxd), Math.round(4 * pxd), Math.round(8 * pxd), Math.round(4 * pxd));
            itemDesc.setLayoutParams(linearLayoutParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                itemDesc.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
            } else {
                itemDesc.setText(Html.fromHtml(desc));
            }

            popupView.addView(itemDesc);
        }

        desc = "";
        // An empty or missing expire_date drops the validity line. With valid_date "V" and
        // expire_date "E" the line reads 有效期由V至E; without valid_date it reads 有效期至E.
        if (x.has("expire_date") && x.getString("expire_date").length() > 0) {
            if (x.has("valid_date") && x.getString("valid_date").length() > 0) {
                desc += "<p style='text-align:center'>" + "有效期由" + x.getString("valid_date");
            } else {
                desc += "<p style='text-align:center'>" + "有效期";
            }
            desc += "至" + x.getString("expire_date") + "</p>";
        }

        // The cash coupon line needs a non-empty cash_amount and a req_order_amount key. Only
        // req_order_amount is shown, formatted by doubleToNumeric.
        if (x.has("cash_amount") && x.getString("cash_amount").length() > 0 && x.has("req_order_amount")) {
            desc += "<p style='text-align:center'>" +
                    "每消費滿HK$" + doubleToNumeric(x.getDouble("req_order_amount")) +
                    "<br/>" +
                    "可使用電子現金劵一張" +
                    "</p>";
        }

        // A booked treatment shows booked_datetime. An unbooked one shows the "being arranged"
        // note only when is_on_list is non-zero, and otherwise adds nothing.
        if (x.getString("type").equals("TREATMENT")) {
            if (x.getInt("is_booked") != 0) {
                desc += "<h6 style='text-align:center'>" +
                        "<font color=#FFB8B2>" +
                        "預約時間：" + x.getString("booked_datetime") +
                        "</font>" +
                        "</h6>";
            } else {
                if (x.getInt("is_on_list") != 0) {
                    desc += "<h6 style='text-align:center'><font color=#FFB8B2>安排中（會有專人跟你聯絡預約時間）</font></h6>";
                }
            }
        }

        // If no validity, cash or treatment part was added, the whole info view is left out.
        if (desc.length() > 0) {
            // Product infos and expire date
            TextView expire_date = new TextView(thisActivity);
            expire_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            expire_date.setLineSpacing(0, 1);
            expire_date.setTextColor(Color.DKGRAY);
            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(Math.round(8 * pxd), Math.round(4 * pxd), Math.round(8 * pxd), Math.round(4 * pxd));
            expire_date.setLayoutParams(linearLayoutParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                expire_date.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
            } else {
                expire_date.setText(Html.fromHtml(desc));
            }

            popupView.addView(expire_date);
        }

        if (x.getString("type").equals("PRODUCT")) {
            boolean canAddToCart = true;

            // Only an explicit no_online_cart of 1 hides the cart button; a missing key or any
            // other value keeps it.
            if (x.getObject("product").has("no_online_cart") && x.getObject("product").getInt("no_online_cart") == 1) {
                canAddToCart = false;
            }

            if (canAddToCart) {
                TextView btn = new TextView(thisActivity);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
                btn.setText("加入購物車");
                btn.setTextColor(Color.WHITE);
                btn.setBackgroundResource(R.drawable.pink_round10);
                btn.setPadding(Math.round(12 * pxd), Math.round(8 * pxd), Math.round(12 * pxd), Math.round(8 * pxd));
                btn.setClickable(true);

                LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnParam.gravity = Gravity.CENTER_HORIZONTAL;

                popupView.addView(btn, btnParam);

                // The tag holds the property id string that the click listener reads back.
                btn.setTag(x.getString("id"));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        final String prop_id = (String) v.getTag();

                        List<String> d = new ArrayList<>();
                        d.add("user_id=" + sh.getString("UserID", ""));
                        d.add("session_id=" + sh.getString("loginSession", ""));
                        d.add("prop_id=" + prop_id);
                        // The add-to-cart request uses the op tag "ADD_PROP_TO_CART", and the
                        // popup stays open after it is sent.
                        doPost(defaultValues.kAPIPath("/api/prop2cart/"), d, "ADD_PROP_TO_CART");
                    }
                });
            }
        } else if (x.getString("type").equals("TREATMENT")) {
            TextView btn = new TextView(thisActivity);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
            btn.setPadding(Math.round(12 * pxd), Math.round(8 * pxd), Math.round(12 * pxd), Math.round(8 * pxd));
            btn.setTag(x); // The JSON object read back by the click listeners.
            LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnParam.gravity = Gravity.CENTER_HORIZONTAL;
            // is_booked is checked first, so a booked treatment gets the "use now" button even
            // when is_on_list is also set.
            if (x.getInt("is_booked") != 0) {
                // For Treatment that is booked.
                btn.setText("立即使用");
                btn.setTextColor(Color.WHITE);
                btn.setBackgroundResource(R.drawable.pink_round10);
                btn.setClickable(true);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mJSONObject thisTreatment = (mJSONObject) v.getTag();
                        // Records the property id before the QR code is shown, then closes the
                        // popup.
                        assignPropertyId(thisTreatment.getString("id"));
                        showTreatmentQRCode(thisTreatment);
                        View x = findViewById(popupCoverId);
                        ((ViewGroup) x.getParent()).removeView(x);
                    }
                });
            } else if (x.getInt("is_on_list") != 0) {
                // For Treatment that is NOT booked. but on the list.
                btn.setText("");
                btn.setTextColor(Color.DKGRAY);
                btn.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // For Treatment that is NOT booked. and NOT on the list.
                btn.setText("要求預約");
                btn.setTextColor(Color.WHITE);
                btn.setBackgroundResource(R.drawable.pink_round10);
                btn.setClickable(true);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final mJSONObject thisTreatment = (mJSONObject) v.getTag();
                        // The id is stored through assignPropertyId because the dialog callback
                        // reads it back with getCurrentPropertyId rather than from the view's tag.
                        assignPropertyId(thisTreatment.getString("id"));
                        setupDialog("要求預約成功後，\\n我們將會電話聯絡閣下確認預約時間，\\n是否明白及繼續？", "否", "是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                                List<String> d = new ArrayList<>();
                                d.add("user_id=" + sh.getString("UserID", ""));
                                d.add("session_id=" + sh.getString("loginSession", ""));
                                d.add("prop_id=" + getCurrentPropertyId());
                                // Uses the tag "TREATMENT_BOOK", the same name as the action that
                                // property_update_content handles by setting is_on_list.
                                doPost(defaultValues.kAPIPath("/api/book_treatment/"), d, "TREATMENT_BOOK");
                            }
                        });
                        // The popup is removed right after the dialog is shown, whatever the
                        // answer.
                        View x = findViewById(popupCoverId);
                        ((ViewGroup) x.getParent()).removeView(x);
                    }
                });
            }

            popupView.addView(btn, btnParam);
        }

        // An 8 dp empty view adds space below the last item in the panel.
        TextView space = new TextView(thisActivity);
        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(8 * pxd));
        space.setLayoutParams(linearLayoutParams);
        popupView.addView(space);

        popupCover.addView(popupView);

        // A tap on the tinted cover closes the popup just as the ✕ button does.
        popupCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View x = findViewById(popupCoverId);
                ((ViewGroup) x.getParent()).removeView(x);
            }
        });

        // The overlay is added to the parent of R.id.top_status, which must be a RelativeLayout or
        // the cast throws. Added last, it is drawn above that layout's other children.
        RelativeLayout baseRelativeLayout = (RelativeLayout) (findViewById(R.id.top_status).getParent());

        baseRelativeLayout.addView(popupCover);
    }
}
