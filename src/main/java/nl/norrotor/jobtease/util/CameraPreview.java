package nl.norrotor.jobtease.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview for the pitch recorder. The camera is opened here and shown in portrait; it is
 * released when the surface goes away, so the next preview can open it again.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();

    private Camera mCamera;

    public CameraPreview(Context context, int cameraId) {
        super(context);
        try {
            mCamera = Camera.open(cameraId);
            // Portrait: the front camera's image is mirrored, so its rotation is the other way
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCamera.setDisplayOrientation((360 - info.orientation) % 360);
            } else {
                mCamera.setDisplayOrientation(info.orientation);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "camera " + cameraId + " not available: " + e.getMessage());
            releaseCamera();
        }
        getHolder().addCallback(this);
    }

    /**
     * Null when the camera could not be opened or has been released.
     */
    public Camera getCamera() {
        return mCamera;
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            // The camera may be unlocked for the MediaRecorder, which then shows the preview
            Log.d(TAG, "preview not started: " + e.getMessage());
        }
    }
}
