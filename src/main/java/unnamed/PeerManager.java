package unnamed;

import com.calsavan.spin.api.common.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * Keeps track of the local Peer and all other known Peers.
 *
 */
public class PeerManager extends PeerManagerData {

    /**
     * Singleton instance.
     */
    private static PeerManager instance;

    // Mark if this instance has been initialized.
    private static boolean initialized = false;

    // Guards the creation of the instance.
    private static final Object lock = new Object();

    /**
     * Returns singleton instance of PeerManager. When the manager is first created,
     * it takes SPIN's Relay as its local Peer.
     *
     * @return the instance of PeerManager.
     */
    public static PeerManager getInstance() {
        // If SpinRuntime is not ready, the caller blocks on lock until another caller creates the
        // instance. An interrupted wait returns null.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    if (SpinRuntime.isReady()) {
                        instance = new PeerManager();

                        // Notify any threads that are waiting for the instance.
                        lock.notifyAll();
                    } else {
                        // Wait until the instance has been created.
                        try {
                            // wait releases lock, so a caller arriving once the runtime is ready
                            // can enter, create the instance and wake the waiters.
                            lock.wait();
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Sets the Relay as the local peer and marks the manager as initialized.
     */
    private PeerManager() {
      super();

        Log.dev("PeerManager", "PeerManager init");
        // Loads the Relay into the peermanager (this is what a local peer really is)
        super.localPeer = LocalPeer.getInstance();

        // Set only after localPeer has been assigned.
        initialized = true;
        // The constructor runs only inside getInstance's synchronized(lock) block, which holds the
        // monitor notifyAll requires.
        lock.notifyAll();
    }



    /**
     * Returns whether the manager is initialized.
     * @return a boolean value for whether this manager is initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Adds a Peer to this manager.
     *
     * @param certificate the X509Certificate for the Peer to be added.
     * @return the Peer that was just added.
     */
    public Peer addPeer(final java.security.cert.Certificate certificate, boolean loadFromDatabase) {
        // getPeer may load this ID from the database, or return the local peer. An existing peer
        // is updated through replacePeer, so callers keep the same Peer object. Only a new peer is
        // stored and initialized.
        Peer newPeer = new Peer((X509Certificate) certificate, loadFromDatabase);
        Peer currentPeer = getPeer(newPeer.getPeerId());
        if (currentPeer != null) {
            currentPeer.replacePeer(newPeer);
            return currentPeer;
        } else {
            Log.dev("PeerManager", "Adding peer " + newPeer.getPeerId() + " to peerList");
            // Stored before initialize runs, so the peer can already be looked up while it
            // initializes.
            super.peers.put(newPeer.getPeerId(), newPeer);
            newPeer.initialize();
            return newPeer;
        }
    }

    /**
     * Unlike addPeer, this checks only the map, never the database or the local peer. It stores a
     * new peer under the given id rather than the certificate's, and does not initialize it.
     */
    public Peer updatePeer(final String id, final java.security.cert.Certificate certificate){
        Peer currentPeer;
        if (super.peers.containsKey(id)) {
            currentPeer = ((Peer)(super.peers.get(id)));
            currentPeer.setCertificate((X509Certificate)certificate);
        }
        else {
            currentPeer = new Peer((X509Certificate)certificate, false);
            super.peers.put(id, currentPeer);
        }
        return currentPeer;
    }

    /**
     * Scans only peers already in the map, so the local peer is never included.
     */
    public ArrayList getPeersMatching(String account) {
        ArrayList accountPeerList = new ArrayList();
        for (Enumeration peerList = super.peers.elements(); peerList.hasMoreElements();) {
            BasePeer currentPeer = (Peer)peerList.nextElement();
            if (currentPeer.matchesAccountId(account)) accountPeerList.add(currentPeer);
        }
        return accountPeerList;
    }


    public void disconnectPeer(String id) {
      // A request for the local peer's own ID, compared ignoring case, does nothing.
      if (!LocalPeer.getInstance().getPeerId().equalsIgnoreCase(id)){
          Peer newPeer = this.getPeer(id);
          if (newPeer != null) {
              setPeerOffline(newPeer);
          }
    	}
    }
    
     /**
      * Acts only on a peer already in the map, found by the argument's ID. Spaces of the peer are
      * removed only while a session is active.
      */
     public void setPeerOffline(Peer peer) {
       Peer currentPeer = ((Peer)super.peers.get(peer.getPeerId()));
			 if (currentPeer != null) {
  			 Log.dev("PeerManager", peer.describe()+" is now OFFLINE.");
  			 
       	 HttpConnectionManager.getInstance().deactivate(peer.getPeerId());
  			 Log.dev("PeerManager", "removing flipped connections for peer "+peer.describe());
  			 HttpConnectionManager.getInstance().deactivate(peer.getPeerId());
         
  			 Log.dev("PeerManager", peer.describe()+" setting to offline");
           boolean wasConnected = currentPeer.isConnected();
           currentPeer.setConnected(false);
           // updatePerson runs only on a real online-to-offline change, after the flag is cleared.
           if (wasConnected) updatePerson(currentPeer);
           // Update space peer availability
           if (SpinRuntime.getInstance().getActiveSession() != null) {
             SpaceManager spM = SpaceManager.getInstance();
             spM.removeSpacesOfPeer(peer.getPeerId());
           }
           Log.dev("PeerManager", "finished deactivating "+peer.describe());
       }
     
    }

    /**
    * Gets a Peer with the given Peer ID from this Manager. If the ID belongs to
    * a peer who isn't currently on the list, the peer in question is loaded
    * and added to the peer list. If the peer cannot be loaded, null is returned.
    *
    * @return the Peer with the given Peer ID, or null
    */
    public Peer getPeer(String peerId) {

        // The local ID matches ignoring case, while the map lookup is case-sensitive.
        if(peerId == null)
          return null;

        if (super.localPeer.getPeerId().equalsIgnoreCase(peerId)) {
            return super.localPeer;
        }
        else if (super.peers.containsKey(peerId)) {
            return ((Peer)(super.peers.get(peerId)));
        }
        else {
            //Attempt to load this user from the database.
            try {
                // On success the loaded peer is cached, so later calls skip the database. If the
                // constructor fails, null is returned and nothing is cached.
                Peer newPeer = new Peer(peerId);
                super.peers.put(peerId, newPeer);
                return newPeer;
            }
            catch (Exception e) {
            		Log.dev("PeerManager:getPeer", "No peer available: "+peerId);
                return null;
            }
        }
    }  // getPeer()

    public ArrayList sortPeers(ArrayList peerLookupList) {

      // Sorts the given list of peer IDs in place, ascending by download bandwidth, and returns
      // that same list. IDs missing from the map sort ahead of known ones. E.g. bandwidths 1500
      // and 400 give 1100, so the first ID sorts after the second.
      Collections.sort(peerLookupList,
          new Comparator() {
              public int compare(Object o1, Object o2) {
                Peer object1 = (Peer)peers.get(((String)o1));
                Peer object2 = (Peer)peers.get(((String)o2));

                if (object1 == null)
                  return -1;
                else if (object2 == null)
                  return 1;
                else
                  return (int) (object1.getDownloadBandwidth() - object2.getDownloadBandwidth());
              }
          });
      return peerLookupList;
    }

    public void connectPeer(String id) {
      // Ignores the local peer's ID. Any other ID is loaded from the database if it is not yet in
      // the map.
      if (!LocalPeer.getInstance().getPeerId().equalsIgnoreCase(id)){
          Peer newPeer = this.getPeer(id);
          if (newPeer != null) {
              boolean wasConnected = newPeer.isConnected();
              newPeer.setConnected(true);
              // updatePerson runs only when the peer was offline before, after the flag is set.
              if (!wasConnected) updatePerson(newPeer);
          }
    	}
    }

    /**
     * Hands the person of the peer the ids of its peers that are online
     * (Person.updatePeers), which the person's connection status reads.
     */
    private void updatePerson(Peer peer) {
        Person person = peer.getPerson();
        if (person == null) return;
        ArrayList online = new ArrayList();
        // Includes the peer just switched by the caller, so the list reflects its new state.
        ArrayList accountPeers = getPeersMatching(person.getPersonId());
        for (int i = 0; i < accountPeers.size(); i++) {
            Peer accountPeer = (Peer)accountPeers.get(i);
            if (accountPeer.isConnected()) online.add(accountPeer.getPeerId());
        }
        person.updatePeers(online);
    }

    /**
     * Gets the Key belonging to the given Peer.
     *
     * @param peerId the ID belonging to the Peer being searched for.
     * @return the Key belonging to the Peer, or null if the Peer is unknown.
     */
    public Location getPeerKey(String peerId) {
        // Unlike getPeer, this never loads from the database. A null peerId throws
        // NullPointerException.
        if (peerId.equalsIgnoreCase(super.localPeer.getPeerId())) {
            return super.localPeer.getEndpoint();
        }
        if (super.peers.containsKey(peerId)) {
            return ((Peer)(super.peers.get(peerId))).getEndpoint();
        }
        else {
            return null;
        }
    }  // getPeerKey


   /**
   * Gets the name of the peer corresponding to the peerId supplied.
   * If the peer is unknown or a problem occurs with getting the name, the
   * peerId is sent back instead.
   *
   * @param peerId the Peer whose name is to be retrieved
   * @return the name of the named peer or their peerId if that's impossible.
   */
    public String getPeerName(String peerId){
        try {
            String displayName = peerId;
            BasePeer activePeer = ((Peer)(super.peers.get(peerId)));
            if (activePeer != null) {
                displayName = activePeer.describe();
            }
            return displayName;
        }
        catch (Exception e){
            Log.err("PeerManager", "Problems getting peer name from ID "+peerId+" ERROR - " + e.getMessage());
        }
        return peerId;
    }

    /**
     * Gets the local Peer on this Manager.
     *
     * @return the local Peer
     */
    public LocalPeer getLocalPeer() {
        return super.localPeer;
    }

    /**
     * Gets the ID of the local Peer on this Manager.
     *
     * @return the local Peer ID
     */
    public String getLocalPeerId() {
        return super.localPeer.getPeerId();
    }

    /**
     * Gets the Key of the local peer on this manager.
     *
     * @return the local peer's key
     */
    public Location getLocalKey() {
        return super.localPeer.getEndpoint();
    }
    /*
     * Finds a PeerId for the given Key, returning null if none is found.
     */
    public String findPeerIdByKey(Location peerKey) {
        // Returns the first match in Hashtable order, which is unspecified when two peers share an
        // endpoint. The local peer is not searched.
        for (Enumeration i = super.peers.elements(); i.hasMoreElements();) {
            Peer currentPeer = (Peer)i.nextElement();
            if ((currentPeer.getEndpoint()).isSameAs(peerKey)) {
                return currentPeer.getPeerId();
            }
        }
        return null;
    }

    /**
     * Finds out whether the specified peer is online.
     *
     * @param peerID the ID of the Peer being searched for.
     * @return if the given peer is online.
     */
    public boolean isPeerOnline(String peerID) {
        // Peers not yet in the map count as offline, even if getPeer could load them.
        Peer peer = ((Peer)(super.peers.get(peerID)));
        if (peer != null) {
            return peer.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Returns true if this peer's ID is in the list of all peers in this
     * manager.
     *
     * @param peerId the ID of the Peer to be looked for.
     * @return a status on whether a peer with the ID sent exists in this object.
     */
    public boolean hasPeer(String peerId) {
        return super.peers.containsKey(peerId);
    }

    public boolean isRouteActive(String peerId) {
        Peer peer = ((Peer)(super.peers.get(peerId)));
        if (peer != null) {
          return peer.determineRoute();
        } else {
            Log.dev("PeerManager", peerId + " route status was not found.");
            // An unknown peer reports true, the opposite default to isPeerOnline.
            return true;
        }
    }

    void removePeer(String peerId) {
        // dispose runs before removal. For an unknown ID the call fails, the failure is logged,
        // and nothing is removed.
        try {
            ((Peer)(super.peers.get(peerId))).dispose();
            super.peers.remove(peerId);
        }
        catch (Exception e) {
            Log.err("PeerManager", "Problems removing peer "+getPeerName(peerId));
        }
    }

}
