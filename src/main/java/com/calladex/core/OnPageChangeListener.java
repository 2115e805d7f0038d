package com.calladex.core;

/**
 * Callbacks for page and page-count changes of a PageHorizontalScrollView.
 */
public interface OnPageChangeListener {
    void onPageChange(PageHorizontalScrollView pageHorizontalScrollView);

    void onPageCountChange(PageHorizontalScrollView pageHorizontalScrollView);
}
