/*
 * Replays a recorded drawing message onto an offscreen bitmap, which onDraw copies to the screen.
 * play posts playMessage to the UI thread. playMessage clears the buffer, draws the strokes before
 * the message's start index at once through drawFast, then starts a worker thread that draws the
 * remaining strokes with sleeps taken from the recorded point times. Those sleeps are scaled so
 * the animated part lasts at most DefaultDrawDuration. The UI thread and the worker share the
 * bitmap, its canvas, both paints and the flag fields, and pause and stop take effect only between
 * strokes.
 */
package com.lantadex.drawingwear.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.lantadex.drawingwear.utils.Utils;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Message;

import java.util.ArrayList;

public class ShowtimeView extends View {
    private static final String TAG = ShowtimeView.class.getCanonicalName();
    /* GLOBAL VARIABLES */
    private long                    DefaultDrawDuration = 2000;
    /**
     * Clearing the alpha byte leaves white with zero alpha, so blank or erased pixels are fully
     * transparent and the view shows whatever lies behind it.
     */
    private int                     ERASE_COLOR = Color.WHITE & 0x00FFFFFF;
    private int                     BRUSH_COLOR = Color.BLACK;

    /* Private Member variables */
    private Paint                   mPaint = null;
    /**
     * Fills single-point strokes as dots, while mPaint strokes the curves; both are reconfigured
     * for every stroke.
     */
    private Paint                   mCirclePaint = null;
    private Bitmap                  mBackBuffer = null;
    private Canvas                  mBackBufferCanvas = null;
    /**
     * The worker reuses this path for one curve segment at a time and resets it after each
     * segment.
     */
    private final Path              mPath =  new Path();
    private final Path              mDrawPath = new Path();
    private final PathMeasure       pm = new PathMeasure();

    /**
     * Set on the UI thread in playMessage and cleared by the worker when it finishes, so a second
     * run cannot start while one is active.
     */
    private boolean                 mAnimating = false;
    private boolean                 mStop = false; //true stops the drawing
    private boolean                 mPause = false; //true pause the drawing
    /**
     * Multiplies recorded time gaps; at zero or below the worker skips all sleeps and throttled
     * redraws.
     */
    private float                   mTimeScale = 1;
    private Message                 mMessage = null;

    public ShowtimeView(Context context, Message aMsg) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setWillNotDraw(false);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(rl);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(BRUSH_COLOR);

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(BRUSH_COLOR);

        mMessage = aMsg;
    }

    public void setTimeScale(float t){
        mTimeScale = t;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Frees the old buffer's pixels before replacing it; the new buffer starts blank, so
        // anything drawn before a resize is lost.
        if(mBackBuffer != null)
            mBackBuffer.recycle();

        mBackBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mBackBuffer.eraseColor(ERASE_COLOR);
        mBackBufferCanvas = new Canvas(mBackBuffer);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The back buffer holds all visible content; strokes are drawn there, never onto this
        // canvas.
        canvas.drawBitmap(mBackBuffer, 0, 0, null);
    }

    /**
     * Only sets the flag; the worker checks it at the start of each stroke, so the stroke in
     * progress still finishes.
     */
    public void pause(){
        mPause = true;
    }

    public void clear(){
        if(mBackBuffer != null)
            mBackBuffer.eraseColor(ERASE_COLOR);
        mPath.reset();
        postInvalidate();
    }

    /**
     * Clearing mPause releases a worker waiting in its pause loop; that worker still draws the
     * stroke it was about to draw before the loop condition sees mStop.
     */
    public void stop(float timeScale){
        mTimeScale = timeScale;
        mPause = false;
        mStop = true;
    }

    /**
     * Posting defers playMessage to the UI thread's queue. If a run is already active, playMessage
     * ignores the call and this listener is never invoked.
     */
    public void play(final OnDrawFinishInterface onFinishListener){
        mPath.reset();
        mTimeScale = 1;
        post(new Runnable() {
            @Override
            public void run() {
                playMessage(onFinishListener);
            }
        });
    }

    public void setMessage(Message message){
       mMessage = message;
    }

    public boolean isPlaying(){
        return mAnimating;
    }

    private void playMessage(final OnDrawFinishInterface onFinishListener){
        if(mAnimating == false) {
            mAnimating = true;
            // A stop() of an earlier run must not end this one.
            mStop = false;
            if(mBackBuffer != null)
                mBackBuffer.eraseColor(ERASE_COLOR);

            // Runs on the UI thread before the worker starts, so the two never change the shared
            // paints at the same time.
            drawFast(mMessage);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long totTime = computeTotalTimeDuration(mMessage);
                    Utils.debug(TAG, "DRAWING TOTAL_TIME : "+totTime);

                    // Longer recordings are compressed to fit DefaultDrawDuration: a total of 8000
                    // ms gives 2000/8000 = 0.25, so a 40 ms gap becomes a 10 ms sleep, while
                    // totals of 2000 ms or less play at recorded speed.
                    mTimeScale = (totTime > DefaultDrawDuration) ? DefaultDrawDuration/(float)totTime : 1;

                    long startTime = System.currentTimeMillis();
                    long initialTime = startTime;

                    // Both x and y are multiplied by the width, so points are normalised to the
                    // width and keep their aspect ratio.
                    int width = getWidth();

                    for (int i = mMessage.startDrawingIndex; i < mMessage.strokes.size() && !mStop; i++) {
                        // Waits in 10 ms steps; within this class only stop clears mPause.
                        while(mPause){
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {}
                        }

                        ArrayList<CPointF> points = mMessage.strokes.get(i).points;
                        PointF initPoint = points.get(0);
                        float strokeSize = mMessage.strokes.get(i).size * width;
                        int strokeColor = mMessage.strokes.get(i).color;

                        if(mMessage.strokes.get(i).rubber) {
                            strokeColor = ERASE_COLOR;
                            // CLEAR makes the covered pixels transparent whatever the paint color,
                            // so a rubber stroke cuts through to the transparent background.
                            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        }else{
                            // The paints are shared across strokes, so the xfermode must be
                            // removed here or every stroke after an eraser would also clear
                            // pixels.
                            mPaint.setXfermode(null);
                            mCirclePaint.setXfermode(null);
                        }

                        mPaint.setColor(strokeColor);
                        mPaint.setStrokeWidth(strokeSize);

                        mCirclePaint.setColor(strokeColor);

                        // A single-point stroke becomes a dot that costs 50 ms of scaled time,
                        // with a sleep of at least 1 ms.
                        if (points.size() == 1) {
                            mBackBufferCanvas.drawCircle(initPoint.x * width, initPoint.y * width, strokeSize / 2, mCirclePaint);
                            if (mTimeScale > 0) {
                                try {
                                    float sleep = 50 * mTimeScale;
                                    if (sleep < 1) {
                                        sleep = 1;
                                    }
                                    Thread.sleep((long) sleep);
                                } catch (Exception e) {}
                            }

                            if (mTimeScale > 0) {
                                // DefaultDrawDuration / 60 is long division and gives 33 ms, which
                                // throttles full redraws to about 30 per second.
                                if (System.currentTimeMillis() - initialTime > DefaultDrawDuration / 60) {
                                    postInvalidate();
                                    initialTime = System.currentTimeMillis();
                                }
                            }
                        } else {
                            float lastSleep=0;
                            // For j = 1 both earlier points are points[0], so the first curve runs
                            // from points[0] to the midpoint of points[0] and points[1]. Each
                            // later curve runs from the midpoint of points j-2 and j-1 to the
                            // midpoint of points j-1 and j, with point j-1 as the control point,
                            // so adjacent curves meet smoothly at the midpoints.
                            for (int j = 1; j < points.size(); j++) {
                                PointF p2Point = initPoint;
                                PointF p1Point = points.get(j - 1);
                                PointF cPoint = points.get(j);
                                PointF mid1 = new PointF((p1Point.x + p2Point.x) / 2, (p1Point.y + p2Point.y) / 2);
                                PointF mid2 = new PointF((cPoint.x + p1Point.x) / 2, (cPoint.y + p1Point.y) / 2);

                                mPath.moveTo(mid1.x * getWidth(), mid1.y * getWidth());
                                mPath.quadTo(p1Point.x * getWidth(), p1Point.y * getWidth(), mid2.x * getWidth(), mid2.y * getWidth());

                                initPoint = p1Point;

                                // The drawing time is subtracted from the sleep below so that slow
                                // draws do not stretch the playback.
                                long s = System.currentTimeMillis();
                                mBackBufferCanvas.drawPath(mPath, mPaint);
                                long end = System.currentTimeMillis() - s;

                                if (mTimeScale > 0) {
                                    try {
                                        float sleep = lastSleep + (mMessage.strokes.get(i).points.get(j).time -
                                                mMessage.strokes.get(i).points.get(j - 1).time) * mTimeScale;
                                        sleep -= end;
                                        // Sleeps of 5 ms or less are carried in lastSleep and
                                        // added to the next gap: gaps of 3 ms and then 4 ms with
                                        // no draw time give 3 (carried) and then 7, one 7 ms
                                        // sleep. A negative remainder is carried too and shortens
                                        // the next sleep.
                                        if (sleep > 5) {
                                            Thread.sleep((long) sleep);
                                            lastSleep = 0;
                                        } else
                                            lastSleep = sleep;
                                    } catch (Exception e) {}
                                }

                                if (mTimeScale > 0) {
                                    if (System.currentTimeMillis() - initialTime > DefaultDrawDuration / 60) {
                                        // Only the segment's bounds are invalidated, widened by
                                        // the stroke width so that the round caps are covered.
                                        RectF bounds = new RectF();
                                        mPath.computeBounds(bounds, false);
                                        bounds.inset(-strokeSize, -strokeSize);
                                        postInvalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                                    }
                                }
                                mPath.reset();
                            }
                            mPath.reset();
                            if (mTimeScale > 0) {
                                if (System.currentTimeMillis() - initialTime > DefaultDrawDuration / 60) {
                                    postInvalidate();
                                    initialTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }

                    // Restoring the scale and clearing mAnimating lets a later play start; the
                    // final postInvalidate shows any strokes drawn since the last throttled
                    // redraw.
                    mTimeScale = 1;
                    mAnimating = false;
                    postInvalidate();
                    Utils.debug(TAG, "DRAWING END: " + (System.currentTimeMillis() - startTime));

                    // The listener is called on this worker thread, not on the UI thread.
                    if (onFinishListener != null)
                        onFinishListener.onFinishDraw();
                }
            }).start();
        }
    }

    /**
     * Draws strokes 0 to startDrawingIndex - 1 straight into the back buffer with no delays, using
     * the same dot and midpoint-curve rules as the worker. Playback can thus begin at a later
     * stroke with the earlier ones already visible. A local Path is used, so mPath is left only
     * reset.
     */
    private void drawFast(Message message){
        mPath.reset();
        Path path = new Path();

        int width = getWidth();

        for(int i=0; i<message.startDrawingIndex; i++) {
            path.reset();
            ArrayList<CPointF> points=message.strokes.get(i).points;
            PointF initPoint = points.get(0);
            float strokeSize=message.strokes.get(i).size * width;
            int strokeColor=message.strokes.get(i).color;

            if (message.strokes.get(i).rubber) {
                strokeColor = ERASE_COLOR;
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }else{
                mPaint.setXfermode(null);
                mCirclePaint.setXfermode(null);
            }

            mPaint.setColor(strokeColor);
            mPaint.setStrokeWidth(strokeSize);

            mCirclePaint.setColor(strokeColor);

            if(points.size() == 1){
                mBackBufferCanvas.drawCircle(initPoint.x * width, initPoint.y * width, strokeSize/2, mCirclePaint);
            } else{
                for(int j=1; j<points.size(); j++){
                    PointF p2Point = initPoint;
                    PointF p1Point = points.get(j-1);
                    PointF cPoint = points.get(j);
                    PointF mid1 = new PointF((p1Point.x + p2Point.x)/2, (p1Point.y + p2Point.y)/2);
                    PointF mid2 = new PointF((cPoint.x + p1Point.x)/2, (cPoint.y + p1Point.y)/2);

                    path.moveTo(mid1.x * getWidth(), mid1.y * getWidth());
                    path.quadTo(p1Point.x * getWidth(), p1Point.y * getWidth(), mid2.x * getWidth(), mid2.y * getWidth());
                    initPoint = p1Point;

                    mBackBufferCanvas.drawPath(path, mPaint);

                    path.reset();
                }
            }
        }

        // Plain invalidate is enough because this runs on the UI thread, called from playMessage.
        invalidate();
    }

    /**
     * Sums the time gaps of the strokes the worker animates, counting 50 ms for each dot and for
     * each zero gap between consecutive points; for example, point times 0, 0, 30 give 50 + 30 =
     * 80 ms.
     */
    private long computeTotalTimeDuration(Message message){
        long totTime = 0;
        for(int i=message.startDrawingIndex; i<message.strokes.size(); i++) {
            ArrayList<CPointF> points=message.strokes.get(i).points;
            if(points.size() == 1)
                totTime += 50;
            else{
                for(int j=0; j<points.size()-1; j++){
                    long diffTime = points.get(j+1).time-points.get(j).time;
                    if(diffTime == 0)
                        diffTime = 50;
                    totTime += diffTime;
                }
            }
        }
        return totTime;
    }
}
