/*
 * View that draws one filled circle, white unless setColor changes it, with a radius read from XML
 * or set in code; each setter repaints at once.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lantadex.drawing.StyleableAttributes;

public class CircleView extends View
{
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius = 0;

    public CircleView(Context context)
    {
        super(context);
        initAttributes(null);
    }

    public CircleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs)
    {
        // Fill style with anti-aliasing gives a solid disc with smooth edges.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        setBackgroundColor(Color.TRANSPARENT);

        // The first CircleViewStyble attribute gives the radius in pixels, truncated to int, so
        // 12.7 becomes 12; if none is given it stays 0 and the circle does not show.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, StyleableAttributes.CircleViewStyble, 0, 0);
        try
        {
            radius = (int) a.getDimension(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    public void setColor(int color)
    {
        paint.setColor(color);
        invalidate();
    }

    public void setRadius(int radius)
    {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circle sits at the view's centre. In a 100×60 view the centre is (50, 30).
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
    }
}
