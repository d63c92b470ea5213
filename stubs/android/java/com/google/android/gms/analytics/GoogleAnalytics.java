// Stand-in for Google Analytics v4's GoogleAnalytics: hands out Trackers; it collects and sends nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void enableAutoActivityReports(Application application) {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
