/*
 * Drives the login, forgot-password and activation-SMS screens under Robolectric against the stub
 * shop server, checking both the screens and the state they leave behind. The loginScreen and
 * logIn helpers supply the common start: open the launch screen, follow its login button, then
 * fill both fields and submit. Each test then checks the next started activity or service, the
 * stored preferences, or the member records held by server. Tests that loop over cases reuse one
 * screen, so each case's dialog has to appear before the next input is typed.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.calladex.stub.ShopServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J07 log in, J08 forgot password, J09 resend the activation SMS and verify. */
public class LoginJobsTest extends AppTest {

    /** The login screen as a user reaches it from the launch screen. */
    static Activity loginScreen() {
        // Notification permission is granted before the launch screen opens, so the launch flow
        // runs as it would with notifications allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = open(MainActivity.class);
        // The launch screen shows its login button asynchronously, so the click waits until the
        // button is visible rather than tapping it while it is hidden.
        waitFor(() -> main.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        // next is handed the launch screen that the click returns and yields the activity that
        // click started, which is the login screen.
        return next(click(main, R.id.login_button));
    }

    /**
     * Both fields are typed even when a value is empty, so each call overwrites whatever the
     * previous case left in them.
     */
    static void logIn(Activity login, String user, String password) {
        type(login, R.id.user_email, user);
        type(login, R.id.user_password, password);
        click(login, R.id.login_button);
    }


    @Test
    public void j07_loginStoresSessionAndOpensShop() {
        Activity login = loginScreen();
        logIn(login, ShopServer.MEMBER_EMAIL, ShopServer.MEMBER_PASSWORD);
        assertEquals(ShopViewActivity.class.getName(), nextIntent(login).getComponent().getClassName());
        // 1001 is the user ID of the member account in the stub server, stored once the login
        // succeeds.
        assertEquals("1001", prefs().getString("UserID", ""));
        assertTrue(prefs().getString("loginSession", "").length() > 0);
        assertTrue(prefs().getBoolean("just_login", false));
        // A successful login also starts TMServices, read here as the next service the application
        // was asked to start.
        assertEquals(TMServices.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void j07_eachReplyAndInputCheckGetsItsMessage() {
        Activity login = loginScreen();
        // Each row holds the user input, the password and the expected dialog text: the first four
        // rows fail on local input checks (empty user, a seven-digit number, an e-mail with no
        // domain, empty password) and the last three are refused by the server.
        String[][] cases = {
                {"", "secret1", "請輸入登入電郵地址／手機號碼"},
                {"9123456", "secret1", "請輸入有效手機號碼"},
                {"member@", "secret1", "請輸入有效電郵地址"},
                {ShopServer.MEMBER_EMAIL, "", "請輸入登入密碼"},
                {"92345678", "secret2", "帳戶已登記，不過還未啟動，麻煩到已登記手機查閱啟動短訊。"},
                {"nobody@calladex.test", "secret1", "電郵地址未入登記。"},
                {ShopServer.MEMBER_EMAIL, "wrong1", "電郵地址或密碼不符，請重新檢查及再試"},
        };
        for (String[] c : cases) {
            logIn(login, c[0], c[1]);
            waitForDialog(c[2]);
        }
        // After all seven refusals, no screen was started and no user ID was stored.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().getString("UserID", ""));
    }

    @Test
    public void j08_forgotPasswordSendsNewPasswordBySms() throws Exception {
        // The forgot-password screen is reached through the login screen's button rather than
        // opened directly.
        Activity forgot = next(click(loginScreen(), R.id.forgot_pwd_button));
        type(forgot, R.id.user_email, "91234567");
        click(forgot, R.id.submit_button);
        waitFor(() -> forgot.findViewById(R.id.success_message_view).getVisibility() == View.VISIBLE);
        assertEquals("重設密碼短訊已經發送手機。", ((TextView) forgot.findViewById(R.id.success_message)).getText().toString());
        assertEquals(View.GONE, forgot.findViewById(R.id.submit_button).getVisibility());
        // The member's stored password must now equal the code the server sent by SMS to 91234567,
        // which shows that the reset put the new password into that SMS.
        assertEquals(server.smsCode("91234567"), server.member(ShopServer.MEMBER_EMAIL).getString("password"));
        click(forgot, R.id.success_done_button);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void j08_forgotPasswordChecksAndRejections() {
        // Opened directly, because only the form's checks and the server's refusals are under
        // test.
        Activity forgot = open(ForgotPwdActivity.class);
        String[][] cases = {
                {"", "請輸入電郵地址/手機號碼"},
                {"1234567", "請輸入有效香港手機號碼"},
                {"member@", "請輸入有效電郵地址"},
                {"pending@calladex.test", "帳戶已登記，不過還未啟動，麻煩到已登記手機查閱啟動短訊。"},
                {"nobody@calladex.test", "電郵地址/手機號碼未有登記，請重新檢查及再試"},
        };
        for (String[] c : cases) {
            type(forgot, R.id.user_email, c[0]);
            click(forgot, R.id.submit_button);
            waitForDialog(c[1]);
        }
        // None of the refused requests may change the member's password.
        assertEquals(ShopServer.MEMBER_PASSWORD, server.member(ShopServer.MEMBER_EMAIL).optString("password"));
    }

    @Test
    public void j09_resendActivationSmsThenVerify() throws Exception {
        // The resend button opens the SMS-code screen, which asks for the phone number in a dialog
        // before anything is sent.
        Activity wait = next(click(loginScreen(), R.id.resend_sms_button));
        assertEquals("輸入手機驗證碼", ((TextView) wait.findViewById(R.id.message_title)).getText().toString());
        waitForDialog("只適⽤登記⽽並未啟動之帳⼾");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText takes the phone; 92345678 is the registered but unactivated
        // account also used in the login cases.
        first(ask.getWindow().getDecorView(), EditText.class).setText("92345678");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("手機驗證碼已經重發");
        assertTrue(prefs().getBoolean("waitSMS", false));

        // The code typed is the one the stub server recorded for that phone; confirming it
        // verifies the account and signs in as user 1002.
        type(wait, R.id.sms_code, server.smsCode("92345678"));
        click(wait, R.id.confirm_button);
        assertEquals(ShopViewActivity.class.getName(), nextIntent(wait).getComponent().getClassName());
        assertTrue(server.member("92345678").getBoolean("verified"));
        assertEquals("1002", prefs().getString("UserID", ""));
    }

    @Test
    public void j09_wrongLengthAsksAgainAndUnknownPhoneIsRefused() {
        // The ask_phone extra makes the screen open straight into the phone dialog, as the resend
        // flow does.
        Activity wait = open(WaitSMSActivity.class, new Intent().putExtra("ask_phone", true));
        waitForDialog("只適⽤登記⽽並未啟動之帳⼾");
        Dialog ask = ShadowDialog.getLatestDialog();
        first(ask.getWindow().getDecorView(), EditText.class).setText("1234567");
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A seven-digit number makes the screen replace the dialog with a new one, so the test
        // waits for a different latest dialog and then checks that dialog's hint.
        waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        EditText again = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("請輸入正確手機號碼", again.getHint().toString());

        again.setText("99999999");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("手機號碼並沒有登記。");
        // An unknown phone gets no SMS code on the server.
        assertEquals(null, server.smsCode("99999999"));

        // The refusal leaves the screen open so the user can try again.
        assertTrue(!wait.isFinishing());

        // A second screen checks the negative button: cancelling the phone dialog finishes the
        // screen.
        Activity cancelled = open(WaitSMSActivity.class, new Intent().putExtra("ask_phone", true));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(cancelled::isFinishing);
    }
}
