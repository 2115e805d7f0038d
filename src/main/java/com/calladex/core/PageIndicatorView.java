/*
 * Draws a horizontal row of filled dots, one per page, centred in the view. The dot whose index
 * equals the current page uses the highlight colour and the rest use the normal colour. Each
 * setter stores its value and calls invalidate, so onDraw repaints from these fields and the
 * view's current size.
 */
package com.calladex.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class PageIndicatorView extends View {
    /**
     * Nothing is drawn while maxPage is zero or negative. A currPage outside 0..maxPage-1 leaves
     * every dot in the normal colour.
     */
    private int maxPage = 0, currPage = 0;
    private int pageIndColor = Color.LTGRAY;
    private int currPageIndColor = Color.WHITE;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageIndicatorColor(int iColor, int currPageIndColor) {
        this.pageIndColor = iColor;
        this.currPageIndColor = currPageIndColor;
        invalidate();
    }

    public void setMax(int max) {
        maxPage = max;
        invalidate();
    }

    public void setCurrent(int current) {
        currPage = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (maxPage > 0) {
            int iWidth, iHeight;
            iWidth = this.getWidth();
            iHeight = this.getHeight();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float fScale = metrics.density;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // Dots fill the height minus 4dp and sit 6dp apart. For example, height 20px at
            // density 2 gives radius 6, and three dots span 3*12+2*12=60px, so in a 100px-wide
            // view the centres fall at 20+6=26, then 50 and 74.
            float fRadius = (iHeight - (4 * fScale)) / 2.0f;
            float fTotalWidth = (fRadius * 2) * maxPage + (6 * fScale) * (maxPage - 1);
            float currX = (iWidth - fTotalWidth) / 2.0f + fRadius;
            float currY = iHeight / 2.0f;

            for (int iLoop = 0; iLoop < maxPage; iLoop++) {
                if (currPage == iLoop) {
                    paint.setColor(currPageIndColor);
                } else {
                    paint.setColor(pageIndColor);
                }
                canvas.drawCircle(currX, currY, fRadius, paint);
                currX += (fRadius * 2) + (6 * fScale);
            }
        }
    }
}
