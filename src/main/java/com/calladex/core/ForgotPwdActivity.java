/*
 * Screen for requesting a password reset. submit_form checks the single input as either an
 * eight-digit phone number or an email address, shows the busy cover and posts it to the
 * forgot_pwd API. The reply arrives in didThreadPost under the tag "forgotpwd". It hides the
 * cover, then either replaces the submit button with a success message or pops up an error.
 * success_done_button closes the activity.
 */
package com.calladex.core;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ForgotPwdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpwd);

        baseSetup();
        setupHeader("",
                false, false, true);

        setEditDoneHideKeyboard(R.id.user_email);

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideKeyboard(thisActivity);
                submit_form();
            }
        });
        findViewById(R.id.success_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 finish();
            }
        });
    }

    private void submit_form() {
        EditText ev = (EditText) findViewById(R.id.user_email);
        String tryEmail = ev.getText().toString();
        // The empty check comes first, so an empty input never reaches the digit or email checks.
        if (ev.getText().length() == 0) {
            popupMessage("請輸入電郵地址/手機號碼");
            ev.requestFocus();
            return;
        }
        // Input made only of digits is treated as a phone number and must be exactly 8 digits
        // long, so "9123456" is rejected. Anything containing a non-digit must pass isEmailValid
        // instead.
        if (isAllDigits(tryEmail)) {
            if (tryEmail.length() != 8) {
                popupMessage("請輸入有效香港手機號碼");
                ev.requestFocus();
                return;
            }
        } else if (!isEmailValid(tryEmail)) {
            popupMessage("請輸入有效電郵地址");
            ev.requestFocus();
            return;
        }

        showBusyCover();
        List<String> params = new ArrayList<String>();
        // A phone number is sent under the same "email" key as an email address.
        params.add("email="+tryEmail);

        String apiLink = defaultValues.kAPIPath("/api/forgot_pwd/");
        // The "forgotpwd" tag passed here is what didThreadPost matches on to recognise this
        // reply.
        doPost(apiLink, params, "forgotpwd");
    }

    private void showSuccessDone(String msg_type) {
        View msgView = findViewById(R.id.success_message_view);
        // A send_thro value of "email" shows the email text. Any other value shows the SMS text.
        if (msg_type.equals("email")) {
            ((TextView) msgView.findViewById(R.id.success_message)).setText("重設密碼電郵已經發送。");
        } else {
            ((TextView) msgView.findViewById(R.id.success_message)).setText("重設密碼短訊已經發送手機。");
        }
        // Hiding the submit button stops a second request from being sent once the success message
        // is showing.
        findViewById(R.id.submit_button).setVisibility(View.GONE);
        msgView.setVisibility(View.VISIBLE);
    }

    @Override
    public void didThreadPost(String resp, String info) {
        hideBusyCover();

        // The busy cover is hidden in every case. An empty response, or a different tag, gets the
        // network-failure message.
        if (info.equals("forgotpwd") && resp.length() > 0) {
            mJSONObject respData = new mJSONObject(resp);
            if (respData.getString("status").equals("success")) {
                showSuccessDone(respData.getString("send_thro"));
            } else {
                // For "not_verified", a nonzero by_email points the user to their email and zero
                // points them to SMS. Any other non-empty reason means the input is not
                // registered, and an empty reason means it is incorrect.
                if (respData.getString("reason").equals("not_verified")) {
                    if (respData.getInt("by_email") != 0) {
                        popupMessage("帳戶已登記，不過還未啟動，麻煩到已登記電郵查閱啟動電郵。");
                    } else {
                        popupMessage("帳戶已登記，不過還未啟動，麻煩到已登記手機查閱啟動短訊。");
                    }
                } else if (respData.getString("reason").length() > 0) {
                    popupMessage("電郵地址/手機號碼未有登記，請重新檢查及再試");
                } else {
                    popupMessage("電郵地址/手機號碼不正確，請重新檢查及再試");
                }
            }
        } else {
            popupMessage("網絡不穩，稍後再試。");
        }
    }

}
