/*
 * Receives the Peer that PeerChangedEvent reports as changed.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface PeerChangedListener extends Listener {
  void peerChanged(Peer peer);
}
