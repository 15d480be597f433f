/*
 * Keeps one wrapper per network peer in a static registry, over the core unnamed.Peer objects that
 * PeerManager holds. The factory methods first call lookupPeer, which fetches the current core
 * object for an ID and finds the registered wrapper holding it. A wrapper whose core object was
 * replaced is rebound to the new one. Only when no wrapper is found is a new one built, and its
 * constructor registers itself; registry access and rebinding happen under the peers lock.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.api.common.Log;

import java.util.HashSet;
import java.util.Iterator;

import unnamed.PeerManager;

public class Peer {

  private unnamed.Peer corePeer;
  private String peerid;
  /**
   * Holds every wrapper ever constructed; nothing in this class removes entries.
   */
  private static HashSet peers = new HashSet();

  
  static Peer getPeer(Person person) {
    Peer[] lastKnownActivePeers = person.getActivePeers();
    // Returns the first of the person's active peers, or null when the person has none.
    return lastKnownActivePeers.length > 0 ? lastKnownActivePeers[0] : null;
  }
  
  static Peer getPeer(unnamed.Peer corePeer) {
    if (corePeer == null) return null;
    synchronized (peers) {
      Peer peer = lookupPeer(corePeer.getPeerId());
      if (peer != null && peer.corePeer == corePeer) {
        return peer;
      } else {
        // When lookup finds nothing, the given core object is wrapped directly, even if
        // PeerManager does not know its ID.
        return peer != null ? peer : new Peer(corePeer);
      }
    }
  }

  public static Peer getPeer(String peerID) {
    if (peerID == null) return null;
    if (peerID.equalsIgnoreCase("")) return null;

    synchronized (peers) {
      Peer peer = lookupPeer(peerID);
      if (peer == null) {
        unnamed.Peer corePeer = PeerManager.getInstance().getPeer(peerID);
        if (corePeer == null) {
          return null;
        }
        peer = new Peer(corePeer);
      }
      return peer;
    }
  }

  private Peer(unnamed.Peer peer) { 
    synchronized (peers) {
      this.corePeer = peer;
      peerid = peer.getPeerId();
      peers.add(this);
    }
  }

  public Person getPerson() {
    try {
      return Person.getPerson(corePeer.findAccount().getPersonId());
    } catch (UnknownPersonException e) {
      Log.err(getClass().getName(), e);
      return null;
    }
  }

  public String getLocationIdentifier() {
    return corePeer.getLabel();
  }

  static Peer lookupPeer(String peerID) {
    synchronized (peers) {
      unnamed.Peer corePeer = PeerManager.getInstance().getPeer(peerID);
      if (corePeer == null) {
        return null;
      }
      Iterator iter = peers.iterator();
      while (iter.hasNext()) {
        Peer peer = (Peer) iter.next();
        if (peer.corePeer == corePeer) {
          return peer;
        }
        // same peer under a new core object: rebind to it
        if (peer.corePeer.getPeerId().equals(corePeer.getPeerId())) {
          peer.corePeer = corePeer;
          peer.peerid = corePeer.getPeerId();
          return peer;
        }
      }
    }
    return null;
  }
  
  public final String getID() {
    synchronized (peers) {
      // Falls back to the cached ID when no core object is bound.
      return corePeer == null ? peerid : corePeer.getPeerId();
    }
  }

  
  PeerChangedEvent peerChangedEvent = new PeerChangedEvent(this);
  
  public void addPeerChangedListener(PeerChangedListener listener) {
    peerChangedEvent.add(listener);
  }
  
  public void removePeerChangedListener(PeerChangedListener listener) {
    peerChangedEvent.remove(listener);
  }
}
