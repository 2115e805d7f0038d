/*
 * Lists seven settings entries and opens a screen for the one tapped. The click handler maps the
 * row position to its target: an about image, password change, an FAQ list, three server pages in
 * WebViewActivity, and the app's mobile settings. Case numbers follow the order of settingItems,
 * so reordering or inserting a title needs matching changes to the switch.
 */
package com.calladex.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SettingActivity extends BaseActivity {
    /**
     * Row titles. Each index is also the case number in the click switch, and the title is passed
     * on as the next screen's header where one is set.
     */
    private String[] settingItems = {"了解 3ChemBio", "更改密碼", "常見問題", "使用條款", "私隱條例", "聯絡我們", "手機應用程式設定"};

    private ListView settingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        baseSetup();
        setupHeader("設定", false, false, true);

        settingList = findViewById(R.id.setting_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(thisActivity, R.layout.setting_row, R.id.setting_title, settingItems);
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String title = settingItems[position];
                switch (position) {
                    case 0:
                        // Here WebViewActivity is given an image path under "image_url", while
                        // cases 3 to 5 pass a server path under "api". Each of these sets
                        // title_freeze to 1.
                        Intent intent = new Intent(thisActivity, WebViewActivity.class);
                        intent.putExtra("image_url", "/images/about-us-mob.png");
                        intent.putExtra("title", title);
                        intent.putExtra("title_freeze", 1);
                        startActivity(intent);
                        break;
                    case 1:
                        Intent intent1 = new Intent(thisActivity, ChangePasswordActivity.class);
                        startActivity(intent1);
                        break;
                    case 2:
                        // The FAQ screen is WebListActivity, and it takes its path under "url"
                        // instead of "api".
                        Intent intent2 = new Intent(thisActivity, WebListActivity.class);
                        intent2.putExtra("url", "/api/faq/");
                        intent2.putExtra("title", title);
                        startActivity(intent2);
                        break;
                    case 3:
                        Intent intent3 = new Intent(thisActivity, WebViewActivity.class);
                        intent3.putExtra("api", "/api/tnc/");
                        intent3.putExtra("title", title);
                        intent3.putExtra("title_freeze", 1);
                        startActivity(intent3);
                        break;
                    case 4:
                        Intent intent4 = new Intent(thisActivity, WebViewActivity.class);
                        intent4.putExtra("api", "/api/privacy/");
                        intent4.putExtra("title", title);
                        intent4.putExtra("title_freeze", 1);
                        startActivity(intent4);
                        break;
                    case 5:
                        Intent intent5 = new Intent(thisActivity, WebViewActivity.class);
                        intent5.putExtra("api", "/api/contact_us/");
                        intent5.putExtra("title", title);
                        intent5.putExtra("title_freeze", 1);
                        startActivity(intent5);
                        break;
                    case 6:
                        Intent intent6 = new Intent(thisActivity, MobileSettingActivity.class);
                        startActivity(intent6);
                        break;
                    // Cannot be reached with seven titles; a new title added without its own case
                    // does nothing when tapped.
                    default:
                        break;
                }
            }
        });
    }
}
