// Stand-in for Google Maps' GoogleMap: keeps the camera (target, zoom), moves it at once on animateCamera
// and tells the OnCameraChangeListener. Its projection uses the size of the fragment's view, or before layout the
// display width by half the display height.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private final UiSettings uiSettings = new UiSettings();
    private OnCameraChangeListener listener;
    View view;

    GoogleMap() {
    }

    public final void animateCamera(CameraUpdate update) {
        camera = update.resolve(density());
        if (listener != null) listener.onCameraChange(camera);
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.listener = listener;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Projection getProjection() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        return new Projection(camera, laidOut ? view.getWidth() : dm.widthPixels,
                laidOut ? view.getHeight() : Math.max(1, dm.heightPixels / 2), density());
    }

    static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }

    /** Removes markers and shapes; the stand-in has none. */
    public final void clear() {
    }
}
