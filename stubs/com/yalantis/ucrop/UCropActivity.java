/**
 * Part of the uCrop stand-in: a screen-less activity that does the crop in onCreate, sets
 * RESULT_OK with the output Uri (RESULT_CANCELED if the image cannot be read or written) and finishes.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI), output, intent);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException | RuntimeException e) {
            Log.w("UCrop", "crop failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void crop(Uri input, Uri output, Intent intent) throws IOException {
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) throw new IOException("not an image: " + input);
        int w = source.getWidth(), h = source.getHeight();
        float ax = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), ay = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        if (ax > 0 && ay > 0) {
            if (w * ay > h * ax) w = Math.round(h * ax / ay);
            else h = Math.round(w * ay / ax);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        int maxW = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), maxH = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxW > 0 && maxH > 0 && (w > maxW || h > maxH)) {
            float scale = Math.min(maxW / (float) w, maxH / (float) h);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        String format = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT);
        int quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90);
        try (OutputStream out = "file".equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            if (out == null) throw new IOException("cannot write " + output);
            cropped.compress(format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
