/*
 * onComplete ignores both arguments: it puts the fragment's button back to state 0 undimmed, then
 * reports true to the listener when there is one.
 */
package com.lantadex.drawing.painter;

import com.lantadex.drawing.utils.Callback;

/**
 * The list has scrolled back to the conversation: the button goes back to "new" and the activity
 * may remove the player.
 */
class ConversationClosedCallback implements Callback {
    private final PlayerFragment fragment;
    private final OnToggleListener onToggleListener;

    ConversationClosedCallback(PlayerFragment fragment, OnToggleListener onToggleListener) {
        this.fragment = fragment;
        this.onToggleListener = onToggleListener;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        fragment.fabView.setFABState(0, false);

        // The listener may be null; then only the button changes.
        if (onToggleListener != null) {
            onToggleListener.onToggled(true);
        }
    }
}
