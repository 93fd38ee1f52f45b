/*
 * Draws a round tool badge: a translucent white ring of the stroke_view_size diameter, and inside
 * it a filled colour dot, a thick round-capped dash showing stroke size, or a centred eraser
 * bitmap, picked by comparing the type field with ToolMode ordinals. Colour and type come from XML
 * attributes or the setters; each setter except setType calls invalidate.
 */
package com.lantadex.drawing.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.StyleableAttributes;
import com.lantadex.drawing.utils.AppUtils;

/**
 * custom view showing the current stroke color, size or the eraser icon
 */
public class StrokeIconView extends View {

    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path sizePath = new Path();
    private Bitmap eraserBitmap = null;

    private int iconSize = 0;
    private int viewSize = 0;
    /**
     * Holds a ToolMode ordinal, not the enum, so an XML integer can be compared directly; an int
     * matching no case draws only the ring.
     */
    private int type = ToolMode.Stroke.ordinal();

    public StrokeIconView(Context context) {
        super(context);
        initPaints();
    }

    public StrokeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        if(!isInEditMode())
            readAttributes(attrs);
    }

    private void initPaints(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        viewSize = getContext().getResources().getDimensionPixelSize(R.dimen.stroke_view_size);
        // The dot starts at half the view size, so 48 px gives a 24 px dot drawn with radius 12.
        iconSize = viewSize/2;
        // Decoded once here and reused on every draw.
        eraserBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_eraser);

        iconPaint.setStyle(Paint.Style.FILL);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        // Alpha 204 of 255 makes the ring about 80 percent opaque; setTintColor replaces this
        // colour.
        tintPaint.setColor(Color.argb(204, 255, 255, 255));
        tintPaint.setStyle(Paint.Style.STROKE);
        tintPaint.setStrokeWidth(AppUtils.dpToPx(2));

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(1));
        borderPaint.setColor(Color.rgb(204, 204, 204));
    }

    private void readAttributes(AttributeSet attrs){
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, StyleableAttributes.StrokeViewStyable, 0, 0);
        try{
            String hexColor = a.getString(0);
            // A null or empty colour string leaves the default paint colour; a malformed one makes
            // Color.parseColor throw IllegalArgumentException.
            if (hexColor != null && !hexColor.equals("")){
                this.iconPaint.setColor(Color.parseColor(hexColor));
            }

            // Index 2 holds the type and a missing value falls back to 0; recycle in finally frees
            // the TypedArray even when parsing throws.
            type = a.getInt(2, 0);

        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, viewSize / 2, tintPaint);

        if(type == ToolMode.Stroke.ordinal()){
            iconPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth()/2, getHeight()/2, iconSize/2, iconPaint);
            // A white dot gets a grey 1 dp outline so it stays visible against a white background.
            if(iconPaint.getColor() == Color.WHITE)
                canvas.drawCircle(getWidth()/2, getHeight()/2, iconSize/2, borderPaint);
        }else if(type == ToolMode.Size.ordinal()){

            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            iconPaint.setStrokeJoin(Paint.Join.ROUND);
            // The stroke width equals iconSize, so with round caps the 6 dp-per-axis path draws a
            // pill iconSize thick and about 8.5 dp plus iconSize long.
            iconPaint.setStrokeWidth(iconSize);

            int l = (int)AppUtils.dpToPx(6);
            sizePath.reset();
            sizePath.moveTo(getWidth()/2 - l/2, getHeight()/2 + l/2);
            sizePath.lineTo(getWidth()/2 + l/2, getHeight()/2 - l/2);

            canvas.drawPath(sizePath, iconPaint);
        }else if(type == ToolMode.Rubber.ordinal()){
            iconPaint.setStyle(Paint.Style.FILL);
            // The bitmap is centred by halving the leftover width and height; it draws with no
            // paint.
            canvas.drawBitmap(eraserBitmap, (getWidth() - eraserBitmap.getWidth())/2,(getHeight() - eraserBitmap.getHeight())/2, null);
        }
    }

    public void setColor(int color) {
        this.iconPaint.setColor(color);
        this.invalidate();
    }

    public void setSize(int size) {
        // For the Stroke type this is the dot diameter, for Size the stroke width.
        this.iconSize = size;
        this.invalidate();
    }

    public void setTintColor(int color) {
        this.tintPaint.setColor(color);
        this.invalidate();
    }

    public void setType(ToolMode type){
        this.type = type.ordinal();
    }
}
