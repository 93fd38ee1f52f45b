/*
 * Continues playback once a message has loaded. It hides the progress bar and shows
 * fragment.message in the player, with a dismiss listener that records a reply. It then fills the
 * received-time label with a relative time that scales and fades in. The success and result
 * arguments are ignored.
 */
package com.lantadex.drawing.painter;

import android.text.format.DateUtils;
import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.utils.Callback;

class ShowtimeCallback implements Callback {
    private final PlayerFragment fragment;

    ShowtimeCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.playerView.showShowtime(fragment.message, new HasRepliedDismissListener(fragment));

        TextView timeView = (TextView) fragment.rootLayout.findViewById(R.id.receivedTime);

        long currentTime = System.currentTimeMillis();
        // Clamping the current time up to the timestamp means a message dated after the device
        // clock shows as zero elapsed time rather than as a future time.
        if (currentTime < fragment.message.timestamp) {
            currentTime = fragment.message.timestamp;
        }
        timeView.setText(DateUtils.getRelativeTimeSpanString(fragment.message.timestamp, currentTime, DateUtils.SECOND_IN_MILLIS));
        PainterAnimations.animateScaleAndAlpha(timeView, 0, 1, 600, null);
    }
}
