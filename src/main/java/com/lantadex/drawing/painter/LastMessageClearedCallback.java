/*
 * Deletes the stored background photo of the fragment's current message once the operation this
 * callback was given reports success; on failure nothing is deleted. fragment.message is read when
 * the callback runs, not when it is built.
 */
package com.lantadex.drawing.painter;

import com.lantadex.drawing.api.PhotoStorage;
import com.lantadex.drawing.utils.Callback;

/**
 * The message shown when leaving the player has been marked read: its background photo goes too.
 */
class LastMessageClearedCallback implements Callback {
    private final PlayerFragment fragment;

    LastMessageClearedCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete(Boolean success, Object result) {
        if (success) {
            // Delete the background photo
            PhotoStorage.getInstance().deletePhoto(fragment.message.backgroundValue);
        }
    }
}
