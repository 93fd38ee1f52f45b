package com.lantadex.drawing.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.StrokeSoundPlayer;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Sketch;
import com.lantadex.shared.common.Stroke2;

import java.util.ArrayList;

/**
 * View that records strokes drawn by touch and paints them onto a bitmap.
 */
public class PaintView extends View {
    // My class name for logging
    private static final String TAG = PaintView.class.getCanonicalName();

    // integer form of transparent white color
    private final int whiteColor = 0x00FFFFFF;

    // stroke width
    float strokeWidth = 18.0f;
    // points of the line being drawn
    private ArrayList<CPointF> currentPoints = null;

    // all strokes drawn in this view
    private ArrayList<Stroke2> strokes = new ArrayList<>();

    // all paths currently drawn in this view
    private ArrayList<Path> paths = new ArrayList<>();

    // last point being received
    private PointF lastPoint = null;

    // paint for drawing strokes
    Paint strokePaint = null;

    // paint for filling circles
    private Paint fillPaint = null;

    // bitmap where we draw
    Bitmap paintBitmap = null;

    // and its canvas
    Canvas bitmapCanvas = null;

    // rectangle where we last drew, used to invalidate only the changed region
    private RectF dirtyRect = new RectF();

    // number of strokes loaded from a sketch (not drawn by the user)
    private int loadedCount = 0;

    // stroke scale in fraction of the width
    float strokeScale = 0;

    // current paint color
    private int paintColor = Color.BLACK;

    // when true, touch input and undo are ignored
    private boolean locked = false;

    // when true, touch input is ignored
    private boolean readOnly = false;

    // true while a stroke is being drawn
    private boolean drawing = false;

    // eraser mode: true when drawing with the eraser
    private boolean eraserMode = false;

    // counters and and clock for frame rate debugging
    private int frameCount = 0;
    private long lastDrawTime = 0;
    /**
     * Time origin for point timestamps: every point stores the milliseconds elapsed since this
     * value.
     */
    private long strokeStartTime = 0;
    private long totalFrameTime = System.currentTimeMillis();

    @Override
    protected void onDraw(Canvas canvas) {
        // FPS counter and debugger
        if (!AppUtils.DEBUG) {
            logFrameRate();
        }

        // draw our bitmap only
        if (paintBitmap != null) {
            // Stamped at each draw. logFrameRate, called just before, adds the gap since the
            // previous stamp.
            lastDrawTime = System.currentTimeMillis();
            canvas.drawBitmap(paintBitmap, 0, 0, null);
        }
    }

    public PaintView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Without this a View skips onDraw, and the bitmap would never be shown.
        setWillNotDraw(false);
        // Center in parent
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);

        // stroke paint
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(paintColor);
        strokePaint.setStrokeWidth(strokeWidth);

        // Must follow the strokePaint setup it writes to, and precede fillPaint so the fill starts
        // with the loaded color. In the constructor getWidth() is still 0, so the stroke width
        // stays 0 until the posted runnable rescales it.
        loadUserOptions();

        // fill paint
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(paintColor);

        // Start loading sounds for stroke sound
        StrokeSoundPlayer.getInstance().loadSounds(new int[]{
                R.raw.lse_ut_gomma_a,
                R.raw.lse_ut_matita,
                R.raw.lse_ut_penna_v2,
                R.raw.lse_ut_pennarello_v2_a});

        // setup bitmap canvas and paint
        post(new Runnable() {
            @Override
            public void run() {
                // Don't initialize yet if we're not laid out
                if (getWidth() == 0 || getHeight() == 0) {
                    // Posted so it runs after layout. With no size yet it returns and nothing is
                    // allocated.
                    return;
                }

                // The canvas reference is dropped before its bitmap is recycled. The new bitmap is
                // width by width, because every coordinate is normalized to the width.
                if (paintBitmap != null) {
                    bitmapCanvas = null;
                    paintBitmap.recycle();
                }

                // Set the size in pixels for strokes and such
                initBitmap(getWidth(), getWidth());

                strokeScale = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId()).getUser_Options().getPaintStrokeScale();

                // Scale the default stroke width
                strokeWidth = getWidth() * strokeScale;
                // Example: width 1080 and scale 0.02 give a 21.6 px stroke.
                strokePaint.setStrokeWidth(strokeWidth);
            }
        });
    }

    /**
     * Undo a painting action. Does nothing if we're locked or if no strokes have been painted.
     * @return the number of strokes painted by the user left (0 if none, or if locked)
     */
    public int undo() {
        // Only strokes at index loadedCount or later can be undone. strokes and paths are parallel
        // lists and lose their last entries together, which keeps replayStrokes aligned. Example:
        // 3 loaded and 5 total leave 4, so 1 is returned.
        int strokesPainted = 0;
        if (!locked && strokes.size() > loadedCount) {
            strokes.remove(strokes.size() - 1);
            paths.remove(paths.size() - 1);
            replayStrokes();
            strokesPainted = strokes.size() - loadedCount;
        }

        return strokesPainted;
    }

    /**
     * Set the current color, stroke scale and eraser mode
     */
    public void setLiveTools(int color, float newStrokeScale, boolean eraser) {
        eraserMode = eraser;

        // The eraser draws with CLEAR, turning pixels transparent, and its recorded color is the
        // transparent white. fillPaint takes paintColor only when the next stroke starts.
        if (eraserMode) {
            paintColor = whiteColor;
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paintColor = color;
            strokePaint.setXfermode(null);
            fillPaint.setXfermode(null);
        }

        strokeScale = newStrokeScale;
        strokeWidth = getWidth() * strokeScale;
        strokePaint.setColor(paintColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }


    public void initBitmap(int width, int height) {
        paintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Starts fully transparent rather than opaque white.
        paintBitmap.eraseColor(whiteColor);
        bitmapCanvas = new Canvas(paintBitmap);
    }

    public Bitmap getPaintedBitmap() {
        return paintBitmap;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void loadStrokes(Sketch sketch) {
        loadStrokesWithBackground(sketch, null, null);
    }

    /**
     * Load strokes from the given sketch and draw them.
     * Loaded strokes cannot be undone.
     * @param receivedSketch the sketch to load
     * @param backgroundColor the color to clear the bitmap with, or null for transparent white
     * @param overrideColor the color to draw all strokes with, or null for their own colors
     */
    public void loadStrokesWithBackground(Sketch receivedSketch, Integer backgroundColor, Integer overrideColor) {
        // put strokes in memory
        strokes = receivedSketch.strokes;
        // The sketch's own list is kept, so later user strokes are appended to it, and every
        // loaded stroke counts as not undoable. The bitmap must already exist, since redrawStrokes
        // draws into it.
        loadedCount = strokes.size();
        strokeStartTime = System.currentTimeMillis();

        //drawing does strokes
        redrawStrokes(backgroundColor, overrideColor);
    }

    public Sketch exportStrokes(boolean includeLoadedStrokes) {
        int myLoadedCount;
        if(includeLoadedStrokes)
            myLoadedCount = 0;
        else
            myLoadedCount = loadedCount;
        // The same stroke list goes out either way. Only the count passed to Sketch differs.
        return new Sketch(-1,0,myLoadedCount,strokes,null,null);
    }

    public void stopBrushSound() {
        StrokeSoundPlayer.getInstance().release();
    }

    /**
     * Get the number of points in the strokes painted by the user
     * @return the number of points (0 if no strokes were painted)
     */
    public int getNumberOfPoints() {
        int n = 0;

        // Starts at loadedCount so the points of loaded strokes are not counted.
        for (int i = loadedCount; i < strokes.size(); i++) {
            n += strokes.get(i).points.size();
        }

        return n;
    }

    /**
     * Load the user painting options.
     */
    private void loadUserOptions() {
        //get personal paint option
        paintColor = UserManager.getInstance().
                getUserById(UserManager.getInstance().getUserId()).
                getUser_Options().
                getPaintColor();
        strokeScale = UserManager.getInstance().
                getUserById(UserManager.getInstance().getUserId()).
                getUser_Options().
                getPaintStrokeScale();
        strokeWidth = getWidth() * strokeScale;
        strokePaint.setColor(paintColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }


    /**
     * Rebuild the paths of the strokes in memory and draw them onto the bitmap,
     * optionally with a background color and a color overriding the strokes' own.
     */
    private void redrawStrokes(Integer backgroundColor, Integer overrideColor) {

        if (backgroundColor != null) {
            paintBitmap.eraseColor(backgroundColor);
        } else {
            paintBitmap.eraseColor(whiteColor);
        }

        // Paths are rebuilt in stroke order, so paths.get(i) belongs to strokes.get(i).
        // replayStrokes relies on this.
        paths.clear();
        for (int i = 0; i < strokes.size(); i++) {

            Path vectorStroke = new Path();

            // Stroke size is a fraction of the width. For example, 0.02 on a 1000 px bitmap gives
            // 20 px.
            float localLineWidth = strokes.get(i).size * paintBitmap.getWidth();

            strokePaint.setStrokeWidth(localLineWidth);

            if (overrideColor != null) {
                // The Integer is unboxed here, so color values are compared. Overriding with the
                // transparent white erases instead of painting.
                if (overrideColor == whiteColor) {
                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    strokePaint.setXfermode(null);
                    fillPaint.setXfermode(null);
                }
                strokePaint.setColor(overrideColor);
                fillPaint.setColor(overrideColor);
            } else {
                if (strokes.get(i).eraser) {
                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    strokePaint.setXfermode(null);
                    fillPaint.setXfermode(null);
                }
                strokePaint.setColor(strokes.get(i).color);
                fillPaint.setColor(strokes.get(i).color);
            }

            ArrayList<CPointF> stroke = strokes.get(i).points;
            // quadBezierCurve.
            PointF b = stroke.get(0);
            PointF c;
            PointF a;
            // A single point is a tap and becomes a filled circle of half the stroke width.
            if (stroke.size() == 1) {
                // User tapped the view, draw a circle!
                vectorStroke.addCircle(b.x * paintBitmap.getWidth(), b.y * paintBitmap.getWidth(), localLineWidth / 2, Path.Direction.CCW);
                bitmapCanvas.drawPath(vectorStroke, fillPaint);
            } else {
                // Each segment runs from the midpoint before a point to the midpoint after it,
                // with the point itself as the control, so joins stay smooth. On the first pass b
                // and c are both the first point. Y is scaled by the width because it was
                // normalized by the width.
                for (int j = 1; j < stroke.size(); j++) {
                    c = stroke.get(j - 1);
                    a = stroke.get(j);
                    PointF temp1 = new PointF((b.x + c.x) / 2, (b.y + c.y) / 2);
                    PointF temp2 = new PointF((a.x + c.x) / 2, (a.y + c.y) / 2);
                    b = c;
                    vectorStroke.moveTo(temp1.x * paintBitmap.getWidth(), temp1.y * paintBitmap.getWidth());
                    vectorStroke.quadTo(c.x * paintBitmap.getWidth(), c.y * paintBitmap.getWidth(), temp2.x * paintBitmap.getWidth(), temp2.y * paintBitmap.getWidth());
                }
                bitmapCanvas.drawPath(vectorStroke, strokePaint);
            }
            paths.add(vectorStroke);

        }



        invalidate();

        // The loop overwrote the paint per stroke, so the live eraser mode, color and width are
        // restored here.
        strokePaint.setPathEffect(null);

        // reset stroke paint color
        if (eraserMode) {
            paintColor = whiteColor;
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            strokePaint.setXfermode(null);
            fillPaint.setXfermode(null);
        }

        strokePaint.setColor(paintColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Redraw all stored paths onto the bitmap
     */
    private void replayStrokes() {
        // Clear the bitmap
        paintBitmap.eraseColor(whiteColor);

        // Reuses the stored paths instead of rebuilding them, so it needs exactly one path per
        // stroke, in the same order.
        for (int i = 0; i < strokes.size(); i++) {
            if (strokes.get(i).points.size() == 1) {
                // User tapped the view, deal with it as a circle
                fillPaint.setStrokeWidth(strokes.get(i).size * paintBitmap.getWidth());

                if (strokes.get(i).eraser) {
                    fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    fillPaint.setXfermode(null);
                }

                fillPaint.setColor(strokes.get(i).color);
                bitmapCanvas.drawPath(paths.get(i), fillPaint);
            } else {
                strokePaint.setStrokeWidth(strokes.get(i).size * paintBitmap.getWidth());

                if (strokes.get(i).eraser) {
                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    strokePaint.setXfermode(null);
                }

                strokePaint.setColor(strokes.get(i).color);
                bitmapCanvas.drawPath(paths.get(i), strokePaint);
            }
        }

        invalidate();

        // Reset current iteration stroke paint color
        if (eraserMode) {
            paintColor = whiteColor;
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            strokePaint.setXfermode(null);
            fillPaint.setXfermode(null);
        }
        strokePaint.setColor(paintColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Log the frame rate.
     */
    private void logFrameRate() {
        // Averages seven frame gaps. For example, 112 ms in total gives 112 / 7 = 16 with long
        // division, so 62.5 fps is logged.
        if (++frameCount < 8) {
            totalFrameTime += System.currentTimeMillis() - lastDrawTime;
        } else {
            AppUtils.debugLog(TAG, "Fps: " + 1000f / (totalFrameTime / 7));
            frameCount = 0;
            totalFrameTime = 0;
        }
    }

    /**
     * Ask the paint view to handle a touch event given in coordinates outside of its own.
     * The event is offset into our bounds; a stroke is only started if the event lies within them.
     * @param event the touch event to pass
     * @return true if the event was handled
     */
    public boolean handleOffsetTouch(MotionEvent event) {
        boolean handled = false;

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        if (locked || readOnly) {
            return handled;
        }

        RectF bounds = new RectF();
        bounds.left = getLeft();
        // The view's bounds in the caller's coordinates. The view is taken as vertically centered
        // on the screen, shifted by the card elevation and padding.
        bounds.top = (AppUtils.getScreenHeight() - getHeight()) / 2.0f - getResources().getDimension(R.dimen.card_max_elevation) + getResources().getDimension(R.dimen.card_padding);
        bounds.right = bounds.left + getWidth();
        bounds.bottom = bounds.top + getHeight();

        // A stroke can only begin inside the bounds. Once drawing, events are forwarded wherever
        // they fall, so the stroke can leave the view. Any action starts a stroke, so a finger
        // sliding in begins one too. The event is shifted in place, so the caller sees the offset
        // coordinates afterwards.
        if (!drawing) {
            // Not drawing yet, start only if the event is within our bounds
            if (bounds.contains(event.getX(0), event.getY(0))) {
                event.offsetLocation(-bounds.left, -bounds.top);
                startStroke(event);
            }
        } else {
            event.offsetLocation(-bounds.left, -bounds.top);
            handleTouch(event);
        }

        // Reported as handled whenever input is not locked or read-only, even if the event lay
        // outside the bounds.
        handled = true;
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays false when locked or read-only, so the event is left for other handlers.
        boolean handled = false;

        // The gesture detector sees every event, even while input is locked.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        if (locked || readOnly) {
            // Strokes are protected we cannot add strokes in this mode
            return handled;
        }

        handleTouch(event);
        handled = true;

        return handled;
    }

    /**
     * Handle a touch event
     *
     * @param event the MotionEvent
     */
    private void handleTouch(MotionEvent event) {
        // checks for the event type
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getAction() carries the pointer index, so ACTION_POINTER_UP matches only for pointer
            // 0. Other pointers' events fall through unhandled.
            startStroke(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            continueStroke(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || (event.getAction() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0)) {
            // Last finger lifted, the gesture taken by a parent, or the first pointer lifted
            endStroke();
        }
    }

    /**
     * Start a stroke
     */
    private void startStroke(MotionEvent event) {
        long eventTime = System.currentTimeMillis();
        drawing = true;

        // Initialize our new points array with the starting point
        if (strokes.size() == 0) {
            // The time origin is reset only when there are no strokes at all. Otherwise timestamps
            // continue from the first stroke or from the load.
            strokeStartTime = eventTime;
        }

        // Normalized like every point. For example, a touch at (250, 400) on a 1000 px wide view
        // becomes (0.25, 0.4).
        currentPoints = new ArrayList<>();
        currentPoints.add(new CPointF(event.getX() / getWidth(), event.getY() / getWidth(), eventTime - strokeStartTime));
        lastPoint = currentPoints.get(0);
        // fillPaint takes the live color here for a tap circle. The empty path added next keeps
        // paths one entry ahead of strokes until endStroke adds the matching Stroke2.
        fillPaint.setColor(paintColor);

        // Add new path for filling
        paths.add(new Path());
    }

    /**
     * Continue moving the stroke
     */
    private void continueStroke(MotionEvent event) {
        //save current time
        long eventTime = System.currentTimeMillis();
        if (drawing) {
            // Update the stroke sound with our position
            StrokeSoundPlayer.getInstance().onPointerMove(event.getX(), event.getY(), 0);

            // New point, normalized to the width
            CPointF point = new CPointF(event.getX() / getWidth(), event.getY() / getWidth(), eventTime - strokeStartTime);
            // A point equal to the previous one is dropped before any drawing.
            if (point.equals(currentPoints.get(currentPoints.size() - 1))) {
                // Exactly same point, ignore it
                return;
            } else {
                currentPoints.add(point);
            }

            // b is the point before c, and a is the new one. On the first move b and c are both
            // the starting point.
            int size = currentPoints.size() - 1;
            PointF b = lastPoint;
            PointF c = currentPoints.get(size - 1);
            PointF a = currentPoints.get(size);

            // Calculates the middle point of the segment BC
            PointF temp1 = new PointF((b.x + c.x) / 2, (b.y + c.y) / 2);
            // Calculates the middle point of the segment AC
            PointF temp2 = new PointF((a.x + c.x) / 2, (a.y + c.y) / 2);

            Path segment = new Path();

            //: CONSTRUCT THE LINE BETWEEN THREE POINTS
            segment.moveTo(temp1.x * getWidth(), temp1.y * getWidth());
            segment.quadTo(c.x * getWidth(), c.y * getWidth(), temp2.x * getWidth(), temp2.y * getWidth());

            // Drawn to the bitmap at once and also appended to the current path, so replayStrokes
            // can redraw it.
            lastPoint = c;
            paths.get(paths.size() - 1).addPath(segment);
            bitmapCanvas.drawPath(segment, strokePaint);

            // Limit the size of the dirty rectangle
            segment.computeBounds(dirtyRect, false);
            // Grown by the stroke width so round caps and anti-aliased edges fall inside the
            // invalidated area.
            dirtyRect.inset(-strokeWidth, -strokeWidth);
            invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
        }
    }

    /**
     * End a stroke
     */
    private void endStroke() {
        if (drawing) {
            // Stop the sound
            StrokeSoundPlayer.getInstance().stopSound();

            Path circle = new Path();
            // A stroke that never moved is a tap, drawn as a filled circle.
            if (currentPoints.size() == 1) {
                // User tapped the view! Deal with this as if it were a circle
                float x = currentPoints.get(0).x;
                // The cast applies before the division: 21.6 px becomes 21, then 10 by integer
                // division.
                circle.addCircle(x * getWidth(), (currentPoints.get(0).y * getWidth()), (int) strokeWidth / 2, Path.Direction.CW);

                bitmapCanvas.drawPath(circle, fillPaint);
                paths.get(paths.size() - 1).addPath(circle);
            }

            // The scale is stored rather than the pixel width, so redraws at another width keep
            // their proportions.
            strokes.add(new Stroke2(currentPoints, paintColor, strokeScale, eraserMode));

            // If this is our first user stroke... raise the event
            if (strokes.size() - loadedCount == 1 && onFirstStrokeListener != null) {
                onFirstStrokeListener.onComplete(true, null);
            }

            // Limit the size of the dirty rectangle
            circle.computeBounds(dirtyRect, false);
            dirtyRect.inset(-strokeWidth, -strokeWidth);
            invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);

            drawing = false;
        }
    }

    public void setOnFirstStrokeAdded(Callback onFirstStrokeListener) {
        this.onFirstStrokeListener = onFirstStrokeListener;
    }

    private Callback onFirstStrokeListener = null;

    public void setOnGestureDetectorListener(GestureDetector.SimpleOnGestureListener onGestureDetectorListener) {
        // Each call replaces the detector. It receives every touch ahead of drawing.
        gestureDetector = new GestureDetector(getContext(), onGestureDetectorListener);
    }

    private GestureDetector gestureDetector = null;
}
