// Stand-in for Google Maps' UiSettings: takes the map's control switches; the stand-in map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean on) { }
    public void setTiltGesturesEnabled(boolean on) { }
    public void setMyLocationButtonEnabled(boolean on) { }
    public void setCompassEnabled(boolean on) { }
    public void setIndoorLevelPickerEnabled(boolean on) { }
}
