/*
 * Runs the SMS code verification screen in one of two entry modes. With the "ask_phone" extra, a
 * dialog collects the phone number and requests a resend; otherwise the "phone" extra is used and
 * waiting starts at once. While waiting, the shared "waitSMS" flag lets SmsReceiver forward codes,
 * which SmsArrivalBroadcast receives; the code is then written into the sms_code field and
 * submitted automatically. Typed input is mirrored into six digit boxes. Server replies come back
 * through didThreadPost, routed by tag: a successful verify saves the session and opens
 * ShopViewActivity. A WatchDog thread shows the resend button after about a minute.
 */
package com.calladex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WaitSMSActivity extends BaseActivity {
    /**
     * It is registered at the end of onCreate and must be unregistered in onDestroy to avoid
     * leaking the receiver.
     */
    private SmsArrivalBroadcast broadcastReceiver = null;
    private SharedPreferences sh = null;
    /**
     * Set from the "phone" extra or from the dialog, and sent as "mobile=" when verifying and as
     * "phone=" when resending.
     */
    private String phoneNumber = "";
    /**
     * Each run of showPhoneDialog replaces this field with a new EditText, and the dialog's
     * confirm listener reads it.
     */
    private EditText edPhone = null;
    /**
     * True only between a user-triggered resend and its successful reply, so the "resent" popup
     * appears once per request.
     */
    private boolean bShowSendMessage = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_sms);
        baseSetup();
        sh = getSharedPreferences(getPackageName() , Context.MODE_PRIVATE);
        TextView show = (TextView) findViewById(R.id.success_message);
        // The two-argument Html.fromHtml exists from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            show.setText(Html.fromHtml("<body style='font-family:arial; font-size:%fpx;'><center>感謝您加入 3ChemBio!<br/> 啟動<b>短訊</b>經已發放到你的手機</center></body>", Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            show.setText(Html.fromHtml("<body style='font-family:arial; font-size:%fpx;'><center>感謝您加入 3ChemBio!<br/> 啟動<b>短訊</b>經已發放到你的手機</center></body>"));
        }
        // In this branch prepareWaitSMS is not called yet, so waiting starts only after a
        // successful resend reply.
        if (getIntent().hasExtra("ask_phone")) {
            // show dialog to ask for phone number
            ((TextView) findViewById(R.id.message_title)).setText("輸入手機驗證碼");
            runOnUiThread(new showPhoneDialog());
        } else {
            phoneNumber = getIntent().getStringExtra("phone");
            prepareWaitSMS();
        }
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit_form();
            }
        });


        EditText edSMSCode = (EditText) findViewById(R.id.sms_code);
        // The highlighted box depends on whether sms_code has focus, so the boxes are redrawn
        // whenever focus changes.
        edSMSCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText ed = (EditText) v;
                String str = ed.getText().toString();
                showInputSMSCode(str);
            }
        });

        // Input goes into sms_code, which feeds the digit boxes, so a tap here focuses it and
        // forces the soft keyboard open.
        findViewById(R.id.verify_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request keyboard

                findViewById(R.id.sms_code).requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(imm.SHOW_FORCED,0);

            }
        });

        edSMSCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String ss = s.toString();//sets the value to check
                if(ss.length()==6) {
                    // enable confirming only for a full 6-digit code
                    findViewById(R.id.confirm_button).setEnabled(true);
                }else{
                    findViewById(R.id.confirm_button).setEnabled(false);
                }
                // The boxes are redrawn after every edit, including the programmatic setText in
                // UpdateSMSCode.
                showInputSMSCode(ss);
            }
        });
        // Called on the UI thread from onCreate, so the digit boxes are sized before the user sees
        // them.
        runOnUiThread(new reformatLayout());
        broadcastReceiver = new SmsArrivalBroadcast();
        registerReceiver(broadcastReceiver, new IntentFilter(SmsReceiver.BROADCAST_ACTION));
        // The thread loops until onDestroy clears bWatchDog; because it sleeps 15 s at a time, it
        // can outlive the activity by up to that long.
        new Thread(new WatchDog()).start();
        findViewById(R.id.resend_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new resendSMS());
            }
        });
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        bWatchDog = false;
        super.onDestroy();
    }
    /**
     * For indexes 0–5 this looks up views named "sms_code0" to "sms_code5". A box shows its
     * character in black, or a gray "0" if none has been typed. The next box to fill gets a pink
     * outline while sms_code has focus; when all six are typed, the last box gets it. For example,
     * with "482" and focus, boxes 0–2 show 4, 8 and 2, box 3 has a pink outline and boxes 4–5 show
     * a gray 0. An exception stops the loop and leaves the later boxes as they were.
     */
    private void showInputSMSCode(String str) {
        for (int jj=0; jj<6; jj++) {
            try {
                int iCodeDigitID = getResources().getIdentifier("sms_code" + jj, "id", getPackageName());
                if (iCodeDigitID != 0) {
                    TextView tvDigit = (TextView) findViewById(iCodeDigitID);

                    String displayDigit = "0";
                    if (str.length() > jj) {
                        displayDigit = str.substring(jj, jj + 1);
                        tvDigit.setTextColor(Color.BLACK);
                    } else {
                        tvDigit.setTextColor(Color.LTGRAY);
                    }

                    if((str.length() == jj) || ((str.length() == 6) && (jj == 5))) {
                        if (findViewById(R.id.sms_code).hasFocus()) {
                            tvDigit.setBackgroundResource(R.drawable.pink_outline_round10);
                        }
                        else {
                            tvDigit.setBackgroundResource(R.drawable.gray_outline_round10);
                        }
                    } else {
                        tvDigit.setBackgroundResource(R.drawable.gray_outline_round10);
                    }
                    tvDigit.setText(displayDigit);
                }
            } catch (Exception e) { e.printStackTrace();break;}
        }
    }
    /**
     * setText fires the TextWatcher, which enables confirm for six characters and redraws the
     * boxes, and then the code is submitted without a tap.
     */
    private class UpdateSMSCode implements Runnable {
        private String theCode;
        public UpdateSMSCode(String theCode) {
            this.theCode = theCode;
        }
        @Override
        public void run() {
            EditText edSMSCode = (EditText) findViewById(R.id.sms_code);
            edSMSCode.setText(theCode);
            submit_form();
        }
    }
    /**
     * Posts the code with its length unchecked as key=value strings. The busy cover shown here is
     * hidden in the "verify" branch of didThreadPost.
     */
    private void submit_form() {
        EditText edSMSCode = (EditText) findViewById(R.id.sms_code);
        String verifyCode = edSMSCode.getText().toString();
        List<String> sStrArray = new ArrayList<String>();
        sStrArray.add("mobile="+phoneNumber);
        sStrArray.add("code="+verifyCode);
        sStrArray.add("device=A");
        showBusyCover();
        doPost(defaultValues.kAPIPath("/api/verify_sms/"), sStrArray, "verify");
    }
    /**
     * Hides the resend button, starts the WatchDog countdown and turns on the shared "waitSMS"
     * flag. commit writes the flag before it returns, so SmsReceiver sees it for the next message.
     */
    private void prepareWaitSMS() {
        findViewById(R.id.resend_sms_button).setVisibility(View.GONE);
        markTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = sh.edit();
        editor.putBoolean("waitSMS", true);
        editor.commit();
    }
    /**
     * Routes replies by tag. An unknown tag, an empty verify reply or any parse exception all fall
     * through to the network error popup at the end.
     */
    @Override
    public void didThreadPost(String jsonString, String sTag) {
        if (sTag.equals("resend_sms")) {
            hideBusyCover();

            // An empty resend reply shows a fixed message and skips the error popup.
            if (jsonString.length() <= 0) {
                popupMessage("\u6703\u54e1\u5e33\u2f3e\u7d93\u5df2\u767b\u8a18\u4e26\u555f\u52d5\uff0c\u8acb\u4ee5\u767b\u8a18\u96fb\u90f5\u53ca\u5bc6\u78bc\u767b\u2f0a");
                return;
            }

            mJSONObject thisJSON = new mJSONObject(jsonString);

            // A successful resend restarts the waiting state, which hides the resend button again
            // and resets the countdown.
            if (thisJSON.getString("status").equals("success")) {
                prepareWaitSMS();
                if (bShowSendMessage)
                    popupMessage("手機驗證碼已經重發");
                bShowSendMessage = false;
                return;
            } else {
                popupMessage("\u624b\u6a5f\u865f\u78bc\u4e26\u6c92\u6709\u767b\u8a18\u3002");
                return;
            }
        } else if (sTag.equals("verify")) {
            hideBusyCover();

            if (jsonString.length() > 0) {
                try {
                    JSONObject jObj = new JSONObject(jsonString);
                    String iStatus = jObj.getString("status");
                    // The status is compared ignoring case here, while the resend branch compares
                    // it exactly.
                    if (iStatus.equalsIgnoreCase("success")) {
                        // A missing user_profile, session_id or user_id throws, and the catch lets
                        // control reach the network error popup.
                        JSONObject oUserProfile = jObj.getJSONObject("user_profile");
                        SharedPreferences.Editor editor = sh.edit();
                        editor.putString("loginSession", jObj.getString("session_id"));
                        editor.putString("UserID", oUserProfile.getString("user_id"));
                        editor.putString("user_profile", oUserProfile.toString());
                        editor.putBoolean("just_login", true);
                        editor.commit();
                        launchAtTop(new Intent(getApplicationContext(), ShopViewActivity.class));
                        return;
                    } else {
                        popupMessage("驗證碼無效！");
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
        popupMessage("網絡不穩，稍後再試。");
    }
    /**
     * 0 means no countdown is running. prepareWaitSMS sets it and WatchDog clears it after firing.
     */
    private long markTime = 0;
    private boolean bWatchDog = false;
    /**
     * Checks every 15 s and fires once per wait. For example, if markTime is set 10 s after the
     * thread starts, the checks see 5, 20, 35 and 50 s elapsed, then 65 s at the fifth check, when
     * the button appears. The delay is therefore 55–70 s.
     */
    private class WatchDog implements Runnable {
        @Override
        public void run() {
            bWatchDog = true;
            while (bWatchDog) {
                try {
                    Thread.sleep(15 * 1000);
                } catch (Exception e) { }
                if (markTime != 0) {
                    long now = System.currentTimeMillis();
                    // Integer division rounds the elapsed time down to whole seconds.
                    long timeChk = (now - markTime) / 1000;
                    if (timeChk >= 55) {
                        runOnUiThread(new showResendButton());
                        markTime = 0;
                    }
                }
            }
        }
    }
    private class reformatLayout implements Runnable {
        @Override
        public void run() {
            // reformat widgets
            float density = getResources().getDisplayMetrics().density;
            // The usable width is the screen width minus two outer and two inner horizontal
            // margins. Dividing by 6.25 gives six boxes with a quarter unit to spare; for example,
            // 936 px gives 936/6.25 = 149.76, which rounds to 150 px.
            float ScreenW = getResources().getDisplayMetrics().widthPixels - 2 * getResources().getDimension(R.dimen.activity_horizontal_margin) - 2 * getResources().getDimension(R.dimen.activity_horizontal_in_margin);
            int widgetUnitWidth = Math.round(ScreenW / 6.25f);

            for (int jj = 0; jj < 6; jj++) {
                int iCodeDigitID = getResources().getIdentifier("sms_code"+ Integer.toString(jj), "id", getPackageName());
                TextView tvCodeDigit = (TextView) findViewById(iCodeDigitID);
                // Each box's width is the unit width minus its left padding, with a 2 dp bottom
                // margin.
                LinearLayout.LayoutParams llParameters = new LinearLayout.LayoutParams(widgetUnitWidth - tvCodeDigit.getPaddingLeft(), ViewGroup.LayoutParams.WRAP_CONTENT);
                llParameters.setMargins(0, 0, 0, Math.round(2 * density));
                tvCodeDigit.setLayoutParams(llParameters);
            }
        }
    }
    private class showResendButton implements Runnable {
        @Override
        public void run() {
            findViewById(R.id.resend_sms_button).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sets bShowSendMessage so that a successful reply confirms the resend with a popup.
     */
    private class resendSMS implements Runnable {
        @Override
        public void run() {
            List<String> sStrArray = new ArrayList<String>();
            sStrArray.add("phone="+phoneNumber);
            showBusyCover();
            bShowSendMessage = true;
            doPost(defaultValues.kAPIPath("/api/resend_sms/"), sStrArray, "resend_sms");

            // The button is made visible here, and prepareWaitSMS hides it again when the reply
            // succeeds.
            findViewById(R.id.resend_sms_button).setVisibility(View.VISIBLE);
        }
    }
    private class quitMe implements Runnable {
        @Override
        public void run() {
            finish();
        }
    }
    /**
     * Builds a padded vertical layout holding a phone-number EditText and passes it to
     * setupDialogAddView. When reopened with bShowAlertMessage true, the field gets a pink
     * background and a warning hint, and the tag "YES" marks that state so the first key-down
     * restores the normal look and sets it to "NO".
     */
    private class showPhoneDialog implements Runnable {
        private boolean bShowAlertMessage;
        public showPhoneDialog(boolean bShowAlertMessage) {
            this.bShowAlertMessage = bShowAlertMessage;
        }

        public showPhoneDialog() {
            bShowAlertMessage = false;
        }
        @Override
        public void run() {
            float density = getResources().getDisplayMetrics().density;
            edPhone = new EditText(thisActivity);
            LinearLayout ll = new LinearLayout(thisActivity);
            ll.setPadding(Math.round(2 * density), Math.round(2 * density), Math.round(2 * density), Math.round(2 * density));
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams llParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(llParameters);
            LinearLayout.LayoutParams llParameters2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llParameters2.setMargins(Math.round(8 * density), 0, Math.round(8 * density), 0);
            edPhone.setLayoutParams(llParameters2);
            if (bShowAlertMessage) {
                edPhone.setHint("請輸入正確手機號碼");
                edPhone.setHintTextColor(0xFFFFFFDD);
                edPhone.setTag("YES");
            } else {
                edPhone.setHint("請輸入已登記的手機號碼");
                edPhone.setTag("NO");
            }
            edPhone.setSingleLine();
            edPhone.setImeOptions(EditorInfo.IME_ACTION_DONE);
            edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
            if (bShowAlertMessage) {
                edPhone.setBackgroundColor(0xFFFFDDDD);
                edPhone.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // On the first key-down while the alert is shown, reset the field's look
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((String) v.getTag()).equals("YES")) {
                            edPhone.setBackgroundColor(Color.TRANSPARENT);
                            edPhone.setHintTextColor(0xFFCCCCCC);
                            edPhone.setTag("NO");
                        }
                        return false;
                    }
                });
            } else {
                edPhone.setBackgroundColor(Color.TRANSPARENT);
            }
            ll.addView(edPhone);
            // 设置对话框
            setupDialogAddView("\u91cd\u767c\u5e33\u2f3e\u555f\u52d5\u78bc", "\u53ea\u9069\u2f64\u767b\u8a18\u2f7d\u4e26\u672a\u555f\u52d5\u4e4b\u5e33\u2f3e", ll, "", "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Exactly eight characters are required. For example, "1234567" reopens the
                    // dialog in alert mode, while "12345678" is stored and a resend is requested.
                    if (edPhone.getText().length() != 8) {
                        runOnUiThread(new showPhoneDialog(true));
                        return;
                    }
                    phoneNumber = edPhone.getText().toString();
                    dialog.dismiss();
                    runOnUiThread(new resendSMS());
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling closes the activity, since without a number there is nothing to
                    // verify.
                    runOnUiThread(new quitMe());
                }
            });
            edPhone.requestFocus();
        }
    }
    /**
     * Receives the code that SmsReceiver sends under "key" and hands it to the UI thread, because
     * UpdateSMSCode changes views.
     */
    private class SmsArrivalBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String theCode = intent.getStringExtra("key");
            runOnUiThread(new UpdateSMSCode(theCode));
        }
    }

}
