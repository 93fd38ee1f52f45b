/*
 * Inflates fab_layout into itself and keeps one integer state. setFABState shows the matching
 * icon, and a tap hands that state to every registered listener, so what a tap does is decided by
 * the listeners. All movement, scaling and fading applies to the inner button only, leaving the
 * overlay and its hint views where they are. show, hide and the panel methods use the button's
 * ViewPropertyAnimator, so a new animation replaces a running one on the same property. fadeIn and
 * fadeOut run separate ObjectAnimators on alpha.
 */
package com.lantadex.drawing.painter;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;

import java.util.ArrayList;

/**
 * Screen-wide overlay holding the floating action button (inflated from fab_layout) and the hint
 * views the painter adds over it. A tap on the button reports the current state to the listeners:
 * 0 new drawing, 2 player finished, 3 send, 4 reply, 5 shutter, 6/7 draw over off/on. The send
 * state shows dimmed while there is no message to send yet.
 */
public class FABView extends RelativeLayout {

    /**
     * The icon shown for each state; state 1 has none.
     */
    private static final int[] stateIcons = new int[]{
            R.id.fab_action_new_icon, 0, R.id.fab_action_next_icon, R.id.fab_action_send_icon,
            R.id.fab_action_reply_icon, R.id.fab_action_shutter_icon, R.id.fab_action_draw_icon, R.id.fab_action_draw_icon
    };

    /**
     * Kept free of duplicates and nulls; listeners are called in the order they were added.
     */
    private final ArrayList<OnIndexChangedListener> listeners = new ArrayList<>();
    private View fab = null;
    /**
     * Index into stateIcons, 0 to 7.
     */
    private int state = 0;

    public FABView(Context context) {
        super(context);
        init();
    }

    public FABView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fab_layout, this, true);
        fab = findViewById(R.id.fab_button);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy, since listeners may remove themselves while handling the tap
                for (OnIndexChangedListener listener : new ArrayList<>(listeners)) {
                    // Every listener gets the same state value; the tap itself never changes the
                    // state.
                    listener.onIndexChanged(state);
                }
            }
        });
        // Starts in state 0 so exactly one icon is visible from the first frame.
        setFABState(0, false);
    }

    /**
     * An activity that listens for the button's taps gets them while it is attached.
     */
    public void attach(Activity activity) {
        // Activities that do not implement the listener are ignored, here and in detach.
        if (activity instanceof OnIndexChangedListener) {
            addListener((OnIndexChangedListener) activity);
        }
    }

    public void detach(Activity activity) {
        if (activity instanceof OnIndexChangedListener) {
            removeListener((OnIndexChangedListener) activity);
        }
    }

    public void addListener(OnIndexChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnIndexChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Alias of addListener, with the same duplicate and null checks.
     */
    public void addIndexChangedListener(OnIndexChangedListener listener) {
        addListener(listener);
    }

    public void removeIndexChangedListener(OnIndexChangedListener listener) {
        removeListener(listener);
    }

    public View getFABView() {
        return fab;
    }

    public int getState() {
        return state;
    }

    /**
     * Shows the icon of the state. noMessage dims the button: there is nothing to send yet.
     */
    public void setFABState(int state, boolean noMessage) {
        this.state = state;
        // Every icon is hidden first so switching states never leaves two visible; the zero entry
        // of state 1 is skipped.
        for (int i = 0; i < stateIcons.length; i++) {
            if (stateIcons[i] != 0) {
                fab.findViewById(stateIcons[i]).setVisibility(View.INVISIBLE);
            }
        }
        // State 1 therefore shows no icon at all.
        if (stateIcons[state] != 0) {
            fab.findViewById(stateIcons[state]).setVisibility(View.VISIBLE);
        }
        // Draw over on (7) shows the button pressed
        fab.setSelected(state == 7);
        // Alpha is set on every state change, so any state other than a dimmed send restores full
        // opacity.
        fab.setAlpha(noMessage ? 0.5f : 1.0f);
    }

    public void setSendState() {
        setFABState(3, false);
    }

    public void setNoMessageState() {
        setFABState(3, true);
    }

    public void show() {
        // Visibility is set first so the scale-up can be seen; hide only scales down and never
        // changes visibility.
        fab.setVisibility(View.VISIBLE);
        fab.animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(null).start();
    }

    public void hide() {
        fab.animate().scaleX(0f).scaleY(0f).setDuration(200).start();
    }

    /**
     * Back to the new-drawing button, shown in place.
     */
    public void reset() {
        // Cancelling first stops a running animation from overwriting the values set directly
        // below.
        fab.animate().cancel();
        fab.setScaleX(1f);
        fab.setScaleY(1f);
        fab.setTranslationY(0);
        fab.setVisibility(View.VISIBLE);
        setFABState(0, false);
    }

    /**
     * A bottom panel of the painter opened: the button moves down out of its way.
     */
    public void onPanelOpened() {
        // Moves the button's top to the overlay's bottom edge: with an overlay 1920 px high and
        // the button's top at 1700, it slides 220 px down.
        fab.animate().translationY(getHeight() - fab.getTop()).setDuration(200).start();
    }

    public void onPanelClosed() {
        fab.animate().translationY(0).setDuration(200).start();
    }

    public void fadeIn(long duration, TimeInterpolator interpolator) {
        // Always starts from 0, and ends at 1 even if a dimmed send state had set 0.5.
        ObjectAnimator animator = ObjectAnimator.ofFloat(fab, "alpha", 0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    public void fadeOut(long duration, TimeInterpolator interpolator) {
        // Starts from the current alpha so a half-faded button does not jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(fab, "alpha", fab.getAlpha(), 0f);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.start();
    }
}
