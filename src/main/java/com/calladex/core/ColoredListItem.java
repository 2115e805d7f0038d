package com.calladex.core;

import android.graphics.Color;

public class ColoredListItem {
    int backgroundColor = Color.WHITE;
    String Title = "";
    /**
     * Any other value leaves the row's previous gravity unchanged.
     */
    int titleAlign = 0; // 0: Left Center, 1: Left Middle, 2: Right Center
}
