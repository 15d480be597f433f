package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream of data relayed for another peer. A relay peer passes on a limited
 * number of such streams at a time: the stream waits for a free slot when it is
 * created and gives it back with releaseGovernor().
 */
public class RelayInputStream extends FilterInputStream {
	private static final int MAX_RELAYED_STREAMS = 5;
	private static int activeStreams = 0;
	private static final Object slots = new Object();

	private final String sourcePeer;
	private boolean holdingSlot;

	public RelayInputStream(InputStream in, String sourcePeer) {
		super(in);
		this.sourcePeer = sourcePeer;
		synchronized (slots) {
			while (activeStreams >= MAX_RELAYED_STREAMS) {
				try {
					slots.wait();
				} catch (InterruptedException e) {
					Log.err("RelayInputStream", e);
					break;
				}
			}
			activeStreams++;
			holdingSlot = true;
		}
		Log.dev("RelayInputStream", "Relaying data from " + sourcePeer + " (" + activeStreams + " relayed streams)");
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	/**
	 * Gives the relay slot of this stream back.
	 */
	public void releaseGovernor() {
		synchronized (slots) {
			if (holdingSlot) {
				holdingSlot = false;
				activeStreams--;
				slots.notifyAll();
			}
		}
		Log.dev("RelayInputStream", "Finished relaying data from " + sourcePeer);
	}
}
