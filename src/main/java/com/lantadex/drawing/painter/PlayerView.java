/*
 * Builds and drives the card stack of the phone player. The constructor lays two equal white
 * square cards on top of each other. showShowtime puts a ShowtimeView for one sketch on the top
 * card and clears the loading flag, and that is what allows Next and swipes. advancePage sets
 * loading again and animates the card out, so exactly one advance happens per shown message until
 * showShowtime is called again. busy is set from outside and blocks the same input while a request
 * runs.
 */
package com.lantadex.drawing.painter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.shared.common.Sketch;

/**
 * The phone player: a square card that replays a received sketch over its background (layouts[1]),
 * the replay card under it (layouts[0]) and a paging bar with one dot per unread message.
 * Next (or a swipe to the left) sends the card away and asks the listener for the next message;
 * a swipe on the last one tells the listener that the player is finished.
 */
public class PlayerView extends RelativeLayout {

    /**
     * Where the current finger went down, in view coordinates; swipe distance is measured from
     * here.
     */
    final PointF touchOrigin = new PointF();
    /**
     * Index 0 is added first, so index 1, the message card, is drawn above it at the same place.
     */
    final RelativeLayout[] layouts = new RelativeLayout[2];
    ImageView replayIcon;

    ImageView backgroundImageView;
    private ShowtimeView showtimeView;
    private LinearLayout pagingBar;

    private final OnScrollListener scrollListener;
    private Callback replayListener;
    private Sketch sketch;
    private OnDismissListener dismissListener;

    /**
     * Number of unread messages at creation; it bounds page and fixes the number of dots.
     */
    private final int pageCount;
    private int page = 0;
    private boolean busy = false;
    /**
     * Starts true, so no swipe or advance is accepted before the first showShowtime.
     */
    private boolean loading = true;

    public PlayerView(Context context, int unreadCount, OnScrollListener listener) {
        super(context);
        this.pageCount = unreadCount;
        this.scrollListener = listener;

        int margin = getResources().getDimensionPixelSize(R.dimen.player_card_margin);
        // Card side: a 1080 px screen with a 48 px margin gives 984 px, a square that fills the
        // width less its margins.
        int cardSize = AppUtils.getScreenWidth() - 2 * margin;

        for (int i = 0; i < layouts.length; i++) {
            layouts[i] = new RelativeLayout(context);
            LayoutParams params = new LayoutParams(cardSize, cardSize);
            params.setMargins(margin, margin, margin, margin);
            layouts[i].setLayoutParams(params);
            layouts[i].setBackgroundColor(Color.WHITE);
            addView(layouts[i]);
        }

        // Replay card: shown when the message card has slid away
        replayIcon = new ImageView(context);
        replayIcon.setImageResource(R.drawable.ic_play_replay);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(CENTER_IN_PARENT);
        replayIcon.setLayoutParams(iconParams);
        replayIcon.setVisibility(INVISIBLE);
        // The replay icon lives on the lower card, so it is only seen once the message card has
        // moved off it.
        layouts[0].addView(replayIcon);
        replayIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    replay();
                }
            }
        });

        // Message card: background, then the sketch over it
        backgroundImageView = new ImageView(context);
        backgroundImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layouts[1].addView(backgroundImageView);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setReplayListener(Callback replayListener) {
        this.replayListener = replayListener;
    }

    public void setBackgroundImageBitmap(Bitmap bitmap) {
        backgroundImageView.setImageBitmap(bitmap);
    }

    /**
     * One dot per unread message; the current one is opaque
     */
    public View buildPagingBar() {
        // Each call builds a new bar and keeps only that one for updatePagingBar; with pageCount 0
        // it holds no dots.
        pagingBar = new LinearLayout(getContext());
        pagingBar.setOrientation(LinearLayout.HORIZONTAL);
        pagingBar.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.player_paging_margin);
        pagingBar.setLayoutParams(params);

        int dotMargin = getResources().getDimensionPixelSize(R.dimen.player_dot_margin);
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.player_dot);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dotParams.setMargins(dotMargin, 0, dotMargin, 0);
            dot.setLayoutParams(dotParams);
            pagingBar.addView(dot);
        }
        updatePagingBar();

        return pagingBar;
    }

    private void updatePagingBar() {
        // No-op until buildPagingBar has run; a page change made before that shows once the bar is
        // built.
        if (pagingBar != null) {
            for (int i = 0; i < pagingBar.getChildCount(); i++) {
                pagingBar.getChildAt(i).setAlpha(i == page ? 1.0f : 0.4f);
            }
        }
    }

    /**
     * Replay the sketch on the message card from its start
     */
    public void showShowtime(Sketch sketch, OnDismissListener listener) {
        this.sketch = sketch;
        this.dismissListener = listener;
        loading = false;

        // backgroundType must not be null. For "color", backgroundValue must be a string
        // Color.parseColor accepts, or it throws IllegalArgumentException. Any other type leaves
        // the card white under backgroundImageView.
        if (sketch.backgroundType.equals("color")) {
            layouts[1].setBackgroundColor(Color.parseColor(sketch.backgroundValue));
        } else {
            layouts[1].setBackgroundColor(Color.WHITE);
        }

        // The old replay view is stopped and removed first, so only one ShowtimeView sits on the
        // card and it stays above the background image.
        if (showtimeView != null) {
            showtimeView.stop(0);
            layouts[1].removeView(showtimeView);
        }
        showtimeView = new ShowtimeView(getContext(), sketch);
        layouts[1].addView(showtimeView);
        showtimeView.startDrawing(listener);
    }

    /**
     * Replay button: drop the running replay and start the sketch again
     */
    public void finishShowtime() {
        // Does nothing before the first showShowtime, when sketch is null and loading is true, or
        // while busy or advancing; otherwise it restarts with the stored sketch and listener.
        if (!busy && !loading && sketch != null) {
            showShowtime(sketch, dismissListener);
        }
    }

    /**
     * Send the message card away to the left, then ask the listener for the next message
     */
    public void advancePage() {
        if (busy || loading) {
            return;
        }
        // Set before the animation, so Next and swipes are refused until showShowtime runs for the
        // next message.
        loading = true;

        // The animation is built from the current scroll offset and card rotation.
        ScrollRotateAnimation animation = new ScrollRotateAnimation(this, getScrollX(), layouts[1].getRotation());
        animation.setDuration(400);
        animation.setInterpolator(CubicBezierInterpolator.ACCELERATE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dropped first: the framework applies one more transformation after the end
                clearAnimation();
                scrollTo(0, 0);
                layouts[1].setRotation(0.0f);
                // Clamped so page never passes the last dot: with 3 unread messages it stops at
                // index 2.
                if (page < pageCount - 1) {
                    page++;
                }
                updatePagingBar();

                // Called after scrollTo(0, 0), so the listener always receives (0, 0).
                scrollListener.onOverScrolled(getScrollX(), getScrollY());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    /**
     * Slide the message card aside and show the replay card under it
     */
    public void slideToReplay(final Callback callback) {
        // Shown first; a visible replay icon also makes onTouchEvent refuse every swipe.
        replayIcon.setVisibility(VISIBLE);
        // Moves the message card one full screen width to the left over 600 ms; the callback runs
        // only when that ends.
        layouts[1].animate().translationX(-getResources().getDisplayMetrics().widthPixels).setDuration(600)
                .setInterpolator(CubicBezierInterpolator.STANDARD).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onComplete(true, null);
                }
            }
        });
    }

    /**
     * Bring the message card back and replay it
     */
    final void replay() {
        replayIcon.setVisibility(INVISIBLE);
        // setListener(null) matters: the view's animator keeps the listener from slideToReplay,
        // which would otherwise call its callback again when the card returns.
        layouts[1].animate().translationX(0.0f).setDuration(600).setListener(null);
        showShowtime(sketch, dismissListener);

        if (replayListener != null) {
            replayListener.onComplete(true, null);
        }
    }

    /**
     * Fade the player away (the painter takes its place for a reply)
     */
    public void collapseView(final Callback callback) {
        // Set first, so no swipe or Next is accepted during the fade or after it.
        loading = true;
        animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE after the fade, so the invisible player no longer takes layout space or
                // touches.
                setVisibility(GONE);
                if (callback != null) {
                    callback.onComplete(true, null);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No swipe while a message loads or once the card has slid away
        if (busy || loading || replayIcon.getVisibility() == VISIBLE) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture, so the MOVE and UP events are delivered here.
                touchOrigin.set(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved left of where it started; movement to the
                // right is not followed.
                int dx = (int) (touchOrigin.x - event.getX());
                if (dx > 0) {
                    // The content scrolls left by dx, so the card follows the finger, and the
                    // listener gets the same offset.
                    scrollTo(dx, 0);
                    scrollListener.onScrolled(dx, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The threshold is a quarter of the width, integer-divided: on a 1080 px view, a
                // release more than 270 px to the left counts as a swipe.
                if (touchOrigin.x - event.getX() > getWidth() / 4) {
                    // Same bound as advancePage's clamp: with pageCount 3, pages 0 and 1 advance
                    // and page 2 ends the player.
                    if (page < pageCount - 1) {
                        advancePage();
                    } else {
                        scrollTo(0, 0);
                        scrollListener.onFinished();
                    }
                } else {
                    // A short drag snaps back without changing page.
                    scrollTo(0, 0);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Render the sketch into an MP4 video and share it
     */
    public static void generateVideo(Context context, int fps, Sketch sketch, boolean force, Callback callback) {
        // Needs no PlayerView instance; the only value added here is the app colour, read from the
        // given context's resources.
        new VideoGenerator(context).exportVideo(fps, sketch, context.getResources().getColor(R.color.app_color), force, callback);
    }
}
