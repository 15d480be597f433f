package unnamed;

import java.util.Hashtable;

/**
 * Holds the local Peer and the Peers known to SPIN.
 *
 */
public abstract class AbstractPeerManager {

  protected Hashtable peers = new Hashtable();
  protected Relay localPeer;

  protected abstract void loadPeers();
}
