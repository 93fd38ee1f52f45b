/*
 * A checkable round tool button: onDraw draws a ring whose darkness and width follow the checked
 * state, then inside it a filled colour dot, a thick round-capped dash, or a centred eraser
 * bitmap, chosen by comparing type with ToolKind ordinals. setChecked, toggle, setColor and
 * setSize each store the value and call invalidate, so the next onDraw shows it; onMeasure fixes
 * the size so the ring fits.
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
import android.widget.Checkable;

import com.lantadex.drawing.R;
import com.lantadex.drawing.StyleableAttributes;
import com.lantadex.drawing.utils.AppUtils;

/**
 * custom toggle view to change stroke color, size or select the eraser
 */
public class StrokeView  extends View implements Checkable {

    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path sizePath = new Path();
    private Bitmap eraserBitmap = null;

    private int iconSize = 0;
    private int viewSize = 0;
    /**
     * Holds a ToolKind ordinal so the integer read from XML index 2 compares directly; a value
     * matching no case draws only the ring.
     */
    private int type = ToolKind.Stroke.ordinal();

    private boolean checked = false;

    public StrokeView(Context context) {
        super(context);
        initPaints();
    }

    public StrokeView(Context context, AttributeSet attrs) {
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
        // Unlike the dimension-based ring, the dot starts at a fixed 20 dp.
        iconSize = (int)AppUtils.dpToPx(20);
        eraserBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_eraser);

        iconPaint.setStyle(Paint.Style.FILL);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setStyle(Paint.Style.STROKE);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(1));
        borderPaint.setColor(Color.rgb(204, 204, 204));
    }

    private void readAttributes(AttributeSet attrs){
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, StyleableAttributes.StrokeViewStyable, 0, 0);
        try{
            String hexColor = a.getString(0);
            // Null or empty leaves the default colour; a malformed string makes Color.parseColor
            // throw IllegalArgumentException.
            if (hexColor != null && !hexColor.equals("")){
                this.iconPaint.setColor(Color.parseColor(hexColor));
            }

            type = a.getInt(2, 0);

        } finally {
            // recycle runs in finally so the TypedArray is released even if parsing throws.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(checked){
            // Checked draws a black ring at alpha 204 and 2 dp; unchecked uses alpha 51 and 1 dp,
            // so selection reads as darker and thicker.
            strokePaint.setColor(Color.argb(204, 0, 0, 0));
            strokePaint.setStrokeWidth(AppUtils.dpToPx(2));
        }else{
            strokePaint.setColor(Color.argb(51, 0, 0, 0));
            strokePaint.setStrokeWidth(AppUtils.dpToPx(1));
        }
        canvas.drawCircle(getWidth()/2, getHeight()/2, viewSize/2, strokePaint);

        if(type == ToolKind.Stroke.ordinal()){
            iconPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth()/2, getHeight()/2, iconSize/2, iconPaint);
            // White dots get a grey 1 dp outline so they remain visible on white.
            if(iconPaint.getColor() == Color.WHITE)
                canvas.drawCircle(getWidth()/2, getHeight()/2, iconSize/2, borderPaint);
        }else if(type == ToolKind.Size.ordinal()){

            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            iconPaint.setStrokeJoin(Paint.Join.ROUND);
            // Stroke width equal to iconSize turns the short 6 dp path into a pill as thick as the
            // chosen size.
            iconPaint.setStrokeWidth(iconSize);

            int l = (int)AppUtils.dpToPx(6);
            sizePath.reset();
            sizePath.moveTo(getWidth()/2 - l/2, getHeight()/2 + l/2);
            sizePath.lineTo(getWidth()/2 + l/2, getHeight()/2 - l/2);

            canvas.drawPath(sizePath, iconPaint);
        }else if(type == ToolKind.Rubber.ordinal()){
            iconPaint.setStyle(Paint.Style.FILL);
            // Centres the bitmap by halving the spare width and height.
            canvas.drawBitmap(eraserBitmap, (getWidth() - eraserBitmap.getWidth())/2,(getHeight() - eraserBitmap.getHeight())/2, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sides are stroke_view_size plus 2 dp whatever the parent asks: at 2 px per dp and a
        // 40 px size the view is 44 px, the ring radius is 20 px around centre 22, and the 4 px
        // checked stroke reaches exactly the edge.
        setMeasuredDimension(getResources().getDimensionPixelOffset(R.dimen.stroke_view_size) + (int)AppUtils.dpToPx(2),
                getResources().getDimensionPixelOffset(R.dimen.stroke_view_size) + (int)AppUtils.dpToPx(2));
    }

    public void setColor(int color) {
        this.iconPaint.setColor(color);
        this.invalidate();
    }

    public void setSize(int size) {
        this.iconSize = size;
        this.invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        this.invalidate();
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        // Flips the state and redraws; no listener is told.
        this.checked = !this.checked;
        this.invalidate();
    }

}
