// Stand-in for the Android Image Cropper library, written for this project: crops without UI and returns the result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library's interactive crop screen, this activity shows nothing: it decodes the
 * source, cuts the rectangle CropImage.centredCropRect gives, saves it as JPEG in the cache dir
 * and finishes at once with the result or an error code.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try {
            Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
            if (source == null) throw new IllegalArgumentException("No image to crop");
            boolean fix = in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false);
            Uri out = crop(source, fix ? in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0) : 0,
                    fix ? in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0) : 0);
            finishWith(RESULT_OK, new CropImage.ActivityResult(out, null));
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new CropImage.ActivityResult(null, e));
        } catch (OutOfMemoryError e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                    new CropImage.ActivityResult(null, new IOException("Image too large to crop")));
        }
    }

    private Uri crop(Uri source, int aspectX, int aspectY) throws IOException {
        Bitmap src;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            if (is == null) throw new IOException("Cannot open " + source);
            src = BitmapFactory.decodeStream(is);
        }
        if (src == null) throw new IOException("Cannot decode image " + source);
        Rect r = CropImage.centredCropRect(src.getWidth(), src.getHeight(), aspectX, aspectY);
        Bitmap cropped = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream os = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("Cannot write " + file);
        } finally {
            if (cropped != src) cropped.recycle();
            src.recycle();
        }
        return Uri.fromFile(file);
    }

    private void finishWith(int resultCode, CropImage.ActivityResult result) {
        setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
        finish();
    }
}
