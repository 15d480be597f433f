package unnamed;

/**
 * The PeerException class provides a standard exception class
 * for all Spin Peer related issues.
 * 
 */
public class PeerException extends Exception {

	/**
	 * Keeps only a message; no cause is attached.
	 */
	public PeerException(String message) {
		super(message);
	}
}
