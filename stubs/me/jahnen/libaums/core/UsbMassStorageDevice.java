/**
 * Stand-in for libaums' UsbMassStorageDevice (library not served): instead of reading a USB stick
 * block by block, every attached USB device (as UsbManager reports them) is backed by the folder
 * named by system property ecg.usb.dir, which must exist. It has one partition, whose file
 * system is that folder.
 */
package me.jahnen.libaums.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.partition.Partition;

public class UsbMassStorageDevice {
    private final UsbDevice usbDevice;
    private final File folder;
    private List<Partition> partitions = Collections.emptyList();

    private UsbMassStorageDevice(UsbDevice usbDevice, File folder) {
        this.usbDevice = usbDevice;
        this.folder = folder;
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        String dir = System.getProperty("ecg.usb.dir");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (dir == null || !new File(dir).isDirectory() || usbManager == null) {
            return new UsbMassStorageDevice[0];
        }
        List<UsbMassStorageDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            devices.add(new UsbMassStorageDevice(device, new File(dir)));
        }
        return devices.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void init() throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("USB storage folder gone: " + folder);
        }
        partitions = Collections.singletonList(new Partition(new FileSystem(folder)));
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public void close() {
        partitions = Collections.emptyList();
    }
}
