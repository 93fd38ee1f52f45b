/*
 * Sets the fragment's hasReplied flag when the showtime is dismissed; requestLeave later reads
 * that flag to decide whether to clear the last message.
 */
package com.lantadex.drawing.painter;

class HasRepliedDismissListener implements OnDismissListener {
    private final PlayerFragment fragment;

    HasRepliedDismissListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss() {
        fragment.hasReplied = true;
    }
}
