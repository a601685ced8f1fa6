/** Stand-in for FastBle's BleScanAndConnectCallback (library not served): scans for the first match, then connects to it. */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /** The first device that matched the scan rule, or null when none was found before the timeout. */
    public abstract void onScanFinished(BleDevice scanResult);
}
