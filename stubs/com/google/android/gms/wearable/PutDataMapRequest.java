// Stand-in for Google Play Services' PutDataMapRequest (not served on Maven Central): a DataMap to
// be put under a path. asPutDataRequest() takes a copy, so later changes to the map are not sent.
package com.google.android.gms.wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dataMap);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new PutDataRequest(path, bytes.toByteArray());
    }
}
