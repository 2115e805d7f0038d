/*
 * Runs the login screen: it takes an email address or phone number and a password, checks them
 * locally, posts them to the login API and handles the reply in didThreadPost. The login button
 * calls doSubmit, which runs checkValidEntry and then posts with the tag "login". A verified
 * success stores the session id, user id and profile JSON in SharedPreferences named after the
 * package, starts the schedule and opens the shop view at the top of the stack. Every other reply
 * shows a popup, and back always returns to MainActivity.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {
    /**
     * Shared by the four buttons wired in onCreate and chosen by view id; any id not listed in the
     * switch does nothing.
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button: {
                    thisActivity.onBackPressed();
                    break;
                }
                case R.id.login_button: {
                    doSubmit();
                    break;
                }
                case R.id.forgot_pwd_button: {
                    Intent newActivity = new Intent(thisActivity, ForgotPwdActivity.class);
                    startActivityWithBusyView(newActivity);
                    break;
                }
                case R.id.resend_sms_button: {
                    Intent newActivity = new Intent(thisActivity, WaitSMSActivity.class);
                    // The SMS wait screen is opened with ask_phone set to true.
                    newActivity.putExtra("ask_phone", true);
                    startActivityWithBusyView(newActivity);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        baseSetup();

        int[] allButtons = {
                R.id.back_button,
                R.id.forgot_pwd_button,
                R.id.resend_sms_button,
                R.id.login_button,
        };

        // Each id in allButtons gets buttonClick, so a new button needs its id both here and in
        // the listener's switch.
        assignOnClick(findViewById(android.R.id.content), allButtons, buttonClick);

        setEditDoneHideKeyboard(R.id.user_password);
    }

    @Override
    public void onBackPressed() {
        // Instead of finishing normally, back shows the busy cover and brings MainActivity to the
        // top.
        showBusyCover();
        launchAtTop(new Intent(thisActivity, MainActivity.class));
    }

    /**
     * Checks run in order, identifier first and then password; the first failure shows a message,
     * focuses that field and returns false.
     */
    private boolean checkValidEntry() {
        EditText user = (EditText) findViewById(R.id.user_email);
        if (user.getText().length() == 0) {
            String msg = "請輸入登入電郵地址／手機號碼";
            popupMessage(msg);
            user.requestFocus();
            return false;
        }
        else {
            // Input made only of digits counts as a phone number and must be exactly 8 long, so
            // "91234567" passes and "1234567" fails; input with any non-digit goes to the email
            // check.
            if (user.getText().toString().matches("^[0-9]*$")) {
                if (user.getText().length() != 8) {
                    popupMessage("請輸入有效手機號碼");
                    user.requestFocus();
                    return false;
                }
            }
            else {
                if (!isEmailValid(user.getText().toString())) {
                    popupMessage("請輸入有效電郵地址");
                    user.requestFocus();
                    return false;
                }
            }
        }

        EditText pwd = (EditText) findViewById(R.id.user_password);
        if (pwd.getText().length() == 0) {
            String msg = "請輸入登入密碼";
            popupMessage(msg);
            pwd.requestFocus();
            return false;
        }

        // just in case anything left
        CommonUtil.hideKeyboard(thisActivity);

        return true;
    }

    private void doSubmit() {
        if (checkValidEntry()) {
            // The cover stays up until didThreadPost hides it when the reply arrives.
            showBusyCover();
            EditText user = (EditText) findViewById(R.id.user_email);
            String username = user.getText().toString();
            EditText pwd = (EditText) findViewById(R.id.user_password);
            String password = pwd.getText().toString();

            // Each field is a "key=value" string, and device=A is sent with every login.
            List<String> fields = new ArrayList<>();
            fields.add("loginname=" + username);
            fields.add("password=" + password);
            fields.add("device=A");

            // The "login" tag must match the check in didThreadPost, or the reply falls through to
            // the network error message.
            doPost(defaultValues.kAPIPath("/api/login/"), fields, "login");
        }
    }

    @Override
    public void didThreadPost(String data, String tag) {
        // The cover is hidden first so every reply path leaves the screen usable; empty data shows
        // no message at all.
        hideBusyCover();
        if (data.length() > 0) {
            try {
                mJSONObject json = new mJSONObject(data);

                if (tag.equalsIgnoreCase("login")) {
                    if (json.getString("status").equalsIgnoreCase("success")) {
                        mJSONObject member = json.getObject("user_profile");

                        Log.v("HERE", "login: success");

                        // A success whose profile is not verified writes no preferences and does
                        // not navigate.
                        if (member.getBoolean("verified")) {
                            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("loginSession", json.getString("session_id"));
                            editor.putString("UserID", member.getString("user_id"));
                            editor.putString("user_profile", member.toString());
                            editor.putBoolean("just_login", true);
                            // commit writes synchronously, so the session is stored before the
                            // schedule starts and the next screen opens.
                            editor.commit();

                            CommonUtil.startSchedule(thisActivity);

                            launchAtTop(new Intent(getApplicationContext(), ShopViewActivity.class));
                        }
                        else {
                            String msg = "帳戶已登記，不過還未啟動，麻煩到已登記電郵/手機查閱啟動訊息。";
                            popupMessage(msg);
                        }
                    }
                    else if (json.has("reason")) {
                        String reason = json.getString("reason");
                        if (reason.equalsIgnoreCase("not_verified")) {
                            if (json.getInt("by_email") != 0) {
                                String msg = "帳戶已登記，不過還未啟動，麻煩到已登記電郵查閱啟動電郵。";
                                popupMessage(msg);
                            }
                            else {
                                String msg = "帳戶已登記，不過還未啟動，麻煩到已登記手機查閱啟動短訊。";
                                popupMessage(msg);
                            }
                        }
                        else if (reason.equalsIgnoreCase("invalid_member")) {
                            String msg = "電郵地址未入登記。";
                            popupMessage(msg);
                        }
                        else {
                            String msg = "電郵地址或密碼不符，請重新檢查及再試";
                            popupMessage(msg);
                        }
                    }
                    else {
                        // A failure without a reason gets the same unregistered message as
                        // invalid_member.
                        String msg = "電郵地址未入登記。";
                        popupMessage(msg);
                    }
                    // Returning here skips the generic network message below.
                    return;
                }
            } catch (Exception e) {
                // A parse error or a missing key ends here and falls through to the network
                // message.
                e.printStackTrace();
            }

            String msg = "網絡不穩，稍後再試。";
            popupMessage(msg);
        }
    }
}
