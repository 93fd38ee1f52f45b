// Stand-in for Google Play Services' DataEvent (not served on Maven Central): an item put or
// deleted on the stand-in data layer.
package com.google.android.gms.wearable;

import java.io.Serializable;

/**
 * A class here; the library's DataEvent is an interface.
 */
public class DataEvent implements Serializable {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final DataItem dataItem;

    DataEvent(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
