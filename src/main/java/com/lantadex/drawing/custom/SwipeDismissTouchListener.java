/*
 * One gesture at a time lives in the fields. ACTION_DOWN picks the touched row and starts a
 * VelocityTracker; ACTION_MOVE decides once whether the motion is a horizontal swipe and then
 * drags the row; ACTION_UP or ACTION_CANCEL slides the row out or back before resetTouch clears
 * the state. A null velocityTracker means no dismissable row is tracked, so the other events of
 * that gesture are ignored. onTouch returns true only while a swipe drags a row, leaving every
 * other event to the list. Swipes pause during touch scrolling only if the list's scroll listener
 * is the one makeScrollListener returns.
 */
package com.lantadex.drawing.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a ListView: a row dragged sideways follows the finger and fades; released
 * past half its width (or flung), it slides out and its position goes to
 * DismissCallbacks.onDismiss, otherwise it slides back. Swipes are paused while the list scrolls.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Pixels the finger must travel sideways before the gesture counts as a swipe.
     */
    private final int slop;
    /**
     * Sixteen times the system minimum, so only a fast fling dismisses without half-width travel.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Duration in milliseconds of every slide, read from the platform's short animation time.
     */
    private final long animationTime;

    /**
     * Starts at 1 so divisions by it before the first measurement cannot divide by zero. onTouch
     * re-reads the list's width while it is below 2.
     */
    private int viewWidth = 1;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean paused;
    private int downPosition = AbsListView.INVALID_POSITION;
    private View downView;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        paused = !enabled;
    }

    /**
     * Pauses swiping while the list scrolls, then hands the scroll events on to the given
     * listener.
     */
    public AbsListView.OnScrollListener makeScrollListener(final AbsListView.OnScrollListener listener) {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only finger-driven scrolling pauses swipes; the idle and fling states re-enable
                // them.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                if (listener != null) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listener != null) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }

                // Find the row under the finger
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                listView.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's screen position give list-local
                // coordinates, matching the children's hit rects.
                int x = (int) event.getRawX() - listViewCoords[0];
                int y = (int) event.getRawY() - listViewCoords[1];
                downView = null;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    // A row that may not be dismissed leaves velocityTracker null, so the rest of
                    // this gesture is ignored.
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // Returning false lets the list handle the down too, so taps and scrolls keep
                // working until a swipe starts.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // A row only moved if swiping was set; otherwise there is nothing to animate back.
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // viewWidth / 2 is integer division: on a 1080-pixel list the row must travel more
                // than 540 pixels.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling counts only in the direction of the drag
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The fling rule above needs a speed between the two limits, a mostly
                    // horizontal motion and a started swipe. Dragged 100 px right then flung left
                    // at 3000 px/s, the signs differ, so dismiss stays false and the row slides
                    // back.
                    dismissRight = velocityX > 0;
                }

                // A row without a valid adapter position is slid back instead of reported.
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Copied into finals because resetTouch clears downView and downPosition right
                    // after the animation starts, long before it ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    dismissView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clears this listener so later animations of the reused view
                                    // do not report the dismissal again.
                                    dismissView.animate().setListener(null);
                                    callbacks.onDismiss(listView, new int[]{dismissPosition});
                                    // The row view is recycled for other data: put it back.
                                    dismissView.setTranslationX(0);
                                    dismissView.setAlpha(1);
                                }
                            });
                } else if (downView != null) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // With a slop of 24, dx 40 and dy 15 start a swipe; dx 40 and dy 25 do not, since
                // 25 is not below 20.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    if (!swiping) {
                        swiping = true;
                        // Keeps the list's parents from taking the rest of the gesture.
                        listView.requestDisallowInterceptTouchEvent(true);

                        // Cancel the list's own handling of this touch
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        // The copy is turned into the cancel so the event being dispatched is left
                        // as it is, and the copy is recycled after use.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        listView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                }

                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Opacity falls linearly to 0 at half the width: on a 1000-pixel list, 250
                    // pixels of drag gives 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move keeps the list from scrolling while the row is dragged.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends a gesture: it recycles the tracker and clears every per-touch field so the next
     * ACTION_DOWN starts fresh.
     */
    private void resetTouch() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
