// Stand-in for Google Play Services' DataEventBuffer (not served on Maven Central): the events
// handed to WearableListenerService.onDataChanged.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/**
 * Lacks the library buffer's getCount, get and release.
 */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
