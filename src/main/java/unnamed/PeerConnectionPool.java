/*
 * Pools sockets to one peer: a single control connection that one thread at a time may hold, and a
 * set of data connections that are handed out, returned and reused. A thread that finds nothing
 * free queues a Waiter in controlWaiters or dataWaiters and waits with a timeout. Check-in and
 * addConnection hand a socket straight to the oldest waiter; if nobody waits, the socket goes to
 * the idle list or the control connection is marked free. New sockets arrive through
 * addConnection, and checked-out ones are wrapped in PeerHttpConnection with this pool as
 * listener. shutdown disables the pool, closes the sockets it holds and wakes every waiter.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

public class PeerConnectionPool {
  private String peerName;
  private ProtectedSocket controlConnection;
  private boolean controlInUse=false;         //true if controlConnection checked out.
  /**
   * Live data sockets ready for reuse; check-out, check-in and cleanup all touch this list under
   * the pool's monitor.
   */
  private Vector idleDataConnections;
  private Vector activeDataConnections;
  /**
   * FIFO queue of threads waiting for the control connection; each entry is the monitor its thread
   * sleeps on.
   */
  private Vector controlWaiters;
  private Vector dataWaiters;
  /**
   * Incremented when addConnection hands a socket to a data waiter and decremented when a dead or
   * stale data socket is closed; checkOutDataConnection asks for a new connection only while it is
   * at most 5.
   */
  private int dataConnectionCount =0;
  /**
   * A control check-out waits the full value; a data check-out waits two halves, so 5000 ms each
   * with the default.
   */
  private  int waitTimeoutMs = 10000;

  /**
   * 300000 ms, five minutes since the socket's last activity, after which cleanupIdleConnections
   * closes an idle data socket.
   */
  private static final int idleTimeoutMs = 5*60*1000;

  /**
   * Cleared only by shutdown; once false, check-outs return null, addConnection ignores new
   * sockets and check-ins close what comes back.
   */
  private boolean enabled=true;

  public PeerConnectionPool(String peerName) {
    this.peerName=peerName;
    idleDataConnections =new Vector();
    activeDataConnections =new Vector();   //For management
    controlWaiters =new Vector();
    dataWaiters =new Vector();
  }

  //Hands a connection over to a thread waiting for one.
  private static class Waiter{
    /**
     * Written by the thread handing over and read by the waiting thread; in the hand-over paths
     * both hold this Waiter's monitor.
     */
    private ProtectedSocket connection;

    public void setConnection(ProtectedSocket connection) {
      this.connection = connection;
    }

    /**
     * Clearing the slot means a second take returns null, so a handed-over socket reaches only one
     * caller.
     */
    public ProtectedSocket takeConnection() {
      ProtectedSocket tmpCon=connection;
      connection=null;
      return tmpCon;
    }
  }

  /**
   * Takes the control connection at once if it is free; otherwise queues a Waiter and waits up to
   * waitTimeoutMs for checkInControlConnection to pass it over. Returns null when disabled or when
   * nothing arrives in time.
   */
  public PeerHttpConnection checkOutControlConnection() {
    if(!enabled) return null;
    ProtectedSocket connection=acquireControlConnection();
    if(connection==null) {
      Waiter waiter=new Waiter();
      // The waiter is queued before its monitor is taken, so a hand-over can land before wait
      // starts; the socket stays in the slot, and takeConnection still finds it once the timed
      // wait ends.
      controlWaiters.add(waiter);
      synchronized(waiter) {
        try {
          waiter.wait(waitTimeoutMs);
        }
        catch(Exception e) {
          Log.err("PeerConnectionPool",e);
        }
        connection=waiter.takeConnection();
        // Drops a waiter that timed out and is still queued; after a hand-over it has already been
        // removed.
        controlWaiters.remove(waiter);
      }//sync
    }
    if(connection!=null) {
      Log.dev("PeerConnectionPool:checkOutControlConnection","Checked out Control Connection " + connection.hashCode() + " for peer "+peerName);
      PeerHttpConnection wrapper= new PeerHttpConnection(connection);
      wrapper.setListener(this);
      return wrapper;
    }
    Log.dev("PeerConnectionPool","Control Connection is null for peer "+PeerManager.getInstance().getPeerName(peerName));
    return null;
  }

  /**
   * Takes the oldest idle socket if there is one. Otherwise it queues a Waiter, waits half of
   * waitTimeoutMs, and if no live socket arrived it asks for a new connection and waits the other
   * half. With the default 10000 that is up to 5000 ms before the request and 5000 ms after.
   */
  public PeerHttpConnection checkOutDataConnection() {
    if(!enabled) return null;
    ProtectedSocket connection = null;
    synchronized (this) { // with the check-ins and the cleanup of idle connections
      if (idleDataConnections.size() > 0) {
        connection = (ProtectedSocket) idleDataConnections.remove(0);
      }
    }
    if (connection != null) {
      Log.dev("PeerConnectionPool","Returning idle data connection to "+peerName);
    } else {
      Waiter waiter = new Waiter();
      dataWaiters.add(waiter);
      synchronized (waiter) {
        try {
          waiter.wait(waitTimeoutMs / 2);
        }
        catch (Exception e) {
          Log.err("PeerConnectionPool", e);
        }
        connection = waiter.takeConnection();
        // A socket handed over during the first wait but already dead counts as nothing, and a new
        // connection is requested.
        if (connection == null ||(!connection.isAlive())) {
          if (dataConnectionCount <= 5) {
            Log.dev("PeerConnectionPool","Requesting data connection for "+peerName);
            (new PeerConnectProcessor()).connect(peerName);
          }
          try {
            waiter.wait(waitTimeoutMs / 2);
          }
          catch (Exception e) {
            Log.err("PeerConnectionPool", e);
          }
          connection = waiter.takeConnection();
        }
      }//sync
    dataWaiters.remove(waiter);
    }//else
    if(connection!=null){
      Log.dev("PeerConnectionPool","Checked out Data Connection " + connection.hashCode() + " for peer "+peerName);
      PeerHttpConnection wrapper= new PeerHttpConnection(connection);
      wrapper.setListener(this);
      return wrapper;
    }
  Log.err("PeerConnectionPool","Data connection timeout for "+peerName);
  return null;
  }

  public void shutdown() {
    // Cleared first so that concurrent check-outs and check-ins see the disabled state.
    enabled=false;
    if(controlConnection!=null) {
      controlConnection.allowClose();
      TDServer.unprotectSocket(controlConnection);
      controlConnection=null;
    }
    while(!idleDataConnections.isEmpty()) {
      closeConnection((ProtectedSocket)idleDataConnections.remove(0));
    }
    // Only idle sockets are closed here; data sockets held by callers are closed later, when
    // checkInConnection sees the pool disabled.
    dataConnectionCount=0;
    while(!controlWaiters.isEmpty()) {
      // Waiters are woken with an empty slot, so their takeConnection returns null and their
      // check-out returns null.
      Waiter waiter= ((Waiter)controlWaiters.remove(0));
      synchronized(waiter){
        waiter.notifyAll();
      }
    }
    while(!dataWaiters.isEmpty()) {
      Waiter waiter=(Waiter)dataWaiters.remove(0);
      synchronized(waiter){
        waiter.notifyAll();
      }
    }
  }

  /**
   * The socket's keep-open state and the server's protection are both lifted before the close.
   */
  private void closeConnection(ProtectedSocket connection) {
    connection.allowClose();
    TDServer.unprotectSocket(connection);
    connection.close();
  }

  protected String getPeerName() {
    return peerName;
  }

  /**
   * Waits for the control connection exactly as checkOutControlConnection does, but returns the
   * pool's control socket itself instead of a wrapper.
   */
  protected ProtectedSocket getControlConnection(){
    if(!enabled) return null;
    ProtectedSocket connection=acquireControlConnection();
    if(connection==null) {
      Waiter waiter=new Waiter();
      controlWaiters.add(waiter);
      synchronized(waiter) {
        try {
          waiter.wait(waitTimeoutMs);
        }
        catch(Exception e) {
        Log.err("PeerConnectionPool", e);
        }
        connection=waiter.takeConnection();
      }
      controlWaiters.remove(waiter);
    }
    if(connection!=null){
      Log.dev("PeerConnectionPool:getControlConnection","Checked out Control Connection " + connection.hashCode() + " for peer "+peerName);
      return controlConnection;
    }
    return null;
  }

  public void checkInConnection(ProtectedSocket connection) {
    if(!enabled) {
      closeConnection(connection);
      return;
    }
    // addConnection marks every socket that is not the control connection as not persistent, so
    // this test separates control from data.
    if(connection.isPersistent()) {
        checkInControlConnection(connection);
    }
    else {
      checkInDataConnection(connection);
    }
  }

  public boolean hasControlConnection() {
    if(controlConnection==null) return false;
    return true;
  }

  public boolean isControlInUse() {
    return controlInUse;
  }

  /**
   * True while there is no control connection or any thread is waiting for a data connection.
   */
  public boolean needConnection() {
    if(!enabled) return false;
    Log.dev("PeerConnectionPool","Entering needConnection()");
    if (controlConnection == null) { //No control - need control connection
      Log.dev("PeerConnectionPool","Control connection is null for peer "+peerName);
      return true;  //Get Control connection
    }
    else if (dataWaiters.size() > 0) {
      Log.dev("PeerConnectionPool","need data connection - "+dataWaiters.size());
      return true;  //Get more data connections
    }
    return false;
  }

  private int countConnections() {
    return idleDataConnections.size() + activeDataConnections.size();
  }

  /**
   * Removes through the iterator so the list can shrink during the walk; synchronized so it cannot
   * interleave with check-out and check-in on the idle list.
   */
  protected synchronized void cleanupIdleConnections() {
    Iterator iterator = idleDataConnections.iterator();
    long now = System.currentTimeMillis();
    while (iterator.hasNext()) {
      ProtectedSocket tdSocket = (ProtectedSocket) iterator.next();
      if (((now - tdSocket.getLastActivity()) > idleTimeoutMs)) {
        closeConnection(tdSocket);
        dataConnectionCount--;
        iterator.remove();
        Log.dev("PeerConnectionPool","Cleaning up data connection - data connections left: "+dataConnectionCount);
      }
    }
  }

  //A read that times out means the control connection is still open.
  private boolean testControlConnection(){
    // While the probe runs, controlInUse is set so nobody checks the socket out. A 100 ms read
    // that gets a byte or end of stream closes the socket and reports it dead. A timeout restores
    // the old timeout and reports it alive. A socket already held by another thread is assumed
    // alive.
    if(controlInUse) return true;
           int soTimeout=0;
      controlInUse=true;
      try {
      // Saved so the probe's 100 ms timeout can be undone afterwards.
      soTimeout=controlConnection.getSoTimeout();
        controlConnection.setSoTimeout(100);
        InputStream in = controlConnection.getInputStream();
      int x=in.read();
        Log.dev("PeerConnectionPool","Read int from control connection! "+x);
      controlInUse=false;
      controlConnection.close();
      return false;
    }
    catch (InterruptedIOException e) {
        Log.dev("PeerConnectionPool","Caught Interrrupted IO exception checking control connection");
        try{
          controlConnection.setSoTimeout(soTimeout);
        }
        catch(SocketException ex) {
          Log.err("PeerConnectionPool","Exception resetting control connection soTimeout");
        }
        controlInUse=false;
      return true;
    }
    catch (SocketException e) {
      return false;
    }
    catch (IOException e) {
      return false;
    }
  }

  /**
   * Keeps each new socket open. It becomes the control connection if there is none or the current
   * one fails the probe. Otherwise it is a data connection, handed to the oldest data waiter or
   * released with allowClose when nobody waits.
   */
  public synchronized void addConnection(ProtectedSocket connection) {

    if(!enabled) return;
    connection.keepConnectionOpen();
    Log.dev("PeerConnectionPool:addConnection","Socket "+connection.hashCode()+":"+connection.getLocalPort()+" is protected for " + peerName);

    if (controlConnection == null || !testControlConnection() ) {
      controlConnection=connection;
      controlInUse=false;
      connection.setNotifyLock(new Waiter());
      Log.dev("PeerConnectionPool","Set connection as control connection");
    }
    else {                                  //Not Control
      connection.markNotPersistent();
      if(dataWaiters.size()>0) {
        // Counted only when handed to a waiter; a released socket is not counted.
        dataConnectionCount++;
        Waiter waiter=(Waiter)dataWaiters.remove(0);
        synchronized(waiter){
          waiter.setConnection(connection);
          connection.setNotifyLock(waiter);
        }//sync
      }
      else {
        connection.allowClose();
      }
    }
  }

  /**
   * If the pool's control socket is dead, it is closed and set to null so needConnection asks for
   * a new one. Otherwise it passes straight to the oldest control waiter or is marked free.
   */
  private synchronized void checkInControlConnection(ProtectedSocket connection) {
    if(!controlConnection.isAlive()) {
      Log.dev("PeerConnectionPool","Connection "+connection.hashCode()+" invalid for peer " +peerName);
      controlInUse=false;
      closeConnection(controlConnection);
      controlConnection=null;
      return;
    }
    if(connection.hashCode()!=controlConnection.hashCode()) {
      Log.err("PeerConnectionPool","Not checking in correct control connection");
    }
    Log.dev("PeerConnectionPool","Checking in Connection "+connection.hashCode()+" for peer " +peerName);
    // On a direct hand-over controlInUse stays true, so no other thread can grab the socket
    // between the check-in and the waiter waking.
    if(controlWaiters.size()>0) {
      Waiter waiter=(Waiter)controlWaiters.remove(0);
      synchronized(waiter){
          waiter.setConnection(connection);
         waiter.notifyAll();
      }
    }
    else {
      controlInUse=false;
    }
  }

  /**
   * A live socket goes to the oldest data waiter or, if none waits, to the idle list; a dead one
   * is closed and uncounted.
   */
  private synchronized void checkInDataConnection(ProtectedSocket connection) {
    Log.dev("PeerConnectionPool","checking in data connection");
    if(dataWaiters.size()>0&&connection.isAlive()){
      Log.dev("PeerConnectionPool","giving data connection to waiting thread");
      Waiter waiter=(Waiter)dataWaiters.remove(0);
      synchronized(waiter){
        waiter.setConnection(connection);
        waiter.notifyAll();
      }
    }
    else {
      if(connection.isAlive()) {
        Log.dev("PeerConnectionPool","data connection is idle");
        idleDataConnections.add(connection);
      }
      else {
        dataConnectionCount--;
        closeConnection(connection);
      }
    }
  }

  /**
   * Test-and-set under the pool monitor, so only one thread at a time gets the control socket.
   */
  private synchronized ProtectedSocket acquireControlConnection() {
    if(!controlInUse) {
      controlInUse=true;
      return controlConnection;
    }
    return null;
  }
}
