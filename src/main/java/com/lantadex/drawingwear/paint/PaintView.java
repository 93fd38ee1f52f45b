/*
 * Records finger strokes as points scaled by the view width, smooths them into quadratic curves,
 * and paints them into an offscreen square bitmap that onDraw copies to the screen. Touch input
 * comes in through onTouchEvent or handleTouchEvent and reaches quadPath, which drives
 * action_down, action_move and action_up. Together these grow one Path per stroke and, on lift,
 * store a Stroke. mStrokes and mPaths stay index-aligned, one Path per Stroke, and undo and
 * redrawAll depend on that. Strokes before mStartIndex came from drawMessage and are left out of
 * undo, point counts and the first-stroke callback.
 */
package com.lantadex.drawingwear.paint;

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
import com.lantadex.drawingwear.manager.PreferenceManager;
import com.lantadex.drawingwear.utils.CompletationBlockInterface;
import com.lantadex.drawingwear.utils.Utils;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Message;
import com.lantadex.shared.common.Stroke;

import java.util.ArrayList;

public class PaintView extends View {
    private static final String TAG = PaintView.class.getCanonicalName();
    /**
     * Used both to wipe the back buffer and as the brush color while the rubber is active; the
     * rubber actually erases through the CLEAR transfer mode, not through this color.
     */
    private final int ERASE_COLOR = 0xFFFFFF;
    private float mStrokeSize = 18;
    /**
     * Points of the stroke in progress, created fresh by action_down and handed to the Stroke on
     * lift, so each Stroke gets its own list.
     */
    private ArrayList<CPointF> mPoints = null;
    private ArrayList<Stroke> mStrokes = new ArrayList<>();
    /**
     * One Path per stroke, in the same order as mStrokes; action_down appends the Path before its
     * Stroke exists, so during a stroke this list is one entry longer.
     */
    private ArrayList<Path> mPaths = new ArrayList<>();
    /**
     * Second-to-last point of the live stroke, where the next smoothing segment starts; set to the
     * first point on each down.
     */
    private PointF mInitialPoint = null;
    private Paint mPaint = null;
    private Paint mCirclePaint = null;
    private Bitmap mBackBuffer = null;
    private Canvas mBackBufferCanvas = null;
    private Path mPath = new Path();
    /**
     * Scratch rectangle reused for dirty-region invalidation, so no rectangle is allocated on each
     * move.
     */
    private RectF mPathBounds = new RectF();
    /**
     * The scale is a fraction of view width, and mStrokeSize is in pixels: width 320 at scale 0.05
     * gives 16 px.
     */
    private float mStrokeScale = 0;
    private int mBrushColor = Color.BLACK;
    private boolean mDisableInput = false;
    /**
     * True between a down and the matching up or cancel; moves and lifts are ignored while it is
     * false.
     */
    private boolean mStartStroke = false;
    private boolean mIsRubber = false;
    /**
     * Number of strokes that came from drawMessage; only strokes at or after this index count as
     * the user's own.
     */
    private int mStartIndex = 0;
    private int mFpsCount = 0;
    private long mStartTime = 0;
    /**
     * Origin for point timestamps: each CPointF stores milliseconds since this time; it is reset
     * on the first stroke of an empty drawing and by drawMessage.
     */
    private long mFirstTouchTime = 0;
    private long mFps = System.currentTimeMillis();
    private GestureDetector mGesture = null;
    private CompletationBlockInterface mFirstStrokeCallback = null;

    public PaintView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(rl);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(mBrushColor);
        // The width is still 0 here, so setUserTool sets a stroke width of 0, which the posted
        // runnable below later recomputes from the real width.
        setUserTool();
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(mBrushColor);
        // Posted so it runs after layout, when getWidth is known; with a zero size the back buffer
        // is left unset.
        post(new Runnable() {
            @Override
            public void run() {
                if (getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                if (mBackBuffer != null) {
                    mBackBufferCanvas = null;
                    mBackBuffer.recycle();
                }
                // The buffer is width by width because y coordinates are also scaled by width; a
                // view 320 wide gets a 320 by 320 bitmap.
                createBackBuffer(getWidth(), getWidth());
                mStrokeScale = PreferenceManager.instance().getPaintStrokeScalePreference();
                mStrokeSize = getWidth() * mStrokeScale;
                mPaint.setStrokeWidth(mStrokeSize);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mStartTime was set by the previous onDraw, so debugFPS measures the gap between
        // successive frames.
        debugFPS();
        if (mBackBuffer != null) {
            mStartTime = System.currentTimeMillis();
            canvas.drawBitmap(mBackBuffer, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (mGesture != null) {
            // The detector gets every event, even while input is disabled, so its listener still
            // receives gestures.
            mGesture.onTouchEvent(event);
        }
        if (!mDisableInput) {
            quadPath(event);
            consumed = true;
        }
        // Returning false while input is disabled means a down is not consumed, so the rest of
        // that gesture is not delivered to this view.
        return consumed;
    }

    public int onUndoClick() {
        int left = 0;
        // Received strokes below mStartIndex are never undone; the result is how many of the
        // user's own strokes remain, e.g. 5 strokes with start index 2 leave 2 after one undo.
        if (mStrokes.size() <= mStartIndex) {
            left = 0;
        } else {
            mStrokes.remove(mStrokes.size() - 1);
            mPaths.remove(mPaths.size() - 1);
            // redrawAll reuses the cached paths instead of rebuilding them, which is why both
            // lists are trimmed together.
            redrawAll();
            Utils.debug(TAG, "Paint UNDO");
            left = mStrokes.size() - mStartIndex;
        }
        return left;
    }

    public void setLiveTools(int color, float scale, boolean rubber) {
        mIsRubber = rubber;
        if (mIsRubber) {
            mBrushColor = ERASE_COLOR;
            // CLEAR makes the covered buffer pixels transparent, so the rubber removes ink
            // whatever color is set below.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            mBrushColor = color;
            mPaint.setXfermode(null);
            mCirclePaint.setXfermode(null);
        }
        mStrokeScale = scale;
        // The scale is a width fraction, so the pixel width follows the current view width; before
        // layout this gives 0.
        mStrokeSize = getWidth() * mStrokeScale;
        mPaint.setColor(mBrushColor);
        mPaint.setStrokeWidth(mStrokeSize);
    }

    public int getCurrentColor() {
        return mBrushColor;
    }

    public float getCurrentScale() {
        return mStrokeScale;
    }

    public void disableInput(boolean disable) {
        mDisableInput = disable;
    }

    public Message getPaintedMessage(boolean resetIndex) {
        // With resetIndex the message counts every stroke as new; otherwise mStartIndex marks the
        // received ones. The list passed is mStrokes itself.
        return new Message(-1, 0,
                resetIndex ? 0 : mStartIndex, mStrokes, null, null);
    }

    public int getNumberOfPoints() {
        int c = 0;
        // Counts only the user's own strokes; e.g. strokes of 3 and 4 points after the start index
        // give 7.
        for (int i = mStartIndex; i < mStrokes.size(); i++) {
            c += mStrokes.get(i).points.size();
        }
        return c;
    }

    public void setOnFirstStrokeAdded(CompletationBlockInterface callback) {
        mFirstStrokeCallback = callback;
    }

    public void setOnGestureDetectorListener(GestureDetector.SimpleOnGestureListener listener) {
        // Replaces any earlier detector; both touch entry points feed it every event.
        mGesture = new GestureDetector(getContext(), listener);
    }

    public void drawMessage(Message m) {
        // mStrokes becomes the message's own list, so strokes drawn afterwards are appended to it;
        // every stroke in it is marked as received, and the timestamp origin restarts now.
        mStrokes = m.strokes;
        mStartIndex = mStrokes.size();
        mFirstTouchTime = System.currentTimeMillis();
        // Uses drawAll rather than redrawAll because mPaths has to be rebuilt for the new strokes.
        drawAll();
    }

    private void setUserTool() {
        mBrushColor = PreferenceManager.instance().getPaintColorPreference();
        mStrokeScale = PreferenceManager.instance().getPaintStrokeScalePreference();
        mStrokeSize = getWidth() * mStrokeScale;
        mPaint.setColor(mBrushColor);
        mPaint.setStrokeWidth(mStrokeSize);
    }

    private void createBackBuffer(int w, int h) {
        mBackBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBackBuffer.eraseColor(ERASE_COLOR);
        mBackBufferCanvas = new Canvas(mBackBuffer);
    }

    private void drawAll() {
        PointF p1Point, p2Point, cPoint, mid1, mid2;
        // Needs the back buffer, so it works only after the posted layout runnable has created it.
        mBackBuffer.eraseColor(ERASE_COLOR);
        // Paths are regenerated from scratch so that mPaths matches the new mStrokes index for
        // index.
        mPaths.clear();
        for (int i = 0; i < mStrokes.size(); i++) {
            Path p = new Path();
            // Stored sizes are width fractions; 0.05 on a 320-pixel buffer draws 16 px.
            float strokeSize = mStrokes.get(i).size *
                    mBackBuffer.getWidth();
            mPaint.setStrokeWidth(strokeSize);
            mPaint.setColor(mStrokes.get(i).color);
            mCirclePaint.setColor(mStrokes.get(i).color);
            if (mStrokes.get(i).rubber) {
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                mPaint.setXfermode(null);
                mCirclePaint.setXfermode(null);
            }
            mPaint.setColor(mStrokes.get(i).color);
            mCirclePaint.setColor(mStrokes.get(i).color);
            ArrayList<CPointF> points = mStrokes.get(i).points;
            p2Point = points.get(0);
            // A single-point stroke was a tap and is drawn as a filled disc of half the stroke
            // width, matching action_up.
            if (points.size() == 1) {
                p.addCircle(p2Point.x * mBackBuffer.getWidth(),
                        p2Point.y * mBackBuffer.getWidth(),
                        strokeSize / 2, Path.Direction.CCW);
                mBackBufferCanvas.drawPath(p, mCirclePaint);
            } else {
                // Same midpoint smoothing as action_move: each segment runs from the midpoint of
                // the two previous points to the midpoint of the previous and current points, with
                // the previous point as control. The first segment starts at point 0 itself
                // because p2Point starts there.
                for (int c = 1; c < points.size(); c++) {

                    p1Point = points.get(c - 1);
                    cPoint = points.get(c);
                    mid1 = new PointF((p1Point.x + p2Point.x) / 2,
                            (p1Point.y + p2Point.y) / 2);
                    mid2 = new PointF((cPoint.x + p1Point.x) / 2,
                            (cPoint.y + p1Point.y) / 2);
                    p.moveTo(mid1.x * mBackBuffer.getWidth(),
                            mid1.y * mBackBuffer.getWidth());
                    p.quadTo(p1Point.x * mBackBuffer.getWidth(),
                            p1Point.y * mBackBuffer.getWidth(),
                            mid2.x * mBackBuffer.getWidth(),
                            mid2.y * mBackBuffer.getWidth());
                    p2Point = p1Point;
                }
                mBackBufferCanvas.drawPath(p, mPaint);
            }
            mPaths.add(p);
        }
        invalidate();
        // The per-stroke settings above overwrote the shared paints, so the current tool's mode,
        // color and width are restored for live drawing.
        mPath.reset();
        if (mIsRubber) {
            mBrushColor = ERASE_COLOR;
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            mPaint.setXfermode(null);
            mCirclePaint.setXfermode(null);
        }
        mPaint.setPathEffect(null);
        mPaint.setColor(mBrushColor);
        mPaint.setStrokeWidth(mStrokeSize);
    }

    private void redrawAll() {
        mBackBuffer.eraseColor(ERASE_COLOR);
        for (int i = 0; i < mStrokes.size(); i++) {
            // Single-point strokes use the fill paint because their cached path is a disc, not a
            // line.
            if (mStrokes.get(i).points.size() == 1) {
                mCirclePaint.setStrokeWidth(mStrokes.get(i).size * mBackBuffer.getWidth());
                if (mStrokes.get(i).rubber) {
                    mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    mCirclePaint.setXfermode(null);
                }
                mCirclePaint.setColor(mStrokes.get(i).color);
                mBackBufferCanvas.drawPath(mPaths.get(i), mCirclePaint);
            } else {
                mPaint.setStrokeWidth(mStrokes.get(i).size * mBackBuffer.getWidth());
                if (mStrokes.get(i).rubber) {
                    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    mPaint.setXfermode(null);
                }
                mPaint.setColor(mStrokes.get(i).color);
                mBackBufferCanvas.drawPath(mPaths.get(i), mPaint);
            }
        }
        invalidate();
        // Restores the current tool after the per-stroke settings, as drawAll does.
        if (mIsRubber) {
            mBrushColor = ERASE_COLOR;
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            mPaint.setXfermode(null);
            mCirclePaint.setXfermode(null);
        }
        mPaint.setColor(mBrushColor);
        mPaint.setStrokeWidth(mStrokeSize);
    }

    private void debugFPS() {
        mFpsCount++;
        // Sums seven frame gaps, then on the eighth call logs the average rate; 7 gaps totalling
        // 140 ms average 20 ms and are logged as 50 fps.
        if (mFpsCount < 8) {
            mFps += System.currentTimeMillis() - mStartTime;
        } else {
            Utils.debug(TAG, "Fps: " + (1000f / (mFps / 7)));
            mFpsCount = 0;
            mFps = 0;
        }
    }

    /**
     * For events given in screen coordinates. The view is assumed to be centred vertically,
     * shifted by the card elevation and padding. A stroke starts only when the first pointer lands
     * inside that rectangle, never on a lift. Once started, events are handled even outside it.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (mGesture != null) {
            mGesture.onTouchEvent(event);
        }
        if (!mDisableInput) {
            RectF r = new RectF();
            r.left = getLeft();
            r.top = (Utils.getScreenHeight() - getHeight()) / 2.0f -
                    getResources().getDimension(R.dimen.card_max_elevation) +
                    getResources().getDimension(R.dimen.card_padding);
            r.right = r.left + getWidth();
            r.bottom = r.top + getHeight();
            if (!mStartStroke) {
                if (event.getAction() != MotionEvent.ACTION_UP && r.contains(event.getX(0), event.getY(0))) {
                    // Shifts the event into view coordinates, because action_down divides the raw
                    // x and y by the width to scale them.
                    event.offsetLocation(-r.left, -r.top);
                    action_down(event);
                }
            } else {
                event.offsetLocation(-r.left, -r.top);
                quadPath(event);
            }
            consumed = true;
        }
        return consumed;
    }

    /**
     * Compares the full action value, so pointer-down/up of extra fingers and every other action
     * are ignored. A cancel ends the stroke like a lift, so no path is left without its stroke.
     */
    private void quadPath(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            action_down(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            action_move(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {

            action_up();
        }
    }


    private void action_down(MotionEvent event) {
        mStartStroke = true;
        long time = System.currentTimeMillis();
        // The first stroke of an empty drawing sets the timestamp origin, so its first point has
        // time 0.
        if (mStrokes.size() == 0) {
            mFirstTouchTime = time;
        }
        mPoints = new ArrayList<>();
        // Both axes are divided by the width, so a touch at (160, 240) in a view 320 wide becomes
        // (0.5, 0.75).
        mPoints.add(new CPointF(event.getX() / getWidth(), event.getY() / getWidth(),
                (time - mFirstTouchTime)));
        mInitialPoint = mPoints.get(0);
        mCirclePaint.setColor(mBrushColor);
        // The Path is added now and filled by moves; the matching Stroke is added on lift.
        mPaths.add(new Path());
    }

    private void action_move(MotionEvent event) {
        if (mStartStroke) {
            long time = System.currentTimeMillis();
            CPointF newPoint = new CPointF(event.getX() / getWidth(), event.getY() / getWidth(),
                    (time - mFirstTouchTime));
            // Skipping a repeat of the last point keeps zero-length segments out of the path.
            if (!newPoint.equals(mPoints.get(mPoints.size() - 1))) {
                mPoints.add(newPoint);
                int finalIndex = mPoints.size() - 1;
                PointF p1Point, p2Point, cPoint, mid1, mid2;
                // Worked example: with mInitialPoint (0,0), last point (0.1,0) and new point
                // (0.2,0), the curve runs from (0.05,0) through control (0.1,0) to (0.15,0), which
                // at width 320 is 16 px to 48 px.
                p2Point = mInitialPoint;
                p1Point = mPoints.get(finalIndex - 1);
                cPoint = mPoints.get(finalIndex);
                mid1 = new PointF((p1Point.x + p2Point.x) / 2,
                        (p1Point.y + p2Point.y) / 2);
                mid2 = new PointF((cPoint.x + p1Point.x) / 2,
                        (cPoint.y + p1Point.y) / 2);
                Path segment = new Path();
                segment.moveTo(mid1.x * getWidth(),
                        mid1.y * getWidth());
                segment.quadTo(p1Point.x * getWidth(),
                        p1Point.y * getWidth(),
                        mid2.x * getWidth(),
                        mid2.y * getWidth());
                mInitialPoint = p1Point;
                mPaths.get(mPaths.size() - 1).addPath(segment);
                // Only the new segment is drawn onto the buffer, so earlier pixels are not redrawn
                // on each move.
                mBackBufferCanvas.drawPath(segment, mPaint);
                segment.computeBounds(mPathBounds, false);
                // Path bounds ignore the stroke width, so the dirty rectangle grows by the full
                // stroke size on each side.
                mPathBounds.inset(-mStrokeSize, -mStrokeSize);
                invalidate((int) mPathBounds.left, (int) mPathBounds.top,
                        (int) mPathBounds.right, (int) mPathBounds.bottom);
            }
        }
    }

    private void action_up() {
        if (mStartStroke) {
            Path dot = new Path();
            // A stroke with no moves is a tap and becomes a disc of radius (int) mStrokeSize / 2;
            // e.g. 17.6 px truncates to 17 and halves to 8 by integer division.
            if (mPoints.size() == 1) {
                float x = mPoints.get(0).x;
                dot.addCircle(getWidth() * x, mPoints.get(0).y * getWidth(),
                        (int) mStrokeSize / 2, Path.Direction.CW);
                mBackBufferCanvas.drawPath(dot, mCirclePaint);
                mPaths.get(mPaths.size() - 1).addPath(dot);
            }
            // The Stroke keeps the width fraction, not pixels, so it can be replayed at any size.
            mStrokes.add(new Stroke(mPoints, mBrushColor,
                    mStrokeScale,
                    mIsRubber));
            // Fires only when the user's own stroke count reaches exactly one, so after undoing
            // back to zero the next stroke fires it again.
            if (mStrokes.size() - mStartIndex == 1
                    && mFirstStrokeCallback != null) {
                mFirstStrokeCallback.blockCompleted(true, null);
            }
            dot.computeBounds(mPathBounds, false);
            mPathBounds.inset(-mStrokeSize, -mStrokeSize);
            invalidate((int) mPathBounds.left, (int) mPathBounds.top,
                    (int) mPathBounds.right, (int) mPathBounds.bottom);
            mStartStroke = false;
        }
    }
}
