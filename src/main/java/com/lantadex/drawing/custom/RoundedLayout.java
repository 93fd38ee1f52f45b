/*
 * Clips the layout and all its children to a rectangle with 4 dp rounded corners, rebuilding the
 * clip path whenever the size changes.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lantadex.drawing.utils.AppUtils;

/**
 * custom RelativeLayout with rounded corners
 */
public class RoundedLayout extends RelativeLayout {

    private Path clipPath = new Path();
    private float cornerRadius = AppUtils.dpToPx(4);

    public RoundedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initLayout();
    }

    public RoundedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout();
    }

    public RoundedLayout(Context context) {
        super(context);
        this.initLayout();
    }

    private void initLayout(){
        // Layouts skip their own draw pass by default; clearing that flag makes sure the
        // overridden draw, and so the clip, runs.
        this.setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF rect = new RectF(0, 0, w, h);
        // The path is reset first so repeated size changes do not stack old rectangles into it.
        clipPath.reset();
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);
        clipPath.close();

        this.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore bracket the clip so it does not affect drawing after this view.
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

}
