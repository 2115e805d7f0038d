/*
 * Exercises the mama club sign-up form and the profile editor reached from the "更多" screen, plus
 * the popup and date pickers on the registration, profile and club forms. The helpers reach
 * screens, read text, tick buttons and drive pickers through Robolectric shadows. Results are
 * checked both on screen and in the member record kept by the stub server, which some tests edit
 * before a screen loads. The form-check test relies on the form reporting one missing field per
 * submit, in a fixed order.
 */
package com.calladex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.calladex.stub.ShopServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** J36, J38 and the form pickers of J04 and J38. */
public class MemberFormJobsTest extends AppTest {

    /**
     * Gives the stub server's record for the main member account; tests put fields into it before
     * opening a screen and read it after a submit.
     */
    static JSONObject member() {
        return server.member(ShopServer.MEMBER_EMAIL);
    }

    /** Signs in and opens "更多" from the wallet tab. */
    static Activity more() {
        // signIn leaves the shop screen open; from there the wallet tab and its more button lead
        // to the "更多" screen.
        Activity shop = signIn();
        click(shop, R.id.bottom_wallet_button);
        Activity wallet = next(shop);
        click(wallet, R.id.status_more);
        return next(wallet);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setChecked notifies the button's change listener, so the form reacts as it would to a tap.
     */
    static void check(Activity a, int id) {
        ((CompoundButton) a.findViewById(id)).setChecked(true);
    }

    /** Taps the view that opens a picker, then the item with that label. */
    static void pick(Activity a, int id, String label) {
        click(a, id);
        // The click has to show the menu first; the shadow then records it as the latest popup
        // menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // Titles must match in full; a label that matches no item selects nothing, so the
            // field keeps its old value and this helper does not fail.
            if (item.getTitle().toString().equals(label)) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    /** Taps the view that opens a date picker and sets that date. */
    static void pickDate(Activity a, int id, int year, int month, int day) {
        click(a, id);
        // The latest dialog is cast to a date picker; any other kind of dialog there fails the
        // cast.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0 to 11 while callers pass 1 to 12, so pickDate(a, id, 1990,
        // 5, 1) sets month index 4.
        d.updateDate(year, month - 1, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback before the caller reads the field.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void submitExpecting(Activity a, String message) {
        // register_button is the form's submit; each call expects one dialog with the given text.
        click(a, R.id.register_button);
        waitForDialog(message);
    }

    /** A small picture in app storage, as a gallery would hand it back. */
    static Uri photo(Activity a) throws Exception {
        // The file goes in the activity's cache directory so the screen can read it back through a
        // file Uri.
        File f = new File(a.getCacheDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 16 by 16 PNG is enough to give the upload a size above zero.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** J36: a pregnant member joins with a due date and a photo of the proof. */
    @Test
    public void joinMamaClub() throws Exception {
        Activity other = more();
        click(other, R.id.member_mamaclub_button);
        MMClubRegistrationActivity club = (MMClubRegistrationActivity) next(other);
        // The birthday title starts filled from the member's stored birthday, in day/month/year
        // form.
        assertEquals("01/05/1990", text(club, R.id.birthday_title));
        check(club, R.id.mama_married);
        pick(club, R.id.bb_status, "懷孕中");
        // The due date is set in the next calendar year so it lies in the future whenever the test
        // runs.
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pickDate(club, R.id.eta, next, 3, 15);
        click(club, R.id.upload_file_panel);
        click(club, R.id.media_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(club).getNextStartedActivityForResult();
        // The gallery is started for a result under request code 18000, and the result is returned
        // against that same started intent.
        assertEquals(18000, gallery.requestCode);
        // Returning the picture's Uri as the result is what makes the screen show its
        // have_upload_file panel.
        shadowOf(club).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo(club)));
        assertEquals(View.VISIBLE, club.findViewById(R.id.have_upload_file).getVisibility());
        check(club, R.id.options_3);
        click(club, R.id.register_button);
        waitFor(() -> club.findViewById(R.id.success_message_view).getVisibility() == View.VISIBLE);
        assertTrue(text(club, R.id.success_message).endsWith("媽媽會！\n我哋會不時推薦適合您的優惠及藥劑健康資訊！"));
        assertEquals(View.GONE, club.findViewById(R.id.register_button).getVisibility());
        // The submit stores an mmclub record on the member: pregnant status P, married status M,
        // the due date as year-03-15, the topic and the upload.
        JSONObject joined = member().getJSONObject("mmclub");
        assertEquals("P", joined.getString("pregnant_status"));
        assertEquals("M", joined.getString("marriage_status"));
        assertEquals(next + "-03-15", joined.getString("eta"));
        // The stored topic is the prefix 寶寶 followed by the ticked option's label, so the
        // assertion reads that label from the screen.
        assertEquals("寶寶" + text(club, R.id.options_3), joined.getString("interested_topic"));
        // An upload_file.size above zero shows that the picture's bytes reached the server.
        assertTrue(joined.getInt("upload_file.size") > 0);

        // Opening the form again from the same "更多" screen shows the already-a-member message
        // instead of the form.
        click(other, R.id.member_mamaclub_button);
        MMClubRegistrationActivity again = (MMClubRegistrationActivity) next(other);
        waitFor(() -> again.findViewById(R.id.success_message_view).getVisibility() == View.VISIBLE);
        assertEquals("你已經成為媽咪會會員。", text(again, R.id.success_message));
    }

    /** J36: each check of the form, in the order the code makes them. */
    @Test
    public void mamaClubChecks() throws Exception {
        // The birthday is cleared so that the birthday check is the first to fire.
        member().put("bday", "");
        Activity other = more();
        click(other, R.id.member_mamaclub_button);
        MMClubRegistrationActivity club = (MMClubRegistrationActivity) next(other);
        // Each submit stops at the first missing field, so each step fills that field and the next
        // submit shows the following message.
        submitExpecting(club, "請輸入媽咪生日日期");
        pickDate(club, R.id.birthday, 1990, 5, 1);
        submitExpecting(club, "請選擇家庭狀況");
        check(club, R.id.mama_single);
        // Choosing the has-children status brings in the child fields, whose birthday and gender
        // are checked next.
        pick(club, R.id.bb_status, "已育有子女");
        submitExpecting(club, "請輸入子女生日日期");
        pickDate(club, R.id.child_1_birthday, 2020, 2, 2);
        submitExpecting(club, "請選擇子女性別");
        check(club, R.id.child_1_female);
        submitExpecting(club, "請輸選擇期望接收的資訊");
        // Switching to pregnant then asks for the due date and the proof photo, which is never
        // given.
        pick(club, R.id.bb_status, "懷孕中");
        submitExpecting(club, "請輸入預產期");
        pickDate(club, R.id.eta, Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 1);
        submitExpecting(club, "請選擇上載懷孕證明");
        // No submit got through to the server, so the member still has no mmclub record.
        assertFalse(member().has("mmclub"));
    }

    /** J38: name, address and the e-mail switch are saved, and the switch comes back as saved. */
    @Test
    public void editProfile() {
        Activity other = more();
        click(other, R.id.member_editprofile_button);
        Activity edit = next(other);
        // The seeded member starts with e-mail accepted, so the switch starts on.
        assertTrue(((CompoundButton) edit.findViewById(R.id.accept_email)).isChecked());
        type(edit, R.id.address, "灣仔道2號");
        ((CompoundButton) edit.findViewById(R.id.accept_email)).setChecked(false);
        click(edit, R.id.submit_button);
        waitForDialog("更新完成。");
        // The unchecked switch is saved as receive_email 0.
        assertEquals(0, member().optInt("receive_email"));
        assertEquals("灣仔道2號", member().optString("address"));

        // A newly opened editor reads the saved values, so the switch comes back off and the new
        // address is filled in.
        click(other, R.id.member_editprofile_button);
        Activity reopened = next(other);
        assertFalse(((CompoundButton) reopened.findViewById(R.id.accept_email)).isChecked());
        assertEquals("灣仔道2號", text(reopened, R.id.address));
    }

    /** J38: a member abroad who moves to HK keeps no foreign region as HK district and area. */
    @Test
    public void editProfileFromAbroadToHongKong() throws Exception {
        // The member is seeded with a Macau country and region fields before any screen reads the
        // profile.
        member().put("country", "MO").put("state", "氹仔").put("city", "海洋花園").put("postcode", "999078");
        Activity main = open(MainActivity.class);
        // The launch screen runs until it has stored default_country; the activities it started
        // are then taken off the shadow's started queue so they are not mistaken for the screens
        // opened below.
        waitFor(() -> prefs().contains("default_country"));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Activity other = more();
        click(other, R.id.member_editprofile_button);
        Activity edit = next(other);
        // Saving with 香港 picked stores HK and empty state and city, rather than keeping the Macau
        // values.
        pick(edit, R.id.country, "香港");
        click(edit, R.id.submit_button);
        waitForDialog("更新完成。");
        assertEquals("HK", member().getString("country"));
        assertEquals("", member().getString("state"));
        assertEquals("", member().getString("city"));
    }

    /** J04, J38, J36: a picked item or date sets its field and its title. */
    @Test
    public void pickersSetTheirFields() throws Exception {
        Activity main = open(MainActivity.class);
        // Waits for default_district and the register button before draining what the launch
        // screen started, as in the test above.
        waitFor(() -> prefs().contains("default_district") && main.findViewById(R.id.register_button).getVisibility() == View.VISIBLE);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        click(main, R.id.register_button);
        Activity register = next(main);
        pick(register, R.id.user_sal, "小姐");
        assertEquals("小姐", text(register, R.id.user_sal_title));
        // The mobile area title keeps only the code, 853, not the whole label.
        pick(register, R.id.mobile_area, "澳門 (853)");
        assertEquals("853", text(register, R.id.mobile_area_title));
        pick(register, R.id.verify_method, "電子郵件認證");
        assertEquals("電子郵件認證", text(register, R.id.verify_method_title));

        Activity other = more();
        click(other, R.id.member_editprofile_button);
        Activity edit = next(other);
        pick(edit, R.id.local_state, "灣仔區");
        // Picking a district empties the area title, so an area from the previous district is not
        // kept.
        assertEquals("", text(edit, R.id.local_city_title));
        pick(edit, R.id.local_city, "銅鑼灣");
        assertEquals("銅鑼灣", text(edit, R.id.local_city_title));
        pick(edit, R.id.country, "澳門");
        assertEquals("澳門", text(edit, R.id.country_title));
        // A country other than Hong Kong swaps the local panel for the overseas panel.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.oversea_panel).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.local_panel).getVisibility());

        click(other, R.id.member_mamaclub_button);
        Activity club = next(other);
        // The date 1991, 12, 24 appears on the title as 24/12/1991.
        pickDate(club, R.id.birthday, 1991, 12, 24);
        assertEquals("24/12/1991", text(club, R.id.birthday_title));
        pick(club, R.id.bb_status, "已育有子女");
        assertEquals(View.VISIBLE, club.findViewById(R.id.child_1_panel).getVisibility());
        // Choosing two children shows the second child's panel.
        pick(club, R.id.child_count, "2名");
        assertEquals(View.VISIBLE, club.findViewById(R.id.child_2_panel).getVisibility());
    }
}
