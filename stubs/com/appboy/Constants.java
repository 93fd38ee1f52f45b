// Stand-in for the Appboy SDK's Constants (not served on Maven Central).
package com.appboy;

public final class Constants {
    public static final String APPBOY_LOG_TAG_PREFIX = "Appboy";
}
