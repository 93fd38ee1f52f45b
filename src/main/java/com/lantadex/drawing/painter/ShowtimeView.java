/*
 * Replays a Sketch's strokes into an offscreen bitmap, and onDraw copies that bitmap to the
 * screen. Strokes before sketch.startMessageIndex are painted at once on the UI thread. The rest
 * are replayed on a background thread that sleeps between points, so the replay follows the
 * recorded timing, compressed to fit playTime. The UI thread and the worker share the path, both
 * paints, the bitmap canvas and the volatile drawing, cancelRequested and paused flags.
 * onSizeChanged must create the bitmap before a replay starts; startDrawing posts the replay to
 * the UI thread, and stop ends it early.
 */
package com.lantadex.drawing.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Sketch;

import java.util.ArrayList;

public class ShowtimeView extends View {
    static final String LOG_TAG = ShowtimeView.class.getCanonicalName();
    /**
     * Target length of a replay in milliseconds. The constructor replaces it with the current
     * user's play-time option when a user is found, and it also sets the redraw throttle of
     * playTime / 60 ms.
     */
    long playTime = 2000;

    int backgroundColor = 0xffffff;

    private int strokeColor = 0xff000000;

    Paint strokePaint = null;
    Paint fillPaint = null;

    private Bitmap cacheBitmap = null;
    Canvas bitmapCanvas = null;

    final Path path = new Path();

    /**
     * True from drawAnimated's start until its worker finishes. It is volatile so the UI thread
     * sees the worker's reset, and a second replay is refused while one runs.
     */
    volatile boolean drawing = false;

    /**
     * Checked before each stroke, so a stop takes effect only after the current stroke is drawn.
     */
    volatile boolean cancelRequested = false;

    /**
     * While true, the worker polls every 10 ms before starting its next stroke.
     */
    volatile boolean paused = false;

    /**
     * Multiplier applied to the recorded gaps between points. A value of 0 or less turns off both
     * sleeping and progressive invalidation in the worker.
     */
    float timeScale = 1;

    Sketch sketch = null;

    public ShowtimeView(Context context, Sketch sketch) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setWillNotDraw(false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);

        // When no user matches the stored id, playTime keeps its 2000 ms default.
        User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
        if(user != null){
            playTime = user.getUser_Options().getPlayTime();
        }

        // settings for the brush
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(strokeColor);

        // settings for the brush in case of dot
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(strokeColor);

        this.sketch = sketch;
    }

    /**
     * The worker recomputes timeScale when it starts, so a value set before a replay is replaced.
     */
    public void setTimeScale(float timeScale){
      this.timeScale = timeScale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }
        // Earlier drawing is lost here: the bitmap is recreated at the new size and filled with
        // backgroundColor, and the old one is recycled to free its pixels.
        cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        cacheBitmap.eraseColor(backgroundColor);

        bitmapCanvas = new Canvas(cacheBitmap);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap holds every stroke drawn so far, so each redraw only copies it and an
        // invalidated region limits just what is recopied.
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
    }

    public void clear() {
        if (cacheBitmap != null) {
            cacheBitmap.eraseColor(backgroundColor);
        }
        path.reset();
        // postInvalidate lets clear be called from any thread.
        postInvalidate();
    }

    /**
     * Clearing paused releases a worker waiting in its pause loop so it can see cancelRequested.
     * Passing 0 makes the worker finish the current stroke without sleeping or partial redraws;
     * the worker sets timeScale back to 1 when it exits.
     */
    public void stop(float timeScale) {
        this.timeScale = timeScale;
        paused = false;
        cancelRequested = true;
    }

    /**
     * Running drawAnimated through post keeps it on the UI thread, which drawStrokes needs for its
     * direct invalidate call.
     */
    public void startDrawing(final OnDismissListener callback) {
        path.reset();
        timeScale = 1;
        post(new Runnable() {
            @Override
            public void run() {
                drawAnimated(callback);
            }
        });
    }

    public boolean isDrawing() {
        return drawing;
    }

    final void drawAnimated(final OnDismissListener callback) {
        // Only one replay runs at a time; a call made while drawing returns without ever calling
        // its callback.
        if (drawing) return;
        drawing = true;
        // A stop of an earlier replay does not carry over to this one.
        cancelRequested = false;

        // start with blank canvas
        if (cacheBitmap != null) {
            cacheBitmap.eraseColor(backgroundColor);
        }

        // draw strokes up until startMessageIndex
        drawStrokes(sketch);

        new Thread(new Runnable() {
            @Override
            public void run() {
                long totalTime = PainterAnimations.calculateTotalDuration(sketch);

                AppUtils.debugLog(LOG_TAG,"DRAWING TOTAL_TIME : " + totalTime);

                // The scale only compresses and never stretches. With totalTime 8000 ms and
                // playTime 2000 ms the scale is 0.25, so a 40 ms gap between points replays in 10
                // ms; a 1500 ms sketch keeps scale 1.
                timeScale = totalTime  > playTime ? (float)playTime / totalTime : 1;

                long startTime = System.currentTimeMillis();
                int width = getWidth();
                long update = startTime;
                int j = sketch.startMessageIndex;
                while (j < sketch.strokes.size() && !cancelRequested) {
                    while (paused) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    ArrayList<CPointF> points = sketch.strokes.get(j).points;
                    // Each stroke needs at least one point, since get(0) throws on an empty list.
                    PointF prevPoint = points.get(0);

                    // Size and both coordinates are fractions of the view width, so y is scaled by
                    // width as well and the sketch keeps its aspect ratio.
                    float strokeWidth = sketch.strokes.get(j).size * width;
                    int color = sketch.strokes.get(j).color;
                    // The paints are shared across strokes, so the transfer mode is set for every
                    // stroke. CLEAR wipes pixels to transparent whatever the color is.
                    if (sketch.strokes.get(j).eraser) {
                        color = backgroundColor;
                        // when erasing, make brush color transparent
                        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    } else {
                        strokePaint.setXfermode(null);
                        fillPaint.setXfermode(null);
                    }
                    strokePaint.setColor(color);
                    strokePaint.setStrokeWidth(strokeWidth);

                    fillPaint.setColor(color);

                    if (points.size() == 1) {
                        // special case when stroke is a dot
                        bitmapCanvas.drawCircle(prevPoint.x * width, prevPoint.y * width, strokeWidth / 2, fillPaint);
                        if (timeScale > 0) {
                            try {
                                // A dot has no point times, so it waits a fixed 50 ms times the
                                // scale, at least 1 ms. With timeScale 0.25 that is 12 ms; with
                                // 0.01 it is 1 ms.
                                float delay = 50 * timeScale;
                                if (delay < 1)
                                    delay = 1;
                                Thread.sleep((long) delay);
                            } catch (Exception ignored) {
                            }
                        }
                        if (timeScale > 0) {
                            // A full redraw is throttled by integer division: with playTime 2000
                            // there are at least 33 ms between redraws.
                            if(System.currentTimeMillis() - update > playTime / 60) {
                                postInvalidate();
                                update = System.currentTimeMillis();
                            }
                        }
                    } else {
                        // Holds time owed but not yet slept, carried from one segment to the next.
                        float delay = 0;
                        for (int i = 1; i < points.size(); i++) {
                            PointF point = points.get(i - 1);

                            // Each segment is a quadratic curve from the midpoint of the previous
                            // and current points to the midpoint of the current and next points,
                            // with the current point as control. For points (0,0), (1,0), (1,1),
                            // the curves run from (0,0) to (0.5,0) and from (0.5,0) to (1,0.5), so
                            // joins stay smooth and the line ends halfway between the last two
                            // points.
                            PointF a = new PointF((point.x + prevPoint.x) / 2, (point.y + prevPoint.y) / 2);
                            PointF b = new PointF((point.x + points.get(i).x) / 2, (point.y + points.get(i).y) / 2);
                            path.moveTo(a.x * getWidth(), a.y * getWidth());
                            path.quadTo(point.x * getWidth(), point.y * getWidth(), b.x * getWidth(), b.y * getWidth());
                            // The time spent drawing is measured so it can be taken off the next
                            // sleep.
                            long t1 = System.currentTimeMillis();
                            bitmapCanvas.drawPath(path, strokePaint);
                            long t2 = System.currentTimeMillis();
                            prevPoint = point;
                            if (timeScale > 0) {
                                try {
                                    // carry over the remaining delay, minus the time spent drawing
                                    float nextDelay = (points.get(i).time - points.get(i - 1).time) * timeScale + delay - (t2 - t1);
                                    // Sleeps of 5 ms or less are deferred and added to the next
                                    // gap, so two 3 ms gaps become one 6 ms sleep. Drawing time is
                                    // subtracted, so a slow draw can leave a negative balance that
                                    // shortens later sleeps.
                                    if (nextDelay > 5) {
                                        Thread.sleep((long) nextDelay);
                                        nextDelay = 0;
                                    }
                                    delay = nextDelay;
                                } catch (Exception ignored) {
                                }
                            }

                            if (timeScale > 0) {

                                // redraw at most about 60 times per play time
                                if(System.currentTimeMillis() - update > playTime / 60) {

                                    // only invalidate the changed area
                                    RectF bounds = new RectF();
                                    // Only the segment's bounds are invalidated, grown by a full
                                    // stroke width on every side so the round caps are repainted
                                    // too.
                                    path.computeBounds(bounds,false);
                                    // pad invalidate rectangle for brush stroke width
                                    bounds.inset(-strokeWidth,-strokeWidth);
                                    postInvalidate((int)bounds.left,(int)bounds.top,(int)bounds.right,(int)bounds.bottom);
                                }
                            }

                            // Each segment is drawn on its own path, so no segment that is already
                            // drawn gets stroked again.
                            path.reset();
                        }
                        path.reset();
                        if (timeScale > 0) {
                            if(System.currentTimeMillis() - update > playTime / 60) {
                                postInvalidate();
                                update = System.currentTimeMillis();
                            }
                        }
                    }
                    j++;
                }

                // reset state once finished
                timeScale = 1;
                drawing = false;

                postInvalidate();

                AppUtils.debugLog(LOG_TAG,"DRAWING END: " + (System.currentTimeMillis() - startTime));

                // onDismiss runs on this background thread, not on the UI thread.
                if (callback != null) {
                    callback.onDismiss();
                }


            }
        }).start();
    }

    /**
     * Paints strokes 0 up to startMessageIndex at once, using the same midpoint-curve scheme and
     * eraser handling as the worker but a local path and no delays.
     */
    private void drawStrokes(Sketch sketch) {
        path.reset();
        Path animatePath = new Path();

        // draw strokes into cache bitmap
        int width = getWidth();
        for (int i = 0; i < sketch.startMessageIndex; i++) {
            animatePath.reset();
            ArrayList<CPointF> points = sketch.strokes.get(i).points;
            PointF prevPoint = points.get(0);

            float strokeWidth = sketch.strokes.get(i).size * width;
            int color = sketch.strokes.get(i).color;
            if (sketch.strokes.get(i).eraser) {
                color = backgroundColor;
                // when erasing, make brush color transparent
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                strokePaint.setXfermode(null);
                fillPaint.setXfermode(null);
            }
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(strokeWidth);
            fillPaint.setColor(color);

            if (points.size() == 1) {
                // special case when stroke is a dot
                bitmapCanvas.drawCircle(prevPoint.x * width, prevPoint.y * width, strokeWidth / 2, fillPaint);
            } else {
                for (int j = 1; j < points.size(); j++) {
                    PointF point = points.get(j - 1);
                    PointF a = new PointF((point.x + prevPoint.x) / 2, (point.y + prevPoint.y) / 2);
                    PointF b = new PointF((point.x + points.get(j).x) / 2, (point.y + points.get(j).y) / 2);
                    animatePath.moveTo(a.x * getWidth(), a.y * getWidth());
                    animatePath.quadTo(point.x * getWidth(), point.y * getWidth(), b.x * getWidth(), b.y * getWidth());
                    bitmapCanvas.drawPath(animatePath, strokePaint);
                    prevPoint = point;
                    animatePath.reset();
                }
            }
        }
        // outside of thread => redraw immediately
        invalidate();
    }
}
