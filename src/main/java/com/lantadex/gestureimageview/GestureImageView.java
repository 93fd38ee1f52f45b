/*
 * Keeps the image's scale and centre in fields and turns them into the image matrix. reset sets
 * the covering scale whenever the drawable or size changes. onTouchEvent turns two-finger moves
 * into a new scale and centre. Every change goes through applyMatrix, which clamps the centre
 * before drawing, so the covering rule always holds.
 */
package com.lantadex.gestureimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that zooms and pans its image with two fingers. The image starts centred at the
 * scale that covers the view (startingScale) and may grow up to maxScale times that; it always
 * covers the view. In thumbnail mode it is a plain centre-cropped image without gestures.
 */
public class GestureImageView extends ImageView {

    private final Matrix imageMatrix = new Matrix();
    private boolean thumbnailMode = false;
    private float maxScale = 5f;
    private float startingScale = 1f;
    private float scale = 1f;
    // Position of the image centre in view coordinates
    private float imageX = 0f;
    private float imageY = 0f;

    // Two-finger gesture state
    private float lastDistance = 0f;
    private float lastMidX = 0f;
    private float lastMidY = 0f;

    public GestureImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setThumbnailMode(boolean thumbnailMode) {
        this.thumbnailMode = thumbnailMode;
        // CENTER_CROP ignores the matrix, and onTouchEvent then hands every event to ImageView.
        setScaleType(thumbnailMode ? ScaleType.CENTER_CROP : ScaleType.MATRIX);
    }

    public void setMaxScale(float maxScale) {
        // Not applied to the current scale; it only bounds the next pinch.
        this.maxScale = maxScale;
    }

    public float getImageX() {
        return imageX;
    }

    public float getImageY() {
        return imageY;
    }

    public float getScale() {
        return scale;
    }

    public float getStartingScale() {
        return startingScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /**
     * Centres the image at the scale that covers the view.
     */
    private void reset() {
        Drawable drawable = getDrawable();
        // The centre is set before the checks, so the getters report the view centre even when no
        // image can be laid out.
        imageX = getWidth() / 2f;
        imageY = getHeight() / 2f;
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0) {
            return;
        }
        // Smallest scale that covers both sides: a 400x300 view and an 800x400 image give max(0.5,
        // 0.75) = 0.75, so the image shows at 600x300, cropped at left and right.
        startingScale = Math.max((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        scale = startingScale;
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (thumbnailMode || getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        if (event.getPointerCount() >= 2) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float midX = (event.getX(0) + event.getX(1)) / 2f;
            float midY = (event.getY(0) + event.getY(1)) / 2f;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (lastDistance > 0f) {
                        // Clamped to startingScale through startingScale * maxScale. With 0.75 and
                        // 5 that is 0.75 to 3.75, and fingers spreading from 200 to 300 px at
                        // scale 1.5 give 2.25.
                        float newScale = Math.max(startingScale, Math.min(scale * distance / lastDistance, startingScale * maxScale));
                        // Zoom about the fingers' midpoint, then follow its movement
                        imageX = midX + (imageX - lastMidX) * newScale / scale;
                        // For X: centre 200, old midpoint 100, scale going from 1 to 2 and new
                        // midpoint 110 give 110 + 100 * 2 = 310, which applyMatrix may then clamp.
                        imageY = midY + (imageY - lastMidY) * newScale / scale;
                        scale = newScale;
                        applyMatrix();
                    }
                    break;
            }
            // At POINTER_UP the count still includes the lifting finger, so the distance is
            // dropped and the next pair starts fresh instead of jumping.
            lastDistance = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0f : distance;
            lastMidX = midX;
            lastMidY = midY;
        } else {
            // The event is still consumed, so one-finger touches do nothing.
            lastDistance = 0f;
        }
        return true;
    }

    /**
     * Keeps the image covering the view and draws it at the current scale and position.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        float halfWidth = drawable.getIntrinsicWidth() * scale / 2f;
        float halfHeight = drawable.getIntrinsicHeight() * scale / 2f;
        // Because scale is never below startingScale, halfWidth is at least half the view width
        // and the range is never empty. A 400 px view with halfWidth 300 keeps imageX in 100 to
        // 300, so the left edge stays between -200 and 0.
        imageX = Math.max(getWidth() - halfWidth, Math.min(imageX, halfWidth));
        imageY = Math.max(getHeight() - halfHeight, Math.min(imageY, halfHeight));

        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        // Scaling about the origin first, then shifting by the top-left corner, puts the image
        // centre at (imageX, imageY).
        imageMatrix.postTranslate(imageX - halfWidth, imageY - halfHeight);
        setImageMatrix(imageMatrix);
    }
}
