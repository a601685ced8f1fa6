/** Stand-in for mylhyl ZXingScanner's ScannerOptions (library not served): the viewfinder's look and the formats to scan. */
package com.mylhyl.zxing.scanner;

import com.google.zxing.BarcodeFormat;

/**
 * This stub has only these six settings. The library's options class has many more.
 */
public class ScannerOptions {
    BarcodeFormat[] scanMode = {BarcodeFormat.QR_CODE};
    int frameCornerColor = 0xFF00FF00;
    int frameStrokeColor = 0xFFFFFFFF;
    int laserLineColor = 0xFF00FF00;
    String tipText = "";
    boolean frameCornerInside;

    public static class Builder {
        private final ScannerOptions options = new ScannerOptions();

        public Builder setScanMode(BarcodeFormat... formats) {
            options.scanMode = formats;
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            options.frameCornerColor = color;
            return this;
        }

        public Builder setFrameStrokeColor(int color) {
            options.frameStrokeColor = color;
            return this;
        }

        public Builder setLaserLineColor(int color) {
            options.laserLineColor = color;
            return this;
        }

        public Builder setTipText(String text) {
            options.tipText = text;
            return this;
        }

        public Builder setFrameCornerInside(boolean inside) {
            options.frameCornerInside = inside;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
