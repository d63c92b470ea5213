// Stand-in for the Facebook SDK's FacebookSdk: remembers the application context; there is no Facebook connection.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
