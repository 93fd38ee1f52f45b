// Stand-in for the Appboy SDK's in-app message manager, known here only by its obfuscated name
// com.appboy.ui.c.a_2 (not served on Maven Central): a() is the instance, c(Activity) registers the
// shown activity and d(Activity) unregisters it.
package com.appboy.ui.c;

import android.app.Activity;

public class a_2 {
    private static final a_2 instance = new a_2();
    private Activity activity = null;

    public static a_2 a() {
        return instance;
    }

    public void c(Activity activity) {
        this.activity = activity;
    }

    public void d(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
