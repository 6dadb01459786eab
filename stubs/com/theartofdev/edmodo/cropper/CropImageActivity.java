/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper, not
 * served): it crops the source image at its centre to the options' aspect ratio, scales it to the
 * requested output size, writes it as a PNG file in the cache folder and returns that file's Uri.
 * It shows no cropping window: the centred crop is the result.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        CropImageOptions options = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        Intent result = new Intent();
        try {
            File output = crop(source, options == null ? new CropImageOptions() : options);
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(output), null));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    File crop(Uri source, CropImageOptions options) throws Exception {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // The library turns the image by its EXIF orientation; this stub decodes it as stored.
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image: " + source);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // This stub ignores minCropResultWidth, minCropResultHeight and allowRotation; the library
        // keeps the crop above the minimum size and lets the user rotate.
        if (options.fixAspectRatio) {
            // the largest centred rectangle of the ratio aspectRatioX : aspectRatioY
            if ((long) width * options.aspectRatioY > (long) height * options.aspectRatioX) {
                width = height * options.aspectRatioX / options.aspectRatioY;
            } else {
                height = width * options.aspectRatioY / options.aspectRatioX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        int outWidth = options.outputRequestWidth, outHeight = options.outputRequestHeight;
        if (outWidth > 0 && outHeight > 0 && options.outputRequestSizeOptions != CropImageView.RequestSizeOptions.NONE) {
            if (options.outputRequestSizeOptions != CropImageView.RequestSizeOptions.RESIZE_EXACT) {
                // keep the crop's ratio inside the requested box
                float scale = Math.min(outWidth / (float) width, outHeight / (float) height);
                if (options.outputRequestSizeOptions != CropImageView.RequestSizeOptions.RESIZE_FIT) scale = Math.min(scale, 1f);
                outWidth = Math.max(1, Math.round(width * scale));
                outHeight = Math.max(1, Math.round(height * scale));
            }
            cropped = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);
        }
        File file = File.createTempFile("cropped", ".png", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
