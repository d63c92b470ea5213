package nl.norrotor.jobtease.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for images, copies and bundled text files.
 */
public class FileUtil {

    /**
     * Writes the bitmap as a JPEG. False for a null bitmap or when it cannot be written.
     */
    public static boolean saveFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the file. False when the source is missing or on an IO error. A copy onto the same
     * path leaves the file as it is.
     */
    public static boolean saveFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (!src.isFile()) {
            return false;
        }
        try {
            if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveFile(File src, String dstPath) {
        return src != null && saveFile(src.getPath(), dstPath);
    }

    /**
     * Decodes the image sampled down to about the requested size (powers of two). Null when the
     * file is missing or cannot be decoded.
     */
    public static Bitmap loadImageFromPath(String path, int reqWidth, int reqHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Reads a text file from the assets, e.g. a JSON array. "[]" when it cannot be read.
     */
    public static String readJsonFromFile(String fileName, Context context) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "[]";
        }
    }

    /**
     * A new, not yet existing file in the public directory of the given type, e.g.
     * Environment.DIRECTORY_PICTURES. Falls back to the app's cache dir when that directory
     * cannot be used. Never null.
     */
    public static File getPublicTempFile(String type, String suffix) {
        String name = "jobtease-" + System.currentTimeMillis() + suffix;
        File dir = Environment.getExternalStoragePublicDirectory(type);
        if (dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
            return new File(dir, name);
        }
        return new File(ApplicationController.getInstance().getCacheDir(), name);
    }

    /**
     * True when the touched pixel of the view is transparent, or when it cannot be read. The
     * view's drawing cache is enabled when needed.
     */
    public static boolean isTransparant(View v, MotionEvent event) {
        if (!v.isDrawingCacheEnabled()) {
            v.setDrawingCacheEnabled(true);
        }
        try {
            Bitmap bmp = v.getDrawingCache();
            return bmp == null || Color.alpha(bmp.getPixel((int) event.getX(), (int) event.getY())) == 0;
        } catch (Exception | OutOfMemoryError e) {
            return true;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
