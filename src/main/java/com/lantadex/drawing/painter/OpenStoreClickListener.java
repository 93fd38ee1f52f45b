/*
 * Dialog button handler that opens the app store through AppUtils, using the fragment's activity.
 * It ignores which button was pressed and the dialog itself.
 */
package com.lantadex.drawing.painter;

import android.content.DialogInterface;

import com.lantadex.drawing.utils.AppUtils;

class OpenStoreClickListener implements DialogInterface.OnClickListener {
    private final PlayerFragment fragment;

    OpenStoreClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.openAppStore(fragment.activity, null);
    }
}
