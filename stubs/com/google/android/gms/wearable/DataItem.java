// Stand-in for Google Play Services' DataItem (not served on Maven Central): an item kept by the
// stand-in data layer under its path.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.io.Serializable;

public class DataItem implements Serializable {
    final String path;
    final byte[] data;

    DataItem(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }
}
