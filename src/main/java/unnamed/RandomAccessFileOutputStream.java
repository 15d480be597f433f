/*
 * Presents a RandomAccessFile as an OutputStream, so code that writes to streams can write at any
 * offset chosen with seek. Writes, seek and close go straight to the file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileOutputStream extends OutputStream {

    private final RandomAccessFile file;

    public RandomAccessFileOutputStream(File file) throws Exception {
        // Mode rw creates the file if it is missing and keeps its existing bytes; writing starts
        // at offset zero.
        this.file = new RandomAccessFile(file, "rw");
    }

    public final void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public final void close() throws IOException {
        file.close();
    }

    public final void write(byte[] buf) throws IOException {
        file.write(buf);
    }

    public final void write(byte[] buf, int off, int len) throws IOException {
        file.write(buf, off, len);
    }

    public final void write(int b) throws IOException {
        file.write(b);
    }
}
