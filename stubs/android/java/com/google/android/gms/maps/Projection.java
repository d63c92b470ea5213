// Stand-in for Google Maps' Projection: Web Mercator conversion between screen pixels and LatLng for one camera
// position and view size (the world is 256 dp wide at zoom 0, doubling per zoom level).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double cx, cy, world;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        world = worldSize(camera.zoom, density);
        cx = x(camera.target.longitude) * world;
        cy = y(camera.target.latitude) * world;
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction 0..1 of the world width. */
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    /** Latitude as a Mercator fraction 0..1 of the world height, 0 at the top. */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    private LatLng fromScreenLocation(Point p) {
        return latLng((cx + p.x - width / 2.0) / world, (cy + p.y - height / 2.0) / world);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, 0)));
    }
}
