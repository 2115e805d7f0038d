/*
 * Loads a sectioned document from the API path given in the url extra and shows it as a flat list
 * with one row per block. Each section in the reply has a title and blocks. The rows live in
 * dataList, which the adapter shares. A pinned header above the list follows the section of the
 * first visible row. Tapping a row opens an overlay with that block's HTML body, and tapping the
 * overlay hides it again. A busy cover stays up from onCreate until the reply arrives.
 */
package com.calladex.core;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WebListActivity extends BaseActivity {

    private ListView webList;
    /**
     * This is the adapter's backing list: adp.clear and adp.add change this same list, so the
     * listeners below read rows from it by position.
     */
    private List<WebListItem> dataList = new ArrayList<WebListItem>();
    private ArrayAdapter<WebListItem> adp;
    private String url = "";
    private boolean titleChangeWithWeb = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weblistview);

        baseSetup();

        // custom title
        setupHeader((getIntent().hasExtra("title")) ? getIntent().getStringExtra("title") : "", false, false, true);
        if (getIntent().hasExtra("title_freeze")) {
            titleChangeWithWeb = false;
        }
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }

        findViewById(R.id.web_detail_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay covers the list, and a tap anywhere on it closes it.
                findViewById(R.id.web_detail_view).setVisibility(View.GONE);
            }
        });

        webList = (ListView) findViewById(R.id.web_list);
        adp = new WebListItemAdapter(thisActivity, R.layout.weblist_row, dataList);
        webList.setAdapter(adp);

        webList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                String headerTitle = "";

                // The guard covers scroll callbacks while the list is still empty, such as before
                // the reply arrives; in that case the header is cleared.
                if (dataList.size() > firstVisibleItem && firstVisibleItem >= 0) {
                    WebListItem item = dataList.get(firstVisibleItem);
                    headerTitle = item.headerTitle;
                    ((TextView) findViewById(R.id.freeze_header)).setText(headerTitle);
                } else {
                    ((TextView) findViewById(R.id.freeze_header)).setText("");
                }
            }
        });

        webList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                WebListItem item = dataList.get(position);

                ((TextView) findViewById(R.id.detail_title)).setText(item.titleText);
                TextView textView = (TextView) findViewById(R.id.detail_text);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // for API 24 or up
                    textView.setText(Html.fromHtml(item.detailText, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    // for API 23 or lower
                    textView.setText(Html.fromHtml(item.detailText));
                }
                findViewById(R.id.web_detail_view).setVisibility(View.VISIBLE);
            }
        });

        showBusyCover();
        // An empty parameter list is posted, and the reply comes back to didThreadPost under the
        // tag content.
        doPost(defaultValues.kAPIPath(url), new ArrayList<String>(), "content");
    }

    @Override
    public void didThreadPost(String content, String tag) {
        if (tag.equals("content")) {
            hideBusyCover();
            // An empty body shows the network error popup, as does a reply under any other tag. A
            // non-success status shows nothing and keeps the current rows.
            if (content.length() > 0) {
                mJSONObject jRoot = new mJSONObject(content);
                if (jRoot.getString("status").equals("success")) {
                    mJSONArray jDataList = jRoot.getArray("datalist");
                    // Existing rows are dropped first, so a repeated reply replaces the list
                    // rather than adding to it.
                    adp.clear();

                    for (int i = 0; i < jDataList.length(); i ++) {
                        mJSONObject jData = jDataList.getObject(i);
                        String headerTitle = jData.getString("title");

                        if (i == 0) {
                            // FOR FREEZE HEADER
                            ((TextView)findViewById(R.id.freeze_header)).setText(headerTitle);
                        }

                        mJSONArray jParagraphs = jData.getArray("blocks");
                        for (int j = 0; j < jParagraphs.length(); j ++) {
                            mJSONObject jParagraph = jParagraphs.getObject(j);

                            WebListItem item = new WebListItem();
                            item.headerTitle = headerTitle;
                            // The section title shows inline only on a section's first block, and
                            // never for section 0, whose title already sits in the pinned header.
                            item.bShowHeader = (j == 0 && i != 0);

                            String titleStr = jParagraph.getString("title");
                            // A title split by a br tag yields a subtitle from the text before the
                            // tag and a title from the text after the tag's closing bracket. For
                            // example, 'Part A<br/>1. Intro' gives subtitle 'Part A' and title '1.
                            // Intro'.
                            if (titleStr.indexOf("<br") != -1) {
                                int idx = titleStr.indexOf("<br");
                                String subTitle = titleStr.substring(0, idx);
                                String remainStr = titleStr.substring(idx + 1);
                                remainStr = remainStr.substring(remainStr.indexOf(">") + 1);

                                titleStr = remainStr;
                                item.subTitleText = subTitle;
                            }
                            // A title that starts with digits and a dot loses that number and gets
                            // a prefix icon instead. For example, '1. Intro' keeps ' Intro', which
                            // is then passed through CommonUtil.stripTags.
                            if (titleStr.matches("\\d+\\..*")) {
                                String numStr = titleStr.substring(titleStr.indexOf(".") + 1);
                                titleStr = CommonUtil.stripTags(numStr);
                                item.bHavePrefix = true;
                            }
                            item.titleText = titleStr;
                            item.detailText = jParagraph.getString("body");
                            adp.add(item);
                        }
                    }
                    adp.notifyDataSetChanged();
                }
            } else {
                popupMessage("網絡不穩，稍後再試。");
            }
        } else {
            popupMessage("網絡不穩，稍後再試。");
        }
    }
}
