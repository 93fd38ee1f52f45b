/*
 * Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (not served by any registry): a small
 * drawable that draws a three-line "burger" or a back arrow and switches between them, with only
 * the members this project calls.
 */
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    public enum Stroke {
        REGULAR(3), THIN(2), EXTRA_THIN(1);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    public enum IconState {
        BURGER, ARROW
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private IconState iconState = IconState.BURGER;
    private boolean neverDrawTouch = true;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.dp * density);
    }

    public void animateIconState(IconState state, boolean drawTouch) {
        // The stub switches at once, without animation, and ignores drawTouch and neverDrawTouch.
        // The library animates between the two states and can draw a touch circle.
        iconState = state;
        invalidateSelf();
    }

    public IconState getIconState() {
        return iconState;
    }

    public void setNeverDrawTouch(boolean neverDrawTouch) {
        this.neverDrawTouch = neverDrawTouch;
    }

    @Override
    public void draw(Canvas canvas) {
        float w = getBounds().width();
        float h = getBounds().height();
        float left = getBounds().left + w * 0.25f;
        float right = getBounds().left + w * 0.75f;
        float top = getBounds().top + h * 0.3f;
        float mid = getBounds().top + h * 0.5f;
        float bottom = getBounds().top + h * 0.7f;

        if (iconState == IconState.BURGER) {
            canvas.drawLine(left, top, right, top, paint);
            canvas.drawLine(left, mid, right, mid, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        } else {
            canvas.drawLine(left, mid, right, mid, paint);
            canvas.drawLine(left, mid, left + w * 0.2f, top, paint);
            canvas.drawLine(left, mid, left + w * 0.2f, bottom, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (24 * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (24 * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
