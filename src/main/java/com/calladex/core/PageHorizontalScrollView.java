/*
 * Lays pages side by side in one horizontal LinearLayout inside the scroll view, sizes each page
 * to the view's inner width (width minus left and right padding), and keeps scrolling snapped to
 * whole pages. When a touch ends, the view snaps to the nearest page unless a fling has already
 * picked a target, and a fling picks its page by the sign of its velocity. onScrollChanged tells
 * listeners about a page change whenever the scroll lands exactly on a page boundary, and addPage
 * tells them the count changed. setNoUserAction turns off touch handling, which leaves only
 * scrolls made in code, such as scrollToNextPage.
 */
package com.calladex.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager: pages sit side by side in one row and each is as wide as this view. A swipe
 * snaps to the nearest page, a fling to the next or previous one.
 */
public class PageHorizontalScrollView extends HorizontalScrollView {
    /**
     * Sole child of the scroll view; getPageCount and every page's width are read from and set on
     * this row.
     */
    private LinearLayout pages;
    /**
     * Nothing in this class clears it once setNoUserAction sets it, so touch stays off for the
     * rest of the view's life.
     */
    private boolean noUserAction = false;
    /**
     * Set by fling and cleared at each touch end before super handles it, so afterwards
     * onTouchEvent can tell whether super's fling already started a page scroll.
     */
    private boolean flung = false;
    /**
     * Last page index sent to onPageChange; it starts at 0, so a first landing on page 0 reports
     * nothing.
     */
    private int lastPage = 0;
    /**
     * Kept so that pages added later also get the click listener.
     */
    private View.OnClickListener itemClick = null;
    private List<OnPageChangeListener> pageListeners = new ArrayList<OnPageChangeListener>();

    public PageHorizontalScrollView(Context context) {
        this(context, null);
    }

    public PageHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        addView(pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addPage(View page) {
        // Before the first layout getWidth() is 0, so pageWidth() can be negative with padding;
        // the clamp to 0 keeps the width valid until onMeasure sets the real one.
        pages.addView(page, new LinearLayout.LayoutParams(Math.max(pageWidth(), 0), ViewGroup.LayoutParams.MATCH_PARENT));
        if (itemClick != null) page.setOnClickListener(itemClick);
        for (OnPageChangeListener l : pageListeners) {
            l.onPageCountChange(this);
        }
    }

    public int getPageCount() {
        return pages.getChildCount();
    }

    public int getCurrentPage() {
        int w = pageWidth();
        if (w <= 0) return 0;
        // Rounds to the nearest page: with w=300 and scrollX=160, 160/300≈0.53 rounds to page 1.
        return Math.round((float) getScrollX() / w);
    }

    public void scrollToNextPage() {
        int count = getPageCount();
        if (count == 0 || pageWidth() <= 0) return;
        // Wraps from the last page back to the first: with 3 pages while on page 2, (2+1)%3 = 0.
        smoothScrollTo(((getCurrentPage() + 1) % count) * pageWidth(), 0);
    }

    public void setNoUserAction() {
        noUserAction = true;
    }

    /**
     * The listener gets the tapped page view; it also applies to pages added earlier.
     */
    public void addOnItemClickListener(View.OnClickListener l) {
        itemClick = l;
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).setOnClickListener(l);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener l) {
        pageListeners.add(l);
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pages are resized before super measures, so each one takes the width this view is about
        // to get rather than its previous width.
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (w > 0) {
            for (int i = 0; i < pages.getChildCount(); i++) {
                pages.getChildAt(i).getLayoutParams().width = w;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !noUserAction && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super means the gesture is neither scrolled nor consumed
        // here.
        if (noUserAction) return false;
        int action = ev.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (end) flung = false;
        boolean handled = super.onTouchEvent(ev);
        // A release without a fling snaps to the rounded nearest page; after a fling, the scroll
        // that fling started is left to run.
        if (end && !flung && pageWidth() > 0) smoothScrollTo(getCurrentPage() * pageWidth(), 0);
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        int w = pageWidth();
        if (w <= 0) {
            super.fling(velocityX);
            return;
        }
        // Integer division floors to the page whose left edge is at or before scrollX, and a
        // positive velocity adds one; with w=300 and scrollX=450 that is page 2 for velocity>0,
        // otherwise page 1.
        int page = getScrollX() / w + (velocityX > 0 ? 1 : 0);
        // Clamps the result to a real page; with no pages, min gives -1 and max turns it into 0.
        page = Math.max(0, Math.min(page, getPageCount() - 1));
        flung = true;
        smoothScrollTo(page * w, 0);
    }

    /**
     * onPageChange fires when the scroll comes to the boundary of another page, never while the
     * width is 0.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int w = pageWidth();
        // Only exact multiples of w count, so the in-between positions of a smooth scroll fire
        // nothing; with w=300, l=600 reports page 2 unless lastPage is already 2.
        if (w > 0 && l % w == 0 && l / w != lastPage) {
            lastPage = l / w;
            for (OnPageChangeListener pl : pageListeners) {
                pl.onPageChange(this);
            }
        }
    }
}
