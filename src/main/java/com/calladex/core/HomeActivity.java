/*
 * Shows the logged-in member's account home screen. onCreate renders the cached profile from
 * shared preferences into the name, grade, points and progress views, then starts the member QR
 * image load and the wishlist, properties and login-check posts. Replies come back through
 * didThreadPost, matched by tag string. The properties reply fills a reward list, and tapping an
 * item opens a popup built in code with add-to-cart, booking or use actions. All later posts from
 * this activity reuse the params list that onCreate fills once. user_profile and user_properties
 * are replaced as replies arrive, and popupCoverId lets every close handler find the open popup.
 */
package com.calladex.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Account home screen. onResume posts check_login using params, so it depends on onCreate having
 * already filled that list, which the activity lifecycle guarantees.
 */
public class HomeActivity extends BaseActivity {

    //user_id, session_id
    List<String> params = new ArrayList<String>();
    /**
     * App-private preferences named after the package. Holds UserID, loginSession, the
     * user_profile JSON, the one-shot just_login flag and the qrcode_show_at_launch choice.
     */
    private SharedPreferences sh;
    /**
     * Parsed from the cached user_profile string in onCreate, with an empty string when nothing is
     * cached. It is replaced by the profile object from each successful check_login reply.
     */
    private mJSONObject user_profile;
    /**
     * Stays null until the first successful member_properties reply. property_update_content then
     * edits it in place and redraws the list from it.
     */
    private mJSONArray user_properties;
    /**
     * Its bUsingCRM flag chooses both the QR code path and the format of the displayed member
     * number.
     */
    private ShopSettings webSiteSettings;
    /**
     * Id of the most recently built popup cover. Every close handler looks the cover up by this
     * id, so only the latest popup can be removed through it.
     */
    private int popupCoverId;
    /**
     * Order matters here. Views and settings are set up before showUserProfile reads them, params
     * is filled before any thread or post uses it, and the switch listener is attached only after
     * the switch has been set programmatically.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        baseSetup();
        setupHeader("我的帳戶", true, true);
        setupTabBar();
        highLightTabIcon(R.id.bottom_main_button);
        ((RBImageButton)findViewById(R.id.mama_club_button)).assignBorderColor(ContextCompat.getColor(thisActivity, R.color.mama_red));
        ((RBImageButton)findViewById(R.id.stamp_redeam_button)).assignBorderColor(ContextCompat.getColor(thisActivity, R.color.lightPink));
        ((RBImageButton)findViewById(R.id.my_stamp_button)).assignBorderColor(Color.LTGRAY);
        // Read before showUserProfile, which needs bUsingCRM to format the member number.
        webSiteSettings = (new webValues(thisActivity)).getShopSetting();
        sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Uses the profile cached from an earlier session, so the screen shows data right away,
        // before check_login answers.
        user_profile = new mJSONObject(sh.getString("user_profile", ""));
        // Every id in this list goes to buttonClick, whose switch handles each one.
        int btn_array[] = {R.id.qrcode_button, R.id.mama_small_button, R.id.mama_club_button, R.id.stamp_redeam_button, R.id.my_stamp_button, R.id.qrcode_view, R.id.close_qrcode};
        assignOnClick(findViewById(android.R.id.content), btn_array, buttonClick);
        showUserProfile();
        //setup params to get wish_list and check_login
        params.add("user_id=" + sh.getString("UserID", ""));
        params.add("session_id=" + sh.getString("loginSession", ""));
        //get QR Code
        String QRCodePath = "/qrcode/members/";
        // CRM shops use a different QR endpoint. Either path is loaded with the same params.
        if(webSiteSettings.bUsingCRM){
            QRCodePath = "/qrcode/crm_mem/";
        }
        // The QR image loads off the UI thread and is placed into qrcode_image.
        Thread t = new Thread(new setImageInThread(R.id.qrcode_image, QRCodePath, params, true));
        t.start();
        //get wish_list from server
        doPost(defaultValues.kAPIPath("/api/get_member_wishlist/"), params, "member_wishlist");
        //getMemberProperties
        loadMemberProperties();
        //show QR Code popup at app launch if needs
        boolean hasJustLogin = !getIntent().hasExtra("not_first");
        // just_login is consumed only once. It is removed and committed before anything else, so a
        // later launch of this screen does not pop the QR view again.
        if(hasJustLogin && sh.getBoolean("just_login", false)){
            SharedPreferences.Editor editor = sh.edit();
            editor.remove("just_login");
            editor.commit();
            // Defaults to true, so the QR view opens after login until the user turns the switch
            // off.
            if(sh.getBoolean("qrcode_show_at_launch", true)){
                ((Switch)(findViewById(R.id.show_qrcode_on_start))).setChecked(true);
                if(hasJustLogin) {
                    findViewById(R.id.qrcode_view).setVisibility(View.VISIBLE);
                }
            }
            else{
                ((Switch)(findViewById(R.id.show_qrcode_on_start))).setChecked(false);
                findViewById(R.id.qrcode_view).setVisibility(View.GONE);
            }
        }
        //set toggle switch action for QRcode Action
        ((Switch)(findViewById(R.id.show_qrcode_on_start))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sh.edit();
                editor.putBoolean("qrcode_show_at_launch", isChecked);
                // commit writes synchronously, so the choice is stored before the next launch
                // reads it.
                editor.commit();
            }
        });
        // onCreate runs on the UI thread, so runOnUiThread executes fixLayout at once and the tile
        // sizes are set before the first layout pass.
        this.runOnUiThread(new fixLayout());
    }
    @Override
    public void onResume(){
        super.onResume();
        //start a thread to get new profile data
        getUpdate();
    }
    /**
     * Posts check_login from a new thread. The reply is handled in the check_login branch of
     * didThreadPost, which either refreshes the profile or clears the login.
     */
    private void getUpdate(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doPost(defaultValues.kAPIPath("/api/check_login/"), params, "check_login");
            }
        });
        thread.start();
    }

    /**
     * Waits 500 ms on its own thread before posting for member properties. If the sleep is
     * interrupted, the exception is ignored and the post still goes out.
     */
    private void loadMemberProperties(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(500);
                }
                catch (Exception e){

                }
                doPost(defaultValues.kAPIPath("/api/get_member_properties/"), params, "member_properties");
            }
        });
        thread.start();
    }

    /**
     * Fills the header and membership panel from user_profile. It uses the keys points,
     * current_purchase_amount, next_grade_amount, grade, next_grade, display_name,
     * grade_expiry_date, user_id and Mirgate.
     */
    private void showUserProfile(){
        updateTopBonusPoints(user_profile.getInt("points"));
        //update items to show
        double current_amount = user_profile.getDouble("current_purchase_amount");
        double next_grade_amount =  user_profile.getDouble("next_grade_amount");
        String name_of_grade = defaultValues.kGradeDisplayName(user_profile.getString("grade"));
        // The drawable name is built from the grade, so a grade of "gold" looks up gold_user_tube.
        // getIdentifier returns 0 when no such drawable exists.
        String id_of_grade = user_profile.getString("grade") + "_user_tube";
        int resId = this.getResources().getIdentifier(id_of_grade, "drawable", this.getPackageName());
        ((TextView)(findViewById(R.id.user_name))).setText("你好 " + user_profile.getString("display_name") + "!");
        ((TextView)(findViewById(R.id.member_name))).setText(user_profile.getString("display_name"));
        // The tube image is one seventh of the screen width. For example, 1080 px gives 154 px.
        int imgSize = this.getResources().getDisplayMetrics().widthPixels / 7;
        imageViewSetResource((ImageView)findViewById(R.id.user_grade_tube), resId, imgSize);
        imageViewSetResource((ImageView)findViewById(R.id.member_grade_tube), resId, imgSize);
        ((TextView)(findViewById(R.id.member_grade_name))).setText(name_of_grade);
        ((TextView)(findViewById(R.id.grade_name))).setText(name_of_grade);

        ((TextView)(findViewById(R.id.grade_expire_date))).setText("會員到期日：" + displayDateFromSQLDate(user_profile.getString("grade_expiry_date")));
        // Platinum members have no next grade, so the whole progress panel is hidden and
        // next_grade is never read.
        if(user_profile.getString("grade").equals("platinum")){
            findViewById(R.id.next_panel).setVisibility(View.GONE);
        }
        else {
            // delta is the amount still needed. The progress expression reduces to current/next as
            // a percentage: current 1500 and next 6000 give delta 4500, and (6000 − 4500) / 6000 ×
            // 100 = 25.
            double delta = next_grade_amount - current_amount;
            ((ProgressBar) (findViewById(R.id.next_grade_progressbar))).setProgress((int) Math.round((next_grade_amount - delta) / (next_grade_amount) * 100));
            ((TextView)(findViewById(R.id.current_exp_amount))).setText("HK$" + doubleToNumeric(current_amount));
            ((TextView)(findViewById(R.id.next_grade_amount))).setText("HK$" + doubleToNumeric(next_grade_amount));
            // The message shows the remaining amount, delta, together with the display name of
            // next_grade.
            String msg = "累積消費尚餘HK$" + doubleToNumeric(delta) + "升級至" + defaultValues.kGradeDisplayName(user_profile.getString("next_grade"));
            ((TextView)(findViewById(R.id.next_grade_message))).setText(msg);
        }
        // Member number format: CRM shops show the numeric user_id. Otherwise a nonzero Mirgate
        // value gives "WC-" plus that value, and a zero gives "TC-" plus user_id. For example,
        // Mirgate 0 with user_id "123" gives "TC-123".
        String memberIDText = "";
        if(webSiteSettings.bUsingCRM){
            memberIDText += user_profile.getLong("user_id");
        }
        else {
            if(user_profile.getLong("Mirgate")!=0){
                memberIDText += "WC-" + user_profile.getLong("Mirgate");
            }
            else{
                memberIDText += "TC-" + user_profile.getString("user_id");
            }
        }
        ((TextView)(findViewById(R.id.member_id_text))).setText("會員號碼：" + memberIDText);
    }
    /**
     * Applies a finished action to the cached list and then redraws the entire reward list.
     * TREATMENT_USED removes the first property whose id matches, and TREATMENT_BOOK marks it as
     * on the booking list. When no id matches, the list is redrawn unchanged.
     */
    @Override
    public void property_update_content(String action, String prop_id){
        if(action.equals("TREATMENT_USED")){
            for(int i = 0; i < user_properties.length(); i++){
                // Ids are compared as strings, and the break stops at the first match, so any
                // later duplicates are left untouched.
                if(prop_id.equals(user_properties.getObject(i).getString("id"))){
                    user_properties.remove(i);
                    break;
                }
            }
            makePropertiesView(R.id.reward_list, user_properties, 0, this.property_click);
        }
        else if(action.equals("TREATMENT_BOOK")){
            for(int i = 0; i < user_properties.length(); i++){
                if(prop_id.equals(user_properties.getObject(i).getString("id"))){
                    // With is_on_list set to 1, that item's popup shows the arranging notice and a
                    // blank button instead of the booking button.
                    user_properties.getObject(i).put("is_on_list", 1);
                    break;
                }
            }
            makePropertiesView(R.id.reward_list, user_properties, 0, this.property_click);
        }
    }

    /**
     * Dispatches each server reply by the tag given to doPost. An empty result is ignored in every
     * branch. member_properties is matched ignoring case, while the other tags must match exactly.
     */
    @Override
    public void didThreadPost(String result, String post_id){
        if(post_id.equalsIgnoreCase("member_properties")){
            if(result.length() > 0){
                mJSONObject response = new mJSONObject(result);
                if(response.getString("status").equalsIgnoreCase("success")){
                    try {
                        // Any failure while caching is swallowed, so the list is still drawn from
                        // the reply.
                        cacheTools.writeFile(thisActivity, result, "member_properties");
                    }
                    catch(Exception e){

                    }
                    // Stored so that property_update_content can later edit it and redraw the
                    // list.
                    user_properties = response.getArray("properties");
                    makePropertiesView(R.id.reward_list, response.getArray("properties"), 0, this.property_click);
                }
            }
        }
        else if(post_id.equals("check_update")) {
            if(result.length() > 0) {
                mJSONObject response = new mJSONObject(result);
                if(response.getString("status").equals("success")) {
                    String version = "";
                    try {
                        // If the package info cannot be read, version stays empty and the
                        // comparison below is skipped.
                        version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (Exception e) {

                    }
                    // Acts only when versionCompare returns a negative value for the installed
                    // version against the server's version_number. A nonzero force_update shows
                    // the blocking update view; otherwise a message is shown.
                    if(version.length() > 0 && versionCompare(version, response.getObject("info").getString("version_number")) < 0) {
                        if(response.getObject("info").getInt("force_update") != 0) {
                            // The visibility change is posted to the UI thread because this reply
                            // may arrive on another thread.
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.force_update_view).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        else{
                            showSystemMessage("最新版本經已登場");
                        }
                    }
                }
            }
        }
        else if(post_id.equals("check_login")){
            if(result.length() > 0) {
                mJSONObject response = new mJSONObject(result);
                if(response.getString("status").equals("success")){
                    // The new profile is persisted before the screen is redrawn, so the next
                    // onCreate starts from this fresh copy.
                    user_profile = response.getObject("profile");
                    SharedPreferences.Editor editor = sh.edit();
                    editor.putString("user_profile", user_profile.toString());
                    editor.commit();
                    showUserProfile();
                }
                else {//session expired, force relogin
                    // Any status other than "success" clears the stored user id, session and
                    // profile. The user is then sent back to MainActivity with launchAtTop.
                    SharedPreferences.Editor editor = sh.edit();
                    editor.remove("UserID");
                    editor.remove("loginSession");
                    editor.remove("user_profile");
                    editor.commit();
                    //goto other activity
                    Intent intent = new Intent(thisActivity, MainActivity.class);
                    launchAtTop(intent);
                }
            }
        }
        else if(post_id.equals("member_wishlist")){
            // Caches the raw wishlist reply under a per-user name. For example, UserID 42 gives
            // "wish_list_42".
            if(result.length() > 0) {
                //write to local
                cacheTools.writeFile(thisActivity, result, "wish_list_" + sh.getString("UserID", ""));
            }
        }
    }

    /*=================================================
        Popup Window
    =================================================*/
    private void showPopupContent(mJSONObject obj){
        // Builds a full-screen tinted cover holding a rounded card. The card contains a close
        // mark, image, name, optional description, optional date, voucher or booking lines, an
        // action button for PRODUCT or TREATMENT types, and a spacer. The cover is added to the
        // RelativeLayout that is the parent of top_status.
        float densityDP = this.getResources().getDisplayMetrics().density;
        // A fresh id is generated on every call, and it overwrites the previous one.
        popupCoverId = View.generateViewId();
        RelativeLayout.LayoutParams cover_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cover_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        RelativeLayout cover = new RelativeLayout(thisActivity);
        cover.setId(popupCoverId);
        cover.setLayoutParams(cover_params);
        cover.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightPinkTrans));

        LinearLayout content = new LinearLayout(thisActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams content_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins are 20 dp converted to pixels. At a density of 3.0 that is 60 px on each
        // side.
        content_params.setMargins(Math.round(20.0f * densityDP), 0, Math.round(20.0f * densityDP), 0);
        content_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        content.setLayoutParams(content_params);
        content.setBackgroundResource(R.drawable.white_round10);

        TextView close_btn = new TextView(thisActivity);
        close_btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        close_btn.setPadding(Math.round(8.0f * densityDP), Math.round(4.0f * densityDP), Math.round(8.0f * densityDP), Math.round(4.0f * densityDP));
        close_btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36.0f);
        close_btn.setTypeface(close_btn.getTypeface(), Typeface.BOLD);
        close_btn.setText("✕");
        close_btn.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        close_btn.setClickable(true);
        // Removes the whole cover, not just the card, from whichever parent holds it.
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupCover = findViewById(popupCoverId);
                ((ViewGroup)(popupCover.getParent())).removeView(popupCover);
            }
        });
        content.addView(close_btn);

        RelativeLayout image_wrapper = new RelativeLayout(thisActivity);
        // The image area is one sixth of the screen height. FIT_CENTER below keeps the whole
        // picture visible inside it.
        image_wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDisplayMetrics().heightPixels / 6));
        image_wrapper.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(thisActivity);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setBackgroundColor(Color.WHITE);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String imageURL;
        // The image path depends on type. PRODUCT uses product.id, TREATMENT uses product_data.id,
        // and any other type uses gift.id under the gifts path.
        if(obj.getString("type").equals("PRODUCT")){
            imageURL = defaultValues.kAPIPath("/products/mainphoto/" + obj.getObject("product").getString("id") + "/mobile.jpg");
        }
        else if(obj.getString("type").equals("TREATMENT")){
            imageURL = defaultValues.kAPIPath("/products/mainphoto/" + obj.getObject("product_data").getString("id") + "/mobile.jpg");
        }
        else {//gift image
            imageURL = defaultValues.kAPIPath("/gifts/image/" + obj.getObject("gift").getString("id") + "/mobile.jpg");
        }
        // The image is fetched on a background thread, so the popup appears first and the picture
        // fills in when it arrives.
        Thread t1 = new Thread(new setImageInThread(image, imageURL));
        t1.start();
        image_wrapper.addView(image);
        content.addView(image_wrapper);

        TextView productName = new TextView(thisActivity);
        productName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        productName.setTypeface(productName.getTypeface(), Typeface.BOLD);
        productName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        productName.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams productName_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        productName_params.setMargins(Math.round(8.0f * densityDP), Math.round(4.0f * densityDP), Math.round(8.0f * densityDP), Math.round(4.0f * densityDP));
        productName.setLayoutParams(productName_params);
        String html_name = "";
        // A top-level title wins over the type-specific name lookup below.
        if(obj.has("title")){
            html_name = obj.getString("title");
        }
        else {
            if(obj.getString("type").equals("PRODUCT")){
                html_name = obj.getObject("product").getString("name");
            }
            else if(obj.getString("type").equals("TREATMENT")){
                html_name = obj.getObject("product_data").getString("name");
            }
            else {
                html_name = obj.getObject("gift").getString("name");
            }
        }
        // The flags overload of Html.fromHtml exists only from API 24. Older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            productName.setText(Html.fromHtml(html_name, Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            productName.setText(Html.fromHtml(html_name));
        }
        content.addView(productName);

        String niceHTML = "";
        // Fallback order: the top-level description, then the gift object's description, then
        // gift_data's. The getType checks make sure the value is an object before getObject is
        // called.
        if(obj.has("description")){
            niceHTML = obj.getString("description");
        }
        else if(obj.has("gift") && obj.getType("gift") == mJSONObject.OBJECT && obj.getObject("gift").has("description")){
            niceHTML = obj.getObject("gift").getString("description");
        }
        else if(obj.has("gift_data") && obj.getType("gift_data") == mJSONObject.OBJECT && obj.getObject("gift_data").has("description")){
            niceHTML = obj.getObject("gift_data").getString("description");
        }
        // The divider and description view are added only when some description text was found.
        if(niceHTML.length() > 0) {
            TextView h_line = new TextView(thisActivity);
            // The divider is a 1 px tall view coloured light grey.
            LinearLayout.LayoutParams h_line_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            h_line_params.setMargins(0, 0, 0, Math.round(4.0f * densityDP));
            h_line.setLayoutParams(h_line_params);
            h_line.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.lightGray));
            content.addView(h_line);

            TextView description = new TextView(thisActivity);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            description.setLineSpacing(0, 1);
            description.setTextColor(Color.DKGRAY);

            LinearLayout.LayoutParams description_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            description_params.setMargins(Math.round(8.0f * densityDP), Math.round(4.0f * densityDP), Math.round(8.0f * densityDP), Math.round(4.0f * densityDP));
            description.setLayoutParams(description_params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                description.setText(Html.fromHtml(niceHTML, Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                description.setText(Html.fromHtml(niceHTML));
            }
            content.addView(description);
        }
        String extraHTML = "";
        // The date line needs a nonempty expire_date. The "from" part with valid_date is included
        // only when valid_date is also nonempty.
        if(obj.has("expire_date") && obj.getString("expire_date").length() > 0){
            String dateMessage = "";
            if(obj.has("valid_date") && obj.getString("valid_date").length() > 0){
                dateMessage = "<p style='text-align:center'>有效期由" + obj.getString("valid_date");
            }
            else{
                dateMessage = "<p style='text-align:center'>有效期";
            }
            dateMessage += "至" + obj.getString("expire_date") +"</p>";
            extraHTML += dateMessage;
        }
        // The voucher line needs a nonempty cash_amount and a req_order_amount key. The amount is
        // formatted with doubleToNumeric.
        if(obj.has("cash_amount") && obj.getString("cash_amount").length()>0 && obj.has("req_order_amount")){
            extraHTML += "<p style='text-align:center'>每消費滿HK$" + doubleToNumeric(obj.getDouble("req_order_amount")) + "<br/>可使用電子現金劵一張</p>";
        }
        // For treatments, a booked time takes precedence over the on-list notice. When neither
        // flag is set, no status line is added.
        if(obj.getString("type").equals("TREATMENT")){
            if(obj.getInt("is_booked") != 0){
                extraHTML += "<h6 style='text-align:center'><font color=#FFB8B2>預約時間：" + obj.getString("booked_datetime") + "</font></h6>";
            }
            else if(obj.getInt("is_on_list") != 0){
                extraHTML += "<h6 style='text-align:center'><font color=#FFB8B2>安排中（會有專人跟你聯絡預約時間）</font></h6>";
            }
        }
        // This second text block appears only if at least one of the date, voucher or treatment
        // lines was added.
        if(extraHTML.length() > 0){
            TextView description = new TextView(thisActivity);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            description.setLineSpacing(0, 1);
            description.setTextColor(Color.DKGRAY);

            LinearLayout.LayoutParams description_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            description_params.setMargins(Math.round(8.0f * densityDP), Math.round(4.0f * densityDP), Math.round(8.0f * densityDP), Math.round(4.0f * densityDP));
            description.setLayoutParams(description_params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                description.setText(Html.fromHtml(extraHTML, Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                description.setText(Html.fromHtml(extraHTML));
            }
            content.addView(description);
        }

        if(obj.getString("type").equals("PRODUCT")){
            //button for product if allow online purchase
            boolean canSell = true;
            // Only a no_online_cart value of exactly 1 hides the cart button. A missing key or any
            // other value leaves it shown.
            if(obj.getObject("product").has("no_online_cart")){
                canSell = obj.getObject("product").getInt("no_online_cart") == 1 ? false : true;
            }
            if(canSell){
                TextView addToCart = new TextView(thisActivity);
                addToCart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                addToCart.setTypeface(addToCart.getTypeface(), Typeface.BOLD);
                addToCart.setText("加入購物車");
                addToCart.setTextColor(Color.WHITE);
                addToCart.setBackgroundResource(R.drawable.pink_round10);
                addToCart.setPadding(Math.round(12.0f * densityDP), Math.round(8.0f * densityDP), Math.round(12.0f * densityDP), Math.round(8.0f * densityDP));
                addToCart.setClickable(true);
                LinearLayout.LayoutParams addToCart_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addToCart_params.gravity = Gravity.CENTER_HORIZONTAL;
                content.addView(addToCart, addToCart_params);
                // The property id is kept on the view so the click handler can read it back.
                addToCart.setTag(obj.getString("id"));
                addToCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds its own params list instead of reusing the field and adds
                        // prop_id. The reply comes back under the tag ADD_PROP_TO_CART.
                        SharedPreferences sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        String prop_id = (String)(v.getTag());
                        List<String> params = new ArrayList<String>();
                        params.add("user_id=" + sh.getString("UserID", ""));
                        params.add("session_id=" + sh.getString("loginSession", ""));
                        params.add("prop_id=" + prop_id);
                        doPost(defaultValues.kAPIPath("/api/prop2cart/"), params, "ADD_PROP_TO_CART");
                    }
                });
            }
        }
        else if(obj.getString("type").equals("TREATMENT")){
            TextView confirm_btn = new TextView(thisActivity);
            confirm_btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            confirm_btn.setTypeface(confirm_btn.getTypeface(), Typeface.BOLD);
            confirm_btn.setPadding(Math.round(12.0f * densityDP), Math.round(8.0f * densityDP), Math.round(12.0f * densityDP), Math.round(8.0f * densityDP));
            // The whole property object is kept on the button, so both click handlers can read its
            // id and data.
            confirm_btn.setTag(obj);
            LinearLayout.LayoutParams confirm_btn_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            confirm_btn_params.gravity = Gravity.CENTER_HORIZONTAL;

            // Three treatment states. Booked shows a use button, on-list shows a blank button with
            // no listener, and otherwise a booking-request button is shown.
            if(obj.getInt("is_booked") != 0){
                confirm_btn.setText("立即使用");
                confirm_btn.setTextColor(Color.WHITE);
                confirm_btn.setBackgroundResource(R.drawable.pink_round10);
                confirm_btn.setClickable(true);
                confirm_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mJSONObject info = (mJSONObject)(v.getTag());
                        // The id is stored through assignPropertyId before showTreatmentQRCode
                        // runs, and the popup is removed afterwards.
                        assignPropertyId(info.getString("id"));
                        showTreatmentQRCode(info);
                        View popupCover = findViewById(popupCoverId);
                        ((ViewGroup)(popupCover.getParent())).removeView(popupCover);
                    }
                });
            }
            else if(obj.getInt("is_on_list") != 0){
                confirm_btn.setText("");
                confirm_btn.setTextColor(Color.DKGRAY);
                confirm_btn.setBackgroundColor(Color.TRANSPARENT);
            }
            else{
                confirm_btn.setText("要求預約");
                confirm_btn.setTextColor(Color.WHITE);
                confirm_btn.setBackgroundResource(R.drawable.pink_round10);
                confirm_btn.setClickable(true);
                confirm_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mJSONObject info = (mJSONObject)(v.getTag());
                        // The id is stored here and read back with getCurrentPropertyId inside the
                        // dialog callback, which receives no view to read a tag from.
                        assignPropertyId(info.getString("id"));
                        setupDialog("要求預約成功後，\\n我們將會電話聯絡閣下確認預約時間，\\n是否明白及繼續？", "否", "是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                                List<String> params = new ArrayList<String>();
                                params.add("user_id=" + sh.getString("UserID", ""));
                                params.add("session_id=" + sh.getString("loginSession", ""));
                                params.add("prop_id=" + getCurrentPropertyId());
                                // Sent only when the dialog's confirm choice fires. The tag
                                // TREATMENT_BOOK has the same name as the action that
                                // property_update_content handles.
                                doPost(defaultValues.kAPIPath("/api/book_treatment/"), params, "TREATMENT_BOOK");

                            }
                        });
                        // The popup is removed as soon as the dialog is set up, without waiting
                        // for the user's answer.
                        View popupCover = findViewById(popupCoverId);
                        ((ViewGroup)(popupCover.getParent())).removeView(popupCover);
                    }
                });
            }
            content.addView(confirm_btn, confirm_btn_params);
        }
        TextView last_line = new TextView(thisActivity);
        // An 8 dp empty view keeps space below the last item inside the rounded card.
        last_line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(8.0f * densityDP)));
        content.addView(last_line);
        cover.addView(content);

        // Tapping the tinted area closes the popup using the same lookup by popupCoverId.
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupCover = findViewById(popupCoverId);
                ((ViewGroup)(popupCover.getParent())).removeView(popupCover);
            }
        });
        ((RelativeLayout)(findViewById(R.id.top_status).getParent())).addView(cover);
    }

    /**
     * Expects each list item's tag to be its property's mJSONObject, which becomes the popup's
     * content.
     */
    private View.OnClickListener property_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mJSONObject obj = (mJSONObject) (v.getTag());
            showPopupContent(obj);
        }
    };

    /**
     * Handles every id registered in onCreate. The two mama club ids open the same screen, and
     * tapping either the close mark or the QR overlay itself hides the overlay.
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.stamp_redeam_button:{
                    //open gift page
                    Intent intent = new Intent(thisActivity, GiftViewActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.mama_club_button:
                case R.id.mama_small_button:{
                    //open mama club registration page
                    Intent intent = new Intent(thisActivity, MMClubRegistrationActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.close_qrcode:
                case R.id.qrcode_view:{
                    //close the qrcode view
                    findViewById(R.id.qrcode_view).setVisibility(View.GONE);
                    break;
                }
                case R.id.my_stamp_button:{
                    //show a popup
                    popupMessage("即將推出，密切留意");
                    break;
                }
                case R.id.qrcode_button:{
                    //show the qrcode view
                    findViewById(R.id.qrcode_view).setVisibility(View.VISIBLE);
                    break;
                }
                default:{
                    break;
                }
            }
        }
    };
    /**
     * Sizes the three tiles, the QR image and the tube from screen metrics. For example, 1080 px
     * wide with a margin of 48 px leaves 984 px of usable width.
     */
    private class fixLayout implements Runnable{
        @Override
        public void run() {
            int width = HomeActivity.this.getResources().getDisplayMetrics().widthPixels;
            int height = HomeActivity.this.getResources().getDisplayMetrics().heightPixels;
            float activity_horizontal_margin = HomeActivity.this.getResources().getDimension(R.dimen.activity_horizontal_in_margin);
            //fit the size
            float useableWidth = width;
            useableWidth = (useableWidth - activity_horizontal_margin * 2.0f);
            //aligned to the right
            RelativeLayout.LayoutParams mids_params = new RelativeLayout.LayoutParams(Math.round(useableWidth/2.05f), RelativeLayout.LayoutParams.MATCH_PARENT);
            mids_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            findViewById(R.id.my_stamp_button).setLayoutParams(mids_params);
            // The mama club tile is usable/2.5 wide and aligned left. 984 / 2.5 = 393.6, which
            // rounds to 394.
            float newWidth = (useableWidth)/2.5f;
            // mama club button, aligned to the left
            RelativeLayout.LayoutParams smalls_params = new RelativeLayout.LayoutParams(Math.round(newWidth), RelativeLayout.LayoutParams.MATCH_PARENT);
            smalls_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            findViewById(R.id.mama_club_button).setLayoutParams(smalls_params);
            // stamp redeem button
            RelativeLayout.LayoutParams last_params = new RelativeLayout.LayoutParams(Math.round(useableWidth/2.7f), RelativeLayout.LayoutParams.MATCH_PARENT);
            last_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            last_params.setMarginStart(Math.round(newWidth * 2.0f / 3.0f));
            findViewById(R.id.stamp_redeam_button).setLayoutParams(last_params);
            // qrcode image
            LinearLayout.LayoutParams qrcode_params = new LinearLayout.LayoutParams(width/2, width/2);
            findViewById(R.id.qrcode_image).setLayoutParams(qrcode_params);
            //for closed button
            float ratio = (width / 2.0f) / height;
            if(ratio <= 0.3) { //大屏示幕
                // The tube height is a fixed 280 px, not dp. The top margin is 20 dp converted by
                // density.
                LinearLayout.LayoutParams gradeTubeParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 280);
                gradeTubeParams.setMargins(0, Math.round(20.0f * HomeActivity.this.getResources().getDisplayMetrics().density), 0, 0);
                findViewById(R.id.member_grade_tube).setLayoutParams(gradeTubeParams);
                findViewById(R.id.close_qrcode).setVisibility(View.VISIBLE);
            }
            else{//細屏幕
                findViewById(R.id.close_qrcode).setVisibility(View.GONE);
            }
        }
    }
}
