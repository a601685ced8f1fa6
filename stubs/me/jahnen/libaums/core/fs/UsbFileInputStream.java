/** Stand-in for libaums' UsbFileInputStream (library not served): reads the backing file, opened on first read. */
package me.jahnen.libaums.core.fs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UsbFileInputStream extends InputStream {
    private final UsbFile usbFile;
    private InputStream in;

    /**
     * A directory fails only at first read here, whereas the libaums constructor already throws
     * UnsupportedOperationException for one.
     */
    public UsbFileInputStream(UsbFile usbFile) {
        this.usbFile = usbFile;
    }

    private InputStream in() throws IOException {
        if (in == null) {
            in = new FileInputStream(usbFile.file);
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        return in().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in().read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in().available();
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
