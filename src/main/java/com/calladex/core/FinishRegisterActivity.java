/*
 * Shows the confirmation screen after registration. The "activation" extra chooses the message:
 * "P" selects the SMS wording and any other value selects the email wording. The chosen message is
 * rendered as HTML into success_message, and login_button opens LoginActivity through launchAtTop.
 */
package com.calladex.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class FinishRegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_register);

        baseSetup();

        String msgMessage;

        // Callers must supply the "activation" extra. If it is missing, getStringExtra returns
        // null and this equals call throws.
        if (getIntent().getStringExtra("activation").equals("P")) {
            msgMessage = "<body style='font-family:arial; font-size:%fpx;'><center>感謝您力入 3ChemBio 啟動帳戶<b>短訊</b><br/>經已發送到你的手機</center></body>";
        } else {
            msgMessage = "<body style='font-family:arial; font-size:%fpx;'><center>感謝您力入 3ChemBio 啟動帳戶<b>電郵</b><br/>經已發送到你的電郵</center></body>";
        }
        // The message goes through Html.fromHtml, so its b, br and center tags are applied instead
        // of shown as text.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.success_message)).setText(Html.fromHtml(msgMessage, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) findViewById(R.id.success_message)).setText(Html.fromHtml(msgMessage));
        }

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, LoginActivity.class);
                launchAtTop(intent);
            }
        });
    }

}
