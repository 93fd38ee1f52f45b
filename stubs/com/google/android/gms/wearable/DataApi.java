// Stand-in for Google Play Services' DataApi (not served on Maven Central): the stand-in data layer
// keeps the items put by path, hands each put or deleted item to the listener services (see
// WearableListenerService) and serves assets back as streams.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataApi {

    public static final class DataItemResult implements Result {
        private final DataItem dataItem;

        DataItemResult(DataItem dataItem) {
            this.dataItem = dataItem;
        }

        public DataItem getDataItem() {
            return dataItem;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    public static final class DeleteDataItemsResult implements Result {
        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    public static final class GetFdForAssetResult implements Result {
        private final Asset asset;

        GetFdForAssetResult(Asset asset) {
            this.asset = asset;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(asset.getData());
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    private static final Map<String, DataItem> items = new ConcurrentHashMap<>();

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.path, request.data);
        // Keys items by path alone, replacing any earlier item at that path; the library keys them
        // by node and path.
        items.put(item.path, item);
        // Fires a changed event on every put, even when the bytes are unchanged; the library fires
        // only when the data differs.
        WearableListenerService.deliver(client.getContext(), new DataEvent(DataEvent.TYPE_CHANGED, item));
        return new PendingResult<>(new DataItemResult(item));
    }

    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        DataItem item = items.remove(uri.getPath());
        if (item != null) {
            WearableListenerService.deliver(client.getContext(), new DataEvent(DataEvent.TYPE_DELETED, item));
        }
        return new PendingResult<>(new DeleteDataItemsResult());
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset));
    }
}
