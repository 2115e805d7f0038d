/*
 * Runs the launch screen. It posts a version check in the background, and its reply, handled in
 * didThreadPost, drives the rest of startup. A forced update shows a blocking view and stops
 * there. Otherwise a stored user id leads to a login check, and a successful check saves the
 * profile and opens ShopViewActivity; with no stored id, the register and login buttons are shown.
 * While the screen is resumed, a background loop cycles numbered drawable frames into the
 * background image. On Android O and later it also creates the two notification channels the app
 * posts to.
 */
package com.calladex.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private SharedPreferences sh;
    private ImageView ani_bg = null;
    private boolean bLoaded = false;
    private int animate_idx = 0;
    private volatile boolean bRunning = false;
    private volatile RunAnimation runningAnimation = null;
    /**
     * Holds the action passed by a notification tap until the login check has been handled; it is
     * cleared afterwards in both the success and failure paths.
     */
    private String notify_action = "";
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        NewSession();
        baseSetup();

        // A launch from a notification carries this extra, and cancelAll then removes every
        // notification this app has showing.
        if (getIntent().hasExtra("notify_action")) {
            notify_action = getIntent().getStringExtra("notify_action");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        new webValues(thisActivity, true);

        int[] clickbuttons = new int[] {
            R.id.register_button, R.id.login_button, R.id.goto_playstore
        };
        assignOnClick(findViewById(android.R.id.content), clickbuttons, onClick);

        sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // The request runs off the main thread, and its reply comes back to didThreadPost under
        // the tag check_update.
        new Thread(new Runnable() {
            public void run() {
                List<String> params = new ArrayList<String>();
                params.add("device=android");
                doPost(defaultValues.kAPIPath("/api/get_mobile_version/"),
                    params, "check_update");
            }
        }).start();

        // Creating a channel whose id already exists does not duplicate it, so running this on
        // every launch keeps the same two channel ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel nChannel = new NotificationChannel(
                "calladex",
                "3ChemBio 會員通知",
                NotificationManager.IMPORTANCE_DEFAULT);
            nChannel.setDescription("3ChemBio 會員通知，包括最新資訊，最新優惠等等");
            nChannel.setLightColor(0xFFFFB8B2);
            nChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            nManager.createNotificationChannel(nChannel);

            // This second channel has IMPORTANCE_NONE, with no sound, vibration or lights, and
            // only shows a badge.
            NotificationChannel badgeChannel = new NotificationChannel(
                "calladex_1",
                "3ChemBio 會員通知徽章",
                NotificationManager.IMPORTANCE_NONE);
            badgeChannel.setDescription("3ChemBio 會員通知徽章");
            badgeChannel.setShowBadge(true);
            badgeChannel.enableVibration(false);
            badgeChannel.enableLights(false);
            badgeChannel.setSound(null, null);
            badgeChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                badgeChannel.setAllowBubbles(false);
            }
            nManager.createNotificationChannel(badgeChannel);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // POST_NOTIFICATIONS exists, and is checked, from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
        // A new animation thread starts on every resume. Its constructor sets bRunning before the
        // thread runs, and onPause clears it to end the loop; an older loop also ends once a newer
        // one has started.
        new Thread(runningAnimation = new RunAnimation()).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        bRunning = false;
    }

    /**
     * Routes the three buttons registered in onCreate: the store button opens the store listing
     * for this package name, and the other two open the register or login screen.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.goto_playstore:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    break;
                case R.id.register_button:
                    Intent regInt = new Intent(thisActivity, RegisterActivity.class);
                    launchAtTop(regInt);
                    break;
                case R.id.login_button:
                    Intent logInt = new Intent(thisActivity, LoginActivity.class);
                    launchAtTop(logInt);
                    break;
            }
        }
    };

        /**
         * Handles two replies. A check_update reply is processed even when empty, because it
         * always has to lead on to either the login check or the register and login buttons. A
         * check_login reply is ignored when empty, so the buttons stay hidden in that case.
         */
        public void didThreadPost(String result, String tag) {
                if (tag.equalsIgnoreCase("check_update")) {
                    if (result.length()>0) {
                        mJSONObject obj = new mJSONObject(result);
                        if (obj.getString("status").equalsIgnoreCase("success")) {
                            String version_number = "";
                            try {
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                version_number = pInfo.versionName;
                            } catch (Exception e) {}
                            if (version_number.length()>0) {
                                // A negative result is taken to mean the installed version is
                                // older than the server's version.
                                if (versionCompare(version_number, obj.getObject("info").getString("version_number")) < 0) {
                                    if (obj.getObject("info").getInt("force_update") != 0) {
                                        runOnUiThread(new Runnable() { public void run() {
                                            findViewById(R.id.force_update_view).setVisibility(View.VISIBLE);
                                        }});
                                        // Returning here skips the login check, so the user is
                                        // left on the force-update view.
                                        return;
                                    } else {
                                        showSystemMessage("最新版本經已登場");
                                    }
                                }
                            }
                        }
                    }
                    // An empty stored UserID, the default, means no one has logged in, so the
                    // register and login buttons are shown instead of running a check.
                    if (sh.getString("UserID","").length() > 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                List<String> params = new ArrayList<String>();
                                params.add("user_id=" + sh.getString("UserID","") );
                                params.add("session_id=" + sh.getString("loginSession", ""));
                                doPost(defaultValues.kAPIPath("/api/check_login/"),
                                        params, "check_login");
                            }
                        }).start();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.register_button).setVisibility(View.VISIBLE);
                                findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                            }});
                    }
                } else if (result.length()>0) {
                    if (tag.equalsIgnoreCase("check_login")) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            // TODO: Need handle other error case like invalid session and missing parameter
                            if (obj.getString("status").equalsIgnoreCase("success")) {
                                SharedPreferences.Editor edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                                edit.putString("user_profile", obj.getJSONObject("profile").toString());
                                // commit writes synchronously, so the profile is stored before
                                // ShopViewActivity starts and reads it.
                                edit.commit();
                                CommonUtil.startSchedule(thisActivity);
                                Intent myi = new Intent(getApplicationContext(), ShopViewActivity.class);
                                if (notify_action.length()>0) {
                                    myi.putExtra("start_with_url", notify_action);
                                }
                                // The pending notification action, if any, is passed on as the
                                // start URL and then dropped, so it is used once only.
                                launchAtTop(myi);
                                notify_action = "";
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Reached when the status is not success or when parsing throws. Either
                        // way the user gets the register and login buttons.
                        findViewById(R.id.register_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                        notify_action = "";
                    }
                }
        }

    /**
     * The constructor sets bRunning on the calling thread, so the flag is already true when run
     * starts and the loop does not exit straight away.
     */
    private class RunAnimation implements Runnable {
        public RunAnimation() {
            bRunning = true;
        }

        public void run() {
            while(bRunning && runningAnimation == this && thisActivity!=null) {
                try {
                    // Frame names run from bg2000 to bg2200. If a name has no matching drawable,
                    // getIdentifier returns 0.
                    int id = thisActivity.getResources().getIdentifier(
                            "bg" + Integer.toString(animate_idx + 2000), "drawable",
                            thisActivity.getPackageName());
                    runOnUiThread(new setImage(id));
                    // animate_idx goes 0..200 and then wraps to 0, so there are 201 frames at one
                    // per 120 ms. The index is a field, so after a pause the animation picks up
                    // where it stopped.
                    if (animate_idx < 200) {
                        animate_idx++;
                    } else {
                        animate_idx = 0;
                    }
                    // The catch also absorbs InterruptedException, so only the loop condition ends
                    // the thread.
                    Thread.sleep(120);
                } catch (Exception ex) {
                    // do nothing
                }
            }
        }
        /**
         * Posted to the UI thread with one resource id per frame. Any failure setting the image is
         * ignored, which means a single bad frame does not stop the loop.
         */
        public class setImage implements Runnable {
            private int bmp_id;
            public setImage (int bmp_id) {
                this.bmp_id = bmp_id;
            }
            public void run() {
                try {
                    ImageView img  = (ImageView) findViewById(R.id.bg_animator);
                    imageViewSetResource(img, bmp_id);
                } catch (Exception ex) {
                }
            }
        }
    }
}
