/*
 * Draws the image view's picture cropped to a circle, with a thin light-gray ring around it.
 * onDraw skips the normal image drawing and uses getCroppedBitmap to scale the drawable's bitmap
 * into a square as wide as the view. It then paints the ring on top, and draws nothing if there is
 * no drawable or the view has no size yet.
 */
package com.calladex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The drawable must be a BitmapDrawable; any other kind makes this cast throw.
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        int w = getWidth(), h = getHeight();

        if (b != null) {
            // Only the width sets the crop size, so a 200×150 view gets a 200×200 circle drawn
            // from its top-left corner.
            Bitmap roundBitmap = getCroppedBitmap(b, w);
            canvas.drawBitmap(roundBitmap, 0, 0, null);
        }

        Paint p = new Paint();
        p.setStrokeWidth(2);
        p.setColor(Color.LTGRAY);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);

        // The ring is centred on the view, and its radius is half the larger side: 100 for a
        // 200×150 view.
        canvas.drawCircle(w / 2, h / 2, h > w ? h / 2 : w / 2, p);
    }

    /**
     * Convert Bitmap to round (crop)
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
        Bitmap sbmp;

        // A source that isn't already size×size is stretched to that square, so a non-square
        // picture is distorted rather than cropped.
        if (bitmap.getWidth() != size || bitmap.getHeight() != size) {
            sbmp = Bitmap.createScaledBitmap(bitmap, size, size, true);
        } else {
            sbmp = bitmap;
        }
        // size is the side length, e.g. 100 gives a 100×100 output with a circle centred near 50.7
        // and radius 50.1.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the circle's alpha matters. SRC_IN then keeps the bitmap's pixels where the circle
        // is opaque and leaves the rest transparent, so this colour never shows.
        paint.setColor(Color.parseColor("#ffBAB399"));
        canvas.drawCircle(size / 2 + 0.7f, size / 2 + 0.7f,
                size / 2 + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, 0, 0, paint);
        return output;
    }
}
