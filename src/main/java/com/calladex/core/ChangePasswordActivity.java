/*
 * Changes the signed-in user's password from a three-field form. A tap on the change button hides
 * the keyboard and runs submit_form, which checks the current, new and retyped passwords in order,
 * stops at the first failure with a message and focus on that field, and posts the change. The
 * reply arrives in didThreadPost, which always hides the busy cover, reports success and clears
 * the fields, or shows a wrong-password or network message.
 */
package com.calladex.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordActivity extends BaseActivity {

    private SharedPreferences sh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chgpwd);
        baseSetup();
        setupHeader("更改密碼", false, false, true);

        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Finishing the retype field with the keyboard's done action hides the keyboard.
        setEditDoneHideKeyboard(R.id.retype_password);

        View btn = findViewById(R.id.change_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtil.hideKeyboard(thisActivity);
                submit_form();
            }
        });
    }

    private void submit_form() {
        EditText edit;
        // validate original password
        edit = (EditText) findViewById(R.id.user_password);
        // Each field is checked for emptiness first, so an empty field shows its own prompt rather
        // than the format message.
        if (edit.getText().length() == 0) {popupMessage("請輸入現有密碼"); edit.requestFocus(); return;}
        String old_password = edit.getText().toString();
        if (!validPassword(old_password)) {
            popupMessage("密碼需至少6個字元，必須包含字母和數字");
            edit.requestFocus();
            return;
        }
        // validate new password
        edit = (EditText) findViewById(R.id.new_password);
        if (edit.getText().length() == 0) {popupMessage("請輸入新密碼"); edit.requestFocus(); return;}
        String new_password = edit.getText().toString();
        if (!validPassword(new_password)) {
            popupMessage("密碼需至少6個字元，必須包含字母和數字");
            edit.requestFocus();
            return;
        }
        // validate retype password
        edit = (EditText) findViewById(R.id.retype_password);
        if (edit.getText().length() == 0) {popupMessage("請輸入確定密碼"); edit.requestFocus(); return;}
        String retype_password = edit.getText().toString();
        // Retype must match the new password exactly, so the value posted below as new_password
        // equals the new field.
        if (!retype_password.equals(new_password)) {popupMessage("確定密碼不符"); edit.requestFocus(); return;}

        // submit the password change
        showBusyCover();
        List<String> postParam = new ArrayList<>();
        // The user is identified only by the stored UserID, empty if none is stored.
        postParam.add("user_id=" + sh.getString("UserID", ""));
        postParam.add("old_password=" + old_password);
        postParam.add("new_password=" + retype_password);
        doPost(defaultValues.kAPIPath("/api/change_password/"), postParam, "change_password");
    }

    private void clearAllFields() {
        EditText edit;
        edit = (EditText) findViewById(R.id.user_password); edit.setText("");
        edit = (EditText) findViewById(R.id.new_password); edit.setText("");
        edit = (EditText) findViewById(R.id.retype_password); edit.setText("");
    }

    @Override
    public void didThreadPost(String outStr, String tag) {
        hideBusyCover();
        // Empty output or any other tag falls through to the network error message.
        if (tag.equals("change_password") && outStr.length() > 0) {
            mJSONObject result = new mJSONObject(outStr);
            // Any status other than success is reported as a wrong current password.
            if (result.getString("status").equals("success")) {
                popupMessage("更新密碼成功，下一次登入請用新密碼");
                clearAllFields();
            } else {
                popupMessage("用戶登入密碼不正確");
            }
        } else {
            popupMessage("網絡不穩，稍後再試。");
        }
    }
}
