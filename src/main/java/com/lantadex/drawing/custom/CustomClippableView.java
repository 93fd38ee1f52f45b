/*
 * The clip circle is held in a Path that is rebuilt on each measure pass and whenever
 * setClipRadius changes the radius, and onDraw clips to it before painting the whole canvas in one
 * colour.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.utils.AppUtils;

/**
 * Fills a circle of radius clipRadius at the view centre with color. Outside the circle nothing is
 * drawn.
 */
public class CustomClippableView extends RelativeLayout
{
    private Path clipPath = new Path();
    private int clipRadius;
    private int color;

    /**
     * 20 dp converted to pixels and truncated to int, shared by all instances.
     */
    public static final int defaultClipRadius = (int)(AppUtils.dpToPx(20f));

    public CustomClippableView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        clipRadius = defaultClipRadius;
        color = getResources().getColor(R.color.color_white);
        // Below API 18, clipPath is not supported on a hardware-accelerated canvas, so this view
        // draws in software there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        // A RelativeLayout skips onDraw unless this is cleared.
        setWillNotDraw(false);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        clipPath.reset();
        clipPath.addCircle(getMeasuredWidth()/2, getMeasuredHeight()/2, clipRadius, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If clipping throws UnsupportedOperationException, the colour fills the whole view
        // instead of only the circle.
        try {
            canvas.clipPath(clipPath);
        } catch(UnsupportedOperationException e) {}
        canvas.drawColor(color);
    }

    public void setClipRadius(int radius) {
        clipPath.reset();
        clipRadius = radius;
        // Uses the laid-out size; before the first layout that is 0 × 0, so the circle centres at
        // (0, 0) until onMeasure rebuilds it.
        clipPath.addCircle(getWidth()/2, getHeight()/2, radius, Path.Direction.CCW);
        invalidate();
    }
}
