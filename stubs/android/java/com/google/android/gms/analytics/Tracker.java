// Stand-in for Google Analytics v4's Tracker: keeps its switches, sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;
    private boolean autoActivityTracking;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }
}
