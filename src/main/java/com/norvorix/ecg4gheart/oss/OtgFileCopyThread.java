/*
 * Copies one USB file into a local directory as a Runnable and reports over EventBus. run builds a
 * lowercased name without .ecg or .mss, replaces any file with that name, and copies the bytes. It
 * then posts 866 with the written File, or 864 with an EventErrorMessage holding that File and the
 * exception text. While copying, copyFileUsingStream posts 865 with the percent done after each
 * chunk.
 */
package com.norvorix.ecg4gheart.oss;

import com.norvorix.ecg4gheart.event.EventErrorMessage;
import com.norvorix.ecg4gheart.event.MsgEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.fs.UsbFileInputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * description OTG或TF卡拷贝文件线程
 */

public class OtgFileCopyThread implements Runnable {

    private UsbFile usbFile;
    private String filePath;

    public OtgFileCopyThread(UsbFile usbFile, String filePath) {
        this.usbFile = usbFile;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        // replace removes every occurrence, and lowercasing comes after it, so "A01.ecg" becomes
        // "a01" but "A01.ECG" becomes "a01.ecg".
        String fileName = usbFile.getName().replace(".ecg", "")
                .replace(".mss", "");
        UsbFileInputStream ufis = new UsbFileInputStream(usbFile);
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(file.getAbsolutePath(), fileName.toLowerCase());
        try {
            // An existing file with the same name is removed so the copy starts from an empty
            // file.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            copyFileUsingStream(ufis, f);
            EventBus.getDefault().post(new MsgEvent(866, f));
        } catch (IOException e) {
            e.printStackTrace();

            EventErrorMessage errorMessage = new EventErrorMessage();
            errorMessage.file = f;
            errorMessage.errorMsg = e.toString();

            EventBus.getDefault().post(new MsgEvent(864, errorMessage));
        }
    }

    private void copyFileUsingStream(UsbFileInputStream ufis, File f) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            int len;
            long progress = 0;
            // Reads until read returns 0 or less.
            while ((len = ufis.read(buf)) > 0) {
                System.out.println(len);
                os.write(buf, 0, len);
                progress += len;
                // Integer percent of the source length: 16384 of 32768 bytes gives 50.
                EventBus.getDefault().post(new MsgEvent(865, (progress * 100) / usbFile.getLength()));
            }
        } finally {
            try {
                os.close();
            } finally {
                ufis.close();
            }
        }
    }
}
