/**
 * Stand-in for mylhyl ZXingScanner's ScannerView (library not served; no camera here). It draws a
 * viewfinder, and onResume() decodes the QR image file named by system property ecg.qr.image with
 * zxing core (QRCodeReader; only QR_CODE is scanned), then reports the result to the listener on
 * the main looper. Nothing is reported when the file is missing or holds no readable QR code.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Unlike the library, which decodes camera frames on a background thread and animates its laser
 * line, this stub decodes the whole image file synchronously inside onResume. It passes that full
 * bitmap as the barcode image and draws a still frame with a fixed 36-pixel white tip. Each
 * onResume decodes afresh and posts a new report. onPause cancels the most recently posted report
 * if it has not yet run.
 */
public class ScannerView extends View {
    private static final String TAG = "ScannerView";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScannerOptions options = new ScannerOptions.Builder().build();
    private OnScannerCompletionListener listener;
    private Runnable pending;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScannerOptions(ScannerOptions options) {
        this.options = options;
        invalidate();
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        if (!Arrays.asList(options.scanMode).contains(BarcodeFormat.QR_CODE)) return;
        String path = System.getProperty("ecg.qr.image");
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.w(TAG, "no QR image at ecg.qr.image=" + path);
            return;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            pending = () -> {
                pending = null;
                if (listener != null) {
                    listener.onScannerCompletion(result, ResultParser.parseResult(result), bitmap);
                }
            };
            main.post(pending);
        } catch (ReaderException e) {
            Log.w(TAG, "no QR code found in " + path, e);
        }
    }

    public void onPause() {
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        float side = Math.min(getWidth(), getHeight()) * 0.6f;
        float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(options.frameStrokeColor);
        canvas.drawRect(left, top, left + side, top + side, paint);
        paint.setColor(options.laserLineColor);
        canvas.drawLine(left, top + side / 2, left + side, top + side / 2, paint);
        float corner = side / 10, inset = options.frameCornerInside ? 4 : -4;
        paint.setStrokeWidth(8);
        paint.setColor(options.frameCornerColor);
        for (int i = 0; i < 4; i++) {
            float x = (i % 2 == 0 ? left + inset : left + side - inset), y = (i < 2 ? top + inset : top + side - inset);
            float dx = i % 2 == 0 ? corner : -corner, dy = i < 2 ? corner : -corner;
            canvas.drawLine(x, y, x + dx, y, paint);
            canvas.drawLine(x, y, x, y + dy, paint);
        }
        if (options.tipText != null && !options.tipText.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(36);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(options.tipText, getWidth() / 2f, top + side + 60, paint);
        }
    }
}
