/*
 * Wraps a UsbFile with its record time, which starts empty, and an upload flag that starts false.
 */
package com.norvorix.ecg4gheart.model;

import me.jahnen.libaums.core.fs.UsbFile;

public class MyUsbFile {
    public UsbFile usbFile;
    public String recordTime = "";
    public boolean isUpload = false;

    public MyUsbFile(UsbFile usbFile) {
        this.usbFile = usbFile;
    }
}
