// Stand-in for Google Maps' CameraUpdate: a pending camera move, either to a position or to fit bounds in a pixel box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera this update leads to; bounds are centred and zoomed to fit width x height less padding. */
    CameraPosition resolve(float density) {
        if (position != null) return position;
        double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
        double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
        double fit = Math.min(Math.max(1, width - 2 * padding) / Math.max(x2 - x1, 1e-12),
                Math.max(1, height - 2 * padding) / Math.max(y2 - y1, 1e-12));
        float zoom = (float) (Math.log(fit / Projection.worldSize(0, density)) / Math.log(2));
        return new CameraPosition(Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2), zoom);
    }
}
