/*
 * Turns a sketch's recorded strokes into a sequence of 480x480 bitmaps and exports them as a
 * shared video file. exportVideo calls prepare, which resets the drawing cursor and builds the
 * output and frame bitmaps, then either shares an existing file or starts VideoGenerator$1 on a
 * new thread. That task's encoder callback calls renderFrame repeatedly; each call advances the
 * cursor by one frame of sketch time until it returns null. prepare must run before renderFrame,
 * and the cancelled flag is shared with the nested callbacks.
 */
package com.lantadex.drawing.painter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.PhotoStorage;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Sketch;
import com.lantadex.shared.common.Stroke2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VideoGenerator {
    Context context;
    private Resources resources;

    private static final String TAG = VideoGenerator.class.getCanonicalName();

    /**
     * Default Player sequence duration is 2.0 seconds
     */
    private long playTime = 2000;

    private final int pathCornerRadius = 50;
    /**
     * Alpha is zero, so the frame buffer starts fully transparent and the card beneath it shows
     * through.
     */
    private final int whiteColor = 0x00FFFFFF;
    private int drawColor = Color.BLACK;
    private Paint strokePaint = null;
    private Paint fillPaint = null;

    private Path strokePath = new Path();

    private Sketch drawing = null;

    private Canvas frameCanvas = null;
    private Bitmap frameBitmap = null;

    private float totalTime = 0;
    /**
     * Milliseconds of sketch time per video frame, 1000 / frameRate; 25 fps gives 40 ms.
     */
    private float timeStep = 0;

    /**
     * frameIndex counts frames produced, strokeIndex and pointIndex mark the next stroke point to
     * draw, and currentTime is the scaled sketch time already drawn.
     */
    private int frameIndex = 0;
    private int strokeIndex = 0;
    private int pointIndex = 0;
    private double currentTime = 0;

    /**
     * Set by the dialog's cancel listener; read and cleared by the encoder callbacks.
     */
    boolean cancelled = false;

    private Bitmap mOutputBitmap = null;
    private Canvas mOutputCanvas = null;
    private int margin = 0;

    private Bitmap tiledBitmap;
    private BitmapShader tileShader;

    private Path clipPath = new Path();

    /**
     * The 384-pixel drawing area is centred in the 480-pixel output, giving margin (480 - 384) / 2
     * = 48.
     */
    private final int outputSize = 480;
    private int frameSize = 384;
    private float timeScale = 1;

    public VideoGenerator(Context context) {
        this.context = context;
        resources = context.getResources();
        // playTime keeps its 2000 ms default unless a user is found, whose play-time option then
        // replaces it.
        User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());

        if (user != null) {
            playTime = user.getUser_Options().getPlayTime();
        }
    }

    /**
     * Rebuilds every bitmap, paint and cursor field from the given sketch, so each export starts
     * from the first frame.
     */
    private void prepare(float frameRate, Sketch sketch, int bgColor) {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setPathEffect(new CornerPathEffect(pathCornerRadius));
        strokePaint.setColor(drawColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(drawColor);

        clipPath.reset();

        // The card outline is a rounded square of frameSize in frame-buffer coordinates; strokes
        // are clipped to it.
        float roundness = resources.getDimension(R.dimen.card_rounding_radius);
        RectF r = new RectF(0, 0, frameSize, frameSize);
        clipPath.addRoundRect(r, roundness, roundness, Path.Direction.CCW);

        mOutputBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        mOutputCanvas = new Canvas(mOutputBitmap);
        mOutputBitmap.eraseColor(bgColor);

        margin = (outputSize - frameSize) / 2;

        Paint shadow = new Paint();
        shadow.setAntiAlias(true);
        shadow.setMaskFilter(new BlurMaskFilter(8.0f, BlurMaskFilter.Blur.NORMAL));
        shadow.setColor(0x1F000000);
        // With margin 48 the card covers 48..432; the blurred shadow reaches 8 px left, 2 up and
        // 16 right and down of it.
        RectF frame = new RectF(margin - 8, margin - 2, frameSize + margin + 16, frameSize + margin + 16);
        mOutputCanvas.drawRoundRect(frame, roundness, roundness, shadow);

        frame = new RectF(margin - 1, margin - 1, frameSize + margin + 2, frameSize + margin + 2);
        Paint border = new Paint();
        border.setAntiAlias(true);
        border.setStyle(Paint.Style.FILL);

        // Only the color and three image types draw a card; any other backgroundType leaves just
        // bgColor and the shadow.
        switch (sketch.backgroundType) {
            case "color":
                border.setColor(Color.parseColor(sketch.backgroundValue));
                mOutputCanvas.drawRoundRect(frame, roundness, roundness, border);
                break;

            case "internal_img":
            case "external_img":
            case "s3_resource":
                Bitmap bmp = PhotoStorage.getInstance().loadPhoto(sketch.backgroundValue);

                // The rounded rect in b is a mask: under SRC_IN the photo, stretched into the card
                // rectangle, is kept only inside it before b goes onto the output. A null photo
                // skips the card.
                if (bmp != null) {
                    Bitmap b = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    c.drawRoundRect(frame, roundness, roundness, border);
                    border.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    c.drawBitmap(bmp, null, frame, border);
                    border.setXfermode(null);
                    mOutputCanvas.drawBitmap(b, 0, 0, border);
                }
                break;
        }


        Bitmap image = BitmapFactory.decodeResource(resources, R.drawable.video_bg);
        mOutputCanvas.drawBitmap(image, 0, 0, border);

        frameBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
        frameBitmap.eraseColor(whiteColor);
        frameCanvas = new Canvas(frameBitmap);

        // tiledBitmap holds a rounded square painted with the border paint, which in the color
        // case carries the background color; eraser strokes paint through this shader instead of a
        // plain color.
        tiledBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tiledBitmap);
        frame.set(0,0,frameSize,frameSize);
        c.drawRoundRect(frame, roundness, roundness, border);
        tileShader = new BitmapShader(tiledBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        strokeIndex = 0;
        pointIndex = 0;

        drawing = new Sketch(sketch);
        drawing.startMessageIndex = 0;
        totalTime = PainterAnimations.calculateTotalDuration(drawing);
        frameIndex = 0;
        currentTime = 0;
        timeScale = 1;

        // A 5000 ms sketch with playTime 2000 gets timeScale 0.4 and totalTime 2000, compressing
        // every stroke's timing; shorter sketches keep timeScale 1.
        if (totalTime > playTime) {
            timeScale = (float) playTime / totalTime;
            totalTime = playTime;
        }

        timeStep = 1000.0f / frameRate;

        strokePath.reset();

        AppUtils.debugLog(TAG, "frameRate:" + frameRate + " mTotalTime:" + totalTime + " mTimeScale:" + timeScale + " mTimeStep:" + timeStep);

    }

    /**
     * Render stroke path to frame buffer
     */
    final Bitmap renderFrame(ProgressDialog dialog) {

        // End phase, once frameIndex * timeStep passes totalTime: a half-drawn stroke is finished
        // in one call and a last frame returned; the next call, with pointIndex back at 0, returns
        // null and ends the stream. Strokes not yet started are not drawn.
        if ((float) frameIndex * (float) timeStep > totalTime) {

            if (pointIndex != 0) {
                ArrayList<CPointF> points = drawing.strokes.get(strokeIndex).points;

                for (int i = pointIndex; i < points.size(); i++) {

                    // Both axes are multiplied by the frame width; the frame is square, so x 0.5
                    // maps to 192 on 384.
                    strokePath.lineTo(points.get(i).x * frameBitmap.getWidth(), points.get(i).y * frameBitmap.getWidth());

                    pointIndex++;

                    // The final point is appended so the path ends exactly on it before being
                    // drawn and reset.
                    if (pointIndex == points.size() - 1) {
                        strokePath.lineTo(points.get(pointIndex).x * frameBitmap.getWidth(), points.get(pointIndex).y * frameBitmap.getWidth());

                        frameCanvas.clipPath(clipPath);
                        frameCanvas.drawPath(strokePath, strokePaint);

                        strokePath = new Path();
                        pointIndex = 0;
                        break;
                    }
                }

                // The finished stroke reaches the output as in the branch below; the frame buffer
                // holds only strokes drawn inside the card clip.
                mOutputCanvas.drawBitmap(frameBitmap, margin, margin, null);

                return mOutputBitmap;
            } else {
                return null;
            }
        } else {

            // Strokes are consumed until currentTime reaches frameIndex * timeStep; with timeStep
            // 40 and frameIndex 3, drawing goes on until 120 ms of scaled sketch time.
            boolean frameChanged = false;

            ArrayList<Stroke2> strokes = drawing.strokes;
            // c and size remember the color and width last set in this call, so the paint setters
            // run only when a stroke differs; both start at 0 on every call.
            int c = 0;
            float size = 0;

            while (currentTime < frameIndex * timeStep) {
                if (strokeIndex == strokes.size()) {
                    break;
                }

                ArrayList<CPointF> points = strokes.get(strokeIndex).points;
                int col = strokes.get(strokeIndex).color;

                if (strokes.get(strokeIndex).eraser) {
                    col = Color.WHITE;
                    strokePaint.setShader(tileShader);
                    fillPaint.setShader(tileShader);
                } else {
                    strokePaint.setShader(null);
                    fillPaint.setShader(null);
                }

                if (c != col) {
                    strokePaint.setColor(col);
                    fillPaint.setColor(col);
                    c = col;
                }

                if (size != strokes.get(strokeIndex).size * frameBitmap.getWidth()) {
                    strokePaint.setStrokeWidth(strokes.get(strokeIndex).size * frameBitmap.getWidth());
                    size = strokes.get(strokeIndex).size * frameBitmap.getWidth();
                }

                // A single-point stroke is a filled dot of diameter size * width, costing a fixed
                // 50 ms scaled by timeScale.
                if (points.size() == 1) {
                    frameCanvas.drawCircle(points.get(0).x * frameBitmap.getWidth(), points.get(0).y * frameBitmap.getWidth(), strokes.get(strokeIndex).size * frameBitmap.getWidth() / 2, fillPaint);

                    frameChanged = true;

                    currentTime += 50.0 * timeScale;

                    strokeIndex++;

                } else {
                    // The first point only starts the path; each later point adds a segment and
                    // advances currentTime by the gap to the next point's timestamp, scaled by
                    // timeScale.
                    if (pointIndex == 0) {
                        strokePath.moveTo(points.get(pointIndex).x * frameBitmap.getWidth(), points.get(pointIndex).y * frameBitmap.getWidth());
                    } else {
                        strokePath.lineTo(points.get(pointIndex).x * frameBitmap.getWidth(), points.get(pointIndex).y * frameBitmap.getWidth());

                        currentTime += (double) (points.get(pointIndex + 1).time - points.get(pointIndex).time) * timeScale;
                    }

                    pointIndex++;

                    // At the last point the stroke is complete: it is ended there, drawn into the
                    // frame buffer clipped to the card, and the cursor moves to the next stroke.
                    if (pointIndex == points.size() - 1) {
                        strokePath.lineTo(points.get(pointIndex).x * frameBitmap.getWidth(), points.get(pointIndex).y * frameBitmap.getWidth());

                        frameCanvas.clipPath(clipPath);
                        frameCanvas.drawPath(strokePath, strokePaint);

                        frameChanged = true;

                        strokePath = new Path();
                        pointIndex = 0;

                        strokeIndex++;
                    }
                }
            }

            frameIndex++;

            // The frame buffer is copied to the output only when a stroke finished in this call,
            // clipped to the card outline shifted by margin.
            if (frameChanged) {
                Path p = new Path();
                clipPath.offset(margin, margin, p);
                mOutputCanvas.clipPath(p);

                mOutputCanvas.drawBitmap(frameBitmap, margin, margin, null);
            }

            // A stroke still in progress is drawn straight onto the output, so it shows growing
            // frame by frame; the finished stroke is later drawn over it.
            if (pointIndex != 0) {
                mOutputCanvas.save();
                mOutputCanvas.translate(margin, margin);
                mOutputCanvas.clipPath(clipPath);
                mOutputCanvas.drawPath(strokePath, strokePaint);
                mOutputCanvas.restore();
            }

            // Rendering fills the first half of the bar: timeStep 40, totalTime 2000 and frame 25
            // give 25 * 40 / 2000 * 50 = 25.
            dialog.setProgress((int) ((float) (frameIndex * timeStep) / totalTime * 50));

            return mOutputBitmap;
        }
    }

    /**
     * Reads the text between the key and " fps=", starting one character past the key, and trims
     * it; returns -1 if either marker is missing or the text is not an integer.
     */
    static int parseFrameNumber(final String text) {
        final String key = "frame= ";
        int frameNumber = -1;

        int frameOffset = text.indexOf(key);
        if (frameOffset != -1) {
            int fpsOffset = text.indexOf(" fps=");
            if (fpsOffset != -1) {
                String s = text.substring(frameOffset + key.length() + 1, fpsOffset);
                s = s.trim();
                try {
                    frameNumber = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }
        }

        return frameNumber;
    }


    static void shareFile(ProgressDialog dialog, String fname, Context context) {
        if (dialog != null) {
            dialog.setProgress(100);
        }

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(new File(fname));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("video/*");
        context.startActivity(share);
    }


    /**
     * Export sketch to video
     */
    public void exportVideo(final int frameRate, Sketch sketch, int backgroundColor, boolean force, final Callback listener) {
        prepare(frameRate, sketch, backgroundColor);

        final Handler h = new Handler(Looper.getMainLooper());

        String fdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CiaoExY/video";
        File f = new File(fdir);
        boolean dirReady = false;

        // If the directory neither exists nor can be made, nothing further happens and the
        // listener is not called.
        if (f.exists())
            dirReady = true;
        else
            dirReady = f.mkdirs();

        if (dirReady) {
            // An empty .nomedia file keeps the Android media scanner out of the directory; failure
            // to create it is ignored.
            File noMedia = new File(f, ".nomedia");
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                }
            }

            // Every export uses the same file name, so without force an earlier video is shared as
            // it is and the listener is not called.
            final String fname = String.format("%s/%s", f.getAbsolutePath(), "ciao_share.mp4");

            File outputFile = new File(fname);

            if (outputFile.exists() && !force) {
                shareFile(null, fname, context);
            } else {
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setTitle(R.string.receiveMessage_shareProgress_title);
                dialog.setMessage(context.getResources().getString(R.string.receiveMessage_shareProgress_msg));
                dialog.setIndeterminate(false);
                dialog.setMax(100);
                dialog.setCancelable(true);
                dialog.show();

                // Encoding runs on a new thread; h lets it post toasts to the main looper.
                new Thread(new VideoGenerator$1(this, dialog, listener, frameRate, fname, h)).start();
            }
        }

    }
}
