// Stand-in for Google Play Services' Wearable (not served on Maven Central): the entry points of
// the stand-in data layer, a plain device link between the phone and the watch programs.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
}
