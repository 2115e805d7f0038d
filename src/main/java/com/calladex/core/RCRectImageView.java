/*
 * Image view that draws its contents with rounded corners and an optional stroked border. When
 * setClipMethod has been called, or on Lollipop and later, the canvas is clipped to a rounded path
 * and the normal drawing runs inside it. Otherwise a copy of the bitmap is scaled to centre-crop
 * the view, masked to a rounded rectangle by getCroppedBitmap, and drawn directly. The border, if
 * its width is positive, is stroked over either result.
 */
package com.calladex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RCRectImageView extends androidx.appcompat.widget.AppCompatImageView {

    private float myCornerRadius = 0f;
    private int borderColor = 0;
    private float borderWidth = 0f;

    private boolean bUseClip = false;

    public RCRectImageView(Context context) {
        super(context);
    }

    public RCRectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RCRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        myCornerRadius = radius;
    }

    public void setBorder(int color, float width) {
        borderColor = color;
        borderWidth = width;
    }

    public void setClipMethod() {
        bUseClip = true;
    }

    @Override
    protected void onDraw(Canvas canvas ) {
        Drawable drawable = getDrawable();

        // Returning here also skips the border, so a view with no drawable or with zero size
        // paints nothing at all.
        if (drawable == null) return;

        if (getWidth() == 0 || getHeight() == 0) return;

        if (bUseClip || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            Path path = new Path();
            path.addRoundRect(rect, myCornerRadius, myCornerRadius, Path.Direction.CW);

            canvas.clipPath(path);

            super.onDraw(canvas);
        }
        else {
            // A copy is cropped and recycled below, so the drawable keeps its own bitmap for the
            // next draw.
            Bitmap oBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (oBitmap != null)
                oBitmap = oBitmap.copy(oBitmap.getConfig(), false);

            if (oBitmap != null) {
                int w = getWidth();
                int h = getHeight();

                Bitmap croppedBitmap = null;

                if (oBitmap != null) {
                    // This path casts the drawable to BitmapDrawable, so it requires a
                    // bitmap-backed drawable.
                    croppedBitmap = RCRectImageView.getCroppedBitmap(oBitmap, myCornerRadius, w, h);
                    canvas.drawBitmap(croppedBitmap, 0,0, null );
                }

                if (croppedBitmap != null)
                    croppedBitmap.recycle();
            }

            if (oBitmap != null)
                oBitmap.recycle();
        }

        // The stroke is centred on the view's edges, so about half of borderWidth falls outside
        // the bounds.
        if (borderWidth > 0f) {
            Paint paintBorder = new Paint();
            paintBorder.setAntiAlias(true);
            paintBorder.setStyle(Paint.Style.STROKE);
            paintBorder.setStrokeCap(Paint.Cap.ROUND);
            paintBorder.setColor(borderColor);
            paintBorder.setStrokeWidth(borderWidth);

            canvas.drawRoundRect(0, 0, this.getWidth(), this.getHeight(),
                    myCornerRadius, myCornerRadius, paintBorder);
        }

    }

    /**
     * Scales the source to cover the required size while keeping its aspect ratio, centres it, and
     * keeps only the part inside a rounded rectangle. The source bitmap is recycled in every case,
     * so callers must pass a bitmap they no longer need.
     */
    public static Bitmap getCroppedBitmap(Bitmap source, float radius, int requiredWidth, int requiredHeight) {
        Bitmap clippedBitmap;

        int x, y;

        if (source.getWidth() == requiredWidth && source.getHeight() == requiredHeight) {
            clippedBitmap = source;
            x = 0;
            y = 0;
        }
        else {
            int w, h;

            // For a 400x200 source and a 100x100 target, w = 400*100/200 = 200 and h = 100, which
            // already covers the target.
            if (source.getWidth() > source.getHeight()) {
                w = source.getWidth() * requiredHeight / source.getHeight();
                h = requiredHeight;

                // If matching the height leaves the width short, the width is matched instead: a
                // 400x200 source for 300x100 gives w=200, which is too narrow, so h becomes 150
                // and w becomes 300.
                if (w < requiredWidth) {
                    h = source.getHeight() * requiredWidth / source.getWidth();
                    w = requiredWidth;
                }
            }
            else {
                h = source.getHeight() * requiredWidth / source.getWidth();
                w = requiredWidth;

                if (h < requiredHeight) {
                    w = source.getWidth() * requiredHeight / source.getHeight();
                    h = requiredHeight;
                }
            }

            // Negative offsets centre the overflow; the 200x100 case above is drawn at x =
            // (100-200)/2 = -50, which shows its middle.
            x = (w > requiredWidth)?((requiredWidth - w)/2):0;
            y = (h > requiredHeight)?((requiredHeight - h)/2):0;

            clippedBitmap = Bitmap.createScaledBitmap(source, w, h, true);

            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(requiredWidth,
                requiredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#ffBAB399"));

        // Only the alpha of this opaque mask matters, because SRC_IN keeps the bitmap's colour
        // wherever the mask has coverage and leaves the corners transparent.
        canvas.drawRoundRect(0, 0, requiredWidth, requiredHeight, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(clippedBitmap, x, y, paint);
        // When sizes already matched, clippedBitmap is the source itself, so this line is where
        // the source gets recycled.
        clippedBitmap.recycle();

        return output;
    }

}
