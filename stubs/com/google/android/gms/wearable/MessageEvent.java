// Stand-in for Google Play Services' MessageEvent (not served on Maven Central): the stand-in link
// sends no messages, only data items.
package com.google.android.gms.wearable;

/**
 * Lacks the library's getPath and getData.
 */
public interface MessageEvent {
}
