package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Body of a message being sent to a peer. Counts the bytes written; closing
 * it leaves the underlying stream open for its owner to close.
 */
public class PeerOutputStream extends FilterOutputStream {
	private final String destinationPeer;
	private long written = 0;

	public PeerOutputStream(OutputStream out, String destinationPeer) {
		super(out);
		this.destinationPeer = destinationPeer;
	}

	public void write(int b) throws IOException {
		out.write(b);
		written++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		written += len;
	}

	public void close() throws IOException {
		flush();
		Log.dev("PeerOutputStream", written + " bytes sent to " + destinationPeer);
	}
}
