/*
 * Shows ColoredListItem entries as single-line rows, inflating layoutResID once per recycled row
 * and caching its title TextView in a ViewHolder tag. Each row's text alignment, title and
 * background color come from the item at its position.
 */
package com.calladex.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ColoredListItemAdapter extends ArrayAdapter<ColoredListItem> {

    private Context mContext;
    private int layoutResID;
    private LayoutInflater mInflater;
    private List<ColoredListItem> data = null;

    public ColoredListItemAdapter(Context context, int layoutResourceId, List<ColoredListItem> objects) {
        super(context, layoutResourceId, objects);
        mContext = context;
        data = objects;
        mInflater = LayoutInflater.from(context);
        layoutResID = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent drops the parent's layout params for the row's root
            // view.
            convertView = mInflater.inflate(layoutResID, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.singleline_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // A position past the end of data returns the view unchanged, keeping whatever a recycled
        // row last showed.
        if (position < data.size()) {
            ColoredListItem item = data.get(position);
            // Values 0 and 2 align left and right, 1 only centres vertically; any other value
            // keeps the gravity a recycled row already had.
            switch (item.titleAlign) {
                case 0: holder.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); break;
                case 1: holder.titleView.setGravity(Gravity.CENTER_VERTICAL); break;
                case 2: holder.titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); break;
            }
            holder.titleView.setText(item.Title);
            holder.titleView.setBackgroundColor(item.backgroundColor);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView titleView;
    }
}
