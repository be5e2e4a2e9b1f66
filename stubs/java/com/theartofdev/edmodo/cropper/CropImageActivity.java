// Stand-in for Android Image Cropper's CropImageActivity (not served by any registry): centre-crops without UI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows no crop screen: it cuts the largest centred region with the requested aspect ratio, saves
 * it as a cache JPEG and finishes, while the library lets the user adjust the crop.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        try {
            if (source == null) {
                throw new IOException("No source uri");
            }
            Bitmap src;
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                throw new IOException("Cannot open " + source);
            }
            try {
                src = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (src == null) {
                throw new IOException("Cannot decode " + source);
            }
            Bitmap cropped = cropCentre(src, aspectX, aspectY);
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            OutputStream os = new FileOutputStream(out);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
            Intent result = new Intent();
            result.setData(Uri.fromFile(out));
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            // Failures give RESULT_CANCELED, not the library's error result code.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static Bitmap cropCentre(Bitmap src, int aspectX, int aspectY) {
        int width = src.getWidth();
        int height = src.getHeight();
        if (aspectX <= 0 || aspectY <= 0) {
            return src;
        }
        int w = width;
        int h = (int) ((long) width * aspectY / aspectX);
        if (h > height) {
            h = height;
            w = (int) ((long) height * aspectX / aspectY);
        }
        w = Math.max(1, w);
        h = Math.max(1, h);
        return Bitmap.createBitmap(src, (width - w) / 2, (height - h) / 2, w, h);
    }
}
