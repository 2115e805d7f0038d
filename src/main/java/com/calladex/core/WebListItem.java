/*
 * One list row built from a content block, with its section title and display flags.
 */
package com.calladex.core;

public class WebListItem {
    public boolean bShowHeader = false;
    public String headerTitle = "";
    public String titleText = "";
    public String detailText = "";
    public String subTitleText = "";
    public boolean bHavePrefix = false;
}
