/*
 * Runs a member sign-up form: pickers and text fields fill the editData map, the email and mobile
 * number are checked for duplicates against the server, and a validated form is posted as
 * name=value pairs. Leaving the email or phone field posts a check whose reply comes back through
 * didThreadPost under the tag check_email or check_phone. The register button polls once a second
 * through WaitDuplicateReady until both checks are done, then runs checkValidAndSetupData and
 * submitForm in that order. The three birthday popups share the birthdayClick listener, which
 * rebuilds a YYYY-MM-DD birthday from the age range, month and day chosen so far. A successful
 * register reply opens the SMS wait screen or the finish screen, depending on the chosen
 * verification method.
 */
package com.calladex.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RegisterActivity extends BaseActivity {

    /**
     * Form values keyed by the parameter names that submitForm posts. onCreate seeds salutation,
     * mobile_area, activation_by and bd_select, so the lookups in validation and submit find a
     * value even if no picker was opened. Text fields are copied in only as each one passes
     * checkValidAndSetupData.
     */
    private HashMap<String,String> editData = new HashMap<String,String>();

    private webValues web_defaults;
    /**
     * Loaded in onCreate and loaded again on click while still null, so a first load that returned
     * null can be retried later.
     */
    private HashMap<String,String> salutation = null;
    private List<HashMap<String,String>> areacodes = null;
    /**
     * Filled in onCreate: P maps to SMS verification and E to email verification; the chosen key
     * is stored under activation_by.
     */
    private HashMap<String,String> verifymethod = new HashMap<String,String>();

    /**
     * These start true and are set true again whenever a check begins. Only a reply whose
     * duplicate field is false clears them, so a check that never gets a usable reply keeps the
     * value blocked in checkValidAndSetupData.
     */
    private boolean bEmailDuplicated = true;
    private boolean bPhoneDuplicated = true;
    /**
     * The check flags are reset when their field is entered or gets a key press (the phone's also
     * by a new area code) and set again once a reply arrives or the field is found empty.
     * Submitting waits until both are true.
     */
    private boolean bHaveCheckEmail = false;
    private boolean bHaveCheckPhone = false;
    /**
     * Set once an age range is picked. Until then the birthday's year is only a placeholder.
     */
    private boolean bHaveBirthAge = false;
    /**
     * Resends after empty check replies, counted over both checks.
     */
    private int checkRetry = 0;

    /**
     * Menu item ids for these labels are the index plus one; birthdayClick turns the index back
     * into a midpoint age.
     */
    private String[] ageRangeDisplay = {"20歲以下", "20-25歲", "26-30歲", "31-35歲", "36-40歲", "41-45歲", "46-50歲", "51-55歲", "56-60歲", "61-65歲", "65-70歲", "70歲以上"};

    /**
     * Dispatches every button registered in onCreate by view id.
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommonUtil.hideKeyboard(thisActivity);

            switch (v.getId()) {
                case R.id.back_button:
                    thisActivity.onBackPressed();
                    break;
                case R.id.user_sal:     // 稱呼
                    // Lazy reload in case the load in onCreate returned null.
                    if (salutation == null)
                        salutation = web_defaults.getSalutation();
                    if (salutation != null)
                        showPicker(v, salutation, "salutation", R.id.user_sal_title);
                    break;
                case R.id.mobile_area:  // 區號
                    if (areacodes == null)
                        areacodes = web_defaults.getAreaCode();
                    if (areacodes != null)
                        showPicker(v, areacodes, "code", "city", "mobile_area", R.id.mobile_area_title, true);
                    break;
                case R.id.verify_method: // 驗證方式
                    showPicker(v, verifymethod, "activation_by", R.id.verify_method_title);
                    break;
                case R.id.birth_age:
                {
                    int current_year = Calendar.getInstance().get(Calendar.YEAR);
                    int assume_birth = (editData.containsKey("birthday")?
                            Integer.parseInt(editData.get("birthday").substring(0,4)): current_year-17);
                    int assume_age = current_year - assume_birth;
                    int default_age_selected = 0;

                    if (assume_age < 19 || assume_age > 70)
                        default_age_selected = 0;
                    else {
                        default_age_selected = 1;
                        while (default_age_selected < 11) {
                            if (assume_age > 20+5*default_age_selected)
                                default_age_selected += 1;
                            else
                                break;
                        }
                    }

                    // Item ids start at 1, so birthdayClick acts only on ids above 0 and subtracts
                    // one to index ageRangeDisplay.
                    PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                    for (int i=0; i<ageRangeDisplay.length; i++)
                        popup.getMenu().add(0, i+1, i+1, ageRangeDisplay[i]);
                    popup.setOnMenuItemClickListener(new birthdayClick(0));
                    popup.show();
                }
                break;
                case R.id.birth_month:
                {
                    PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                    // Month item ids 1 to 12 equal the month number, which birthdayClick stores
                    // directly.
                    for (int i=0; i<12; i++)
                        popup.getMenu().add(0, i+1, i+1, (i+1)+"月");
                    popup.setOnMenuItemClickListener(new birthdayClick(1));
                    popup.show();
                }
                break;
                case R.id.birth_day:
                {
                    // The month is read from characters 5–6 of the stored YYYY-MM-DD birthday, or
                    // taken as January when no birthday exists yet.
                    int default_month = (editData.containsKey("birthday")? Integer.parseInt(editData.get("birthday").substring(5,7)): 1);
                    // For example, month 9 is odd and at least 8, so it gets 30 days; month 8 is
                    // even but above 7, so it keeps 31; February is capped at 29 whatever the
                    // year.
                    int default_day_max = 31;
                    if (default_month == 2)
                        default_day_max = 29;
                    else if ((default_month&1) == 0 && default_month <= 7 ||
                            (default_month&1) != 0 && default_month >= 8)
                        default_day_max = 30;
                    PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                    // Id 0 means no day chosen. birthdayClick then keeps bd_select at 0 but writes
                    // day 01 into birthday so the string stays parseable.
                    popup.getMenu().add(0, 0, 0, "未選擇日期");
                    for (int i=0; i<default_day_max; i++)
                        popup.getMenu().add(0, i+1, i+1, (i+1)+"日");
                    popup.setOnMenuItemClickListener(new birthdayClick(2));
                    popup.show();
                }
                break;
                case R.id.agreement_privacy_button:
                {
                    Intent in = new Intent(thisActivity, WebViewActivity.class);
                    in.putExtra("api", "/api/privacy/");
                    in.putExtra("title", "私隱條例");
                    in.putExtra("title_freeze", 1);
                    startActivity(in);
                }
                break;
                case R.id.agreement_tnc_button:
                {
                    Intent in = new Intent(thisActivity, WebViewActivity.class);
                    in.putExtra("api", "/api/tnc/");
                    in.putExtra("title", "使用條款");
                    in.putExtra("title_freeze", 1);
                    startActivity(in);
                }
                break;
                case R.id.register_button:
                    // Submitting needs both duplicate checks finished. The busy cover stays up
                    // until WaitDuplicateReady hides it, once both flags are set.
                    if (!bHaveCheckEmail || !bHaveCheckPhone) {
                        showBusyCover();
                        waitAndCheckDuplicate();
                    }
                    else if (checkValidAndSetupData())
                        submitForm();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        baseSetup();

        // The defaults are loaded before the click handlers can run, so the pickers usually have
        // data on the first tap.
        web_defaults = new webValues(thisActivity);
        salutation = web_defaults.getSalutation();
        areacodes = web_defaults.getAreaCode();
        verifymethod.put("P", "SMS訊息認證");
        verifymethod.put("E", "電子郵件認證");

        // Default choices: salutation MRS, area code 852, SMS verification, and no birthday day
        // picked.
        editData.put("salutation", "MRS");
        editData.put("mobile_area", "852");
        editData.put("activation_by", "P");
        editData.put("bd_select", "0");

        int[] button_ids = {R.id.back_button, R.id.user_sal, R.id.mobile_area, R.id.birth_age, R.id.birth_month, R.id.birth_day, R.id.verify_method, R.id.agreement_privacy_button, R.id.agreement_tnc_button, R.id.register_button};
        assignOnClick(findViewById(android.R.id.content), button_ids, buttonClick);

        EditText other_edit = (EditText) findViewById(R.id.user_email);
        // Leaving the email field starts its duplicate check, and entering it marks the previous
        // result stale.
        other_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText edittext = (EditText) findViewById(R.id.user_email);
                    // Marked duplicated before the request, so the address stays blocked until a
                    // reply clears it.
                    bEmailDuplicated = true;
                    // An empty field has nothing to check, so the check counts as done at once and
                    // checkValidAndSetupData reports the email as missing.
                    if (edittext.getText().length() > 0) {
                        List<String> params = new ArrayList<String>();
                        params.add("email=" + edittext.getText().toString());
                        doPost(defaultValues.kAPIPath("/members/duplicate_email/"), params, "check_email");
                    }
                    else
                        bHaveCheckEmail = true;
                }
                else
                    // Soft keyboards send no key events, so entering the field makes the check stale.
                    bHaveCheckEmail = false;
            }
        });
        // Any hardware key press makes the email check stale. Returning false lets the EditText
        // still handle the key.
        other_edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    bHaveCheckEmail = false;
                }
                return false;
            }
        });
        other_edit = (EditText) findViewById(R.id.mobile_phone);
        // Same scheme as the email field, but the request also carries the currently selected area
        // code.
        other_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText edittext = (EditText) findViewById(R.id.mobile_phone);
                    bPhoneDuplicated = true;
                    if (edittext.getText().length() > 0) {
                        List<String> params = new ArrayList<String>();
                        params.add("mobile_area=" + editData.get("mobile_area"));
                        params.add("mobile_phone=" + edittext.getText().toString());
                        doPost(defaultValues.kAPIPath("/members/duplicate_mobile_phone/"), params, "check_phone");
                    }
                    else
                        bHaveCheckPhone = true;
                }
                else
                    bHaveCheckPhone = false;
            }
        });
        other_edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    bHaveCheckPhone = false;
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Instead of finishing, this returns to MainActivity through launchAtTop with the busy
        // cover shown.
        showBusyCover();
        launchAtTop(new Intent(thisActivity, MainActivity.class));
    }

    @Override
    public void setEditingData(String key, String value) {
        // The base class hook for picker values. birthdayClick also stores birthday and bd_select
        // through it.
        editData.put(key, value);
        // The phone check was made with the area code, so a new one makes it stale.
        if (key.equals("mobile_area"))
            bHaveCheckPhone = false;
    }

    /**
     * Polls the two check flags once a second on the UI thread and proceeds to validation once
     * both are set.
     */
    private class WaitDuplicateReady implements Runnable {
        @Override
        public void run() {
            if (!bHaveCheckEmail || !bHaveCheckPhone)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The sleep runs on a background thread so the UI thread is not
                            // blocked; an interruption is ignored and the recheck still happens.
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                        // Re-posted to the UI thread, where the flags are set by the focus
                        // handlers and read here.
                        runOnUiThread(new WaitDuplicateReady());
                    }
                }).start();
            else {
                hideBusyCover();
                if (checkValidAndSetupData())
                    submitForm();
            }
        }
    }

    /**
     * Starts only the checks still pending, in the same way as the focus handlers, and then begins
     * polling.
     */
    private void waitAndCheckDuplicate() {
        if (!bHaveCheckEmail) {
            EditText edittext = (EditText) findViewById(R.id.user_email);
            bEmailDuplicated = true;
            if (edittext.getText().length() > 0) {
                List<String> params = new ArrayList<String>();
                params.add("email=" + edittext.getText().toString());
                doPost(defaultValues.kAPIPath("/members/duplicate_email/"), params, "check_email");
            }
            else
                bHaveCheckEmail = true;
        }
        if (!bHaveCheckPhone) {
            EditText edittext = (EditText) findViewById(R.id.mobile_phone);
            bPhoneDuplicated = true;
            if (edittext.getText().length() > 0) {
                List<String> params = new ArrayList<String>();
                params.add("mobile_area=" + editData.get("mobile_area"));
                params.add("mobile_phone=" + edittext.getText().toString());
                doPost(defaultValues.kAPIPath("/members/duplicate_mobile_phone/"), params, "check_phone");
            }
            else
                bHaveCheckPhone = true;
        }
        // Called from the UI thread, runOnUiThread runs the first poll at once. If both fields
        // were empty, both flags are already true and validation runs immediately, reporting the
        // missing email.
        runOnUiThread(new WaitDuplicateReady());
    }

    /**
     * Checks the fields in screen order and stops at the first failure with a message and focus on
     * that field. Values that passed are already in editData even when a later check fails.
     * Returns true only when every rule holds.
     */
    private boolean checkValidAndSetupData() {
        EditText edittext = (EditText) findViewById(R.id.user_email);
        if (edittext.getText().length() == 0) {
            popupMessage("請輸入電郵地址");
            edittext.requestFocus();
            return false;
        }
        else if (!isEmailValid(edittext.getText().toString())) {
            popupMessage("請輸入有效電郵地址");
            edittext.requestFocus();
            return false;
        }
        else if (bEmailDuplicated) {
            popupMessage("電郵地址已被登記");
            edittext.requestFocus();
            return false;
        }
        else
            editData.put("email", edittext.getText().toString());

        // The user_givenname field is stored as last_name, and user_firstname below as first_name.
        edittext = (EditText) findViewById(R.id.user_givenname);
        if (edittext.getText().length() == 0) {
            popupMessage("請輸入用戶名字");
            edittext.requestFocus();
            return false;
        }
        else
            editData.put("last_name", edittext.getText().toString());

        edittext = (EditText) findViewById(R.id.user_firstname);
        if (edittext.getText().length() == 0) {
            popupMessage("請輸入用戶姓氏");
            edittext.requestFocus();
            return false;
        }
        else
            editData.put("first_name", edittext.getText().toString());

        edittext = (EditText) findViewById(R.id.mobile_phone);
        if (edittext.getText().length() == 0) {
            popupMessage("請輸入手機號碼");
            edittext.requestFocus();
            return false;
        }
        else {
            String mobile_no = edittext.getText().toString();
            // Numbers need at least 7 characters, all digits, and exactly 8 for area 852. For
            // example, 1234567 fails under 852 but passes under another area code.
            if (mobile_no.length() < 7 ||
                    (editData.get("mobile_area").equals("852") && mobile_no.length() != 8)
                    || !isAllDigits(mobile_no)) {
                popupMessage("請輸入有效手機號碼");
                edittext.requestFocus();
                return false;
            }
            else if (bPhoneDuplicated) {
                popupMessage("手機號碼已被登記");
                edittext.requestFocus();
                return false;
            }
            else
                editData.put("mobile", edittext.getText().toString());
        }

        // birthday exists only after a birthday picker choice, and its year only after an age
        // range choice.
        if (!editData.containsKey("birthday") || !bHaveBirthAge) {
            popupMessage("請選擇生日日期");
            View v = findViewById(R.id.birthday);
            v.requestFocus();
            return false;
        }

        edittext = (EditText) findViewById(R.id.user_password);
        if (edittext.getText().length() == 0) {
            popupMessage("請輸入密碼");
            edittext.requestFocus();
            return false;
        }
        else if (!validPassword(edittext.getText().toString())) {
            popupMessage("密碼需至少6個字元，必須包含字母和數字");
            edittext.requestFocus();
            return false;
        }
        else
            editData.put("password", edittext.getText().toString());

        // SMS verification is accepted only together with the 852 area code.
        if (editData.get("activation_by").equals("P") && !editData.get("mobile_area").equals("852")) {
            popupMessage("SMS訊息認證只支援本地電話");
            return false;
        }

        Switch terms = (Switch) findViewById(R.id.agree_terms);
        if (!terms.isChecked()) {
            popupMessage("請同意並接受一般條款及細則及私隱條款");
            return false;
        }
        Switch email_auth = (Switch) findViewById(R.id.accept_email);
        // Stored as 1 or 0 under receive_email, which submitForm also sends inside extra_info.
        editData.put("receive_email", (email_auth.isChecked()? "1": "0"));

        return true;
    }

    /**
     * Posts every editData entry as key=value, then adds fixed flags, and sends the register
     * request tagged submit_register.
     */
    private void submitForm() {
        List<String> params = new ArrayList<String>();
        String[] editKeys = null;
        Set<String> keys = null;

        keys = editData.keySet();
        editKeys = keys.toArray(new String[keys.size()]);
        for (int i=0; i<editKeys.length; i++) {
            String key = editKeys[i];
            // receive_email, activation_by and bd_select are each sent twice: once inside
            // extra_info (activation_by under the name activation_method) and once under their own
            // key below, since the next line runs for every key.
            if (key.equals("receive_email"))
                params.add("extra_info[receive_email]="+editData.get(key));
            else if (key.equals("activation_by"))
                params.add("extra_info[activation_method]="+editData.get(key));
            else if (key.equals("bd_select"))
                params.add("extra_info[bd_select]="+editData.get(key));
            params.add(key+"="+editData.get(key));
        }

        // With SMS verification, the request asks the server to verify by SMS directly.
        if (editData.get("activation_by").equals("P"))
            params.add("direct_sms_verify=YES");
        params.add("from_mobile_app=ANDROID");

        // The busy cover is hidden again when the submit_register reply arrives in didThreadPost.
        showBusyCover();
        doPost(defaultValues.kAPIPath("/members/register/"), params, "submit_register");
    }

    /**
     * An empty reply to a uniqueness check is treated as a failure. The request is resent while
     * the field is non-empty, up to 3 times in all; then the check ends with its duplicate flag
     * still true, so the address does not pass and polling stops.
     */
    @Override
    public void didThreadPost(String response, String tag) {
        if (tag.equals("check_email")) {
            if (response.length() > 0) {
                bHaveCheckEmail = true;
                mJSONObject jsonResult = new mJSONObject(response);
                if (!jsonResult.getBoolean("duplicate"))
                    bEmailDuplicated = false;
            }
            else {
                EditText edittext = (EditText) findViewById(R.id.user_email);
                // checkRetry is shared by both checks and incremented after comparing, so resends
                // happen at counts 0, 1 and 2. Nothing in this class resets it, so after three
                // resends in total any further empty reply ends the check.
                if (edittext.getText().length() > 0 && checkRetry++ < 3) {
                    List<String> params = new ArrayList<String>();
                    params.add("email=" + edittext.getText().toString());
                    doPost(defaultValues.kAPIPath("/members/duplicate_email/"), params, "check_email");
                }
                else
                    bHaveCheckEmail = true;
            }
        }
        else if (tag.equals("check_phone")) {
            if (response.length() > 0) {
                mJSONObject jsonResult = new mJSONObject(response);
                bHaveCheckPhone = true;
                if (!jsonResult.getBoolean("duplicate"))
                    bPhoneDuplicated = false;
            }
            else {
                EditText edittext = (EditText) findViewById(R.id.mobile_phone);
                if (edittext.getText().length() > 0 && checkRetry++ < 3) {
                    List<String> params = new ArrayList<String>();
                    params.add("mobile_area=" + editData.get("mobile_area"));
                    params.add("mobile_phone=" + edittext.getText().toString());
                    doPost(defaultValues.kAPIPath("/members/duplicate_mobile_phone/"), params, "check_phone");
                }
                else
                    bHaveCheckPhone = true;
            }
        }
        else if (tag.equals("submit_register")) {
            // The cover is hidden for any reply. An empty reply leaves the user on the form with
            // no message.
            hideBusyCover();
            if (response.length() > 0) {
                mJSONObject jsonResult = new mJSONObject(response);
                if (jsonResult.getString("status").equals("success")) {
                    // The SMS path passes the validated mobile number on. The email path passes
                    // the activation key, so the finish screen can tell which method was used.
                    if (editData.get("activation_by").equals("P")) {
                        Intent intent = new Intent(thisActivity, WaitSMSActivity.class);
                        intent.putExtra("phone", editData.get("mobile"));
                        launchAtTop(intent);
                    } else {
                        Intent intent = new Intent(thisActivity, FinishRegisterActivity.class);
                        intent.putExtra("activation", editData.get("activation_by"));
                        launchAtTop(intent);
                    }
                } else {
                    // Any status other than success is reported as an already registered phone or
                    // email.
                    popupMessage("手機或電郵已被登記");
                }
            }
        }
    }

    /**
     * One instance per birthday popup: field id 0 is the age range, 1 the month and 2 the day.
     * Each choice rewrites birthday and bd_select through setEditingData.
     */
    private class birthdayClick implements PopupMenu.OnMenuItemClickListener {
        private int bd_field_id;

        public birthdayClick(int field_id) {
            bd_field_id = field_id;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            View v = null;
            int selected_idx = item.getItemId();
            // With no birthday yet, the year 1900 and January stand in until an age range or month
            // is picked; bHaveBirthAge keeps that placeholder year from passing validation.
            String default_bd = (editData.containsKey("birthday")? editData.get("birthday"): "1900-01-01");
            int default_year = Integer.parseInt(default_bd.substring(0,4));
            int default_month = Integer.parseInt(default_bd.substring(5,7));
            int default_day = Integer.parseInt(default_bd.substring(8));
            int askDay = default_day;

            // bd_select is seeded in onCreate, so askDay normally comes from it rather than from
            // the stored day, which reads 01 even when no day was picked.
            if (editData.containsKey("bd_select"))
                askDay = Integer.parseInt(editData.get("bd_select"));
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            switch (bd_field_id) {
                case 0: {
                    if (selected_idx > 0) {
                        int age_mid_point = 0;
                        // Midpoint examples: index 1 (20–25) gives (20+25)/2 = 22; index 2 (26–30)
                        // gives (25+1+30)/2 = 28; index 5 (41–45) gives (40+1+45)/2 = 43.
                        selected_idx -= 1;
                        if (selected_idx == 0)
                            age_mid_point = 17;
                        else if (selected_idx == 11)
                            age_mid_point = 71;
                        else
                            age_mid_point = (15 + (selected_idx*5) + (selected_idx>1? 1: 0) + (20 + (selected_idx*5)))/2;
                        // The birth year is the current year minus the midpoint age, so the stored
                        // year moves with the range picked.
                        default_year = currentYear - age_mid_point;
                        bHaveBirthAge = true;
                        v = findViewById(R.id.birth_age_title);
                        ((TextView) v).setText(ageRangeDisplay[selected_idx]);
                    }
                    break;
                }
                case 1: {
                    if (selected_idx > 0) {
                        default_month = selected_idx;
                        v = findViewById(R.id.birth_month_title);
                        ((TextView) v).setText(selected_idx+"月");
                        // Switching to a shorter month lowers a picked day that no longer fits and
                        // updates its title. For example, day 31 becomes 29 for February or 30 for
                        // April.
                        if (selected_idx == 2) {
                            if (askDay > 29) {
                                askDay = 29;
                                v = findViewById(R.id.birth_day_title);
                                ((TextView) v).setText(askDay+"日");
                            }
                        }
                        else if ((selected_idx&1) == 0 && selected_idx <= 7 || (selected_idx&1) != 0 && selected_idx >= 8) {
                            if (askDay > 30) {
                                askDay = 30;
                                v = findViewById(R.id.birth_day_title);
                                ((TextView) v).setText(askDay+"日");
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    if (selected_idx == 0) {
                        v = findViewById(R.id.birth_day_title);
                        ((TextView) v).setText("日期未選");
                    }
                    else {
                        v = findViewById(R.id.birth_day_title);
                        ((TextView) v).setText(selected_idx+"日");
                    }
                    // 0 here means no day, which the birthday string records as 01 below.
                    askDay = selected_idx;
                    break;
                }
                default:
                    break;
            }

            // Feb 29 in a non-leap year: move to a nearby year treated as leap
            if (default_month == 2 && askDay == 29 && (default_year%4 != 0 || default_year%100 == 0)) {
                int currentAge = Calendar.getInstance().get(Calendar.YEAR) - default_year;
                // Ages 20 to 70 are moved to the top age of their range. For example, age 28 gives
                // ageBlock 2+3/5 = 2, so the year becomes the current year minus 30. Age 22 gives
                // ageBlock 1, so minus 25.
                if (currentAge >= 20 && currentAge <= 70) {
                    int ageBlock = 1;
                    if (currentAge <= 25)
                        ageBlock = 1;
                    else
                        ageBlock = 2+(currentAge-25)/5;
                    default_year = Calendar.getInstance().get(Calendar.YEAR) - (20+5*ageBlock);
                }
                // The loop steps to a year divisible by 4 and not by 100: younger for ages below
                // 70, older otherwise. It takes at most three steps for years near the present.
                while (default_year%4 != 0 || default_year%100 == 0) {
                    if (currentAge < 70)
                        default_year += 1;
                    else
                        default_year -= 1;
                }
            }

            // Builds YYYY-MM-DD by padding month and day with two leading zeros and keeping the
            // last two digits. For example, March gives 003, which becomes 03.
            RegisterActivity.this.setEditingData("bd_select", ""+askDay);
            default_bd = default_year+"-";
            String default_part = "00"+default_month;
            default_bd += default_part.substring(default_part.length()-2)+"-";
            default_part = "00"+askDay;
            if (askDay == 0)
                default_bd += "01";
            else
                default_bd += default_part.substring(default_part.length()-2);
            RegisterActivity.this.setEditingData("birthday", default_bd);
            return true;
        }
    }

}
