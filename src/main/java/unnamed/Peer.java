package unnamed;

import com.calsavan.spin.api.common.Log;

import java.security.cert.X509Certificate;

/**
 *  A known peer: its certificate data (see BasePeer) and the state of the
 *  connection to it - online, whether it can be reached directly, and the
 *  relay it is reached through otherwise.
 */
public class Peer extends BasePeer {

  // Guards the choice of a route to this peer.
  public final Object lock = new Object();

  private boolean connected = false;

  // 1: the peer can be reached directly, -1: it can't, 0: not determined yet
  private int routeStatus = 0;

  // the relay peer this peer is reached through, when it can't be reached directly
  private String relayId;

  // the peer has set up its (flipped) connection to us
  private boolean relayed = false;

  // no download from this peer is started before this time
  private long lastResetTime = 0;


  /**
   * Used by the local peer.
   */
  protected Peer() {
  }


  /**
   * Creates a peer from its certificate.
   *
   * @param certificate
   * @param addAccount - whether the person of the peer is added
   */
  public Peer(X509Certificate certificate, boolean addAccount) {
    // The creation date is taken from the certificate's notBefore; a null certificate throws here
    // before any field is parsed.
    this.certificate = certificate;
    this.creationDate = certificate.getNotBefore();
    parseCertificate(addAccount);
  }


  /**
   * Loads a peer stored in table PEER.
   *
   * @throws PeerException if the peer is not stored
   */
  public Peer(String peerId) throws PeerException {
    // Throws PeerException if no certificate is stored for this id, so no partly built peer
    // escapes.
    this.certificate = PeerDataInterface.loadCertificate(peerId);
    this.creationDate = this.certificate.getNotBefore();
    parseCertificate(false);
  }


  /**
   *   Takes the certificate data of a newer instance of this peer.
   */
  public void replacePeer(Peer newPeer) {
    synchronized (this.lock) {
      this.certificate = newPeer.certificate;
      this.creationDate = newPeer.creationDate;
      this.endpoint = newPeer.endpoint;
      this.location = newPeer.location;
      this.accountId = newPeer.accountId;
      this.email = newPeer.email;
      this.label = newPeer.label;
      this.services = newPeer.services;
      this.bandwidth = newPeer.bandwidth;
      // The location or endpoint may have changed, so the cached route result is dropped and
      // determineRoute probes again.
      this.routeStatus = 0;
    }
    // Called outside the lock; it only writes when the new data gives the peer an endpoint.
    store();
  }


  /**
   *   Sets a new certificate and the peer properties it holds.
   */
  public void setCertificate(X509Certificate certificate) {
    synchronized (this.lock) {
      this.certificate = certificate;
      this.creationDate = certificate.getNotBefore();
      parseCertificate(false);
      // Reset for the same reason as in replacePeer: the new certificate may carry other
      // addresses.
      this.routeStatus = 0;
    }
    store();
  }


  public boolean isConnected() {
    return this.connected;
  }


  /**
   *   Marks the peer online or offline; an offline peer's route is determined again.
   */
  public void setConnected(boolean connected) {
    this.connected = connected;
    // Going offline also drops the route and both relay flags, so the next contact starts from an
    // undetermined route.
    if (!connected) {
      this.routeStatus = 0;
      this.relayId = null;
      this.relayed = false;
    }
  }


  /**
   *   Determines, once, whether this peer can be reached directly: a connection
   *   to its internal location (same network) or else its endpoint is tried.
   *
   * @return true for a direct route, false if messages must be relayed
   */
  public boolean determineRoute() {
    // The probe runs while holding the lock, so concurrent callers wait for one probe instead of
    // each opening a socket, and chooseLocation blocks for its duration.
    synchronized (this.lock) {
      if (this.routeStatus == 0) {
        // The internal location is preferred whenever isRoutedInternally holds; otherwise the
        // endpoint is probed.
        Location target = isRoutedInternally() ? this.location : this.endpoint;
        ProtectedSocket socket = null;
        // A missing target, a missing address or a wildcard address counts as unreachable without
        // any connection attempt.
        if ((target != null) && (target.getAddress() != null) && !target.getAddress().isAnyLocalAddress()) {
          socket = new HttpTransport().checkRoute(target);
        }
        // The socket serves only as a probe and is closed at once.
        if (socket != null) {
          socket.close();
        }
        // The result stays cached until something sets routeStatus back to 0: resetRoute,
        // setConnected(false), release, replacePeer or setCertificate.
        this.routeStatus = (socket != null) ? 1 : -1;
        Log.dev("Peer:determineRoute", this.peerId + " @ " + target + ((socket != null) ? " is reachable" : " is not reachable"));
        sendUiUpdate();
      }
      return this.routeStatus == 1;
    }
  }


  /**
   * @return 1 if the peer can be reached directly, -1 if not, 0 if not determined yet
   */
  public int getRouteStatus() {
    return this.routeStatus;
  }


  /**
   *   Forgets the route to this peer, so that it is determined again.
   */
  public void resetRoute() {
    this.routeStatus = 0;
  }


  /**
   *   Whether this peer is on the local network: it has a routable internal
   *   location and either no endpoint or the same external address as the local peer.
   */
  public boolean isRoutedInternally() {
    if (!hasRoutableLocation()) {
      return false;
    }
    // If the local endpoint is unknown, the peer is assumed to be on the local network.
    Location local = LocalPeer.getInstance().getEndpoint();
    if (!hasEndpoint() || (local == null)) {
      return true;
    }
    // The same external address as the local peer means both sit behind the same gateway.
    return getHost().equals(local.getHostAddress());
  }


  /**
   *   Chooses where a message for this peer is sent: the peer itself if it can be
   *   reached directly, else the relay of the local peer, which forwards it.
   *
   * @return NULL if there is no route to the peer.
   */
  public Location chooseLocation(Message msg) {
    // The first call may run a network probe.
    if (determineRoute()) {
      return isRoutedInternally() ? this.location : this.endpoint;
    }
    String relay = LocalPeer.getInstance().getRelayId();
    // A peer that is itself the local peer's relay can't be relayed through itself.
    if ((relay != null) && !relay.equalsIgnoreCase(this.peerId)) {
      Peer relayPeer = PeerManager.getInstance().getPeer(relay);
      if ((relayPeer != null) && (relayPeer.getEndpoint() != null)) {
        // Recording the relay makes hasRelay true until clearRelay, release or going offline.
        this.relayId = relay;
        Log.dev("Peer:chooseLocation", "Relaying " + msg + " for " + this.peerId + " through " + relay);
        return relayPeer.getEndpoint();
      }
    }
    Log.dev("Peer:chooseLocation", "No route to " + this.peerId + " for " + msg);
    return null;
  }


  /**
   *   Whether there is no direct route to this peer but it holds a connection to us.
   */
  public boolean isBlocked() {
    // Holds when the direct route is undetermined or failed while the peer still keeps a
    // connection to us.
    return (this.routeStatus != 1) && HttpConnectionManager.getInstance().isConnected(this.peerId);
  }


  /**
   *   Whether this peer is reached through a relay or has set up its relay connection to us.
   */
  public boolean hasRelay() {
    return (this.relayId != null) || this.relayed;
  }


  /**
   *   Whether this peer can't be reached directly and the local peer is still looking for a relay.
   */
  public boolean isRequestingRelay() {
    LocalPeer localPeer = LocalPeer.getInstance();
    // Only a peer found unreachable (-1) counts, and only while neither it nor the local peer has
    // a relay and the relay thread still runs.
    return (this.routeStatus == -1) && (this.relayId == null) && (localPeer.getRelayId() == null) && localPeer.isRelayThreadAlive();
  }


  /**
   *   Called when this peer has set up its connection to us.
   */
  public void signalRelaySetup() {
    this.relayed = true;
    Log.dev("Peer:signalRelaySetup", "Connection set up by " + this.peerId);
  }


  /**
   *   Forgets the relay of this peer.
   */
  public void clearRelay() {
    this.relayId = null;
    this.relayed = false;
    sendUiUpdate();
  }


  /**
   *   Called by a relay when a message could not be forwarded: the relay of the destination is reset.
   */
  public static void forceRelayReset(String sourceId, String destinationId) {
    Log.dev("Peer:forceRelayReset", "Forwarding from " + sourceId + " to " + destinationId + " failed");
    Peer destination = PeerManager.getInstance().getPeer(destinationId);
    if (destination != null) {
      destination.clearRelay();
    }
  }


  /**
   *   Tells the user interface that the connection state of this peer's person changed.
   */
  public void sendUiUpdate() {
    // The UI text has the form "accountId|peerId".
    UiNotifier.getInstance().sendText(this.accountId + "|" + this.peerId);
  }


  /**
   *   Returns the label of the peer, else the email address of its account, else its id.
   */
  public String getDisplayName() {
    // An empty label falls through to the email, then to the peer id.
    if ((this.label != null) && (this.label.length() > 0)) {
      return this.label;
    }
    return (this.email != null) ? this.email : this.peerId;
  }


  /**
   *   Returns the person this peer belongs to.
   */
  public Person getPerson() {
    return getAccount();
  }


  /**
   *   Returns the peer's bandwidth class (from its certificate), -1 if unknown.
   */
  public long getDownloadBandwidth() {
    return this.bandwidth;
  }


  /**
   *   Returns the peer's bandwidth class (from its certificate), -1 if unknown.
   */
  public long getUploadBandwidth() {
    return this.bandwidth;
  }


  /**
   *   Returns the time before which no download from this peer is started.
   */
  public long getLastResetTime() {
    return this.lastResetTime;
  }


  /**
   *   The peer has no free upload slot: wait the given milliseconds before the next download.
   */
  public void setNextUploadDelay(long delay) {
    // Stores an absolute time: a delay of 5000 at time t gives t + 5000.
    this.lastResetTime = System.currentTimeMillis() + delay;
  }


  /**
   *   Returns the address the peer is reached at.
   */
  public Location getAddress() {
    return getEndpoint();
  }


  /**
   *   Closes the connections to this peer and releases it.
   */
  public void dispose() {
    // Connections are closed before the route and relay state is forgotten.
    HttpConnectionManager.getInstance().deactivate(this.peerId);
    release();
  }


  // Takes the connection state of another instance of this peer.
  protected void bindSession(Peer netSession) {
    // Copies only the connection state; certificate data is taken over by replacePeer.
    this.connected = netSession.connected;
    this.routeStatus = netSession.routeStatus;
    this.relayId = netSession.relayId;
    this.relayed = netSession.relayed;
    this.lastResetTime = netSession.lastResetTime;
  }


  // Stores a newly added peer.
  protected void initialize() {
    store();
  }


  // Forgets the route and relay of the peer.
  protected void release() {
    this.routeStatus = 0;
    this.relayId = null;
    this.relayed = false;
  }


  // Stores the certificate of a peer of another account (see parseCertificate).
  private void store() {
    // Only peers with an endpoint are written; for others nothing is stored.
    if (this.endpoint != null) {
      PeerDataInterface.storePeer(this.peerId, this.certificate);
    }
  }
}
