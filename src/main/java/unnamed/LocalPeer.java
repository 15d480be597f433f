/*
 * Holds the single local peer's network identity. It picks free TLS and plain ports, builds the
 * LAN location and the externally reachable endpoint, and finds a relay peer when other peers
 * cannot reach this one directly. The constructor runs a fixed sequence: read properties, probe
 * ports, build the location, start a UPnP control point, then search for a WAN device and wait up
 * to 3 s on endpointLock. The search-response and notify callbacks create or recheck a router port
 * mapping; when a mapping sets the endpoint, addPortMapping wakes that wait. startRelaySearch runs
 * a daemon thread that shares relayId and the peers vector with callers on other threads.
 */
package unnamed;

import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.device.USN;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

/**
 * Singleton that registers itself as the notify and search-response listener of its own UPnP
 * control point, so router traffic updates this object's endpoint and mapping tables.
 */
public class LocalPeer extends Peer implements NotifyListener, SearchResponseListener, EventListener
{
   /**
    * Built eagerly when the class initializes, so the first getInstance call pays for port
    * probing, UPnP startup and a possible 3 s search wait; a failure inside the constructor is
    * logged and still leaves this instance in place.
    */
   private static final LocalPeer instance = new LocalPeer();

   // no initializers here: the constructor of the singleton above assigns them
   private static int externalPort;
   private static int internalPort;

   /**
    * Ids of peers asked to act as relay: establishPeerRelay appends them, possibly more than once,
    * and waitForRelay empties the vector once a relay is chosen. Vector so the relay thread and
    * isRelayPeer callers share it with per-call locking.
    */
   private Vector<String> peers = new Vector<String>();
   /**
    * At most one live relay thread: startRelaySearch only creates a new one when this is null or
    * finished.
    */
   private Thread relayThread;
	
   /**
    * From spin.defineIP; when set it is taken as the endpoint host (with externalPort) instead of
    * discovering one through UPnP.
    */
   private String definedIp;
   /**
    * Public address learned from the router or the directory; resolveExternalIp only queries the
    * directory while this is null, and checkInternalAddress clears it when the location is not
    * routable.
    */
   private String externalIp;

   /**
    * UPnP device UDN to the PortMapping this peer created on that router; an entry means a mapping
    * is believed to exist.
    */
   private ControlPoint controlPoint;
   private Hashtable portMappings = new Hashtable();
   /**
    * UDN to the device's WANIPConnection service, looked up once and reused by the mapping
    * methods.
    */
   private Hashtable wanServices = new Hashtable();
   
   /**
    * Gate for both UPnP callbacks; shutdown clears it so late notifications are ignored.
    */
   private boolean upnpEnabled;
   /**
    * updateExternalLocation waits on this after starting a search, and addPortMapping notifies it
    * once it has set the endpoint.
    */
   private Object endpointLock = new Object();
   /**
    * Time of the last handled WAN notify or search response; deviceNotifyReceived ignores
    * notifications arriving inside the cache window after it.
    */
   private long lastNotifyTime;
   /**
    * Milliseconds; when above 0 it replaces the packet's lease time as the notify throttling
    * window.
    */
   private long cacheOverride = 0;
   /**
    * Id of the chosen relay peer, null while none is chosen; written by the relay thread and read
    * and cleared from other threads.
    */
   private String relayId;
   
   /**
    * TYPE_ONE and TYPE_TWO are matched against a peer's bandwidth in findPeerRelay to pick its
    * candidate bucket.
    */
   public final static int TYPE_ONE = 1;
   public final static int TYPE_TWO = 2;
   public final static int TYPE_THREE = 3;
   public final static int TYPE_FOUR = 4;
   
	/**
	 * Order matters: ports come first because the location uses internalPort; the peer id must
	 * exist before any mapping description is written; the location must exist before
	 * updateExternalLocation tests it. Any Throwable is logged, and later steps are then skipped.
	 */
	private LocalPeer() 
   {
      try 
      {
         externalPort    = TDProperties.getInstance().getIntProperty("spin.port.external");
         internalPort    = TDProperties.getInstance().getIntProperty("spin.port.internal");
         bandwidth       = TDProperties.getInstance().getIntProperty("spin.peer.bandwidth");
         label           = TDProperties.getInstance().getProperty("spin.peer.label");
			
   		// A zero value from the properties falls back to 443 for the TLS port and 8008 for the
   		// plain port.
   		if ( externalPort == 0 )
            externalPort = 443;
         if( internalPort == 0 )
            internalPort = 8008;
         
         // Ports are settled before the location is built, so the location carries the final
         // internal port.
         choosePorts();
			
   		Spin.splash.progressUpdate();
            
         definedIp = TDProperties.getInstance().getProperty("spin.defineIP");
	 	 // Set before UPnP starts because the mapping code writes and searches for peerId in the
	 	 // router's mapping description.
	 	 peerId = getOrCreatePeerId();
	
         checkInternalAddress(); // external address maybe locally located

         Spin.splash.progressUpdate();

         upnpEnabled     = TDProperties.getInstance().getBooleanProperty("spin.upnp.enable");
         // Read before the control point starts so the first notify is already throttled with the
         // right window.
         cacheOverride   = TDProperties.getInstance().getLongProperty("spin.upnp.cacheOverride");
         
         UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

         controlPoint = new ControlPoint();
         // Listeners are added before start so the response to the search issued in
         // updateExternalLocation reaches this object.
         controlPoint.addNotifyListener(this);
         controlPoint.addSearchResponseListener(this);
         controlPoint.start();

         // May block for up to 3 s while a UPnP search for a WAN device runs.
         updateExternalLocation();
         Log.dev("LocalPeer", "Peer " + peerId + ": ports " + externalPort + " (TLS), " + internalPort + " (plain); location " + location + ", endpoint " + endpoint);

         Spin.splash.progressUpdate();
      }
      catch(Throwable ex)
      {
         Log.err("LocalPeer:Init",ex);
      }
	}

   //choose external and internal peering ports that are available at startup.
   private void choosePorts()
   {
      
      // Example: if 443 is busy the TLS port jumps to 4433, then counts up 4434, 4435 and so on
      // until a free one is found; the plain port simply counts up from its start, 8008 to 8009
      // and so on.
      while ( NetworkUtil.isPortInUse(externalPort) ) 
      {
         if ( externalPort == 443 )
   	     externalPort = 4433;
         else
      	  externalPort++;
      }

      while ( NetworkUtil.isPortInUse(internalPort) )
      {
         internalPort++;
      }
   }

    public static final LocalPeer getInstance() {
      return instance;
   }

   /**
    * Returns the plain internal port, not the TLS port that routers map to.
    */
   public int getLocalPort()
   {
      return internalPort;
   }

    /**
     * Re-reads the property on every call, so a changed setting takes effect without a restart,
     * and overwrites the inherited field.
     */
    public int getBandwidth() {
      bandwidth = TDProperties.getInstance().getIntProperty("spin.peer.bandwidth");

      return bandwidth;
   }
   
   /**
    * Tells the UI the validity window as "notBefore|notAfter" in epoch milliseconds, then stores
    * the certificate; a null cert throws before the field changes.
    */
   public void setPeerCertificate(X509Certificate cert)
   {
      Log.dev("LocalPeer","UPDATED PEER CERTIFICATE");
      UserInterfaceMessenger.sendUIMessage(7000,
         Long.toString(cert.getNotBefore().getTime()) + "|" +
         Long.toString(cert.getNotAfter().getTime()));

      certificate = cert;
   }

	public String getRelayId() 
   {
		return relayId;
	}

	public void clearRelayId() 
   {
      Log.dev("LocalPeer","Resetting relay ID to null.");
      // getRelayId then reports no relay until a relay thread sets one again.
      relayId = null;
   }
	
	public boolean isRelayThreadAlive()
   {
   	// False both before the first search and after the thread has finished.
   	return relayThread != null && relayThread.isAlive();
   }

   /**
    * Synchronized so two reconfigurations cannot interleave; the location is refreshed first
    * because updateExternalLocation decides from it.
    */
   public synchronized void reconfigure()
   {
      checkInternalAddress(); // external address maybe locally located
      updateExternalLocation();
   }

   public int getExternalPort() 
   {
      return externalPort;
   }

   /**
    * Rebuilds the LAN location from the local address and internalPort. Without a routable
    * location the endpoint and external IP are dropped, so they are rediscovered later.
    */
   private void checkInternalAddress()
   {
      InetAddress address = null;
      try
      {
         address = NetworkUtil.getLocalAddress();
         
         location = new Location(address,internalPort);
         if ( !hasRoutableLocation() ) // we don't have a routeable address so flush everything
         {
            endpoint = null;
            externalIp = null;
         }
      }
      catch( UnknownHostException ex )
      {
         Log.err("LocalPeer:checkInternalAddress",ex);
         // Here address is still null because getLocalAddress threw before assigning it; port 0
         // marks the unusable location.
         location = new Location(address,0);
      }
   }

   // this updates the external peer location, not the local peers location.
   private void updateExternalLocation()
   {
      if ( definedIp != null && endpoint == null ) 
      {
          endpoint = new Location(definedIp, externalPort); 
      }
      else if( endpoint == null || endpoint.getHostAddress().equalsIgnoreCase("0.0.0.0"))
      {
         if( NetworkUtil.isPublicAddress( location.getAddress()) ) 
         {
            endpoint = new Location(location.getAddress(),externalPort);
         }
         else if( hasRoutableLocation() )
         {
            if( upnpEnabled )
            {
               synchronized(endpointLock)
               {
                  try
                  {
                     controlPoint.search("urn:schemas-upnp-org:device:WANConnectionDevice:1");
                     // wait releases endpointLock, so addPortMapping on the listener thread can
                     // set the endpoint and notifyAll; it returns on that notification or after
                     // 3000 ms.
                     endpointLock.wait(3000);
                     
                     if( endpoint == null )
                     {
                        endpoint = new Location("0.0.0.0",externalPort);
                     }
                  }
                  catch(InterruptedException ex)
                  {
                     Log.err("LocalPeer",ex.getMessage());
                  }
               }
            }
         }
         else
         {
            // Neither public nor routable, so no external endpoint is offered and getEndpoint
            // falls back to the location.
            endpoint = null;
         }
      }
   }
   
	public void shutdown() 
   {
		Log.dev("LocalPeer","Shutting down peer services");
		// Cleared before the control point stops so callbacks racing with the stop return at once.
		upnpEnabled = false;
          
		Enumeration e = portMappings.keys();
		while (e.hasMoreElements()) 
      {
			String udn = (String)e.nextElement();
		}
		controlPoint.stop();
	}

   /**
    * Starts a new search only when no relay thread is running; relayId is cleared first, so
    * callers see no relay while the search runs.
    */
   public void startRelaySearch()
   {
      // if relay thread has not been started or starter already completed
      if( relayThread == null || !relayThread.isAlive() )
      {
         relayId = null;
         relayThread = new Thread( new Runnable()
         {
            // PendingReply objects for every connect issued in this run; they accumulate across
            // waitForRelay calls, so earlier attempts can still win later.
            private Vector candidates;
            
            // Starts each run with no relay and an empty candidate list, then asks the directory
            // for a global relay.
            public void run()
            {
      		   relayId = null;
      		   candidates = new Vector();

               findGlobalRelay();
            }
            
            // Sorts connected, routable peers with a known endpoint into buckets: "in" if
            // HttpConnectionManager already holds a connection, else "out", and by bandwidth (2,
            // 1, 0 to bucket 4, any other value to 3). Bucket 2 is tried first, then 1, 3 and 4.
            // Example: an already connected peer with bandwidth 5 lands in flipIn3.
            private boolean findPeerRelay()
            {
               Log.dev("LocalPeer:findPeerRelay","Started");

               // init the empty vectors...                  
               Vector flipIn1 = new Vector();
               Vector flipIn2 = new Vector();
               Vector flipIn3 = new Vector();
               Vector flipIn4 = new Vector();
               
               Vector flipOut1 = new Vector();
               Vector flipOut2 = new Vector();
               Vector flipOut3 = new Vector();
               Vector flipOut4 = new Vector();
               
               // init done
               
               UserInterfaceMessenger.sendUIMessage(405,"");
               
               try
               {
                  Enumeration i = PersonManager.getInstance().getPersonIds().elements();
                  
                  while( i.hasMoreElements() )
                  {
                     String personId = (String)i.nextElement();
                     if ( PersonManager.getInstance().isActivePerson(personId) )
                     {
                        ArrayList peers = PeerManager.getInstance().getPeersMatching(personId);
                        
                        for( int j = 0; j < peers.size(); j++ )   
                        {
                           Peer di = (Peer)peers.get(j);

                           // determineRoute must also succeed, so a connected peer without a
                           // usable route is never a candidate.
                           if ( di.isConnected() && di.hasEndpoint() ) // we have a connection to this peer and know its endpoint
                           {
                              if ( di.determineRoute() )
                              {
                                 if ( HttpConnectionManager.getInstance().isConnected(di.getPeerId()) )  // internal flipped
                                 {
                                    Log.dev("LocalPeer:findPeerRelay",di.getPeerId() + " candidate with flipped connection.");

                                    if ( di.getBandwidth() == TYPE_TWO )
                                       flipIn2.add( di.getPeerId() );
                                    else if ( di.getBandwidth() == TYPE_ONE )
                                       flipIn1.add( di.getPeerId() );
                                    else if ( di.getBandwidth() == 0 )
                                       flipIn4.add( di.getPeerId() );
                                    else 
                                       flipIn3.add( di.getPeerId() );
                                 }
                                 else
                                 {
                                    Log.dev("LocalPeer:findPeerRelay",di.getPeerId() + " candidate without flipped connection.");
                                    
                                    if ( di.getBandwidth() == TYPE_TWO )
                                       flipOut2.add( di.getPeerId() );
                                    else if ( di.getBandwidth() == TYPE_ONE )
                                       flipOut1.add( di.getPeerId() );
                                    else if ( di.getBandwidth() == 0 )
                                       flipOut4.add( di.getPeerId() );
                                    else
                                       flipOut3.add( di.getPeerId() );
                                 }
                              }
                           }
                        }
                     }
                  }

                  // Only used to pick uniformly among the already connected peers of one bucket.
                  Random rand = new Random(System.currentTimeMillis());
                  
                  if ( !flipIn2.isEmpty() )
                  {
                     // setup a random out connection from our in connections
                     relayId = (String)flipIn2.get( rand.nextInt( flipIn2.size() ) );
                     Log.dev("LocalPeer","Choosing existing lan corporate connection " + relayId + " for relay.");
                     // An existing connection is reused at once, so no wait is needed.
                     HttpTransport.enableRelay();
                     return true;
                  }
                  
                  // no in-direct corporate connections but unflipped are available, try them all
                  Log.dev("LocalPeer","Asking corporate connection peer for relay");
                  // Every unconnected peer in the bucket is asked at once; waitForRelay keeps the
                  // first one that ends up connected.
                  Enumeration e = flipOut2.elements();

                  if ( e.hasMoreElements() )
                  {
                     while( e.hasMoreElements() )
                        establishPeerRelay((String)e.nextElement());
                     
                     // wait 5 seconds for a connection
                     if ( waitForRelay(5) )
                        return true;
                  }

                  if ( !flipIn1.isEmpty() )
                  {
                     // setup a random out connection from our in connections
                     relayId = (String)flipIn1.get( rand.nextInt( flipIn1.size() ) );
                     Log.dev("LocalPeer","Choosing existing broadband connection " + relayId + " for relay.");
                     HttpTransport.enableRelay();
                     return true;
                  }
                  
                  // no in-dir connections but unflipped connections are available, try them all
                  e = flipOut1.elements();
                  if ( e.hasMoreElements()) 
                  {
                     Log.dev("LocalPeer","Asking broadband connection peer for relay");
                     while( e.hasMoreElements() )
                        establishPeerRelay((String)e.nextElement());
                     
                     // wait 5 seconds for a connection
                     if ( waitForRelay(5) )
                        return true;
                  }

                  if ( !flipIn3.isEmpty() )
                  {
                     // setup a random out connection from our in connections
                     relayId = (String)flipIn3.get( rand.nextInt( flipIn3.size() ) );
                     Log.dev("LocalPeer","Choosing existing undefined connection " + relayId + " for relay");
                     HttpTransport.enableRelay();
                     return true;
                  }
                  
                  // no in-dir connections but unflipped connections are available, try them all
                  e = flipOut3.elements();
                  if ( e.hasMoreElements()) 
                  {
                     Log.dev("LocalPeer","Asking undefined connection peer for relay");
                     while( e.hasMoreElements() )
                        establishPeerRelay((String)e.nextElement());
                     
                     // wait 5 seconds for a connection
                     if ( waitForRelay(5) )
                        return true;
                  }
                  
                  if ( !flipIn4.isEmpty() )
                  {
                     // setup a random out connection from our in connections
                     relayId = (String)flipIn4.get( rand.nextInt( flipIn4.size() ) );
                     Log.dev("LocalPeer","Choosing existing modem connection " + relayId + " for relay");
                     return true;
                  }
                  
                  // no in-dir connections but unflipped connections are available, try them all
                  e = flipOut4.elements();
                  if ( e.hasMoreElements()) 
                  {
                     Log.dev("LocalPeer","Asking modem connection peer for relay");
                     while( e.hasMoreElements() )
                        establishPeerRelay((String)e.nextElement());
                     
                     // wait 5 seconds for a connection
                     if ( waitForRelay(5) )
                        return true;
                  }
                  
                  // wait to see if connection was established...
                  return waitForRelay(15); // wait longer for modem users...
               }
               catch( Exception ex )
               {
                  Log.err("LocalPeer",ex);
                  return false;
               }
               finally
               {
                  // The finally block runs on every return path and on exceptions, so the UI is
                  // told the outcome whatever happened.
                  flipIn1.clear();
                  flipIn2.clear();
                  flipIn3.clear();
                  flipIn4.clear();
                  
                  flipOut1.clear();
                  flipOut2.clear();
                  flipOut3.clear();
                  flipOut4.clear();
                  
                  if ( relayId != null )
                     UserInterfaceMessenger.sendUIMessage(407,relayId);
                  else
                     Log.dev("LocalPeer:findPeerRelay","Could not find peer for relay.");
               }
            }
            
            // asks the directory service for a global relay peer
            private void findGlobalRelay()
            {
               // Asks the directory for a relay; on a SpinDirectoryResult of 200 the body is the
               // relay's X.509 certificate and the relayid header its id. The certificate is
               // recorded for that peer, a connect is started and the thread waits up to 60 s. Any
               // other result starts no connect, and the finally block logs the warning.
               Log.dev("LocalPeer:findGlobalRelay","Started");
               
               UserInterfaceMessenger.sendUIMessage(405,"");
               
               try
               {
    				TimedRecord request = new TimedRecord();
    				DirectoryConnection connection = new DirectoryConnection(TDProperties.getInstance().getLocationProperty("spin.directory"),true);
                  
			      HTTPResponse resp = connection.Post("/servlet/DirectoryServiceServlet",
                  new NVPair[] {  },
                  new NVPair[] { new NVPair("METHOD",
   						  Integer.toString(43)) } );
                  
                  // Closes the timing of the request itself; data below times the body by its
                  // Content-length.
                  request.markEnd();
                  
                  if (    resp.getHeaderAsInt("SpinDirectoryResult") 
                       == 200 )
                  {
   					int certLength    = resp.getHeaderAsInt("Content-length");
		   			TimedRecord data	      = new DataTimer(certLength);
						String fetchRelayId = resp.getHeader("relayid");

                  // The whole response body is parsed as one certificate; a parse failure jumps to
                  // the catch, so no connect is attempted.
                  Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(resp.getData()));
                  
					data.markEnd();
                  
					// The directory connection is released before the long wait for the relay.
					connection.disconnect();
                  
		            // The relay's certificate is stored before connecting, so the peer record
		            // exists when the connect is processed.
		            PeerManager.getInstance().updatePeer(fetchRelayId, cert);
					establishPeerRelay( fetchRelayId );
                     Log.dev("LocalPeer:findGlobalRelay","Waiting 60 seconds to establish global relay connection");
					waitForRelay( 60 ); // wait 60 seconds total...
                  }
               }
               catch(Exception ex)
               {
                  Log.err("LocalPeer",ex);
               }
               finally
               {
                  if ( relayId != null )
                     UserInterfaceMessenger.sendUIMessage(407,relayId);
                  else
                     Log.err("LocalPeer:findGlobalRelay","WARNING - Failed to find Global Relay!");
               }
            }
      
            // Marks the peer as asked (isRelayPeer becomes true) and starts an asynchronous
            // connect; the reply is tagged with the peer id so waitForRelay can map it back.
            private void establishPeerRelay( String peerId ) throws InterruptedException
            {
               Log.dev("LocalPeer:establishPeerRelay",
                  "Attempting to use " +peerId + " as relay.");
               
               peers.add(peerId);
               
    			PendingReply pending = new PeerConnectProcessor().connect(peerId);
		        pending.setData(peerId);

               candidates.add(pending);
            }
            
            // spend some time checking, return if we found some, async
            private boolean waitForRelay( int timeout ) throws InterruptedException
            {
               // Polls every candidate, sleeping 500 ms after each, until timeout seconds pass. A
               // candidate wins when its reply is STATUS_OK and HttpConnectionManager reports a
               // connection to it. Example: waitForRelay(60) with one unanswered candidate blocks
               // up to 60000 ms on that reply, then pauses 1 s before checking the connection.
               boolean waited = false;
               long start = System.currentTimeMillis();
               
               // timeout is in seconds
               while( System.currentTimeMillis() - start < timeout * 1000L )
               {
                  for( int i = 0; i < candidates.size(); i++ )
                  {
                  	PendingReply pending = (PendingReply)candidates.get(i);
                  	String id = (String)pending.getData();
   
                     // 1 - if there is only one left to connect with and dont have a result, wait for some time.
                     if( candidates.size() == 1 &&  
                         pending.getResult() == -1000 )
                     {
                        synchronized( pending )
                        {
                           Log.dev("LocalPeer","Waiting for relay notification");
                           waited = true;
                     		// Waits on the reply object itself, so a notify on it ends the wait
                     		// early; otherwise the full timeout elapses.
                     		pending.wait( timeout * 1000 ); 
                        }
                     }
   
                     // 2 - if the last connect was successful then we are connected.
                     if( pending.getResult() == Message.STATUS_OK )
                     {
                        // move past first connection
                        if ( waited )
                        {
                           // Here this is the Runnable, so the wait is only a one-second pause
                           // that gives the new connection time to register.
                           synchronized(this)
                           {
                              wait(1000);
                           }
                        }

               		   Log.dev("LocalPeer","Checking flipped connection");
                        
                        // internal flipped check
                        if(HttpConnectionManager.getInstance().isConnected(id) )
                        {
                        	Log.dev("LocalPeer","Setting relayID "+ id );
         					
                           relayId = id;
                           
                           HttpTransport.enableRelay();
                           
                           // establishPeerRelay can add the same id more than once, so every copy
                           // is removed before the remaining peers' connections are deactivated.
                           while( peers.remove(id) ) // remove all instances of it
                              ;
                              
                           // remove the old connects for this ID
                           while( !peers.isEmpty() )
                           {
                              String peerId = (String)peers.remove(0);
                              
                              if ( !peerId.equals(relayId) )
                                 HttpConnectionManager.getInstance().deactivate(peerId);
                           }
                           
                           return true;
                        }
                     }

                     // 3 - default just sleep for a little
                     Thread.sleep(500);
                     // Returns false when the deadline passes with no connected candidate; relayId
                     // keeps whatever value it had.
                     Thread.yield();
                  }
               }
               
               return false;
            }
         }, "LocalPeer:EstablishRelay");
         
         // Daemon, so a running search does not keep the JVM alive.
         relayThread.setDaemon(true);
         relayThread.start();
      }
   }
	
	public boolean isRelayPeer( String peerId )
   {
      // True for peers asked and not yet settled; after a successful search the vector is emptied,
      // so even the chosen relay reports false.
      return peers.contains(peerId);
   }

	/**
	 * Handles only WANConnectionDevice notifications arriving more than width ms after the last
	 * handled one. width is cacheOverride if set, else the lease in ms. Example: a 1800 s lease
	 * gives 1800000 ms, so a notify 10 minutes later is ignored. Alive rechecks or adds the
	 * mapping; byebye drops it.
	 */
	public void deviceNotifyReceived(SSDPPacket packet) 
   {
		if( !upnpEnabled ) return;

		long width;

		if( cacheOverride > 0 )
			width = cacheOverride;
		else
			width = packet.getLeaseTime() * 1000;

		long now = System.currentTimeMillis();
		long offset = now - lastNotifyTime;

		if( packet.getNT().equalsIgnoreCase("urn:schemas-upnp-org:device:WANConnectionDevice:1") && offset > width ) 
      {
			// Stamped before handling; search responses stamp it too, so either kind restarts the
			// window.
			lastNotifyTime = now;
			
			String udn    = USN.getUDN(packet.getUSN());

         Log.dev("LocalPeer", "Notify from Wan Device "+ offset +";"+ width +";"+ udn);
         
			if( packet.isAlive() ) 
         {
				Device device = controlPoint.getDevice(udn);

				if( device != null ) 
            {
					if( !checkPortMapping(device) ) 
               {
						Log.dev("LocalPeer", "Adding Port Mapping for Device: "  + device.getFriendlyName());
						Log.dev("LocalPeer", "Manufacture: "          + device.getManufacture());
						Log.dev("LocalPeer", "Model: "                + device.getModelName()        + " : " + device.getModelNumber() + " : " + device.getModelDescription());
						Log.dev("LocalPeer", "Info SN: "              + device.getSerialNumber()     + " : UPC: "          + device.getUPC());
						addPortMapping(device);
					}
				}
			}
         else if( packet.isByeBye() ) 
         {
				if( portMappings.containsKey(udn) )
            {
               portMappings.remove(udn);
               // The router left, so the endpoint becomes the pending placeholder and is rebuilt
               // when a WAN device answers again.
               endpoint = new Location("0.0.0.0", externalPort);
            }
				wanServices.remove(udn);
			}
		}
	}

	// Called from deviceNotifyReceived above
	private boolean checkPortMapping(Device wanDevice) 
   {
		// Returns true only when the router confirms an entry whose description contains peerId
		// and whose internal client and port match this host; it also fills a null or placeholder
		// endpoint. A mismatched entry is deleted and false is returned so the caller recreates
		// it. A failed query forgets the recorded mapping.
		if( wanDevice == null ) 
      {
			Log.err("LocalPeer", "check current port mapping - wanDevice is null");
			return false;
		}
		
		Service wanService = (Service)wanServices.get(wanDevice.getUDN());

		if( wanService == null ) 
      {
			wanService = wanDevice.getService("urn:schemas-upnp-org:service:WANIPConnection:1");
			wanServices.put(wanDevice.getUDN(),wanService);
		}
		
		PortMapping mapping = (PortMapping)portMappings.get(wanDevice.getUDN());
		if( mapping == null ) 
      {
			return false;
		}

		if( wanService == null ) 
      {
			Log.err("LocalPeer", "Problem checking port mapping " + wanDevice.getUDN() + " - WANIPConnection service not present"); 
			return false;
		}

		Log.dev("LocalPeer", "Checking port mapping for "+
                PortMapping.getRemoteHost(mapping) +":"+
                PortMapping.getExternalPort(mapping));

		Action getPortMappingGeneral = wanService.getAction("GetSpecificPortMappingEntry");

		getPortMappingGeneral.setArgumentValue("NewRemoteHost",    PortMapping.getRemoteHost(mapping));
		getPortMappingGeneral.setArgumentValue("NewExternalPort",  PortMapping.getExternalPort(mapping));
		getPortMappingGeneral.setArgumentValue("NewProtocol",      PortMapping.getProtocol(mapping));
		
		if( getPortMappingGeneral.postControlAction() ) 
      {
			String descArg = getPortMappingGeneral.getArgument("NewPortMappingDescription").getValue();
			getPortMappingGeneral.getArgument("NewEnabled").getValue();
			String intAddr = getPortMappingGeneral.getArgument("NewInternalClient").getValue();
			String intPort = getPortMappingGeneral.getArgument("NewInternalPort").getValue();
    
			// An entry without peerId in its description belongs to someone else and falls through
			// to false, leaving the conflict to addPortMapping.
			if( descArg.indexOf(peerId) > -1 ) {
				// The internal port is compared with externalPort because addPortMapping forwards
				// to that port on this host.
				if( !intAddr.equalsIgnoreCase(location.getHostAddress()) || 
					 ( intPort != null && !(externalPort == Integer.parseInt(intPort)) ) ) 
               {               
				  	Log.dev("LocalPeer","deleting invalid internal mapping " + intAddr + " : " + intPort);
					deletePortMapping(wanService, PortMapping.getRemoteHost(mapping), PortMapping.getProtocol(mapping), PortMapping.getExternalPort(mapping) );
				}
            else
            {
					Log.dev("LocalPeer","Port mapping still valid");
               
					if( endpoint == null || endpoint.getHostAddress().equalsIgnoreCase("0.0.0.0") ) 
               {
						String ip = getExternalIp(wanService);

						if( ip == null )
                     Log.dev("LocalPeer", "Check current port mapping - Could not get external IP");
						else 
                  {
							// The endpoint pairs the router's external IP with the mapped external
							// port, for example port "4433" becomes a Location on 4433.
							Location i = new Location(ip, Integer.parseInt( PortMapping.getExternalPort(mapping)) );
							
							if( endpoint == null || !endpoint.isSameAs(i) ) 
                     {
								Log.dev("LocalPeer","New external location " + i.toString());
								endpoint = i;
							}
						}
					}
					return true;
				}
			}
		}
      else 
      {
			Log.err("LocalPeer", "Problem gettingSpecificPortMapping "+
							 getPortMappingGeneral.getControlStatus().getCode() +":"+
							 getPortMappingGeneral.getControlStatus().getDescription());
			// Forgetting the mapping lets the next alive notify call addPortMapping again.
			portMappings.remove(wanDevice.getUDN());
		}
		
		return false;
	}

	/**
	 * Handles search answers from a WANConnectionDevice. The control point may not list the device
	 * yet when the answer arrives, so it polls every 300 ms for up to 3 s. A mapping is added only
	 * when none is recorded for that UDN.
	 */
	public void deviceSearchResponseReceived(SSDPPacket packet) 
   {
		Log.dev("LocalPeer","Got device search reponse");

		if( !upnpEnabled ) 
      {
			return;
      }
		
		Log.dev("LocalPeer", "Processing device");

		long now = System.currentTimeMillis();
		Device device = null;
	  
		if (packet.getST().equalsIgnoreCase("urn:schemas-upnp-org:device:WANConnectionDevice:1")) 
      {
			lastNotifyTime = now;
			
			Log.dev("LocalPeer", "Search response from Wan Device");
			  
			String udn = USN.getUDN(packet.getUSN());

			device = controlPoint.getDevice(udn);

			// the search's answer is waited for 3 s (updateExternalLocation): a device not known by then is left
			while( device == null && System.currentTimeMillis() - now < 3000 ) 
         {
				synchronized (this) 
            {
					try 
               {
						// Used as a pause: waiting on this releases the monitor between polls of
						// the control point.
						this.wait(300);
					}
               catch(InterruptedException e) 
               {
						Log.err("LocalPeer", e);
					}
					device = controlPoint.getDevice(udn);
				}
			}
            
            if ( device != null && !portMappings.containsKey(udn) )
               addPortMapping(device);
		}
	}


   public Location getEndpoint() 
   {
		if( endpoint == null )
         return location;
      else 
         return endpoint;
   }

	/**
	 * Removes the recorded mapping for this device and asks the router to delete it; nothing is
	 * sent when no mapping is recorded.
	 */
	private synchronized void removePortMappings(Device wanDevice) 
   {
		if( wanDevice == null ) 
      {
			Log.err("LocalPeer", "Wan device was null cleaning up mapped ports.");
			return;
		}
		
		Service wanService = (Service)wanServices.get(wanDevice.getUDN());

		if( wanService == null ) 
      {
			wanService = wanDevice.getService("urn:schemas-upnp-org:service:WANIPConnection:1");
			wanServices.put(wanDevice.getUDN(),wanService);
		}

		if( wanService == null ) 
      {
			Log.err("LocalPeer", "Problem checking mapped ports on " + wanDevice.getUDN() + " - WANIPConnection service not present"); 
			return;
		}
		
		PortMapping mapping = (PortMapping)portMappings.remove(wanDevice.getUDN());

		if( mapping != null ) 
      {
			deletePortMapping(wanService, PortMapping.getRemoteHost(mapping), PortMapping.getProtocol(mapping), PortMapping.getExternalPort(mapping));
      }
	}

	/**
	 * Returns true only when the router accepts the deletion; a failure is logged with its control
	 * status.
	 */
	private boolean deletePortMapping(Service wanService, String remoteHost, String protocol, String extPort) 
   {
		Log.dev("LocalPeer", "DeletePortMapping: " + remoteHost +" "+extPort +" "+ protocol);

		Action deletePortMappingAction = wanService.getAction("DeletePortMapping");
		deletePortMappingAction.setArgumentValue("NewRemoteHost", remoteHost);
		deletePortMappingAction.setArgumentValue("NewExternalPort", extPort);
		deletePortMappingAction.setArgumentValue("NewProtocol",protocol);

		if( deletePortMappingAction.postControlAction() == false ) 
      {
			Log.err("LocalPeer", "DeletePortMapping failed "+
				deletePortMappingAction.getControlStatus().getCode() +" "+
				deletePortMappingAction.getControlStatus().getDescription());
			return false;
		}
		
		Log.dev("LocalPeer","Successfully deleted port mapping for port " + extPort);
		return true;
	}

	/**
	 * Asks the router for its external address; a public one is stored in externalIp, while a
	 * non-public one (double NAT) is replaced by the directory's answer. Returns null when the
	 * router call fails or the directory gives nothing; on a lookup or I/O error the router's
	 * value is returned as is.
	 */
	private String getExternalIp(Service wanService) 
   {
		Action getExternalIPAction = wanService.getAction("GetExternalIPAddress");

		if( getExternalIPAction.postControlAction() == false ) 
      {
			Log.err("LocalPeer", "Error getting External IP - "+
				getExternalIPAction.getControlStatus().getCode() +" "+
				getExternalIPAction.getControlStatus().getDescription());
			return null;
		}

		String extIp = getExternalIPAction.getArgument("NewExternalIPAddress").getValue();

		try 
      {
			if( NetworkUtil.isPublicAddress(InetAddress.getByName(extIp)) )
				externalIp = extIp;
         else	// might be double NAT, ask the directory service
         {
            Log.dev("LocalPeer","Double NAT - resolving external address");
				extIp = resolveExternalIp();
         }
		}
		catch(UnknownHostException ex) 
      {
			Log.err("LocalPeer",ex);
		}
		catch(ModuleException ex) 
      {
			Log.err("LocalPeer",ex);
		}
		catch(IOException ex)
      {
			Log.err("LocalPeer",ex);
		}

		Log.dev("LocalPeer", "External IP is " + extIp);
		return extIp;
	}

   /**
    * Cached: the directory is queried only while externalIp is null, and a result other than 200
    * leaves it null.
    */
   protected String resolveExternalIp() throws IOException,NoRouteToHostException,ModuleException {
         if( externalIp == null) 
         {
   		   HTTPResponse response = null;
      		DirectoryConnection connection = new DirectoryConnection(TDProperties.getInstance().getLocationProperty("spin.directory"),true);
            
            response = connection.Post(
               "/servlet/DirectoryServiceServlet",
               new NVPair[] {  },
               new NVPair[] { new NVPair( "METHOD",
                                          Integer.toString(50)) } );

      		if( response.getHeaderAsInt("SpinDirectoryResult") == 200 ) 
            {
      	          externalIp    = response.getHeader("EXTIP");
      		      Log.dev("LocalPeer","ExternalReferenceIP is "+ externalIp );
            }
         }
      return externalIp;
	}

	/**
	 * Maps a TCP external port (the endpoint's port if known, else externalPort) to this host's
	 * address and externalPort, with lease 0 and description "SPIN " plus peerId. On success it
	 * sets an absent endpoint and records the mapping. On conflict 718 it deletes its own or a
	 * disabled entry and retries the same port; otherwise it tries the next port.
	 */
	private boolean addPortMapping(Device wanDevice) 
   {
		boolean mapped = false;
		
		Service wanService = (Service)wanServices.get(wanDevice.getUDN());
      
		if( wanService == null ) 
      {
			wanService = wanDevice.getService("urn:schemas-upnp-org:service:WANIPConnection:1");
			wanServices.put(wanDevice.getUDN(),wanService);
		}
			 
		if( wanService == null ) 
      {
			Log.err("LocalPeer", "Problem adding port mapping " + wanDevice.getUDN() + " - WANIPConnection service not present"); 
			return false;
		}

		String externalIP = getExternalIp(wanService);
		
		if( externalIP == null) 
      {
			return false;
		}
		
		int extPort = externalPort;
		
		if( endpoint != null) 
      {
			extPort = endpoint.getPort();
		}
		
		while( mapped == false ) 
      {
			Action addPortMappingAction = wanService.getAction("AddPortMapping");

			addPortMappingAction.setArgumentValue("NewRemoteHost", "0.0.0.0");
			addPortMappingAction.setArgumentValue("NewExternalPort", Integer.toString(extPort));
			addPortMappingAction.setArgumentValue("NewProtocol", "TCP");
			addPortMappingAction.setArgumentValue("NewInternalClient", location.getHostAddress());
			addPortMappingAction.setArgumentValue("NewInternalPort",Integer.toString(externalPort));
			addPortMappingAction.setArgumentValue("NewEnabled","1");
			addPortMappingAction.setArgumentValue("NewPortMappingDescription", "SPIN " + peerId);
			// In the UPnP IGD standard a lease duration of 0 means the mapping does not expire.
			addPortMappingAction.setArgumentValue("NewLeaseDuration", "0");

			mapped = addPortMappingAction.postControlAction();

			if( mapped == true ) 
         {
				Log.dev("LocalPeer", "AddPortMapping success");
				Log.dev("LocalPeer", externalIP +":"+ extPort + ":"+ location.getHostAddress() +":"+  Integer.toString(externalPort) );
				
				Location ref = new Location(externalIP, extPort);

				if( endpoint == null || endpoint.getHostAddress().equalsIgnoreCase("0.0.0.0") ) 
            {
					Log.dev("LocalPeer","Changing location " + ref);
					endpoint = ref;
					
               // Wakes updateExternalLocation, which may be waiting up to 3 s for exactly this
               // endpoint.
               synchronized(endpointLock) 
               {
					   endpointLock.notifyAll();
               }
				}
				
				// Records the remote host, protocol and port that checkPortMapping and
				// removePortMappings use to address this entry later.
				PortMapping mapping = new PortMapping(this, "0.0.0.0","TCP", Integer.toString(extPort));
				portMappings.put(wanDevice.getUDN(),mapping);
                    
				return true;
			}
			else if( addPortMappingAction.getControlStatus().getCode() == 718) 
         { 
            Log.dev("LocalPeer", "Port mapping conflict on port " + extPort + " -trying again");

				// Already in use, so get conflict and kick it out if it ours...
				Action getPortMappingGeneral = wanService.getAction("GetSpecificPortMappingEntry");

				getPortMappingGeneral.setArgumentValue("NewRemoteHost",   "0.0.0.0");
				getPortMappingGeneral.setArgumentValue("NewExternalPort", Integer.toString(extPort));
				getPortMappingGeneral.setArgumentValue("NewProtocol",     "TCP");
	    
				if( getPortMappingGeneral.postControlAction() ) 
            {
					String descArg = getPortMappingGeneral.getArgument("NewPortMappingDescription").getValue();
					String enabled = getPortMappingGeneral.getArgument("NewEnabled").getValue();

					// An entry containing our peerId is our own leftover, and a disabled one is
					// unused; either is deleted and the loop retries the same port. Example
					// otherwise: 443 moves to 4433, then 4434.
					if( descArg.indexOf(peerId) > -1 || enabled.equalsIgnoreCase("0")) 
               {       	
						deletePortMapping(wanService, "0.0.0.0", "TCP", Integer.toString(extPort));
               }
               else
               {
               	// try the alternate port 4433 after 443
					if ( extPort == 443 )
					   extPort = 4433;
                  else
                     extPort = extPort + 1;	  							
               }
				}
            else
            {
					Log.err("LocalPeer", "Problem gettingSpecificPortMapping "+
									 getPortMappingGeneral.getControlStatus().getCode() +":"+
									 getPortMappingGeneral.getControlStatus().getDescription());
               return false;
            }
			}
         else
			{ 
         // Some other error
		   	Log.err("LocalPeer", "AddPortMapping failed "+
						addPortMappingAction.getControlStatus().getCode() +" "+
						addPortMappingAction.getControlStatus().getDescription());
				
				return false;
			}
         Thread.yield();  
		}
		
		return false;
	}
	
	/**
	 * Required by EventListener; service events are ignored.
	 */
	public void eventNotifyReceived(String uuid,long seq,String varname,String value) 
   {
	}

   // the peer id is kept in the user properties; a new installation makes one
   public String getOrCreatePeerId()
   {
      // Returns the existing id, else the stored spin.peer.id. A missing or empty one is replaced
      // by a hash of the current time and a secure random long, saved to the user properties so
      // later starts reuse it. The field itself is set by the caller.
      if ( peerId != null )
         return peerId;

      String id = TDProperties.getInstance().getProperty("spin.peer.id");
      if ( id == null || id.length() == 0 )
      {
         id = HashGenerator.md5HashString(Long.toString(System.currentTimeMillis()) + SecureRandomProvider.getSecureRandom().nextLong());
         TDProperties.getInstance().updateUserProperty("spin.peer.id", id);
      }
      return id;
   }

   /**
    * Lifecycle hook: refreshes the location and endpoint.
    */
   protected void initialize()
   {
      reconfigure();
   }

   /**
    * Lifecycle hook: stops UPnP handling.
    */
   protected void release()
   {
      shutdown();
   }

   /**
    * Package-level access to the relay state; returns the id just assigned.
    */
   static String setRelayIdOf(LocalPeer peer, String id)
   {
      return peer.relayId = id;
   }

   static String peekRelayId(LocalPeer peer)
   {
      return peer.relayId;
   }

   /**
    * Returns the live vector, not a copy, so changes through it affect isRelayPeer.
    */
   static Vector getPeers(LocalPeer peer)
   {
      return peer.peers;
   }

} // end class LocalPeer
