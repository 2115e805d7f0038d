/*
 * Lists the user's past orders under eight status tabs. onCreate posts the stored user and session
 * ids, and didThreadPost keeps the returned order_list object. reloadList then fills the shared
 * adapter with the array stored under the selected tab's status code. selectedList indexes four
 * parallel arrays (status codes, labels, tab ids and title ids), so all four must stay the same
 * length and in the same order. Tapping a tab or an arrow changes selectedList, restyles the tabs
 * and rebuilds the list from the data already held, without a new post. Tapping a row opens
 * OrderDetailWebActivity for that order.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderListActivity extends BaseActivity {

    private SharedPreferences sh;

    /**
     * Status codes in tab order; each code is also the key of the matching array inside the
     * server's order_list object, with "ALL" as the first tab.
     */
    private final String[] status_list = new String[]{
            "ALL"
            ,"UNPAID"
            ,"INPROG"
            ,"PREPARE"
            ,"PDELV"
            ,"COMPLETED"
            ,"ONHOLD"
            ,"CANCEL"
    };

    /**
     * Display labels matching status_list index for index, and used to build status_map.
     */
    private final String[] status_name = new String[] {
            "所有訂單"
            ,"未付款"
            , "處理中"
            , "備貨中"
            , "部分發貨"
            , "已發貨"
            , "待辦"
            , "取消"
    };

    /**
     * Tab view ids in the same index order as status_list, so a tapped tab's position becomes
     * selectedList.
     */
    private final int[] tab_id = new int[]{
            R.id.all_order,
            R.id.order_unpaid,
            R.id.order_in_progress,
            R.id.order_stock_packing,
            R.id.order_partal_delivery,
            R.id.order_on_ship,
            R.id.order_on_hold,
            R.id.order_cancel
    };

    /**
     * Title TextViews of the tabs, in the same order, restyled by setupTabDisplay.
     */
    private final int[] tab_title_id = new int[]{
            R.id.all_order_title,
            R.id.order_unpaid_title,
            R.id.order_in_progress_title,
            R.id.order_stock_packing_title,
            R.id.order_partal_delivery_title,
            R.id.order_on_ship_title,
            R.id.order_on_hold_title,
            R.id.order_cancel_title
    };

    /**
     * Index of the current tab, kept from 0 to status_list.length - 1 by the click handler.
     */
    int selectedList = 0;

    /**
     * Holds the last successful response's order_list object; it stays null until then, and
     * reloadList shows the empty view while it is null.
     */
    private mJSONObject order_list = null;
    private mJSONObject user_profile = null;

    private List<OrderListItem> dataList = new ArrayList<OrderListItem> ();
    private OrderListAdapter adp;

    /**
     * Maps a status code to its label, e.g. "UNPAID" to the second label, so each row shows its
     * own status even under the "ALL" tab.
     */
    private HashMap<String, String> status_map = new HashMap<> ();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        baseSetup();

        sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        String sTitle = "過往訂單";

        setupHeader(sTitle, false, true, true);

        for (int i=0; i< status_list.length;i++ )
            status_map.put ( status_list[i], status_name[i] );

        // Registers both arrows and all eight tabs with buttonClick; the tab ids here may appear
        // in any order because the handler matches them against tab_id.
        int[] controlIDList = new int[] { R.id.left_button, R.id.all_order, R.id.order_in_progress, R.id.order_stock_packing, R.id.order_partal_delivery, R.id.order_on_ship, R.id.order_unpaid, R.id.order_on_hold, R.id.order_cancel, R.id.right_button } ;

        assignOnClick(findViewById(android.R.id.content), controlIDList, buttonClick);

        // The adapter is built on dataList, so clearing and adding through adp changes that same
        // list.
        adp = new OrderListAdapter(thisActivity, R.layout.orderlist_row, dataList );

        ListView lv = (ListView) findViewById ( R.id.order_list );

        lv.setAdapter ( adp );

        lv.setOnItemClickListener ( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                OrderListItem item = (OrderListItem) adp.getItem ( i );

                // The detail screen's title is the order number after a fixed prefix, while
                // order_id is what that screen posts to the server.
                String title = "訂單號碼：" + item.order_no;

                Intent intents = new Intent(thisActivity, OrderDetailWebActivity.class);
                intents.putExtra ( "title", title );
                intents.putExtra ( "order_id", item.order_id );

                startActivity ( intents );
            }
        });

        // Styles the tabs for the initial selection, the "ALL" tab, before any data arrives.
        setupTabDisplay ( );

        List<String> postLine = new ArrayList<String>();
        postLine.add("user_id=" + sh.getString("UserID", ""));
        postLine.add("session_id=" + sh.getString("loginSession", ""));

        showBusyCover();

        doPost (defaultValues.kAPIPath("/api/order_list/"), postLine , "order_list");
    }

    private void setupTabDisplay ( )
    {

        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.tab_container);

        for (int i = 0; i < status_list.length; i++ ) {

            // Titles whose view is missing are skipped. The selected one gets the underline and
            // black text, and the scroll view is asked to bring it into sight.
            TextView tv = (TextView) findViewById(tab_title_id[i]);
            if (tv != null) {
                if ( i != selectedList ) {
                    tv.setBackgroundResource(0);
                    tv.setTextColor(Color.LTGRAY);
                }
                else {
                    tv.setBackgroundResource(R.drawable.underline_text);
                    tv.setTextColor(Color.BLACK);
                    scrollView.requestChildFocus(tv, tv);
                }
            }
        }
        View currentView = findViewById ( tab_id[selectedList]) ;

        // Arrow sizes are 8dp converted to pixels, e.g. 8 × 2.0 = 16 at density 2.0.
        float scale = getResources().getDisplayMetrics().density;

        // grey out the arrow at either end of the tabs
        ImageView iv_left = (ImageView) findViewById(R.id.left_button);

        // The left arrow turns grey on the first tab and the right arrow on the last, where a tap
        // on them does nothing.
        if ( selectedList == 0 )
        {
            imageViewSetResource( iv_left, R.drawable.left_grey_arrow, Math.round( 8.0f * scale), Math.round( 8.0f * scale));
        }
        else
            imageViewSetResource( iv_left, R.drawable.left_blk_arrow, Math.round( 8.0f * scale), Math.round( 8.0f * scale));

        ImageView iv_right = (ImageView) findViewById(R.id.right_button);

        if ( selectedList == status_list.length -1 )
        {
            imageViewSetResource( iv_right, R.drawable.right_grey_arrow, Math.round( 8.0f * scale), Math.round( 8.0f * scale));
        }
        else
            imageViewSetResource( iv_right, R.drawable.right_blk_arrow, Math.round( 8.0f * scale), Math.round( 8.0f * scale));
    }

    private void reloadList()
    {
        // No successful response yet, so the empty view is shown and nothing else is changed.
        if ( order_list == null )
        {
            findViewById ( R.id.empty_list ).setVisibility ( View.VISIBLE );
            findViewById ( R.id.order_list ).setVisibility ( View.GONE );

            return;
        }

        // Picks the orders for the selected tab, e.g. selectedList 1 reads the "UNPAID" array.
        mJSONArray itemList = order_list.getArray ( status_list[selectedList] );

        if ( itemList.length () > 0 ) {

            findViewById ( R.id.empty_list ).setVisibility ( View.GONE );
            findViewById ( R.id.order_list ).setVisibility ( View.VISIBLE );

            // Old rows are removed before refilling, so switching tabs never mixes two statuses.
            adp.clear ();

            for (int i=0;i<itemList.length ();i++ ) {

                mJSONObject order_item = itemList.getObject ( i );

                OrderListItem item = new OrderListItem ();

                item.order_id = order_item.getString ( "order_id" );
                item.order_no = order_item.getString ( "order_no" );
                // Date and total are turned into display strings here, so rows only hold ready
                // text.
                item.order_date = chineseDateFromSQLDate ( order_item.getString ( "order_date" ) );
                item.order_amount = doubleToNumeric ( order_item.getDouble ( "order_total" ) );

                // A status code missing from status_map falls back to the current tab's label.
                if ( status_map.containsKey ( order_item.getString ( "order_status" ) ) )
                    item.order_status = status_map.get ( order_item.getString ( "order_status" ) );
                else
                    item.order_status = status_name[selectedList];

                adp.add ( item );
            }

            adp.notifyDataSetChanged ();
        }
        else
        {
            findViewById ( R.id.empty_list ).setVisibility ( View.VISIBLE );
            findViewById ( R.id.order_list ).setVisibility ( View.GONE );
        }

        hideBusyCover();
    }

    @Override
    public void didThreadPost ( String posted, String sTag )
    {
        // The cover comes down first so that it is not left up on a failure. On success it is
        // shown again while reloadList rebuilds the rows, and reloadList takes it down on the
        // paths that read data.
        hideBusyCover();

        if ( sTag.equals ( "order_list" ) && posted.length () > 0 ) {

            // Only a non-empty "order_list" response whose status is "success" gets past this
            // point; everything else falls through to the retry message.
            mJSONObject jsonResult = new mJSONObject( posted );

            if (jsonResult.getString( "status" ).equals("success")) {
                order_list = jsonResult.getObject ( "order_list" );

                showBusyCover();

                reloadList();
                return;
            }
        }

        popupMessage ( "網絡不穩，稍後再試。" );
    }

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int controlID = view.getId();

            switch ( controlID ) {

                case R.id.left_button:
                    // The arrows move one tab at a time and stop at either end, so selectedList
                    // never leaves the array range.
                    if ( selectedList > 0 ) {

                        selectedList--;
                        setupTabDisplay ( );
                        reloadList ( );
                    }

                    break;

                case R.id.right_button:
                    if ( selectedList < status_list.length - 1 ) {

                        selectedList++;
                        setupTabDisplay ( );
                        reloadList ( );
                    }
                    break;
                default:
                    // Any other registered view is matched against tab_id, and its position
                    // becomes the new selection.
                    for ( int i = 0 ; i < tab_id.length; i++ ) {

                        if (view.getId() == tab_id[i]) {
                            selectedList = i;
                            setupTabDisplay ( );

                            reloadList ( );
                            break;
                        }
                    }
            }
        }
    };
}
