// Stand-in for Google Play Services' DataMapItem (not served on Maven Central): reads a data item's
// DataMap back.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(item.data))) {
            return new DataMapItem((DataMap) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
