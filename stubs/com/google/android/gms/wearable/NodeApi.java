// Stand-in for Google Play Services' NodeApi (not served on Maven Central): the stand-in link
// always has one connected node, the other device.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public final class NodeApi {

    public static final class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    private static final Node PEER = new Node() {
    };

    /**
     * Always lists the one fixed peer, whether or not another device runs; the library reports
     * only nodes actually connected.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(Collections.singletonList(PEER)));
    }
}
