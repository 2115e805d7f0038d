/*
 * Covers registration from the launch screen through activation. register() fills the whole form
 * through the real widgets, using key events for typed fields and popup menu picks for choices,
 * then returns whatever screen the submit opens. Tests check the stub server's stored member and
 * SMS code and the app's shared preferences. The form-order test changes one thing per step and
 * expects each submit to stop on the next unmet check. The SMS tests type the code, broadcast a
 * built SMS PDU carrying it, or force the resend watchdog to fire.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** J04 register, J05 verify by typed code, J06 activation notice, J51 code from an incoming SMS and the resend watchdog. */
public class RegisterJobsTest extends AppTest {
    /**
     * Every register() call uses this number, so server.member(PHONE) and server.smsCode(PHONE)
     * find the record it created.
     */
    static final String PHONE = "98765432";

    /** Types text key by key into the focused field, as the keyboard would. */
    static void keyIn(Activity a, int id, String text) {
        TextView v = a.findViewById(id);
        v.requestFocus();
        v.setText("");
        // Dispatching real key events from the virtual keyboard map makes key listeners see each
        // character, which setText alone does not; the assert proves every character arrived.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) v.dispatchKeyEvent(e);
        assertEquals(text, v.getText().toString());
    }

    /** Opens the picker behind the view and chooses the entry titled title. */
    static void pick(Activity a, int id, String title) {
        click(a, id);
        // The click above must have opened a PopupMenu; a title not found throws, so a renamed
        // entry fails loudly instead of submitting a half-filled form.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** From the launch screen, fills the whole form for PHONE with the verify method and submits it. */
    static Activity register(String method) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = open(MainActivity.class);
        // The register button shows only after the launch screen finishes starting up, so clicking
        // it earlier would miss.
        waitFor(() -> main.findViewById(R.id.register_button).getVisibility() == View.VISIBLE);
        Activity reg = next(click(main, R.id.register_button));
        keyIn(reg, R.id.user_email, "new@calladex.test");
        type(reg, R.id.user_givenname, "小明");
        type(reg, R.id.user_firstname, "黃");
        keyIn(reg, R.id.mobile_phone, PHONE);
        pick(reg, R.id.birth_age, "26-30歲");
        pick(reg, R.id.birth_month, "5月");
        pick(reg, R.id.birth_day, "10日");
        keyIn(reg, R.id.user_password, "abc123");
        pick(reg, R.id.verify_method, method);
        click(reg, R.id.agree_terms);
        return next(click(reg, R.id.register_button));
    }

    @Test
    public void j04_registerCreatesUnverifiedMemberAndWaitsForSms() throws Exception {
        Activity wait = register("SMS訊息認證");
        assertEquals(WaitSMSActivity.class, wait.getClass());
        assertTrue(((TextView) wait.findViewById(R.id.success_message)).getText().toString().replace("\n", "")
                .endsWith("!啟動短訊經已發放到你的手機"));
        JSONObject m = server.member(PHONE);
        assertEquals("new@calladex.test", m.getString("email"));
        assertEquals("黃", m.getString("first_name"));
        assertEquals("小明", m.getString("last_name"));
        // The picked day 10 is stored as bd_select and month 5 as the tail of bday; the year is
        // not checked.
        assertEquals(10, m.getInt("bd_select"));
        assertTrue(m.getString("bday").endsWith("-05-10"));
        assertFalse(m.getBoolean("verified"));
        assertTrue(server.smsCode(PHONE).matches("\\d{6}"));
        assertTrue(prefs().getBoolean("waitSMS", false));
    }

    @Test
    public void j04_formChecksInOrder() throws Exception {
        open(MainActivity.class);
        // The form is opened only after the launch screen has stored default_areacode, so the area
        // picker starts from a set value.
        waitFor(() -> prefs().contains("default_areacode"));
        RegisterActivity reg = open(RegisterActivity.class);
        // Each step is an action, either "key:value" or a bare key, plus the dialog the submit
        // must show. The first action is empty, so the switch does nothing and an empty form is
        // submitted. The birthday message stays after picking the month alone and clears once an
        // age is picked too. The last step keeps SMS verification but switches to a non-local area
        // code.
        String[][] steps = {
                {"", "請輸入電郵地址"},
                {"email:bad", "請輸入有效電郵地址"},
                {"email:member@calladex.test", "電郵地址已被登記"},
                {"email:new@calladex.test", "請輸入用戶名字"},
                {"given:小明", "請輸入用戶姓氏"},
                {"first:黃", "請輸入手機號碼"},
                {"phone:9123456", "請輸入有效手機號碼"},
                {"phone:91234567", "手機號碼已被登記"},
                {"phone:" + PHONE, "請選擇生日日期"},
                {"month", "請選擇生日日期"},
                {"age", "請輸入密碼"},
                {"password:abcdef", "密碼需至少6個字元，必須包含字母和數字"},
                {"password:abc123", "請同意並接受一般條款及細則及私隱條款"},
                {"area:澳門 (853)", "SMS訊息認證只支援本地電話"},
        };
        for (String[] step : steps) {
            String[] kv = step[0].split(":", 2);
            switch (kv[0]) {
                case "email": keyIn(reg, R.id.user_email, kv[1]); break;
                case "given": type(reg, R.id.user_givenname, kv[1]); break;
                case "first": type(reg, R.id.user_firstname, kv[1]); break;
                case "phone": keyIn(reg, R.id.mobile_phone, kv[1]); break;
                case "password": keyIn(reg, R.id.user_password, kv[1]); break;
                case "area": pick(reg, R.id.mobile_area, kv[1]); break;
                case "month": pick(reg, R.id.birth_month, "2月"); break;
                case "age": pick(reg, R.id.birth_age, "26-30歲"); break;
            }
            click(reg, R.id.register_button);
            waitForDialog(step[1]);
            // The field the check focuses makes the one left re-check itself: let that reply land.
            settle();
        }
        // After every refused submit, no member may exist for the number.
        assertEquals(null, server.member(PHONE));
    }

    @Test
    public void j05_typedSmsCodeActivatesAndOpensShop() {
        Activity wait = register("SMS訊息認證");
        click(wait, R.id.verify_code);
        assertTrue(wait.findViewById(R.id.sms_code).hasFocus());
        // Picks a six-digit code that surely differs from the real one, so the invalid-code dialog
        // must appear.
        keyIn(wait, R.id.sms_code, "000000".equals(server.smsCode(PHONE)) ? "111111" : "000000");
        click(wait, R.id.confirm_button);
        waitForDialog("驗證碼無效！");

        // Five digits leave confirm disabled; the full six enable it, and the sixth digit lands in
        // the sms_code5 box.
        keyIn(wait, R.id.sms_code, server.smsCode(PHONE).substring(0, 5));
        assertFalse(wait.findViewById(R.id.confirm_button).isEnabled());
        keyIn(wait, R.id.sms_code, server.smsCode(PHONE));
        assertEquals(server.smsCode(PHONE).substring(5), ((TextView) wait.findViewById(R.id.sms_code5)).getText().toString());
        assertTrue(wait.findViewById(R.id.confirm_button).isEnabled());
        Intent shop = nextIntent(click(wait, R.id.confirm_button));
        assertEquals(ShopViewActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(server.member(PHONE).optBoolean("verified"));
        // The UserID saved in prefs must equal the user_id the server assigned on activation.
        assertEquals(String.valueOf(server.member(PHONE).optInt("user_id")), prefs().getString("UserID", ""));
        assertTrue(prefs().getBoolean("just_login", false));
    }

    @Test
    public void j06_emailActivationShowsNoticeThenLogin() throws Exception {
        Activity done = register("電子郵件認證");
        assertEquals(FinishRegisterActivity.class, done.getClass());
        assertTrue(((TextView) done.findViewById(R.id.success_message)).getText().toString().replace("\n", "")
                .endsWith(" 啟動帳戶電郵經已發送到你的電郵"));
        assertEquals("E", server.member(PHONE).getString("activation_by"));
        // Email activation records activation_by "E" and sends no SMS code.
        assertEquals(null, server.smsCode(PHONE));
        assertEquals(LoginActivity.class, next(click(done, R.id.login_button)).getClass());
    }

    /** An SMS-DELIVER PDU in UCS-2 from a short sender number. */
    static byte[] smsPdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(4);
        pdu.write(0x81);
        pdu.write(0x21);
        pdu.write(0x43); // sender "1234"
        pdu.write(0x00);
        pdu.write(0x08); // UCS-2
        for (int b : new int[]{0x32, 0x10, 0x10, 0x21, 0x43, 0x65, 0x23}) pdu.write(b);
        // The length byte is the UTF-16BE byte count, two per character, and a single written byte
        // holds it only for bodies of at most 127 characters.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /** The text SmsReceiver looks for in a message, as its source gives it. */
    static String smsMarker() throws Exception {
        // Read from a path relative to the working directory, so the test must run from the module
        // root; the first contains("...") literal in the receiver's source is taken.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/calladex/core/SmsReceiver.java")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("sMessageBody\\.contains\\(\"(.*?)\"\\)").matcher(source);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void j51_incomingSmsFillsCodeAndOpensShop() throws Exception {
        Activity wait = register("SMS訊息認證");
        // The "pdus" and "format" extras are the ones the platform puts on SMS_RECEIVED
        // broadcasts.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{smsPdu(smsMarker() + "你的啟動碼是" + server.smsCode(PHONE))})
                .putExtra("format", "3gpp");
        app().sendBroadcast(sms);
        // Advancing the main looper's clock by 20 ms lets the receiver's work and what it posts
        // run before the next screen is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Activity shop = next(wait);
        assertEquals(ShopViewActivity.class, shop.getClass());
        // The server clears the code once it is used, and the member is then verified.
        assertEquals(null, server.smsCode(PHONE));
        assertTrue(server.member(PHONE).optBoolean("verified"));
    }

    @Test
    public void j05_watchdogRevealsResendWhichSendsANewCode() throws Exception {
        Activity wait = register("SMS訊息認證");
        View resend = wait.findViewById(R.id.resend_sms_button);
        assertEquals(View.GONE, resend.getVisibility());
        Field mark = WaitSMSActivity.class.getDeclaredField("markTime");
        mark.setAccessible(true);
        // markTime is moved 56 seconds into the past. Interrupting each thread whose stack is
        // running a WatchDog class cuts its wait short, so it sees the elapsed time without the
        // test sleeping.
        mark.setLong(wait, System.currentTimeMillis() - 56_000);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement f : t.getStackTrace()) if (f.getClassName().endsWith("WatchDog")) t.interrupt();
        }
        waitFor(() -> resend.getVisibility() == View.VISIBLE);

        String first = server.smsCode(PHONE);
        resend.performClick();
        waitForDialog("手機驗證碼已經重發");
        // A resend issues a different code on the server and hides the button again.
        assertNotEquals(first, server.smsCode(PHONE));
        assertEquals(View.GONE, resend.getVisibility());
    }
}
