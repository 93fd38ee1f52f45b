/*
 * Draws a short diagonal line, 10 dp across each axis and centred, with round caps in the colour
 * and thickness set through setColor and setSize.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.utils.AppUtils;

/**
 * custom view drawing a short round-capped diagonal line with the selected color and size
 */
public class OptionView extends View {
    private static final String TAG = OptionView.class.getCanonicalName();

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int strokeWidth = 0;

    private int baseSize = 0;

    public OptionView(Context context) {
        super(context);
        initPaint();
    }

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint(){
        baseSize = getContext().getResources().getDimensionPixelSize(R.dimen.custom_fab_small_dim);
        // The starting thickness is half the custom_fab_small_dim dimension, so 40 px gives 20 px.
        strokeWidth = baseSize / 2;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        AppUtils.debugLog(TAG, canvas.isHardwareAccelerated() + "");

        int s = (int)AppUtils.dpToPx(10);
        // With a 100 x 60 view and s = 30 the line runs from (35, 45) up to (65, 15); integer
        // division drops odd halves.
        canvas.drawLine(getWidth()/2 - s/2, getHeight()/2 + s/2, getWidth()/2 + s/2, getHeight()/2 - s/2, strokePaint);
    }

    public void setColor(int color) {
        this.strokePaint.setColor(color);
        this.invalidate();
    }

    public void setSize(int size) {
        // The new size replaces the stroke width outright; baseSize is not consulted again.
        strokeWidth = size;
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.invalidate();
    }
}
