/*
 * Plain holder of display-ready strings for one order row; every field starts empty instead of
 * null.
 */
package com.calladex.core;

public class OrderListItem {
    String order_no;
    String order_id;
    String order_status;
    String order_date;
    String order_amount;

    public OrderListItem ( )
    {
        order_no = "";
        order_id = "";
        order_status = "";
        order_date = "";
        order_amount = "";
    }
}
