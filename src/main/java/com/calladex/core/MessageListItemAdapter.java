/*
 * Binds a list of message rows to list-item views for an ArrayAdapter-backed list. getView either
 * inflates the row layout and caches its five child views in a ViewHolder stored as the view's
 * tag, or takes that holder back from a recycled view. It then copies the text fields of the
 * MsgListItem at that position into the holder's views. It also picks a gray or regular badge from
 * the item's read status.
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

public class MessageListItemAdapter extends ArrayAdapter<MsgListItem> {

    /**
     * Used only to inflate new rows; created once in the constructor from the supplied context.
     */
    private LayoutInflater mInflater;
    private Context mContext;
    private int layoutResID;
    /**
     * The same list handed to the ArrayAdapter constructor; getView reads rows from it by
     * position.
     */
    private List<MsgListItem> data;

    public MessageListItemAdapter(Context context, int layoutResourceId, List<MsgListItem> objects) {
        super(context, layoutResourceId, objects);
        mContext = context;
        data = objects;
        mInflater = LayoutInflater.from(context);
        layoutResID = layoutResourceId;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        ViewHolder vh;
        if (view == null) {
            // Inflating with a null parent skips attaching to the list; the view is returned and
            // the list adds it itself.
            view = mInflater.inflate(layoutResID, null);
            vh = new ViewHolder();
            vh.titleView = (TextView) view.findViewById(R.id.row_title);
            vh.subTitleView = (TextView) view.findViewById(R.id.row_subtitle);
            vh.bodyView = (TextView) view.findViewById(R.id.row_body);
            vh.msgTimeView = (TextView) view.findViewById(R.id.row_time);
            vh.msgStatus = (ImageView) view.findViewById(R.id.read_status);
            // Storing the holder as the tag lets a recycled view skip the five findViewById
            // lookups next time.
            view.setTag(vh);

        } else {
            vh = (ViewHolder) view.getTag();
        }

        // Guards against a position past the list's end; in that case the view keeps whatever text
        // it had.
        if (index < data.size()) {

            MsgListItem m = data.get(index);

            vh.titleView.setText(m.titleText);
            vh.subTitleView.setText(m.subTitleText);
            vh.bodyView.setText(m.bodyText);
            vh.msgTimeView.setText(m.msgTime);
            // Only the exact string "READED" gets the gray badge, so an empty readStatus (the
            // MsgListItem default) shows the regular badge.
            if(m.readStatus.equals("READED")) {
                vh.msgStatus.setImageResource(R.drawable.badge_gray);
            } else {
                vh.msgStatus.setImageResource(R.drawable.badge);
            }
        }
        return view;
    }

    // ViewHolder class.
    private class ViewHolder {
        public TextView titleView;
        public TextView subTitleView;
        public TextView bodyView;
        public TextView msgTimeView;
        public ImageView msgStatus;
    }
}
