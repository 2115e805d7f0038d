/*
 * Routes a tapped message link, given in the "url" extra, to a screen. Product paths open
 * ProductDetailActivity or ProductListActivity with values split from the path, and any other URL
 * opens WebViewActivity. An intent without the extra is ignored.
 */
package com.calladex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MsgActionReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {

        if(intent.hasExtra("url")) {
            String fullUrl = intent.getStringExtra("url");
            String str;
            Log.v("HERE", fullUrl);
            if (fullUrl.startsWith(defaultValues.kAPIPath("/products/")) || fullUrl.startsWith("/products/")) {
                // just split and route to destination.
                if(fullUrl.startsWith("/products/")) {
                    // 10 is the length of "/products/", so "/products/d/x/123" leaves "d/x/123".
                    str = fullUrl.substring(10);
                } else {
                    str = fullUrl.substring(defaultValues.kAPIPath("/products/").length());
                }

                if (str.startsWith("/")) {
                    str = str.substring(1);
                }

                // Each segment after the prefix is an argument: "d/x/123" splits into ["d", "x",
                // "123"], and the third segment becomes product_id 123.
                String[] query = str.split("/");

                if(query[0].equals("d")) {
                    Intent special_intent = new Intent(context, ProductDetailActivity.class);
                    special_intent.putExtra("product_id", Integer.parseInt(query[2]));
                    // Starting an activity from a receiver's non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    special_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(special_intent);
                } else {
                    Intent special_intent = new Intent(context, ProductListActivity.class);
                    special_intent.putExtra("filter", query[0]);
                    // For "brand/x/5" the options come from the third segment, 5. For another
                    // filter such as "sale/3/7", options is 3 and category is 7.
                    if (query[0].equals("brand")) {
                        if (query.length > 2) {
                            special_intent.putExtra("options", query[2]);
                        }
                    } else {
                        if (query.length > 1) {
                            special_intent.putExtra("options", query[1]);
                        }
                        if (query.length > 2) {
                            special_intent.putExtra("category", query[2]);
                        }
                    }
                    special_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(special_intent);
                }
            } else {
                Intent special_intent = new Intent(context, WebViewActivity.class);
                special_intent.putExtra("url", fullUrl);
                special_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(special_intent);
            }
        }
    }
}
