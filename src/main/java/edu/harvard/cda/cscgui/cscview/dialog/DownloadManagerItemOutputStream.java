package edu.harvard.cda.cscgui.cscview.dialog;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written into its DownloadManagerItem, and refuses to write once the item is
 * stopped.
 */
public class DownloadManagerItemOutputStream extends FilterOutputStream {
    private DownloadManagerItem item;

    public DownloadManagerItemOutputStream(OutputStream out, DownloadManagerItem item) {
        super(out);
        this.item = item;
    }

    @Override
    public void write(int b) throws IOException {
        // FilterOutputStream's array write would call write(int) once per byte; sending single
        // bytes through the array form keeps one stop check and one count per call.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (item.isStopped())
            throw new IOException("Download stopped");
        // Bytes are counted only after the underlying write succeeds.
        out.write(b, off, len);
        item.addBytes(len);
    }
}
