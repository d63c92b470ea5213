// Stand-in for Google Analytics v4's GoogleAnalytics: one instance per process that hands out Trackers and keeps its
// settings; it collects and sends nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;
    private boolean autoActivityReports;
    private int localDispatchPeriod = 1800;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    public void enableAutoActivityReports(Application application) {
        autoActivityReports = true;
    }

    /** Dispatch period in seconds; kept only, as nothing is dispatched. */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    /** A tracker for the given tracker-config XML resource (the resource is not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
