/*
 * Records the path and the DataMap of every changed data item, in two parallel static lists
 * guarded by a lock on maps. install must run before the items it should see are put: it registers
 * this service in the shadow package manager under the data-layer bind action and clears what
 * earlier tests recorded. waitForItem polls through waitUntil until an item on the path has been
 * recorded, then returns the latest one.
 */
package com.lantadex.drawingwear;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.lantadex.drawing.GmsTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * A listener service the tests add beside the manifest's, so that they see every item put on the
 * data layer (by the watch or the phone).
 */
public class DataItemRecorder extends WearableListenerService {

    /**
     * paths and maps share indexes: entry i of each belongs to the same data item.
     */
    private static final List<String> paths = new ArrayList<>();
    private static final List<DataMap> maps = new ArrayList<>();

    public static void install() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, DataItemRecorder.class);
        // addServiceIfNotPresent keeps repeated installs across tests from registering the service
        // twice.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND_LISTENER_INTENT_ACTION));
        synchronized (maps) {
            // Clearing here stops an item from an earlier test from answering a later test's wait.
            paths.clear();
            maps.clear();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Deletion events are ignored, so only items that were put count.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                synchronized (maps) {
                    // Only the path is kept, so an item matches whichever node put it.
                    paths.add(event.getDataItem().getUri().getPath());
                    maps.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
                }
            }
        }
    }

    /** The last item put on the path, waiting for it. */
    public static DataMap waitForItem(final String path) {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return last(path) != null;
            }
        });
        // Reads again after the wait, so a newer item put in between is the one returned.
        return last(path);
    }

    private static DataMap last(String path) {
        synchronized (maps) {
            // lastIndexOf picks the most recent item on the path, or null if none has been
            // recorded yet.
            int i = paths.lastIndexOf(path);
            return i < 0 ? null : maps.get(i);
        }
    }
}
