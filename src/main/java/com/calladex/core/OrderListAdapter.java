/*
 * Binds OrderListItem entries to inflated rows that show order number, date, amount and status.
 * Each row's four TextViews are looked up once and kept in a ViewHolder set as the row's tag, so
 * recycled rows skip the lookups.
 */
package com.calladex.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class OrderListAdapter extends ArrayAdapter<OrderListItem>
{
    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * The same list handed to the superclass, so it reflects items added or cleared through the
     * adapter.
     */
    private List<OrderListItem> data;

    private int layoutResID;

    public OrderListAdapter( Context context, int layoutResourceId, List<OrderListItem> aData)
    {
        super(context, layoutResourceId, aData);
        mContext = context;
        data = aData;
        mInflater = LayoutInflater.from ( context );
        layoutResID = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = null;

        ViewHolder holder = null;

        if (convertView == null)
        {
            // Inflated without a parent; each new row gets a holder stored as its tag, which the
            // recycling branch reads back.
            row = mInflater.inflate(layoutResID, null);
            holder = new ViewHolder();
            holder.order_amount = (TextView)row.findViewById(R.id.order_amount);
            holder.order_date  = (TextView)row.findViewById(R.id.order_date);
            holder.order_no  = (TextView)row.findViewById(R.id.order_no);
            holder.order_status = (TextView)row.findViewById(R.id.order_status);

            row.setTag(holder);
        }
        else
        {
            row = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the end of data leaves a recycled row showing its previous text.
        if ( position < data.size () )
        {
            OrderListItem gridItem = data.get(position);

            holder.order_no.setText(gridItem.order_no);
            holder.order_date.setText(gridItem.order_date);
            holder.order_amount.setText( gridItem.order_amount );
            holder.order_status.setText( gridItem.order_status );
        }
        return row;
    }

    private class ViewHolder
    {
        public TextView order_no;
        public TextView order_date;
        public TextView order_amount;
        public TextView order_status;
    }
}
