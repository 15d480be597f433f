/*
 * Wraps an input stream for a transfer with a peer. It stamps the time of each read before handing
 * the read to ProgressInputStream, and turns the start, progress and finish callbacks into
 * user-interface messages tagged with the peer id and name. When the transfer finishes, it also
 * asks the SpaceArchive listener to cancel the upload held under this stream's key.
 */
package unnamed;

import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is a wrapper InputStream that records read activity
 * and fires UI events.
 */
public class PeerTransferInputStream extends ProgressInputStream {
	protected String peerId;
	protected String peerName;
	private SpaceArchive listener;
	private String key;
	private long lastActivity = 0;
	
	public PeerTransferInputStream(InputStream is, long length, String peerId, String peerName,SpaceArchive listener) {
		super(is, length);
		this.peerId = peerId;
		this.peerName = peerName;
		this.listener = listener;
		// The key joins id and name with a colon; peer p7 named Ann gives "p7:Ann", the same
		// string later passed to cancelUpload.
		this.key = peerId + ":" + peerName;
	}
	
	public int read() throws IOException 
	{
		// Stamped before delegating, so a read that is still blocking already counts as activity
		// for getLastActivity.
		lastActivity = System.currentTimeMillis();
		return super.read();
	}
	
	public int read(byte[] b) throws IOException
	{
		lastActivity = System.currentTimeMillis();
		return super.read(b);
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		lastActivity = System.currentTimeMillis();
		return super.read(b,off,len);
	}
	
	protected void onFinished() {
        // The finish message goes out only while finished is still false, but cancelUpload runs on
        // every call.
        if (!super.finished) {
            UserInterfaceMessenger.sendUIMessage(1086, peerId+ "|" + peerName + "|" + percentComplete);
        }
        super.finished = true;
		listener.cancelUpload(key);
	}
	
	protected void onProgress() {
		UserInterfaceMessenger.sendUIMessage(1083, peerId+ "|" + peerName + "|" + percentComplete);	
	}
	protected void onStart() {
		super.started = true;
		UserInterfaceMessenger.sendUIMessage(1080, peerId+ "|" + peerName);		
	}
	
	public String getKey() { return key; }
	public String getPeerId() { return peerId; }
	
	public long getLastActivity() { return lastActivity; }
	
	/** Estimated milliseconds until the upload completes (-1 unknown). */
	public float getRemainingTime() { return getProgress(); }
}
