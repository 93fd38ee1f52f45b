// Stand-in for Google Play Services' PutDataRequest (not served on Maven Central): a path and the
// bytes of the DataMap to put there.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    final String path;
    final byte[] data;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }
}
