// Stand-in for Android-Image-Cropper's CropImageActivity: loads the picked image, crops it centred to the fixed
// aspect ratio (at most the max crop size), scales it down to fit the requested size and shows it; "Bijsnijden"
// writes it to the cache dir and returns its file Uri, "Annuleren" or back cancels. Read failures return
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE. Guidelines, the minimum crop size, EXIF rotation and moving the crop window
// are ignored.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private Bitmap cropped;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in.getStringExtra(CropImage.EXTRA_FORMAT) != null) {
            format = Bitmap.CompressFormat.valueOf(in.getStringExtra(CropImage.EXTRA_FORMAT));
        }
        try {
            cropped = crop(in);
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
            finish();
            return;
        }
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(cropped);
        preview.setBackgroundColor(0xFF000000);
        Button cancel = new Button(this);
        cancel.setText("Annuleren");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText("Bijsnijden");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Bitmap crop(Intent in) throws IOException {
        Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) throw new IOException("no image");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(source, o);
        int originalWidth = o.outWidth;
        double w = o.outWidth, h = o.outHeight;
        if (w <= 0 || h <= 0) throw new IOException("cannot read image " + source);
        int[] aspect = in.getIntArrayExtra(CropImage.EXTRA_ASPECT);
        if (aspect != null && aspect[0] > 0 && aspect[1] > 0 && in.getBooleanExtra(CropImage.EXTRA_FIXED, false)) {
            double ratio = aspect[0] / (double) aspect[1];
            if (w / h > ratio) w = h * ratio; else h = w / ratio;
        }
        int[] max = in.getIntArrayExtra(CropImage.EXTRA_MAX);
        if (max != null) {
            double f = Math.min(1, Math.min(max[0] / w, max[1] / h));
            w *= f;
            h *= f;
        }
        double outScale = 1;
        int[] size = in.getIntArrayExtra(CropImage.EXTRA_SIZE);
        if (size != null && size[0] > 0 && size[1] > 0) outScale = Math.min(1, Math.min(size[0] / w, size[1] / h));
        int outW = Math.max(1, (int) Math.round(w * outScale)), outH = Math.max(1, (int) Math.round(h * outScale));
        int sample = 1;
        while (w / (sample * 2) >= outW && h / (sample * 2) >= outH) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap full = decode(source, o);
        if (full == null) throw new IOException("cannot decode image " + source);
        // Crop box in decoded pixels, centred.
        double k = full.getWidth() / (double) originalWidth;
        int cw = Math.max(1, Math.min(full.getWidth(), (int) Math.round(w * k)));
        int ch = Math.max(1, Math.min(full.getHeight(), (int) Math.round(h * k)));
        Bitmap box = Bitmap.createBitmap(full, (full.getWidth() - cw) / 2, (full.getHeight() - ch) / 2, cw, ch);
        return (cw == outW && ch == outH) ? box : Bitmap.createScaledBitmap(box, outW, outH, true);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options o) throws IOException {
        InputStream stream = getContentResolver().openInputStream(source);
        if (stream == null) throw new IOException("cannot open " + source);
        try {
            return BitmapFactory.decodeStream(stream, null, o);
        } finally {
            stream.close();
        }
    }

    private void save() {
        Intent data = new Intent();
        try {
            String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
            File out = File.createTempFile("cropped", ext, getCacheDir());
            FileOutputStream stream = new FileOutputStream(out);
            try {
                // Quality is fixed at 90 here, which is the library's default; the library reads
                // it from the crop options, and this builder has no setter for it.
                if (!cropped.compress(format, 90, stream)) throw new IOException("cannot write " + out);
            } finally {
                stream.close();
            }
            setResult(RESULT_OK, data.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out)));
        } catch (IOException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data.putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
