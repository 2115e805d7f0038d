/*
 * Binds WebListItem rows to a reusable row layout. The inline section header, the subtitle and the
 * numeric-prefix icon each show only when the item calls for them.
 */
package com.calladex.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WebListItemAdapter extends ArrayAdapter<WebListItem> {

    private Context mContext;
    /**
     * This is the same list as the activity's dataList, and getView reads it directly.
     */
    private List<WebListItem> data;
    private LayoutInflater mInflater;
    private int layoutResID = 0;

    public WebListItemAdapter(Context c, int resId, List<WebListItem> resObjects) {
        super(c, resId, resObjects);
        mContext = c;
        data = resObjects;
        mInflater = LayoutInflater.from(mContext);
        layoutResID = resId;
    }

    /**
     * Caches a row's views in the view's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public TextView headerView;
        public TextView subHeaderView;
        public TextView titleView;
        public ImageView titlePrefix;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when the list has no view to recycle.
        if (convertView == null) {
            convertView = mInflater.inflate(layoutResID, null);

            holder = new ViewHolder();
            holder.headerView = (TextView) convertView.findViewById(R.id.row_header);
            holder.subHeaderView = (TextView) convertView.findViewById(R.id.row_subheader);
            holder.titleView = (TextView) convertView.findViewById(R.id.row_title);
            holder.titlePrefix = (ImageView) convertView.findViewById(R.id.row_prefix);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each visibility is set in both branches because a recycled row still carries the state
        // of the item it showed before.
        if (position < data.size()) {
            WebListItem item = data.get(position);
            if (item.bShowHeader) {
                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setText(item.headerTitle);
            } else {
                holder.headerView.setVisibility(View.GONE);
            }

            // An empty subtitle means the title had no br split, so the subtitle line is hidden.
            if (item.subTitleText.length() > 0) {
                holder.subHeaderView.setText(item.subTitleText);
                holder.subHeaderView.setVisibility(View.VISIBLE);
            } else {
                holder.subHeaderView.setVisibility(View.GONE);
            }
            holder.titlePrefix.setVisibility((item.bHavePrefix) ? View.VISIBLE : View.GONE);
            holder.titleView.setText(item.titleText);
        }

        return convertView;
    }
}
