/** Stand-in for libaums' UsbFile (library not served): a file or directory inside the folder-backed file system. */
package me.jahnen.libaums.core.fs;

import java.io.File;
import java.io.IOException;

public class UsbFile {
    final File file;

    UsbFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * For a directory this returns File.length(), whereas a libaums directory throws
     * UnsupportedOperationException instead.
     */
    public long getLength() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public UsbFile[] listFiles() throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + file);
        }
        UsbFile[] result = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new UsbFile(files[i]);
        }
        return result;
    }
}
