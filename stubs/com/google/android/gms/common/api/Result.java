// Stand-in for Google Play Services' Result (not served on Maven Central): a call's outcome.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
