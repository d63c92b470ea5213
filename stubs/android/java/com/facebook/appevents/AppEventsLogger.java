// Stand-in for the Facebook SDK's AppEventsLogger: app activation is accepted and not reported anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        if (application == null) throw new IllegalArgumentException("application");
    }
}
