/*
 * Runs a club registration form for mothers: onCreate seeds editData from the stored user profile,
 * wires every button to buttonClick and posts a membership-status query. Picker and date choices
 * arrive through setEditingData, which stores each value and shows or hides the panels that depend
 * on it. The register button runs checkValidAndSetData, which reads the radio buttons and
 * checkboxes into editData, and then submitForm posts every editData entry, plus a JPEG when
 * returnImageBitmap has supplied a photo. didThreadPost tells the two server replies apart by tag
 * and shows the success panel or an error message.
 */
package com.calladex.core;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MMClubRegistrationActivity extends BaseActivity {
    /**
     * Private preferences named after the package; they supply the stored profile, the user id and
     * the login session for both posts.
     */
    private SharedPreferences sh;
    private mJSONObject user_profile;

    /**
     * Every form value, keyed by the field name it is posted under; submitForm sends all of its
     * entries, so any key stored here reaches the server.
     */
    private HashMap<String,String> editData = new HashMap<String, String>();
    /**
     * Pregnancy codes mapped to the labels the bb_status picker offers: A, P or N.
     */
    private HashMap<String,String> pregStatus = new HashMap<String, String>();
    private ScrollView container;

    /**
     * Set only by returnImageBitmap and never cleared, so once a photo is picked it stays
     * required-satisfied and is uploaded on each submit.
     */
    private boolean bHaveUploadFile = false;
    private Bitmap uploadImage = null;

    /**
     * Shown by showSuccessDone after a new registration; kRegisteredMsg is shown when the status
     * query reports an existing membership.
     */
    private final String kSuccessMsg = "多謝加入3ChemBio媽媽會！\n我哋會不時推薦適合您的優惠及藥劑健康資訊！";
    private final String kRegisteredMsg = "你已經成為媽咪會會員。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mamaclub);
        baseSetup();

        sh = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        user_profile = new mJSONObject(sh.getString("user_profile", ""));

        pregStatus.put("A","已育有子女");
        pregStatus.put("P","懷孕中");
        pregStatus.put("N","準備懷孕");

        // Seeding the birthday from the profile lets validation pass without the user opening the
        // date picker, as long as the profile value is non-empty.
        editData.put("mamaBirthday", user_profile.getString("bday"));
        ((TextView)findViewById(R.id.birthday_title)).setText(displayDateFromSQLDate(user_profile.getString("bday") ) );
        // Starting at N means the A and P branches of validation are skipped until the user picks
        // another status.
        editData.put("pregnant_status", "N");
        container = (ScrollView)findViewById(R.id.form_panel);
        // bb_status appears twice in the list; both entries point at the same listener.
        assignOnClick(findViewById(android.R.id.content), new int[]{R.id.back_button,
                R.id.birthday, R.id.bb_status, R.id.child_count, R.id.eta, R.id.upload_file_panel,
                R.id.bb_status, R.id.child_1_birthday, R.id.child_2_birthday, R.id.child_3_birthday,
                R.id.register_button, R.id.media_camera, R.id.media_gallery, R.id.media_cancel ,
                R.id.success_done_button}, buttonClick);

        // The status query runs at once on open; if it reports a membership, the success panel
        // replaces the register button before the user fills anything in.
        List<String> post = new ArrayList<String>();
        post.add("user_id=" + sh.getString("UserID", ""));
        post.add("session_id=" + sh.getString("loginSession", ""));
        // The tag given here is the one didThreadPost matches to handle this reply.
        doPost(defaultValues.kAPIPath("/api/mmclub_joined/"), post,"get_mmclub_status");

    }

    @Override
    public void setEditingData(String Key, String Value) {
        editData.put(Key, Value);
        if (Key.equals("pregnant_status")) {
            try {
                // The six panels that depend on pregnancy status; each one not listed as shown
                // below is set to GONE.
                int[] aHidePanel = new int[] {
                        R.id.child_count_panel,
                        R.id.child_1_panel,
                        R.id.child_2_panel,
                        R.id.child_3_panel,
                        R.id.eta_panel,
                        R.id.upload_file_panel
                };
                int[] aShowPanel = new int[6];

                int panelCount = 0;
                // Example: A with bb_count "2" shows child_count_panel, child_1_panel and
                // child_2_panel, and the loops below hide child_3_panel, eta_panel and
                // upload_file_panel. With N nothing is shown and all six are hidden.
                if (Value.equals("A")) {
                    aShowPanel[panelCount++] = R.id.child_count_panel;
                    int childCount = 1;
                    // Without an earlier count, one child is assumed and stored, so validation and
                    // the child panels agree on the same count.
                    if (editData.containsKey("bb_count")) {
                        childCount = Integer.parseInt(editData.get("bb_count"));
                    } else {
                        editData.put("bb_count", "1");
                    }
                    if (childCount >= 1)
                        aShowPanel[panelCount++] = R.id.child_1_panel;

                    if (childCount >= 2)
                        aShowPanel[panelCount++] = R.id.child_2_panel;

                    if (childCount >= 3)
                        aShowPanel[panelCount++] = R.id.child_3_panel;

                } else if (Value.equals("P")) {
                    aShowPanel[panelCount++] =  R.id.eta_panel;
                    aShowPanel[panelCount++] =  R.id.upload_file_panel;
                }

                // ids of the shown panels, so the rest can be hidden below
                String sIdentity = "";
                // Each shown id is written in hex followed by a bar, for example "7f0a0012|", and
                // the hide loop tests each candidate against this string.
                for (int a=0;a<panelCount;a++) {
                    findViewById(aShowPanel[a]).setVisibility(View.VISIBLE);
                    sIdentity = sIdentity + Integer.toHexString(aShowPanel[a]) + "|";
                }

                for (int a = 0; a < aHidePanel.length; a++) {
                    if (sIdentity.contains(Integer.toHexString(aHidePanel[a]) + "|")) {
                    } else {
                        findViewById(aHidePanel[a]).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // A failed parse of bb_count or a missing view lands here; the value is already
                // stored, but the panels stay as they were.
                e.printStackTrace();
            }
        } else if (Key.equals("bb_count")) {
            // This branch is outside the try, so a non-numeric count throws out of the method. A
            // count of 2 shows child panels 1 and 2 and hides 3; a count above 3 shows all three.
            int iCount = Integer.parseInt(Value);
            for (int a=1;a<=3;a++) {
                // Panel ids are looked up by name, so the layout must define child_1_panel through
                // child_3_panel.
                int iChildPanel = getResources().getIdentifier("child_" + a + "_panel","id", getPackageName());
                if (a <= iCount) {
                    findViewById(iChildPanel).setVisibility(View.VISIBLE);
                } else {
                    findViewById(iChildPanel).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void returnImageBitmap(String ImageName, Bitmap bitmap) {
        try {
            // The EXIF orientations ROTATE_90, ROTATE_180 and ROTATE_270 turn into those rotations.
            // Any other value keeps the bitmap as delivered.
            if (mediaOrientation == ExifInterface.ORIENTATION_ROTATE_90
                    || mediaOrientation == ExifInterface.ORIENTATION_ROTATE_180
                    || mediaOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                Matrix m = new Matrix();
                switch (mediaOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        m.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        m.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        m.postRotate(270);
                        break;
                }
                // A new bitmap the size of the source is drawn through the rotation matrix with
                // filtering; for 90 and 270 its width and height come out swapped.
                bitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        } catch (Exception e) {}

        uploadImage = bitmap;
        bHaveUploadFile = true;
        findViewById(R.id.have_upload_file).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message, then scrolls the form so that the view's top offset within its parent is
     * at the top of the scroll view.
     */
    private void inputError(String Message, int PanelID) {
        popupMessage(Message);
        container.scrollTo(0, findViewById(PanelID).getTop() );
    }

    /**
     * Checks the form in screen order and stops at the first problem, showing its message and
     * scrolling to its panel. On success editData also holds marriage_status, each child's gender
     * and interested_topic.
     */
    private boolean checkValidAndSetData() {
        boolean bPass = true;

        if (!(editData.containsKey("mamaBirthday") && editData.get("mamaBirthday").length() > 0)) {
            inputError("請輸入媽咪生日日期", R.id.birthday);
            return false;
        }


        // The three radio buttons map to S, M or O; with none checked, validation stops here.
        if (((RadioButton)findViewById(R.id.mama_single)).isChecked() == true)
            editData.put("marriage_status", "S");
        else if (((RadioButton)findViewById(R.id.mama_married)).isChecked() == true)
            editData.put("marriage_status", "M");
        else if (((RadioButton)findViewById(R.id.mama_other)).isChecked() == true)
            editData.put("marriage_status", "O");
        else
            bPass = false;

        if (bPass == false) {
            inputError("請選擇家庭狀況", R.id.marriage_status_panel);
            return false;
        }

        if (!editData.containsKey("pregnant_status"))
            editData.put("N", "pregnant_status");

        // For A, each counted child needs a non-empty bbN_bday and a checked gender radio.
        // Example: with a count of 2, bb1_bday and bb2_bday are checked, and bb1_gender and
        // bb2_gender are set to M or F.
        if (editData.get("pregnant_status").equals("A")) {
            int count = 0;
            if (!editData.containsKey("bb_count")) {
                editData.put("bb_count", "1");
                count = 1;
            } else {
                count = Integer.parseInt(editData.get("bb_count"));
            }

            for (int i=0;i<count;i++) {
                boolean hasBirthday = false;
                String bbName = "bb" + Integer.toString(i+1) + "_bday";
                if(editData.containsKey(bbName)) {
                    String tstValue = editData.get(bbName);
                    if (tstValue.length() > 0)
                        hasBirthday = true;
                }

                if (!hasBirthday) {
                    inputError("請輸入子女生日日期",getResources().getIdentifier("child_" + Integer.toString(i+1) + "_panel","id", getPackageName())  );

                    return false;
                }

                int iMale = getResources().getIdentifier("child_" + Integer.toString(i+1) + "_male","id", getPackageName());
                int iFemale = getResources().getIdentifier("child_" + Integer.toString(i+1) + "_female","id", getPackageName());
                // Reset for each child, so one child's gender cannot satisfy the check for the
                // next.
                bPass =false;
                if (((RadioButton)findViewById(iMale)).isChecked() == true) {
                    bPass = true;
                    editData.put("bb" + Integer.toString(i+1) + "_gender", "M");
                } else if (((RadioButton)findViewById(iFemale)).isChecked() == true) {
                    bPass = true;
                    editData.put("bb" + Integer.toString(i+1) + "_gender", "F");
                }

                if (bPass == false) {
                    inputError("請選擇子女性別",getResources().getIdentifier("child_" + Integer.toString(i+1) + "_panel","id", getPackageName())  );

                    return false;
                }
            }

        } else if (editData.get("pregnant_status").equals("P")) {
            boolean hasETA = false;
            if (editData.containsKey("eta")) {
                String tstValue = editData.get("eta");
                if (tstValue.length() > 0)
                    hasETA = true;
            }
            if (!hasETA) {
                inputError("請輸入預產期",R.id.eta_panel);
                return false;
            }

            if (!bHaveUploadFile) {
                inputError("請選擇上載懷孕證明",R.id.upload_file_panel);
                return false;
            }
        }

        String sCheckedOptions = "";
        // Reads checkboxes options_1 through options_10, so all ten must exist in the layout.
        // Checked labels are joined with commas; the third and eighth get a fixed word prepended.
        // Example: boxes 1 and 3 checked give "label1,<prefix>label3".
        for (int i=1;i<=10;i++) {
            int optionID = getResources().getIdentifier("options_" + Integer.toString(i),"id", getPackageName());
            CheckBox cb = (CheckBox)findViewById(optionID);
            if (cb.isChecked()) {
                if (sCheckedOptions.length() > 0)
                    sCheckedOptions += ",";

                if (i == 3)
                    sCheckedOptions += "寶寶" + cb.getText().toString();
                else if (i == 8)
                    sCheckedOptions += "媽媽" + cb.getText().toString();
                else
                    sCheckedOptions += cb.getText().toString();
            }
        }
        // At least one topic must be checked.
        if (sCheckedOptions.length() > 0) {
            editData.put("interested_topic", sCheckedOptions);
        } else {
            inputError("請輸選擇期望接收的資訊",R.id.options_panel);
            return false;
        }

        return true;
    }

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button:
                    thisActivity.onBackPressed();
                    break;
                // Each date picker opens on the stored value when there is one and on today
                // otherwise, and writes the result back under the same key.
                case R.id.birthday: {
                    Date dateValue = new Date();
                    if (editData.containsKey("mamaBirthday")) {
                        String sDate = editData.get("mamaBirthday");
                        dateValue = dateFromSqlDate(sDate);
                    }
                    popupDatePickerDialog(dateValue, "mamaBirthday", R.id.birthday_title, -1);
                    break;
                }
                case R.id.bb_status:
                    showPicker(v, pregStatus, "pregnant_status", R.id.bb_status_title);
                    break;
                // Offers counts 1 to 3, matching the three child panels that setEditingData can
                // show.
                case R.id.child_count:
                    HashMap<String,String> Options = new HashMap<String, String>();
                    for (int i=1;i<=3;i++) {
                        Options.put(Integer.toString(i), Integer.toString(i) + "名");
                    }

                    showPicker(v, Options,"bb_count",R.id.child_count_title);
                    break;
                case R.id.eta: {
                    Date dateValue = new Date();
                    if (editData.containsKey("eta")) {
                        String sDate = editData.get("eta");
                        dateValue = dateFromSqlDate(sDate);
                    }

                    popupDatePickerDialog(dateValue, "eta", R.id.eta_title, 1);
                    break;
                }
                case R.id.child_1_birthday: {
                    Date dateValue = new Date();
                    if (editData.containsKey("bb1_bday")) {
                        String sDate = editData.get("bb1_bday");
                        dateValue = dateFromSqlDate(sDate);
                    }

                    popupDatePickerDialog(dateValue, "bb1_bday", R.id.child_1_birthday_title, -1);
                    break;
                }
                case R.id.child_2_birthday: {
                    Date dateValue = new Date();
                    if (editData.containsKey("bb2_bday")) {
                        String sDate = editData.get("bb2_bday");
                        dateValue = dateFromSqlDate(sDate);
                    }

                    popupDatePickerDialog(dateValue, "bb2_bday", R.id.child_2_birthday_title, -1);
                    break;
                }
                case R.id.child_3_birthday: {
                    Date dateValue = new Date();
                    if (editData.containsKey("bb3_bday")) {
                        String sDate = editData.get("bb3_bday");
                        dateValue = dateFromSqlDate(sDate);
                    }

                    popupDatePickerDialog(dateValue, "bb3_bday", R.id.child_3_birthday_title, -1);
                    break;
                 }
                case R.id.upload_file_panel:
                    // From API 22 on, the camera and both storage permissions are checked, and all
                    // three are requested when any is missing. The media chooser opens at once
                    // without waiting for the answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(thisActivity, new String[] {
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            }, 0);
                        }
                    }
                    findViewById(R.id.select_media_view).setVisibility(View.VISIBLE);
                    break;
                case R.id.media_cancel:
                    findViewById(R.id.select_media_view).setVisibility(View.GONE);
                    break;
                case R.id.media_gallery:
                    findViewById(R.id.select_media_view).setVisibility(View.GONE);
                    takePhotoFromLibrary();
                    break;
                case R.id.media_camera:
                    findViewById(R.id.select_media_view).setVisibility(View.GONE);
                    takePhotoFromCamera();
                    break;
                case R.id.register_button:
                    // Nothing is posted unless validation passes, so submitForm can rely on the
                    // required keys being present.
                    if (!checkValidAndSetData())
                        return;

                    submitForm();
                    break;
                case R.id.success_done_button:
                    finish();
                    break;
            }
        }
    };

    /**
     * Sends user_id, session_id and then one key=value entry per editData key, in the map's own
     * iteration order.
     */
    private void submitForm() {
        List<String> post = new ArrayList<String>();
        post.add("user_id=" + sh.getString("UserID", ""));
        post.add("session_id=" + sh.getString("loginSession", ""));

        String [] fields = editData.keySet().toArray(new String[editData.size()]);
        for (int i=0;i<fields.length;i++) {
            String key = fields[i];
            post.add(key + "=" + editData.get(key));
        }

        // The busy cover stays up until didThreadPost handles the apply_mamaclub reply, or until
        // the catch below takes it down.
        showBusyCover();

        if (bHaveUploadFile) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // JPEG at quality 90; the bytes go out as the upload_file part of a multipart post
                // under the same tag as the plain post.
                uploadImage.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] byteData = baos.toByteArray();

                doPostUpload(defaultValues.kAPIPath("/api/apply_mmclub/"), post, "upload_file", byteData, "apply_mamaclub");
            }catch (Exception e) {
                // A failure while compressing or starting the upload removes the cover and reports
                // a damaged file, and nothing is sent.
                hideBusyCover();
                popupMessage("上傳檔案已損毀");
            }
        } else {
            doPost(defaultValues.kAPIPath("/api/apply_mmclub/"), post, "apply_mamaclub");
        }
    }

    /**
     * Replaces the register button with the success panel; the flag picks which of the two
     * messages appears in it.
     */
    private void showSuccessDone(boolean alreadyRegistered) {
        View success_panel = findViewById(R.id.success_message_view);
        ((TextView)success_panel.findViewById(R.id.success_message)).setText(alreadyRegistered ? kRegisteredMsg : kSuccessMsg);

        findViewById(R.id.register_button).setVisibility(View.GONE);
        success_panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void didThreadPost(String threadResult, String tag) {
        if (tag.equals("apply_mamaclub")) {
            hideBusyCover();
            // An empty reply, or any status other than success, falls through to the network error
            // message below.
            if (threadResult.length() > 0) {
                mJSONObject jsonResult = new mJSONObject(threadResult);
                if (jsonResult.getString("status").equals("success")) {
                    showSuccessDone(false);
                    return;
                }
            }
        } else if (tag.equals("get_mmclub_status")) {
            // A non-empty reply always returns here, so a reply without "success", or with
            // registered 0, leaves the form as it is with no message.
            if (threadResult.length() > 0) {
                mJSONObject jsonResult = new mJSONObject(threadResult);
                if (jsonResult.getString("status").equals("success")) {
                    // Any non-zero registered value counts as already registered.
                    if (jsonResult.getInt("registered") != 0) {
                        showSuccessDone(true);
                    }
                }
                return;
            }
        }
        // Reached for a failed application, an empty status reply, or a tag matched by neither
        // branch.
        popupMessage("網絡不穩，稍後再試。");
    }
}
