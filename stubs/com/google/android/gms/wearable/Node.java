// Stand-in for Google Play Services' wearable Node (not served on Maven Central): a device on the
// link.
package com.google.android.gms.wearable;

/**
 * Lacks the library's getId and getDisplayName.
 */
public interface Node {
}
