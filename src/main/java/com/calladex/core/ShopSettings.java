/*
 * Holds shop-wide settings as public fields: three social page strings that default to empty, a
 * level-to-grade-name map, three string lists for grade names, amounts and discounts, and two
 * feature flags.
 */
package com.calladex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopSettings {
    public String facebook_page = "";
    public String ig_page = "";
    public String youtube_page = "";

    // grade names <user_level, grade_name>
    public HashMap<String, String> grade_title = new HashMap<String, String>();
    public List<String> grade_names = new ArrayList<String>();
    public List<String> grade_amounts = new ArrayList<String>();
    public List<String> grade_discounts = new ArrayList<String>();

    public boolean bUsingCRM = false;
    public boolean bAgeRangeCalculate = true;
}
