/*
 * Wraps an input stream so that reads report activity to a ProtectedSocket and any I/O failure,
 * apart from an interrupt, marks the stream unhealthy. Each read first calls updateActivity on the
 * monitor when one is set, then delegates to the source. An InterruptedIOException is rethrown
 * without touching the health flag, so a timed-out read does not count as a failure. close() only
 * resets the read flag and leaves the source open, while release() closes the source and detaches
 * the monitor.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * This is a wrapper around an InputStream, which can provide
 *      functionality to monitor the data sent or received
 *      over it.
 * The default implementation returns the inputstream contents
 *      unchanged.
 *
 * @see InputStream
 */
public class MonitoredInputStream extends InputStream
{
    //The wrapped stream
    private InputStream source;
    private boolean healthy;
    /**
     * Set by the array reads and cleared by close() and release(); hasRead() reports it.
     */
    private boolean readSinceClose = false;

    /**
     * Null after release(), which is why every read checks it before calling updateActivity.
     */
    private ProtectedSocket monitor;

    public MonitoredInputStream( InputStream source, ProtectedSocket monitor ) {
        this.source = source;
        healthy = true;
        this.monitor = monitor;
    }

    public int read() throws IOException {
        try {
             if ( monitor != null ) monitor.updateActivity();
             return source.read();
        }
        catch (InterruptedIOException iioe) { throw iioe; }
        catch (IOException ioe) {
            healthy = false;
            throw ioe;
        }
    }

    public int read(byte b[]) throws IOException {
        try {
            if ( monitor != null ) monitor.updateActivity();
            return source.read(b);
        }
        catch (InterruptedIOException iioe) { throw iioe; }
        catch (IOException ioe) {
            healthy = false;
            throw ioe;
        } finally {
            // Runs whether the read returns or throws, so a failed attempt still counts as a read.
            readSinceClose = true;
        }
    }

    public int read(byte b[], int off, int len) throws IOException {
        try {
            if ( monitor != null ) monitor.updateActivity();
            return source.read(b,off,len);
        }
        catch (InterruptedIOException iioe) { throw iioe; }
        catch (IOException ioe) {
            healthy = false;
            throw ioe;
        } finally {
            readSinceClose = true;
        }
    }

    public long skip(long n) throws IOException {
        try { return source.skip(n); }
        catch (InterruptedIOException iioe) { throw iioe; }
        catch (IOException ioe) {
            healthy = false;
            throw ioe;
        }
    }

    public int available() throws IOException {
        try { return source.available(); }
        catch (InterruptedIOException iioe) { throw iioe; }
        catch (IOException ioe) {
            healthy = false;
            throw ioe;
        }
    }

    /**
     * The wrapped stream stays open here; only release() closes it.
     */
    public void close() throws IOException {
         readSinceClose = false;
    }

    public synchronized void mark(int readlimit) { source.mark(readlimit); }

    public synchronized void reset() throws IOException {
        try { source.reset(); }
        catch (IOException ioe) {
            healthy = false;
            throw ioe;
        }
    }

    public boolean markSupported() { return source.markSupported(); }

    /**
     * healthy is cleared before the source is closed, so isAlive() returns false from here on even
     * if available() still succeeds.
     */
    public void release() throws IOException {
        healthy = false;
        readSinceClose = false;
        source.close();
        monitor = null;
    }

    /**
     * available() both probes the source and, through its own catch, clears healthy on an
     * IOException; any exception it throws yields false.
     */
    public boolean isAlive() {
        try {
            available();
            return healthy;
        } catch (Exception e) { return false; }
    }

    public boolean hasRead() {
        return readSinceClose;
    }
}
