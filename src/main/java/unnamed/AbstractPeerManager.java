package unnamed;

import java.util.Hashtable;

/**
 * Holds the local Peer and the Peers known to SPIN.
 *
 */
public abstract class AbstractPeerManager {

  /**
   * Maps peer ID to Peer. The local peer is held separately in localPeer.
   */
  protected Hashtable peers = new Hashtable();
  protected LocalPeer localPeer;

  protected abstract void loadPeers();
}
