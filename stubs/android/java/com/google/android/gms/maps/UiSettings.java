// Stand-in for Google Maps' UiSettings: keeps the map's control switches (the stand-in map draws no such controls).
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, tiltGestures = true, myLocationButton = true, compass = true, indoorLevelPicker = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean on) { zoomControls = on; }
    public void setTiltGesturesEnabled(boolean on) { tiltGestures = on; }
    public void setMyLocationButtonEnabled(boolean on) { myLocationButton = on; }
    public void setCompassEnabled(boolean on) { compass = on; }
    public void setIndoorLevelPickerEnabled(boolean on) { indoorLevelPicker = on; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isCompassEnabled() { return compass; }
}
