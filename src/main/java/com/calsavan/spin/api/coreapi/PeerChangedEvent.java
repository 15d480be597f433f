/*
 * Tells PeerChangedListener objects that the peer given at construction changed. post passes that
 * peer to all listeners and does nothing when none are registered.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class PeerChangedEvent extends EventHost {
  Peer peer;
  public PeerChangedEvent(Peer peer) {
    this.peer = peer;
  }

  public final void add(PeerChangedListener listener) {
    addListener(listener);
  }
  
  public final void remove(PeerChangedListener listener) {
    removeListener(listener);
  }

  void post() {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          ((PeerChangedListener) listener).peerChanged(peer);
        }
      });
    }
  }
}
