// Stand-in for Google Maps' VisibleRegion: the top left corner of the map view (the one the app reads).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng farLeft;

    public VisibleRegion(LatLng farLeft) {
        this.farLeft = farLeft;
    }
}
