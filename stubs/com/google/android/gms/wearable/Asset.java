// Stand-in for Google Play Services' Asset (not served on Maven Central): bytes carried with a data
// item and served back by DataApi.getFdForAsset.
package com.google.android.gms.wearable;

import java.io.Serializable;

public final class Asset implements Serializable {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }

    public byte[] getData() {
        return data;
    }
}
