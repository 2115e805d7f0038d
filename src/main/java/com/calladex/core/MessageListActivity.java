/*
 * Shows the user's push messages. onCreate posts get_push_messages, and the content reply refills
 * the list. Tapping a row fills a detail overlay with HTML built from the message, with an
 * optional action button, and reports the message as read if it was unread. The setRead reply then
 * lowers the stored unread count and updates both badges. The action button opens product links in
 * the native product screens and sends any other link to WebViewActivity.
 */
package com.calladex.core;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends BaseActivity {
    private SharedPreferences sh;

    private ListView webList;
    private ArrayAdapter<MsgListItem> adp;
    /**
     * The adapter is built over this same list, so adp.clear and adp.add change it, and
     * dataList.get(position) matches the row that was tapped.
     */
    private List<MsgListItem> dataList = new ArrayList<>();
    private String url = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weblistview);

        baseSetup();
        sh = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);

        findViewById(R.id.freeze_header).setVisibility(View.GONE);
        setupHeader("訊息中心", false, false, true);
        // Tapping anywhere on the overlay closes it.
        findViewById(R.id.msg_detail_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { findViewById(R.id.msg_detail_view).setVisibility(View.GONE); }
        });

        findViewById(R.id.msg_action_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String click_url;
                findViewById(R.id.msg_detail_view).setVisibility(View.GONE);
                // The tag is the message's click_link, set when the row was tapped. The button is
                // only visible when that link is non-empty.
                click_url = (String)view.getTag();
                // After the prefix is removed, the path is split on slashes. For example, d/x/123
                // opens product 123. brand/a/5 opens the list with filter brand and options 5.
                // cat/sub/leaf opens filter cat with options sub and category leaf.
                if (click_url.startsWith(defaultValues.kAPIPath("/products/")) || click_url.startsWith("/products/")) {
                    if (click_url.startsWith("/products/")) {
                        click_url = click_url.substring(10);
                    } else {
                        click_url = click_url.substring(defaultValues.kAPIPath("/products/").length());
                    }
                    // Removes one leading slash if one remains after the prefix, so that slash[0]
                    // is the first real segment.
                    if (click_url.startsWith("/")) {
                        click_url = click_url.substring(1);
                    }
                    String[] slash = click_url.split("/");
                    if (slash[0].equals("d")) {
                        // launch product detail
                        Intent mint = new Intent(thisActivity, ProductDetailActivity.class);
                        // A detail link must have a numeric product id as its third segment, or
                        // parseInt throws.
                        mint.putExtra("product_id", Integer.parseInt(slash[2]));
                        startActivity(mint);
                    } else {
                        Intent mint = new Intent(thisActivity, ProductListActivity.class);
                        mint.putExtra("filter", slash[0]);
                        // For brand links, the second segment is skipped and only the third is
                        // passed as options.
                        if (slash[0].equals("brand")) {
                            if (slash.length > 2)
                                mint.putExtra("options", slash[2]);
                        } else {
                            if (slash.length > 1)
                                mint.putExtra("options", slash[1]);
                            if (slash.length > 2)
                                mint.putExtra("category", slash[2]);
                        }
                        startActivity(mint);
                    }
                } else {
                    // A link without a products prefix is passed on unchanged.
                    Intent webint = new Intent(thisActivity, WebViewActivity.class);
                    webint.putExtra("url", click_url);
                    startActivity(webint);
                }
            }
        });

        webList = findViewById(R.id.web_list);
        adp = new MessageListItemAdapter(thisActivity, R.layout.msglist_row, dataList);
        webList.setAdapter(adp);
        webList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MsgListItem item = dataList.get(position);
                ((TextView) findViewById(R.id.msg_title)).setText(item.titleText);
                TextView body = (TextView) findViewById(R.id.msg_body);
                // The detail text is preferred. The body is used only when the detail is empty and
                // the body is not.
                String content_body = "<div style='font-size:16px;'><h5>" + item.subTitleText + "</h5><hr>" + item.detailText + "</div>";
                if ((item.detailText.length() == 0) && (item.bodyText.length() != 0)) {
                    content_body = "<div style='font-size:16px;'><h5>" + item.subTitleText + "</h5><hr>" + item.bodyText + "</div>";
                }
                // From Android N, fromHtml needs a mode flag, and the legacy mode is used there.
                // Older versions call the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    body.setText(Html.fromHtml(content_body, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    body.setText(Html.fromHtml(content_body));
                }
                if (item.click_link.length() > 0) {
                    Button btn = (Button) findViewById(R.id.msg_action_button);
                    if (item.click_title.length() > 0) {
                        btn.setText(item.click_title);
                    } else {
                        btn.setText("了解更多");
                    }
                    btn.setVisibility(View.VISIBLE);
                    btn.setTag(item.click_link);
                } else {
                    findViewById(R.id.msg_action_button).setVisibility(View.GONE);
                }
                // The message is marked read locally, and reported to the server only if it was
                // unread, so the unread count drops once per message.
                boolean wasUnread = !item.readStatus.equals("READED");
                item.readStatus = "READED";
                dataList.set(position, item);
                List<String> params = new ArrayList<String>();
                params.add("user_id=" + sh.getString("UserID", ""));
                params.add("session_id=" + sh.getString("loginSession", ""));
                params.add("msg_id=" + item.msgID);
                if (wasUnread)
                    doPost(defaultValues.kAPIPath("/api/set_msg_readed"), params, "setRead");
                findViewById(R.id.msg_detail_view).setVisibility(View.VISIBLE);
            }
        });
        // The busy cover stays up until the content reply hides it, whatever that reply contains.
        showBusyCover();
        List<String> params = new ArrayList<String>();
        params.add("user_id=" + sh.getString("UserID", ""));
        params.add("session_id=" + sh.getString("loginSession", ""));
        doPost(defaultValues.kAPIPath("/api/get_push_messages"), params, "content");
    }

    /**
     * Handles two tags, content and setRead, and any other tag shows a popup message.
     */
    public void didThreadPost(String result, String tag) {
                if (tag.equals("content")) {
                    hideBusyCover();
                    if (result.length()>0) {
                        mJSONObject info = new mJSONObject(result);
                        if (info.getString("status").equals("success")) {
                            mJSONArray arr = info.getArray("messages");
                            // Clearing first replaces the whole list, so the messages are not
                            // appended twice on a later load.
                            adp.clear();
                            for (int i = 0; i < arr.length(); i++) {
                                mJSONObject obj = arr.getObject(i);
                                String titleStr = obj.getString("title");
                                MsgListItem post = new MsgListItem();
                                post.msgID = obj.getString("id");
                                post.titleText = titleStr;
                                post.subTitleText = obj.getString("sub_title");
                                post.bodyText = obj.getString("body");
                                post.detailText = obj.getString("detail_message");
                                post.readStatus = obj.getString("send_status");
                                post.click_title = obj.getString("click_title");
                                post.click_link = obj.getString("click_link");
                                String create_time = obj.getString("create_time");
                                // create_time is assumed to hold the date and then the time, so
                                // characters 11 to 15 give hours and minutes. A string shorter
                                // than 16 characters makes substring throw.
                                post.msgTime = displayDateFromSQLDate(create_time) + " " + create_time.substring(11, 16);
                                adp.add(post);
                            }
                            adp.notifyDataSetChanged();
                        }
                    }
                } else if (tag.equals("setRead")) {
                    // Every successful setRead reply lowers the stored unread count by one, but never
                    // below 0. It then updates both the top bar badge and the launcher badge.
                    long unread = sh.getLong("notify_count", 0);
                    if (unread > 0 && new mJSONObject(result).getString("status").equals("success")) {
                        SharedPreferences.Editor edit = sh.edit();
                        unread--;
                        edit.putLong("notify_count", unread);
                        edit.commit();
                        setTopbarBadge(unread);

                        CommonUtil.setLauncherBadge(thisActivity, unread, new AsyncQueryHandler(getContentResolver()) {
                            @Override
                            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                                if (uri != null) {
                                    Log.v("HERE", "setBadge success");
                                } else {
                                    Log.v("HERE", "setBadge fail");
                                }
                            }
                        });
                    }
                    // Runs even when the count was not lowered, so the row's local read state is
                    // redrawn in either case.
                    adp.notifyDataSetChanged();
                } else {
                    popupMessage("網絡不穩，稍後再試。");
                }
    }
}
