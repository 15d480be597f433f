package unnamed;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.NVPair;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;

/**
 * An HTTPClient-based HTTPConnection over a peer socket. When a listener is
 * set, the socket is handed back to it on disconnect instead of being closed.
 *
 */
public class PeerHttpConnection extends HTTPConnection {

  static {
    // Tell the http library to not use a CookieHandler.
    CookieModule.setCookiePolicyHandler(null);
  }

  private PeerConnectionPool listener;
  private ProtectedSocket socket;
  private boolean connected = true;

  /**
   * Opens a new socket to the location. Every constructor sets Connection: Close as a default
   * header.
   */
  public PeerHttpConnection(final Location destination, boolean useSSL)
      throws ConnectException, NoRouteToHostException, IOException
  {
      this(new ProtectedSocket(destination.getAddress(), destination.getPort(), useSSL));
      setDefaultHeaders(new NVPair[]{ new NVPair("Connection", "Close") });
  }

  public PeerHttpConnection(final Location destination, boolean useSSL, int timeOut)
  throws ConnectException, NoRouteToHostException, IOException
  {
    this(new ProtectedSocket(destination.getAddress(), destination.getPort(),
      useSSL, timeOut));
    setDefaultHeaders(new NVPair[]{ new NVPair("Connection", "Close")});
  }

  public PeerHttpConnection(ProtectedSocket socket) {
    super(socket);
    this.socket = socket;
    setDefaultHeaders(new NVPair[]{ new NVPair("Connection", "Close")});
  }

  public Socket getSocket() {
    return socket;
  }

  /**
   * Makes the connection available for reuse.  Or if no listener has been
   * set, then closes the underlying socket.
   */
  public void disconnect() {
    if (listener != null) {
      try {
        // Sends any buffered output before the socket goes back to the pool. A flush failure does
        // not stop the check-in.
        socket.getOutputStream().flush();
      } catch (IOException e) {
        // Ignore.
      }
      listener.checkInConnection(socket);
    }
    else {
      socket.close();
    }
  }

  public void setListener(PeerConnectionPool listener) {
    this.listener = listener;
  }

  /**
   * Marks the socket disconnected but neither closes it nor returns it to the pool.
   */
  public void stop() {
    connected = false;
    socket.markDisconnected();
  }

  /**
   * Only refreshes the socket's activity time. The socket stays open and is not checked in.
   */
  public void release() {
    if (socket != null) {
      socket.updateActivity();
    }
  }
}
