package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Governs a stream received from a peer while it is being consumed.
 * releaseGovernor() hands the stream back: whatever was not read is
 * dropped and the underlying stream is closed, so that a stream that was
 * refused or only partly read does not hold on to the sender's connection.
 */
public class StreamGovernor extends FilterInputStream {

	private String sender;
	private boolean released = false;

	public StreamGovernor(InputStream stream, String sender) {
		super(stream);
		this.sender = sender;
	}

	public int read() throws IOException {
		if (released)
			return -1;
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (released)
			return -1;
		return super.read(b, off, len);
	}

	/**
	 * Releases the stream; later reads see its end.
	 */
	public synchronized void releaseGovernor() {
		if (released)
			return;
		released = true;
		try {
			in.close();
		}
		catch (IOException e) {
			Log.err("StreamGovernor", "Problems releasing stream from " + sender);
			Log.err("StreamGovernor", e);
		}
	}
}
