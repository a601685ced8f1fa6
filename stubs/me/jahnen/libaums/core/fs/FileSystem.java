/** Stand-in for libaums' FileSystem (library not served): a folder of this machine; its name is the volume label. */
package me.jahnen.libaums.core.fs;

import java.io.File;

public class FileSystem {
    private final File folder;

    public FileSystem(File folder) {
        this.folder = folder;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(folder);
    }

    public String getVolumeLabel() {
        return folder.getName();
    }
}
