/*
 * Clears the busy flag on both the fragment and its player view, so Next, swipes and the replay
 * icon work again, then calls setFABState(4, true) on the fragment's button.
 */
package com.lantadex.drawing.painter;

import com.lantadex.drawing.utils.Callback;

/**
 * The message card has slid away after the last message: the player is free again and the button
 * offers a reply.
 */
class SlideCompleteCallback implements Callback {
    private final PlayerFragment fragment;

    SlideCompleteCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        fragment.busy = false;
        fragment.playerView.setBusy(false);
        fragment.fabView.setFABState(4, true);
    }
}
