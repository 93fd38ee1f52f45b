/*
 * Turns the reply to a request for the next unread message into a replay on the player. It clears
 * the busy flags, stores the Sketch in fragment.message, sets the Next button from the unread
 * count and puts the background in place. Only then does it hand over to ShowtimeCallback, so on
 * success the photo is set before the replay starts. A failed request or a result that is not a
 * Sketch just hides the progress bar and keeps the previous message.
 */
package com.lantadex.drawing.painter;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.PhotoStorage;
import com.lantadex.drawing.api.S3ImageManager;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.shared.common.Sketch;

/**
 * Receives the next unread message: sets the Next button, fetches a photo background, then
 * replays it (ShowtimeCallback). A message newer than the app reads gets the update dialog.
 */
class NextMessageCallback implements Callback {
    private final PlayerFragment fragment;

    NextMessageCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        // Cleared on every outcome, failures included, so the player accepts Next and swipes
        // again.
        fragment.busy = false;
        fragment.playerView.setBusy(false);

        if (!success || !(result instanceof Sketch)) {
            fragment.progressBar.setVisibility(View.GONE);
            return;
        }

        fragment.message = (Sketch) result;

        // fragment.message has already been replaced here, so an unsupported message stays current
        // even though it is never played.
        if (!fragment.message.isVersion2()) {
            fragment.progressBar.setVisibility(View.GONE);
            new AlertDialog.Builder(fragment.activity)
                    .setTitle(R.string.player_update_title)
                    .setMessage(R.string.player_update_msg)
                    .setPositiveButton(R.string.player_update_ok, new OpenStoreClickListener(fragment))
                    .setNegativeButton(R.string.generics_cancel, null)
                    .show();
            return;
        }

        // Next stays on while another unread message waits after this one
        if (ConversationManager.getInstance().getUnreadCount(fragment.conversationId) > 1) {
            fragment.enableNextButton();
        } else {
            fragment.disableNextButton();
        }

        if (fragment.message.backgroundType.equals("s3_resource")) {
            // ShowtimeCallback runs whether or not the download succeeds, and gets the download's
            // own success and result; on failure the image view keeps the bitmap it already had.
            S3ImageManager.getInstance().downloadImage(fragment.message.backgroundValue, new Callback() {
                @Override
                public void onComplete(Boolean success, Object result) {
                    if (success) {
                        Bitmap photo = PhotoStorage.getInstance().loadPhoto((String) result);
                        fragment.playerView.setBackgroundImageBitmap(photo);
                    }
                    new ShowtimeCallback(fragment).onComplete(success, result);
                }
            });
        } else {
            // Cleared so a photo from an earlier message does not show behind this one.
            fragment.playerView.setBackgroundImageBitmap(null);
            new ShowtimeCallback(fragment).onComplete(true, null);
        }
    }
}
