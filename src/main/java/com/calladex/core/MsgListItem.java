/*
 * One message row: the text fields MessageListItemAdapter binds, plus its id and click link.
 */
package com.calladex.core;

public class MsgListItem {
    public String msgID = "";
    public String titleText = "";
    public String detailText = "";
    public String subTitleText = "";
    public String bodyText = "";
    public String msgTime = "";
    public String readStatus = "";
    public String click_title = "";
    public String click_link = "";
}
