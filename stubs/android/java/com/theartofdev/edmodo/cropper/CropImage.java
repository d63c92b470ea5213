// Stand-in for Android-Image-Cropper's CropImage: starts an image chooser, reads its result, and starts
// CropImageActivity with the crop options as intent extras; reads the crop result back.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;

import java.io.InputStream;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "cropper.source", EXTRA_ASPECT = "cropper.aspect", EXTRA_FIXED = "cropper.fixed",
            EXTRA_MIN = "cropper.min", EXTRA_MAX = "cropper.max", EXTRA_SIZE = "cropper.size", EXTRA_FORMAT = "cropper.format",
            EXTRA_GUIDELINES = "cropper.guidelines", EXTRA_AUTO_ZOOM = "cropper.autoZoom",
            EXTRA_RESULT_URI = "cropper.resultUri", EXTRA_ERROR = "cropper.error";

    private CropImage() {
    }

    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Only apps that answer ACTION_GET_CONTENT for images are offered, under a fixed title;
        // the library's own chooser also lists camera apps and takes its title from a string
        // resource.
        activity.startActivityForResult(Intent.createChooser(pick, "Kies een foto"), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        // With null data this stub returns null, while the library falls back to its camera
        // capture Uri, which it also returns whenever the result came from the camera.
        return data != null ? data.getData() : null;
    }

    /** True when storage permission is missing and the image cannot be read without it. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) return false;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return true;
            in.close();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent extras = new Intent();

        ActivityBuilder(Uri source) {
            extras.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            extras.putExtra(EXTRA_ASPECT, new int[]{x, y});
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixed) {
            extras.putExtra(EXTRA_FIXED, fixed);
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            extras.putExtra(EXTRA_MIN, new int[]{width, height});
            return this;
        }

        public ActivityBuilder setMaxCropResultSize(int width, int height) {
            extras.putExtra(EXTRA_MAX, new int[]{width, height});
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            extras.putExtra(EXTRA_SIZE, new int[]{width, height});
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            extras.putExtra(EXTRA_AUTO_ZOOM, enabled);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            extras.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            extras.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(extras).setClass(context, CropImageActivity.class);
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
