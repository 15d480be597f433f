package unnamed;

import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.calsavan.spin.api.common.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of the connections to peers and opens new ones when needed.
 */

public class HttpConnectionManager {

	/**
	 * Peer id to its PeerConnectionPool. An entry exists only between addConnection and
	 * deactivate.
	 */
	private Hashtable peers;
	private KeepAliveThread keepAliveThread;
	/**
	 * Built eagerly when the class loads, so the keep-alive thread starts the first time any
	 * member of this class is used.
	 */
	private static final HttpConnectionManager instance = new HttpConnectionManager();

	private class KeepAliveThread extends Thread {
		// Pings peers whose control connection has been idle for too long
		
		private static final long staleAfterMs = 55 * 1000;
		/**
		 * With a 45 s period and a 55 s threshold, a connection last used just after a pass is 45
		 * s idle at the next pass and is skipped. It is pinged at the pass after that, about 90 s
		 * after its last activity.
		 */
		private static final long pingPeriodMs = 45 * 1000;
		
		{
			setName("PeerConnectionKeepAliveThread");
			// Daemon, so this thread never keeps the JVM running on its own.
			setDaemon(true);
		}
		
		private boolean running = true;
		
		public void run() {
			while (running) {
				try {
					// Sleeps before working, so the first pass runs 45 s after start.
					sleep(pingPeriodMs);
					// not reachable and no relay (none found, or it went away): look for one again
					if (!LocalPeer.getInstance().hasEndpoint() && LocalPeer.getInstance().getRelayId() == null)
						LocalPeer.getInstance().startRelaySearch();
					
					// Check to see the last time all our peers had activity 
					Enumeration peerIter = getPeers().elements();
					while (peerIter.hasMoreElements()) {
						PeerConnectionPool peer = (PeerConnectionPool)peerIter.nextElement();
						// Whatever is taken here is handed back by checkInConnection below,
						// whether or not it was pinged or failed.
						ProtectedSocket connection = peer.getControlConnection();

						if(connection != null){
							if ((System.currentTimeMillis() - connection.getLastActivity()) >= staleAfterMs) {
								Log.dev("HttpConnectionManager", "Sending keep alive to peer " + peer.getPeerName());
								try {
									String msgQuery = "/servlet/NetworkMessageServlet?PING=true";
									PeerHttpConnection httpConnection = new PeerHttpConnection(connection);
									httpConnection.setDefaultHeaders(new NVPair[]{ new NVPair("Connection", "Keep-Alive") });
									HTTPResponse httpResponse = httpConnection.Get(msgQuery);
									// Perform an exchange to keep the connection alive.
									// Ignore the response - it really doesn't matter
									httpResponse.getStatusCode();
								} catch(Exception ex) {
									// If the methods fail - just mark the connection as disconnected
									Log.err("HttpConnectionManager", "Connection Keep Alive:" + ex.getMessage());
									// The connection is still checked in afterwards;
									// cleanupIdleConnections then deals with it in the pool.
									connection.markDisconnected();
								}
							} 
							
							peer.checkInConnection(connection);
							peer.cleanupIdleConnections();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt does not end the loop; only stopRunning does.
					Log.err("HttpConnectionManager", e);
				} catch (Throwable t) {
					// Any failure is logged and the loop goes on, so one bad peer cannot stop the
					// keep-alive thread.
					Log.err("HttpConnectionManager", t);
				}
			}
		}
		
		/**
		 * Takes effect at the next loop test, after the current sleep and pass finish.
		 */
		public void stopRunning() {
			running = false;
		}
	}
	
	private HttpConnectionManager() {
		peers = new Hashtable();
		keepAliveThread = new KeepAliveThread();
		keepAliveThread.start();
	}
	
	/**
	 * Returns this HttpConnectionManager instance.
	 * @return		This HttpConnectionManager instance.
	 */
	public static HttpConnectionManager getInstance() {
		return instance;
	}
	
	/** This method is used to create an http connection for thinclients
	 * to the engine. The default state of this connection will be that of
	 * "KeepAlive"
	 * @return	PeerHttpConnection - The connection, or null if none is available
	 */	
	public PeerHttpConnection getConnection(String destinationPeer) {
		PeerHttpConnection connection=null;
		
			// A new connection to the peer's endpoint is opened only when there is no pool or the
			// pool has no control connection.
			if (!peers.containsKey(destinationPeer) || !isConnected(destinationPeer)) {
				Peer peer=PeerManager.getInstance().getPeer(destinationPeer);
				if (peer!=null){
					if (peer.determineRoute()==true){
						try {
							connection = openConnection(peer.getEndpoint());
						} catch (IOException e) {
							Log.err("HttpConnectionManager",e.getMessage() + " trying to get thinclient connection");
						}
					} else {
						Log.err("HTTPConnectionManager:getThinClientConnection","No connection available for relayed peer: "+destinationPeer);
					}
				} else {
					Log.err("HTTPConnectionManager:getThinClientConnection","No connection available for relayed peer: "+destinationPeer);
				}
			} else {
				// With a pool, a free data connection is checked out; this is null when none is
				// free.
				connection = ((PeerConnectionPool)peers.get(destinationPeer)).checkOutDataConnection();
				if (connection != null){
					connection.setDefaultHeaders(
							new NVPair[]{
									new NVPair("Connection", "Keep-Alive")
							}
					);					
				} else {
					Log.err("HTTPConnectionManager:getThinClientConnection","Failed to establish relayed connection for peer: "+destinationPeer);
				}
			}
		return connection;
	}    
	
	/**
	 * This method is used to retrieve an http connection for the
	 * destination of the given message.
	 * <p>
	 * If a flipped connection to the destination peer exists in the
	 * connection list, that connection is returned. Otherwise a location
	 * is chosen for the peer and a new connection is made to it.
	 * 
	 * @param connectToMessage	The message that will be sent over the connection.
	 * 
	 * @return PeerHttpConnection	The connection, or null if none is available.
	 */
	public PeerHttpConnection getConnection(HttpMessage connectToMessage) throws ConnectException, NoRouteToHostException, IOException {
		PeerHttpConnection connection = null;
		Location connectToLocation = connectToMessage.getDestinationInfo();
		String connectToPeer = connectToMessage.getDestination();
		
		
		ConversationEntry tacConversation = ConversationMap.getInstance().findById(connectToMessage.getMessageId());
		if(tacConversation==null){
			tacConversation = ConversationMap.getInstance().addEntry(connectToMessage);
		}
		
		
		// A null peer id, or an empty id with a location, means connect straight to the location.
		// An empty id with no location falls through to the peer lookup.
		if(connectToPeer==null || (connectToPeer.length()==0 && connectToLocation!=null)){
			Log.dev("HttpConnectionManager", "Returning connection to location");
			connection = openConnection(connectToLocation);
			tacConversation.setStatus(RouteType.DIRECT);
			return connection;
		}
		
		if(peers.containsKey(connectToPeer)) {
			Peer reachablePeer = PeerManager.getInstance().getPeer(connectToPeer);
			// When the flipped control connection is held and the peer has a route, a direct
			// connection is opened instead of waiting for it.
			if(reachablePeer!=null && ((PeerConnectionPool)peers.get(connectToPeer)).isControlInUse() && reachablePeer.determineRoute()){
				// the flipped connection is busy (held while we serve the peer's requests on it): connect to the peer
				Log.dev("HttpConnectionManager:getConnection", "Flipped connection busy, connecting to: " + connectToPeer);
				tacConversation.setStatus(RouteType.DIRECT);
				return openConnection(reachablePeer.chooseLocation(connectToMessage), reachablePeer.isRoutedInternally());
			}
			connection = selectConnection(connectToPeer, connectToMessage);
			if(connection!=null){
				tacConversation.setStatus(RouteType.FLIP);
			}
		} 

		if(connection==null) {
			// There was no flipped connection available, we need to connect out
			Log.dev("HttpConnectionManager:getConnection", "Attempting for: " + connectToPeer);			
			Peer destinationPeer = PeerManager.getInstance().getPeer(connectToPeer);
			if (destinationPeer != null) {
				Location chosenLocation = null;
				// The location is chosen under the peer lock, and only while the peer is still
				// unconnected.
				synchronized (destinationPeer.lock) {
					if(!peers.containsKey(connectToPeer) || !isConnected(connectToPeer)){
						chosenLocation = destinationPeer.chooseLocation(connectToMessage);
					}
				}
			
				//recheck to see if a connection has been flipped while we were looking for a location                                
				if(peers.containsKey(connectToPeer) && isConnected(connectToPeer)) {
					connection = selectConnection(connectToPeer, connectToMessage);
					if(connection!=null){
						Log.dev("HttpConnectionManager:getConnection", "Got flipped connection for: " + connectToPeer);
						tacConversation.setStatus(RouteType.FLIP);
					} else {
						Log.dev("HttpConnectionManager:getConnection", "Got null flipped connection for " + connectToPeer);							
					}
				} else if(chosenLocation!=null){
					connection = openConnection(chosenLocation, destinationPeer.isRoutedInternally());
					if(connection!=null){
						Log.dev("HttpConnectionManager:getConnection", "Got " + (chosenLocation.isSameAs(destinationPeer.getEndpoint())?"DIRECT ":"FORWARDED ") + (chosenLocation.getPort()==LocalPeer.getInstance().getLocalPort()?"LOCAL":"REMOTE") + " connection for: " + connectToPeer);
					}
				}
						
			} else {
				Log.dev("HttpConnectionManager", "destinationPeer: " + connectToPeer +
					" object was null or not online.");			
			}
		}
		return connection;
	}
	
	/**
	 * Checks out the control connection of the peer, so that no one else sends
	 * over it while it is held (see PeerHttpConnection.disconnect).
	 * @return the connection, or null if the peer has none free
	 */
	public PeerHttpConnection checkOutControlConnection(String peer) {
		PeerConnectionPool connections = (PeerConnectionPool)peers.get(peer);
		// Null when the peer has no pool.
		return (connections != null) ? connections.checkOutControlConnection() : null;
	}

	/**
	 * The caller must make sure a pool exists for connectToPeer; this method does not check.
	 */
	private PeerHttpConnection selectConnection(String connectToPeer, HttpMessage connectToMessage){
		PeerHttpConnection connection = null;
		PeerConnectionPool connections = (PeerConnectionPool)peers.get(connectToPeer);
		// Streaming messages take a data connection. All others take the control connection.
		if(connectToMessage.isStreaming()){
			connection = connections.checkOutDataConnection();
			if(connection!=null){
				return connection;
			} else{
				return null;
			}
		} else {
			connection = connections.checkOutControlConnection();
			if (connection != null) {
				// a kept connection stays open after the exchange, as in getConnection(String)
				connection.setDefaultHeaders(new NVPair[]{ new NVPair("Connection", "Keep-Alive") });
			}
			return connection;
		}
	}
	
	/** This method is used to determine if we have an active connection with a peer
	 * @return	boolean - Useful to know if we need to stand up a new connection to a peer
	 * or if we can just use an existing connection stored in the ConnectionMap
	 */	
	public boolean isConnected(String peer){
		// The local peer always counts as connected. Ids are compared ignoring case.
		if(peer.equalsIgnoreCase(LocalPeer.getInstance().getPeerId())){
			return true;
		} else if (peers.containsKey(peer)){
			return ((PeerConnectionPool)peers.get(peer)).hasControlConnection();
		}
		return false;
	}
	
	/** This method is used to determine if we can connect to a peer
	 * @return	boolean - Useful to know if we need to stand up a new connection to a peer
	 * or if we can just use an existing connection stored in the ConnectionMap
	 */	
	public boolean isReachable(String peer, boolean tryIfNotConnected){
		// The local peer is never reported as reachable.
		if(peer.equalsIgnoreCase(LocalPeer.getInstance().getPeerId())){
			return false;
		} else if (peers.containsKey(peer)){
			Log.dev("HttpConnectionManager", "Connection list contains peer "+peer);
			return ((PeerConnectionPool)peers.get(peer)).needConnection();
		} else if(tryIfNotConnected){
			if(PeerManager.getInstance().getPeerKey(peer)!=null){
				// For a known peer without a pool, the answer is true only while no route is
				// active.
				return !PeerManager.getInstance().isRouteActive(peer);
			} else {
				Log.dev("HttpConnectionManager", "No flipped connection - location of peer unknown");
			}
		}
		return false;
	}
	
	/** Adds a connection object to the connection map
	 */	
	public synchronized void addConnection(String peer, ProtectedSocket connection){
		Log.dev("HttpConnectionManager", "Putting connection for "+peer);
		// The pool is created on the first connection. Synchronized with deactivate so that
		// creating, adding and removing do not interleave.
		if(!peers.containsKey(peer)){
			peers.put(peer, new PeerConnectionPool(peer));
		} 
		((PeerConnectionPool)peers.get(peer)).addConnection(connection);
		
		// Only sockets that are not closed on close are registered with TDServer.protectSocket.
		if(!connection.isCloseOnClose()) {
			TDServer.protectSocket(connection);
		}

		Peer destinationPeer = PeerManager.getInstance().getPeer(peer);
		if (destinationPeer != null){
			destinationPeer.signalRelaySetup();
			destinationPeer.sendUiUpdate();
		}
	}
	
	public synchronized void deactivate(String key) {
		if(peers.containsKey(key)) {
			Log.dev("HttpConnectionManager", "Deactivating connections for "+key);
			// Removed from the map before shutdown, so lookups no longer find the pool while it
			// closes.
			PeerConnectionPool removed = (PeerConnectionPool)peers.remove(key);
			removed.shutdown();
		} 
	}
			
	/** This method creates a PeerHttpConnection object and sets
	 * some of the properties.
	 * 
	 * @param destination - Location object containing infromaion to connect to
	 * @return PeerHttpConnection
	 * @throws IOException
	 * @throws NoRouteToHostException
	 */	
	private PeerHttpConnection openConnection(Location destination) throws IOException, NoRouteToHostException { 
		PeerHttpConnection connection = null;				
		// A destination on the local port gets false as the second argument, like an internally
		// routed peer below.
		if(destination.getPort()==LocalPeer.getInstance().getLocalPort()){
			connection = new PeerHttpConnection(destination, false);
		} else {
			connection = new PeerHttpConnection(destination, true);
		}
		return connection;
	}
	
	/** This method is used to construct a PeerHttpConnection object and set
	 * some of the properties.
	 * 
	 * @param destination - Location object containing infromaion to connect to
	 * @param routeInternaly - Whether the peer is routed internally
	 * @return PeerHttpConnection
	 * @throws IOException
	 * @throws NoRouteToHostException
	 */	
	private PeerHttpConnection openConnection(Location destination, boolean routeInternaly) throws IOException, NoRouteToHostException {
		PeerHttpConnection connection = null;				

		// The flag is passed inverted: internal routing gives false.
		if(routeInternaly==true){
			connection = new PeerHttpConnection(destination, false);
		} else {
			connection = new PeerHttpConnection(destination, true);
		}
		return connection;
	}

	
	private Hashtable getPeers() {
		return peers;
	}
}
