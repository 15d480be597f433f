/*
 * Runs the embedded HTTP server as static state: one server, the listeners it was built with, and
 * a daemon thread that destroys it on stop. startServer tears down a running server and builds a
 * new one with an SSL listener on the main port and an optional plain listener on a secondary
 * port. The new server serves files from ./docroot and a NetworkMessageServlet under /servlet,
 * then the relay is enabled. Connection pools use the listener list to protect and unprotect
 * sockets, and handleConnection uses it to pass an existing socket to a listener. stopServer
 * disables the relay, blocks later starts and destroys the server in the background.
 */
package unnamed;

import com.mortbay.HTTP.Handler.ResourceHandler;
import com.mortbay.HTTP.HandlerContext;
import com.mortbay.HTTP.HttpServer;
import com.mortbay.HTTP.SocketListener;
import com.mortbay.HTTP.SunJsseListener;
import com.mortbay.Util.InetAddrPort;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

public class TDServer {

  private static com.mortbay.HTTP.HttpServer server;
  /**
   * Listeners in the order added: the SSL listener first, then the secondary one if configured;
   * cleared on restart and on stop.
   */
  private static Vector listeners=new Vector();
  private static Thread destroyThread;
  public static Object lock = new Object();
  /**
   * Set by stopServer and never cleared in this class, so every later startServer call returns
   * false.
   */
  private static boolean shuttingDown = false;

  /**
   * Port of the plain listener, kept so handleConnection can skip it when choosing a listener.
   */
  private static int secondaryPort;

  protected static void reset() {
  }

  public static boolean startServer(int port, int secondaryPort, String keyStorePass,
      KeyStore ks) {
    // The caller's priority is saved and restored in finally, whether the start succeeds, fails or
    // returns early.
    int oldPriority = Thread.currentThread().getPriority();
    try {
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      if (shuttingDown) {
        return false;
      }
      // A running server is destroyed, with the relay off and a 500 ms pause before the new one is
      // built.
      if (server != null && server.isStarted()) {
        HttpTransport.disableRelay();
        listeners.clear();
        server.destroy();
        server = null;
        Thread.sleep(500);
      }
      if (server == null) {
        // The given keystore is used only when both it and its password are non-null; otherwise
        // keystore settings come from system properties.
        if (  (keyStorePass != null) && (ks != null)) {
          startSslServer( port, secondaryPort, keyStorePass, ks) ;
        }
        else {
          startServerFromProperties(port, secondaryPort);
        }
      }
      server.start();
      // Only created here; stopServer starts it, and it destroys whatever server getServer returns
      // at that moment.
      destroyThread = new Thread() {
        {
          this.setName("Destroy Server Thread");
          this.setDaemon(true);
          this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
          try {
            if (TDServer.getServer() != null) {
              TDServer.getServer().destroy();
            }
          }
          catch (Exception e ) {
            Log.err("TDServer", e);
          }
        }
      };
      int times = 0;
      if (times >= 3) {
        Log.err("TDServer", "TDServer failed to start");
        server.destroy();
        server = null;
        return false;
      }
      Log.dev("TDServer", "Server is started");
      // Relay is switched on only after server.start() has returned without throwing.
      HttpTransport.enableRelay();
    }
    catch (Exception e) {
      Log.err("TDServer", "Problems starting server: " + e.toString());
      if (server != null) {
        server.destroy ();
      }
      server = null;
      return false;
    }
    finally {
      Thread.currentThread().setPriority(oldPriority);
    }
    return true;
  }

  /**
   * Waits at most 5000 ms for the destroy thread, so a slow shutdown does not hold the caller
   * longer.
   */
  public static void stopServer() {
    HttpTransport.disableRelay();
    listeners.clear();
    shuttingDown = true;

    if (destroyThread != null) {
      try {
        destroyThread.start();
        destroyThread.join(5000);
      }
      catch (Exception e) {
        Log.err("TDServer", e);
      }
    }
  }

  /**
   * Builds but does not start the server. The SSL listener uses the given password for both
   * keystore and key, and both listeners get 30000 ms idle and read timeouts. Errors are logged
   * and rethrown so startServer can clean up.
   */
  private static void startSslServer(int port, int secondaryPort,
      String keyStorePass, KeyStore ks) throws Exception {
    Log.dev("TDServer","Attempting to startup server.") ;
    server = new HttpServer() ;
    InetAddrPort addr;
    SocketListener secondary;
    HandlerContext context;
    ResourceHandler rHandler ;

    try {
      System.setProperty("org.xml.sax.parser", "org.apache.xerces.parsers.SAXParser");
      addr= new InetAddrPort(port);
      SunJsseListener sslListener = new SunJsseListener(addr);

      Location nic = TDProperties.getInstance ().getLocationProperty ("network.interface");
      // Without the property the listener keeps its default bind address.
      if (nic != null) {
        sslListener.setInetAddress(nic.getAddress());
        Log.dev("TDServer", "SPIN SERVER interface card: " + nic.getAddress());
      }
      sslListener.setKeyStore(ks);
      sslListener.setKeyPassword(keyStorePass);
      sslListener.setPassword(keyStorePass);
      sslListener.setMaxIdleTimeMs(30000);
      sslListener.setMaxReadTimeMs(30000);
      sslListener.setLingerTimeSecs(60000);
      server.addListener(sslListener);
      listeners.add(sslListener);
      // A secondary port of 0 means no plain listener is added.
      if(secondaryPort!=0) {
        InetAddrPort secondAddr= new InetAddrPort(secondaryPort);
        secondary=new SocketListener(secondAddr);
        secondary.setMaxIdleTimeMs(30000);
        secondary.setMaxReadTimeMs(30000);
        secondary.setLingerTimeSecs(60000);
        server.addListener(secondary);
        listeners.add(secondary);
        TDServer.secondaryPort=secondaryPort;
      }
      context = server.addContext(null, File.separator);
      context.setResourceBase ("." + File.separator + "docroot" + File.separator) ;

      // Directory listing, DELETE and PUT are turned off on the static file handler.
      rHandler = new ResourceHandler();
      rHandler.setDirAllowed(false);
      rHandler.setDelAllowed(false);
      rHandler.setPutAllowed(false);
      context.addHandler(rHandler);
      context.setServingResources(true);
      context.setClassPath ("." + File.separator + "servlet" + File.separator) ;
      context.setDynamicServletPathSpec ("/servlet/*") ;
      context.addServlet ("NetworkMessageServlet", "/servlet/NetworkMessageServlet", NetworkMessageServlet.class.getName ()) ;
    }
    catch (Exception e ) {
      Log.err ("TDServer", e);
      throw e;
    }
  }
  /**
   * Same setup as startSslServer, except the keystore path and passwords come from system
   * properties and no interface is bound.
   */
  private static void startServerFromProperties(int port, int secondaryPort) throws Exception {
    Log.dev("TDServer","Attempting to startup server.") ;
    server = new HttpServer() ;
    InetAddrPort addr;
    SunJsseListener sslListener;
    SocketListener secondary;
    HandlerContext context;
    ResourceHandler rHandler ;

    try {
      System.setProperty("org.xml.sax.parser", "org.apache.xerces.parsers.SAXParser");
      addr= new InetAddrPort(port);
      sslListener= new SunJsseListener(addr);
      sslListener.setKeystore(System.getProperty("JettyKS"));
      sslListener.setKeyPassword(System.getProperty("JettyPS"));
      sslListener.setPassword(System.getProperty("JettyPS"));
      sslListener.setMaxIdleTimeMs(30000);
      sslListener.setMaxReadTimeMs(30000);
      sslListener.setLingerTimeSecs(60000);
      server.addListener(sslListener);
      listeners.add(sslListener);
      if(secondaryPort!=0) {
        InetAddrPort secondAddr= new InetAddrPort(secondaryPort);
        secondary=new SocketListener(secondAddr);
        secondary.setMaxIdleTimeMs(30000);
        secondary.setMaxReadTimeMs(30000);
        secondary.setLingerTimeSecs(60000);
        server.addListener(secondary);
        listeners.add(secondary);
        TDServer.secondaryPort=secondaryPort;
      }
      context = server.addContext(null, File.separator);
      context.setResourceBase ("." + File.separator + "docroot" + File.separator) ;

      rHandler = new ResourceHandler();
      rHandler.setDirAllowed(false);
      rHandler.setDelAllowed(false);
      rHandler.setPutAllowed(false);
      context.addHandler(rHandler);
      context.setServingResources(true);
      context.setClassPath ("." + File.separator + "servlet" + File.separator) ;
      context.setDynamicServletPathSpec ("/servlet/*") ;
      context.addServlet ("NetworkMessageServlet", "/servlet/NetworkMessageServlet", NetworkMessageServlet.class.getName ()) ;
    }
    catch (Exception e ) {
      Log.err ("TDServer", e);
      throw e;
    }
  }

  /**
   * Sums the thread counts of all listeners; 0 with no listeners.
   */
  public static int getThreadCount() {
    int threads=0;
    if(listeners!=null) {
      for(int x=0;x<listeners.size();x++) {
        threads+=((SocketListener)listeners.get(x)).getThreads();
      }
      return threads;
    }
    return 0;
  }

  /**
   * Registers the socket with each listener in turn, stopping at the first that throws and
   * returning false; with an empty list it returns true.
   */
  public static boolean protectSocket(Socket toProtect) {
    if(listeners!=null) {
      try {
        for(int x=0;x<listeners.size();x++) {
          ((SocketListener)listeners.get(x)).protectSocket(toProtect);
        }
      }
      catch(Exception e) {
        Log.err("TDServer",e.getMessage());
        return false;
      }
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Unlike protectSocket, each listener is tried on its own: a failure is logged and the loop goes
   * on.
   */
  public static void unprotectSocket(Socket toUnprotect) {
    if(listeners!=null) {
      for(int x=0;x<listeners.size();x++) {
        try {
          ((SocketListener)listeners.get(x)).stopProtectingSocket(toUnprotect);
        }
        catch(Exception e) {
          Log.err("TDServer",e.getMessage());
        }
      }
    }
  }

  public static boolean isRunning(){
    if ((listeners==null) || (server == null)) return false;
    return server.isStarted();
  }
  /**
   * With exactly one listener, or when the proxyEnabled system property is true, the first
   * listener takes the socket. Otherwise the loop compares the socket's remote port with each
   * listener's port and skips the secondary listener. With SSL on 8443 at index 0 and secondary
   * 8080, index 0 takes the socket either way: through the first branch on a match, through the
   * last otherwise.
   */
  public static void handleConnection(Socket socket) throws IOException {
    if(listeners!=null) {
      if (listeners.size() != 1 && !Boolean.getBoolean ("proxyEnabled")) {
        SocketListener listener;
        for (int x = 0; x < listeners.size (); x++) {
          listener = (SocketListener) listeners.get (x);
          try {
            if (socket.getPort () == listener.getPort ()) {
              listener.handleConnection (socket);
              return;
            }
            else if (listener.getPort () == secondaryPort) {
              continue;
            }
            else {
              listener.handleConnection (socket);
              return;
            }
          }
          catch (NullPointerException npe) {
            Log.err("TDServer","Null pointer - trying to find listener for port " + socket.getPort());
          }
        }

      }
      else {
        ((SocketListener)listeners.get(0)).handleConnection(socket);
      }
    }
    else {
      Log.err("TDServer","No Listeners!!");
      throw new IOException("No HTTP listeners enabled");
    }
  }

  static HttpServer getServer() {
    return server;
  }
}
