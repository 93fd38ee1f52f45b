/*
 * Circular checkable option button drawn wholly in onDraw: a radial-gradient shadow ring, a
 * background disc that is white when checked and translucent white otherwise, a content glyph
 * chosen by type, and a thin highlight outline on top. Paints, gradients, sizes and the eraser
 * bitmap are prepared once in makeDefaultOptions, and XML attributes can then override the color
 * and the type. setType, setColor, setSize and the Checkable methods only change state and call
 * invalidate, so their effect appears on the next draw.
 */
package com.lantadex.drawingwear.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.utils.Utils;

public class OptionView extends View implements Checkable{

    /**
     * Stored as an ordinal in type, the same integer read from XML, so the declaration order must
     * match the attribute's values.
     */
    public enum OptionViewType {
        Stroke,
        Size,
        Rubber
    }

    /**
     * Shadow gradient stops: half-opaque black out to 85% of the radius, then fading to
     * transparent at the edge.
     */
    int[] colors = new int[]{0x80000000, 0x80000000, 0x00000000};
    float[] positions = new float[]{0f, 0.85f, 1.0f};
    /**
     * Highlight stops: translucent white at the top of the disc, fading to almost transparent
     * black at the bottom.
     */
    int[] colorsHighlight = new int[] {0x66ffffff, 0x0a000000};
    float[] positionsHighlight = new float[]{0f, 1.0f};

    private Paint paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintBottomLevelBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintColor = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path linePath = new Path();

    private Bitmap rubberIcon = null;

    /**
     * The shadow is drawn this far above the view's center and the disc half as far, so the shadow
     * sits offset from the disc by half this amount.
     */
    private float shadowMarginTop = Utils.dpiToPixels(2);
    /**
     * Diameter of the Stroke dot and the stroke width of the Size line; it starts at half the
     * background size.
     */
    private int size = 0;
    private int bgSize = 0;
    private int margin = 0;

    private int type = OptionViewType.Stroke.ordinal();

    private boolean mChecked = false;

    public OptionView(Context context) {
        super(context);
        makeDefaultOptions();
    }

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        makeDefaultOptions();

        if(!isInEditMode())
            loadAttributes(attrs);
    }

    private void makeDefaultOptions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The Size gradient, the disc radius and the default dot size are all derived from bgSize,
        // so it must be read before they are computed.
        bgSize = getContext().getResources().getDimensionPixelSize(R.dimen.option_view_size);
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.option_view_margin);

        size = bgSize / 2;

        rubberIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_eraser);

        float radius = getContext().getResources().getDimension(R.dimen.option_view_shadow_size)*.5f;

        // The gradient is centered at (radius, radius), where radius is half the shadow dimension,
        // the same value onDraw recomputes.
        RadialGradient gradient = new RadialGradient(radius, radius,
                radius, colors, positions, Shader.TileMode.CLAMP);

        paintShadow.setDither(true);                    // set the dither to true
        paintShadow.setShader(gradient);
        paintShadow.setStyle(Paint.Style.STROKE);
        // The shadow ring's stroke is as thick as the option margin.
        paintShadow.setStrokeWidth(margin);

        // Vertical gradient running from the top of the disc (y = 0) to the bottom (y = bgSize).
        LinearGradient gradientHighlight = new LinearGradient(bgSize/2, 0f, bgSize/2, bgSize, colorsHighlight, positionsHighlight, Shader.TileMode.CLAMP);

        paintHighlight.setDither(true);                    // set the dither to true
        paintHighlight.setShader(gradientHighlight);
        paintHighlight.setStyle(Paint.Style.STROKE);
        paintHighlight.setStrokeWidth(Utils.dpiToPixels(1));

        paintColor.setStyle(Paint.Style.FILL);

        paintBg.setColor(Color.WHITE);
        paintBg.setStyle(Paint.Style.FILL);

        paintBottomLevelBg.setStyle(Paint.Style.FILL);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray ta
                = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.OptionViewStyable, 0, 0);

        try {
            // Index 0 is the color string and index 2 the type, which defaults to 0 (Stroke);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            String color = ta.getString(0);
            if (color != null && !color.equals("")) {
                paintColor.setColor(Color.parseColor(color));
            }

            type = ta.getInt(2, 0);

        } finally {
            // Recycled in finally, so the array is returned even when parseColor throws.
            ta.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getContext().getResources().getDimension(R.dimen.option_view_shadow_size)*.5f;
        canvas.drawCircle(getWidth() / 2, getHeight() / 2 - shadowMarginTop, radius, paintShadow);

        // When unchecked, the background is white with alpha 0x64 (100 of 255, about 39% opacity).
        if(mChecked)
            paintBg.setColor(Color.WHITE);
        else
            paintBg.setColor(Color.parseColor("#64FFFFFF"));
        // The disc radius is bgSize/2 minus a quarter of the shadow offset, centered half an
        // offset above the view's center.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2 - shadowMarginTop/2f, bgSize / 2 - shadowMarginTop / 4f, paintBg);

        if(type == OptionViewType.Stroke.ordinal()) {
            paintColor.setStyle(Paint.Style.FILL);
            // Stroke type: a filled dot of radius size/2 previews the chosen color.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2 - shadowMarginTop / 2f, size / 2, paintColor);
        } else if(type == OptionViewType.Size.ordinal()) {
            // Size type: a 16 dp diagonal from lower left to upper right is stroked at width size
            // with round caps, so the line's thickness previews the brush size.
            paintColor.setStyle(Paint.Style.STROKE);
            paintColor.setStrokeCap(Paint.Cap.ROUND);
            paintColor.setStrokeJoin(Paint.Join.ROUND);
            paintColor.setStrokeWidth(size);

            int lineSize = (int)Utils.dpiToPixels(16);
            linePath.reset();
            linePath.moveTo(getWidth() / 2 - lineSize/2, getHeight() / 2 + lineSize / 2 - shadowMarginTop / 2f);
            linePath.lineTo(getWidth() / 2 + lineSize/2, getHeight() / 2 - lineSize / 2 - shadowMarginTop / 2f);
            canvas.drawPath(linePath, paintColor);
        }
        else if(type == OptionViewType.Rubber.ordinal()) {
            paintColor.setStyle(Paint.Style.FILL);
            // Rubber type: the eraser bitmap is centered without the shadow offset and drawn with
            // a null paint, so paintColor's style has no effect on it.
            int left = (getWidth() - rubberIcon.getWidth()) / 2;
            int top = (getHeight() - rubberIcon.getHeight()) / 2;
            canvas.drawBitmap(rubberIcon, left, top, null);
        }

        // Drawn last so the highlight outline lies over whatever glyph the type produced.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2 - shadowMarginTop / 2f, bgSize / 2 - shadowMarginTop / 4f, paintHighlight);
    }

    public void setType(OptionViewType type) {
        this.type = type.ordinal();
        invalidate();
    }

    public void setColor(int color) {
        paintColor.setColor(color);
        invalidate();
    }

    /**
     * Takes a diameter in pixels; the dot uses half of it as its radius and the line uses all of
     * it as its width.
     */
    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        invalidate();
    }
}
