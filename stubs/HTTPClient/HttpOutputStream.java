/*
 * Stand-in for the HTTPClient library (package HTTPClient): only the classes
 * and members Spin calls, with the work handed to the JDK.
 */
package HTTPClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request written by the caller after the request was sent:
 * with a length the bytes go out as they are written (Content-Length), with
 * none they go out chunked.  The request ends on close(), or once all the
 * announced bytes have been written.
 */
public class HttpOutputStream extends OutputStream {
	private final int length;
	private OutputStream out;
	private int written = 0;
	private boolean closed = false;

	public HttpOutputStream() {
		this(-1);
	}

	public HttpOutputStream(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	synchronized void goAhead(OutputStream out) {
		this.out = out;
	}

	synchronized boolean isComplete() {
		return closed || (length >= 0 && written >= length);
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] buf, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Stream closed");
		if (out == null)
			throw new IOException("Request not sent");
		if (len <= 0)
			return;
		if (length >= 0) {
			if (written + len > length)
				throw new IOException("Tried to write more than the announced " + length + " bytes");
			out.write(buf, off, len);
		} else {
			out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
			out.write(buf, off, len);
			out.write("\r\n".getBytes("ISO-8859-1"));
		}
		written += len;
	}

	public synchronized void flush() throws IOException {
		if (out != null)
			out.flush();
	}

	public synchronized void close() throws IOException {
		if (closed)
			return;
		if (out == null)
			throw new IOException("Request not sent");
		if (length < 0)
			out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
		else if (written < length)
			throw new IOException("Only " + written + " of the announced " + length + " bytes written");
		out.flush();
		closed = true;
	}
}
