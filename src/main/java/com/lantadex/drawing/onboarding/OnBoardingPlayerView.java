/*
 * Replays a recorded Sketch as a partly drawn picture, with the progress set by the caller rather
 * than by a clock. setMessage places each stroke as a TimedSegment, end to end on one shared
 * timeline. onSizeChanged creates a white bitmap sized to the view. drawProgress erases that
 * bitmap and redraws every stroke that has started by the requested fraction of the timeline,
 * cutting the running stroke short, and onDraw only copies the bitmap to the screen. Both
 * setMessage and a size change have to happen before drawProgress can draw strokes.
 */
package com.lantadex.drawing.onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Sketch;

import java.util.ArrayList;

public class OnBoardingPlayerView extends View {

    private static final String CLASS_NAME = OnBoardingPlayerView.class.getCanonicalName();

    /**
     * The sketch this view is supposed to play
     * */
    private Sketch message = null;

    /**
     * The paint used to draw the strokes
     * */
    private Paint strokePaint = null;

    /**
     * The paint used to draw single-point strokes
     * */
    private Paint fillPaint = null;

    /**
     * The internal bitmap
     * */
    private Bitmap bitmap = null;

    /**
     * The canvas used to draw the strokes on the bitmap
     * */
    private Canvas canvas = null;

    private Path path = new Path();

    /**
     * Holds one segment per stroke at the same index as message.strokes, which drawProgress relies
     * on to pair them.
     */
    private ArrayList<TimedSegment> segments = new ArrayList<>();

    /**
     * Sum of all stroke durations, in the units of the points' time field.
     */
    private long totalDuration = 0;

    public OnBoardingPlayerView(Context context) {
        super(context);
        init();
    }

    public OnBoardingPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OnBoardingPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setMessage(final Sketch message) {
        this.message = message;

        TimedSegment segment;

        // Pre-calculate every parts
        for(int i = 0; i < message.strokes.size(); i++) {
            ArrayList<CPointF> pts = message.strokes.get(i).points;
            if(pts.size() > 1) {
                // The duration runs from the first point to the last, and strokes are placed back
                // to back with no gap. Example: strokes lasting 300 and 200 get start times 0 and
                // 300 and a total of 500.
                long duration = pts.get(pts.size() - 1).time - pts.get(0).time;
                segment = new TimedSegment(this);
                segment.duration = duration;
                segment.startTime = totalDuration;
                segments.add(segment);
                totalDuration += duration;
            }
            else {

                // A single-point stroke takes no time but still gets a segment, so the indices
                // stay aligned.
                segment = new TimedSegment(this);
                segment.duration = 0;
                segment.startTime = totalDuration;
                segments.add(segment);

            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Re-create internal bitmap
        if(bitmap != null)
            bitmap.recycle();
        // drawProgress draws onto this bitmap through canvas, and onDraw shows it.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        canvas = new Canvas(bitmap);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    private void init() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setWillNotDraw(false);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setPathEffect(new CornerPathEffect(50.0f));
        strokePaint.setColor(0xFF000000);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF000000);
    }

    boolean cleared = false;

    public void drawProgress(float p) {

        // At 1 or above, the bitmap is left as last drawn; the activity relies on this to hold a
        // finished player.
        if(p >= 1.0f)
            return;

        path.reset();

        // The cleared flag stops repeated calls at 0 from erasing again; it is reset after each
        // drawing, so the next call starts from a blank bitmap.
        if(bitmap != null && !cleared) {
            bitmap.eraseColor(0xFFFFFFFF);
            cleared = true;
            postInvalidate();
        }

        if(p == 0.0f)
            return;

        // Example: a total of 500 and p 0.5 give time 250, so strokes starting after 250 are not
        // drawn.
        long time = (long) (totalDuration * p);

        for(int i = 0; i < segments.size(); i++) {

            TimedSegment segment = segments.get(i);

            // Start times never decrease with the index, so the first stroke that starts later
            // ends the loop.
            if(segment.startTime > time)
                break;

            path = new Path();

            ArrayList<CPointF> points = message.strokes.get(i).points;

            int p0 = 0;
            int p1 = points.size() - 1;

            // Cuts a running stroke at the point index matching the elapsed share, with at least
            // one line segment. Example: 11 points, halfway through gives index 5.
            if(segment.startTime + segment.duration > time && points.size() > 1) {
                // The division is reached only when the stroke ends after time while starting at
                // or before it, so the duration here is above zero.
                p1 = (int) (((float)(time - segment.startTime) / (float) segment.duration) * (points.size() - 1));
                if(p1 < 1)
                    p1 = 1;
                else if(p1 > points.size() - 1)
                    p1 = points.size() - 1;
            }

            int color = message.strokes.get(i).color;
            // Points and stroke size are stored relative to the view width; y is also scaled by
            // the width, which keeps the drawing's proportions.
            float strokeWidth = 1.0f * getWidth() * message.strokes.get(i).size;

            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(strokeWidth);

            fillPaint.setColor(color);

            if(points.size() == 1) {
                // A lone point becomes a filled dot whose diameter is the stroke width.
                canvas.drawCircle(points.get(0).x * getWidth(), 1.0f * points.get(0).y * getWidth(), strokeWidth / 2.0f, fillPaint);
            }
            else {

                path.moveTo(points.get(p0).x * getWidth(), 1.0f * points.get(p0).y * getWidth());

                // Lines pass through every point from index 1 to p1 - 1 and then to p1; p0 stays
                // 0.
                int j = 1;
                while(j < p1) {
                    path.lineTo(points.get(p0 + j).x * getWidth(), 1.0f * points.get(p0 + j).y * getWidth());
                    j++;
                }

                path.lineTo(points.get(p1).x * getWidth(), 1.0f * points.get(p1).y * getWidth());

                canvas.drawPath(path, strokePaint);
            }
        }

        // Lets the next call erase the bitmap before redrawing.
        cleared = false;
        postInvalidate();
    }
}
