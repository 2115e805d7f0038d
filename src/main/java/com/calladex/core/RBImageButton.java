/*
 * Image button that, when it is wider than it is tall, paints a white pill-shaped background
 * outlined in borderColor before the normal image drawing; square or tall buttons get only the
 * default drawing.
 */
package com.calladex.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class RBImageButton extends androidx.appcompat.widget.AppCompatImageButton {

    private Paint paint = new Paint();

    private int borderColor = Color.WHITE;

    public RBImageButton(Context context) {
        super(context);
    }

    public RBImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RBImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void assignBorderColor(int color) {
        borderColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas ) {
        float density = getResources().getDisplayMetrics().density;
        if (getWidth() > getHeight()) {
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);

            // Two filled circles of radius height/2 form the rounded ends; a 300x100 button gets
            // circles centred at x=50 and x=250.
            canvas.drawCircle(getHeight() / 2, getHeight() / 2, getHeight() / 2, paint);
            canvas.drawCircle(getWidth() - getHeight() / 2, getHeight() / 2, getHeight() / 2 , paint);

            paint.setStrokeWidth(5 * density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);

            // The outline circles are inset by 5dp so that the 5dp stroke stays inside the view's
            // bounds.
            canvas.drawCircle(getHeight() / 2, getHeight() / 2, getHeight() / 2 - 5f * density, paint);
            canvas.drawCircle(getWidth() - getHeight() / 2, getHeight() / 2, getHeight() / 2 - 5f * density, paint);

            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);

            // The white rectangle between the two centres covers the inner halves of the outlined
            // circles, so only their outer arcs remain as the pill's ends.
            canvas.drawRect(getHeight() / 2, 0, getWidth() - getHeight() / 2, getHeight(), paint);

            paint.setStrokeWidth(5 * density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);

            // The top and bottom edges sit at the same 5dp inset as the circles, so they meet the
            // arcs.
            canvas.drawLine(getHeight() / 2, Math.round(5 * density), getWidth() - getHeight() / 2, Math.round(5 * density), paint);
            canvas.drawLine(getHeight() / 2, Math.round(getHeight() - 5 * density), getWidth() - getHeight() / 2, Math.round(getHeight() - 5 * density), paint);

        }

        // Called last so that the image is drawn on top of the pill.
        super.onDraw(canvas);
    }
}
