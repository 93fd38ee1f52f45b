// Stand-in for Google Play Services' Scope (not served on Maven Central): an OAuth scope passed to
// GoogleApiClient.Builder.addApiIfAvailable; the data layer needs none.
package com.google.android.gms.common.api;

/**
 * Holds no scope URI, unlike the library's Scope(String).
 */
public final class Scope {
}
