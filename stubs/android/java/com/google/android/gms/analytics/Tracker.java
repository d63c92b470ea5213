// Stand-in for Google Analytics v4's Tracker: sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    public void enableAutoActivityTracking(boolean enabled) {
    }
}
