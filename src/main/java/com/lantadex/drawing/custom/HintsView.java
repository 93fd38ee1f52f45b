/*
 * Full-screen overlay that shades the display in tintColor except for a transparent hole over a
 * given view, and shows the hint text in white at 40 sp. The mask is drawn once into a bitmap in
 * the constructor and onDraw only copies it. Because the overlay is clickable, it takes taps so
 * they do not reach the views beneath.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;

public class HintsView extends RelativeLayout
{
    private Bitmap bitmap;
    private Paint paint;

    public HintsView(Context context, View view, int x, int y, int margin, boolean circular, int stringResId, int gravity, RelativeLayout.LayoutParams params, int tintColor)
    {
        super(context);
        final float scale = getResources().getDisplayMetrics().density;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        bitmap = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(tintColor);

        // Punch a transparent hole around the highlighted view
        Canvas canvas = new Canvas(bitmap);
        // The view's parent-relative bounds are shifted by x and y and grown by margin on every
        // side: left 100, top 200, size 50 × 40, margin 10 and no shift give (90, 190)–(160, 250).
        RectF rect = new RectF(
                view.getLeft() - margin + x,
                view.getTop() - margin + y,
                view.getLeft() - margin + x + view.getWidth() + margin * 2,
                view.getTop() - margin + y + view.getHeight() + margin * 2);

        // CLEAR makes the covered pixels fully transparent, and the mode is reset afterwards so
        // onDraw copies the bitmap normally. A circular hole uses half the rect's width as its
        // radius, 35 in the example.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (!circular)
            canvas.drawRoundRect(rect, 8 * scale, 8 * scale, paint);
        else
            canvas.drawCircle(rect.left + rect.width() / 2, rect.top + rect.height() / 2, (int) rect.width() / 2, paint);

        paint.setXfermode(null);

        TextView tutorial = new TextView(getContext());
        tutorial.setLayoutParams(params);
        tutorial.setText(stringResId);
        tutorial.setGravity(gravity);
        tutorial.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        tutorial.setTextColor(Color.WHITE);
        tutorial.setPadding(0, 0, 0, 0);
        tutorial.setLineSpacing(0, 0.8f);
        addView(tutorial);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setId(R.id.hintsLayout);
        setWillNotDraw(false);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
}
