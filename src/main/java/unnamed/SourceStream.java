package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data of a received message that is passed on to another peer. The stream
 * belongs to the connection it was received on: closing this one leaves it
 * open.
 */
public class SourceStream extends FilterInputStream {

	public SourceStream(InputStream in) {
		super(in);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public void close() throws IOException {
		// the connection's stream is closed by its owner
	}
}
