// Stand-in for Google Maps' SupportMapFragment: a support Fragment holding one GoogleMap, usable from creation on.
// Its view draws no tiles, only the tile grid, a centre cross and the centre's coordinates; dragging pans the camera
// and pinching zooms it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public final GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapSurface(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    private static final class MapSurface extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaler;
        private float lastX, lastY;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(0xFFE9E5DC);
            scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    CameraPosition c = MapSurface.this.map.getCameraPosition();
                    MapSurface.this.map.setCamera(new CameraPosition(c.target,
                            c.zoom + (float) (Math.log(d.getScaleFactor()) / Math.log(2))));
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            scaler.onTouchEvent(e);
            int last = e.getPointerCount() - 1;
            float x = e.getX(last), y = e.getY(last);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1 && !scaler.isInProgress()) {
                Point centre = new Point(Math.round(getWidth() / 2f - (x - lastX)), Math.round(getHeight() / 2f - (y - lastY)));
                map.setCamera(new CameraPosition(map.getProjection().fromScreenLocation(centre), map.getCameraPosition().zoom));
            }
            lastX = x;
            lastY = y;
            if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            CameraPosition c = map.getCameraPosition();
            double tile = Projection.worldSize((float) (c.zoom - Math.floor(c.zoom)), GoogleMap.density());
            double world = Projection.worldSize(c.zoom, GoogleMap.density());
            double left = Projection.x(c.target.longitude) * world - w / 2.0, top = Projection.y(c.target.latitude) * world - h / 2.0;
            paint.setColor(0xFFC8C2B4);
            paint.setStrokeWidth(1);
            for (double gx = -(((left % tile) + tile) % tile); gx < w; gx += tile) canvas.drawLine((float) gx, 0, (float) gx, h, paint);
            for (double gy = -(((top % tile) + tile) % tile); gy < h; gy += tile) canvas.drawLine(0, (float) gy, w, (float) gy, paint);
            paint.setColor(0xFF4A7A35);
            paint.setStrokeWidth(3);
            canvas.drawLine(w / 2f - 20, h / 2f, w / 2f + 20, h / 2f, paint);
            canvas.drawLine(w / 2f, h / 2f - 20, w / 2f, h / 2f + 20, paint);
            paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText(String.format(Locale.US, "%.4f, %.4f  z%.1f", c.target.latitude, c.target.longitude, c.zoom), 8, h - 8, paint);
        }
    }
}
