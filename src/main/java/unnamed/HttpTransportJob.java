/*
 * Drains a queue of messages bound for one destination, posting each in turn to the peer's
 * /servlet/NetworkMessageServlet. enqueue adds or replaces messages by routing id, and run takes
 * them from the front. For each message, run gets a connection from HttpConnectionManager, or uses
 * the connection given to the constructor, and writes the header data and then the stream body. It
 * reads the status and hands a 200 reply to HttpTransport.finish. On failure it marks the
 * ConversationEntry offline and completes the message in PendingReplies.
 */
package unnamed;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.calsavan.spin.api.common.Log;
import com.calsavan.util.StreamUtilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends queued messages to a peer.
 */

public class HttpTransportJob implements Runnable {
	/**
	 * Message being sent; reportFailure, peerName and both failure handlers read it, so they only
	 * work while run is processing a message.
	 */
	private HttpMessage currentMessage;
	/**
	 * Routing id to latest queued message; messageOrder below holds those ids in send order, each
	 * at most once because enqueue checks contains before adding.
	 */
	private HashMap messageMap;
	private ArrayList messageOrder;
	/**
	 * When set, run sends every message over it, marks the conversation FLIP and never asks for a
	 * replacement connection.
	 */
	private PeerHttpConnection defaultConnection;
	private boolean running;	
	/**
	 * Static, so it switches all jobs at once; when false, run still dequeues messages but drops
	 * them unsent.
	 */
	static boolean networkingEnabled = true;
	/**
	 * Holds -1 while idle and the start time of the current message otherwise; isStalled reads it.
	 */
	private long busySince = -1;

	public HttpTransportJob(HttpMessage m) {
		messageMap = new HashMap();
		messageOrder = new ArrayList();
		running=true;
		Log.dev("HTTPTransportJob","Created new Transport job for peer "+m.getDestination());
		enqueue(m);
	}
	
	/**
	 * Same as the public constructor, but every message goes over dc instead of a connection from
	 * HttpConnectionManager.
	 */
	protected HttpTransportJob(HttpMessage m, PeerHttpConnection dc) {
		messageMap = new HashMap();
		messageOrder = new ArrayList();
		running=true;
		enqueue(m);
		defaultConnection = dc;
	}
	
	/**
	 * Sends the queued messages one after another until the queue is empty.
	 */
	
	public void run(){
		while (messageMap.isEmpty() == false) {
			busySince = System.currentTimeMillis();
			synchronized(this) {
				// Id and message are removed together under the job's monitor, the same lock
				// enqueue holds, so the two collections stay in step.
				String messageidkey = (String)messageOrder.remove(0);
				currentMessage = (HttpMessage)messageMap.remove(messageidkey);
			}
			
			if(networkingEnabled) {
				ConversationEntry tacConversation = ConversationMap.getInstance().findById(currentMessage.getMessageId());
				if(tacConversation==null){
					tacConversation = ConversationMap.getInstance().addEntry(currentMessage);
				}
	
	
				tacConversation.markRefreshed();
				
				// Cleared for a default connection, which turns off the resend branch in the
				// IOException handler.
				boolean newConnectionPossiblyNeeded = true;
				int retryNumber = 0;
				PeerHttpConnection connection = null;

				try {
					if(defaultConnection!=null){
						Log.dev("HTTPTransportJob","Using default connection for "+currentMessage.getType()+" to "+currentMessage.getDestination());
						connection = defaultConnection;
						newConnectionPossiblyNeeded = false;
						tacConversation.setStatus(RouteType.FLIP);
					}
					else
						connection = HttpConnectionManager.getInstance().getConnection(currentMessage);
					
					if (connection != null){

						boolean iterate = true;
						NVPair[] headers = currentMessage.getHeaders();									 
						
						// loop so that a failed send can be retried on a new connection
						do {
							try{	
								ProtectedSocket socket = (ProtectedSocket)connection.getSocket();
								socket.setSoTimeout(30000);
									
								Log.dev("HTTPTransportJob", "Sending " + currentMessage.getType() + " to " + currentMessage.getDestination());
	
								
								// The length given here sets the request's content length, so the
								// header bytes and stream bytes written below must add up to it.
								HttpOutputStream stream =  new HttpOutputStream((int) currentMessage.getTotalLength());
	
								// The request body is written into stream after Post returns; the
								// status is only read after stream.close below.
								HTTPResponse response = connection.Post("/servlet/NetworkMessageServlet", stream, headers);
	
								currentMessage.signalSent();
	
								// Send the message header
								if (currentMessage.getDataLength() > 0) {
									stream.write(currentMessage.getData());
								}
	
								if (currentMessage.getStreamLength() > 0) {
									// Send the message body
									if(currentMessage.isRelayed() && !currentMessage.getSource().equalsIgnoreCase(LocalPeer.getInstance().getOrCreatePeerId())){
										RelayInputStream relayStream = new RelayInputStream(currentMessage.getStream(), currentMessage.getSource());
										try {
											StreamUtilities.copy(
												relayStream,
												new PeerOutputStream(stream, currentMessage.getDestination()),
												currentMessage.getStreamLength()
											);
										} finally {
											relayStream.releaseGovernor();
										} 
									} else {
										StreamUtilities.copy(
												currentMessage.getStream(),
												new PeerOutputStream(stream, currentMessage.getDestination()),
												currentMessage.getStreamLength()
											);
									}
								}
	
								stream.close();
	
								int statusCode = 0;
								statusCode = response.getStatusCode();
								// The exchange completed, so from here no status code leads to a
								// resend.
								iterate = false;
	
								tacConversation.markOnline();
								
								if(currentMessage.isRelayed())
									PendingReplies.getInstance().complete(currentMessage);
								currentMessage.signalDone();
								
								if (statusCode == HttpURLConnection.HTTP_OK) {
									String tactHeader = response.getHeader("TACT");
									// A DFLIP header from the peer keeps this socket open after
									// the exchange.
									if(tactHeader!=null && tactHeader.equalsIgnoreCase("DFLIP")){
											((ProtectedSocket)connection.getSocket()).keepConnectionOpen();
											Log.dev("HTTPTransportJob","Socket "+connection.getSocket().hashCode()+":"+connection.getSocket().getLocalPort()+" is protected for "+currentMessage.getDestination());
									}
	
									HttpMessage reply = null;
									try{
										reply = new HttpMessage(response);
									} catch (NumberFormatException e) {
										Log.err("HTTPTransportJob:MessageFormatException", e.getMessage());
										tacConversation.markOffline();
										handleSocketFailure();
										iterate = false;
										connection.stop();
										break;
									}
	
									connection.release();
	
									reply.setSocket(connection.getSocket());
	
									// An empty reply ends the exchange; connection is nulled so
									// finally does not disconnect again, and since this branch
									// needs stream length 0, the check below never touches the
									// null connection.
									if (reply.getStreamLength()==0 && (reply.getContent()==null || reply.getContent().length()==0)){
										Log.dev("HTTPTransportJob","No Reply - Finished connection on "+currentMessage.getType()+" for "+currentMessage.getDestination());
										connection.disconnect();
										connection = null;
									}
	
									// A reply with a stream body gets its read timeout shortened
									// from 30 to 10 seconds.
									if(reply.getStreamLength() > 0){
										connection.getSocket().setSoTimeout(10000);
									}
									
									// A cancelled result on a relayed message clears the
									// destination peer's relay, so a later route is chosen afresh.
									if(currentMessage.isRelayed() && reply.getResult() == Message.STATUS_CANCELLED){
										Log.err("HTTPTransportJob","Forwarding failed for message "+currentMessage.getMessageId()+" of type "+currentMessage.getType());
										
										Peer destinationPeer = PeerManager.getInstance().getPeer(currentMessage.getDestination());
										if(destinationPeer!=null){
											Log.dev("HTTPTransportJob:run","Resetting relay for peer: "+destinationPeer.getDisplayName());
											destinationPeer.clearRelay();
										}
									}
									iterate = false;
									HttpTransport transport = new HttpTransport();
									transport.finish(reply);
								}else if (statusCode == HttpURLConnection.HTTP_NO_CONTENT){
									Log.dev("HTTPTransportJob","SC_NO_CONTENT returned from "+currentMessage.getDestination()+" for message "+currentMessage.getType());
								} else {
									Log.dev("HTTPTransportJob","Invalid Response: "+statusCode+	" returned from "+currentMessage.getDestination()+" for message "+currentMessage.getType());
								}
	
								response.getInputStream().close(); 
	
	
							}  catch (SocketException e) {
								Log.err("HTTPTransportJob:MessageFormatException", e.getMessage());
								tacConversation.markOffline();
								handleSocketFailure();
								iterate = false;
								connection.stop();
							}catch (IOException e) {
								reportFailure(e);
								connection.stop();
								// Post-increment compares 0 and then 1 before counting, so a
								// message gets at most two resends, three attempts in all.
								if(newConnectionPossiblyNeeded && retryNumber++ < 2){
									Log.err("HTTPTransportJob", "MessageConnectionFailed: Asking for new connection to " + PeerManager.getInstance().getPeerName(currentMessage.getDestination()) +" for currentMessage resend.");
									try {
										if(connection!=null)
											connection.disconnect();
									} catch (Exception e1) {
										// ignore, a new connection is requested below
									}
									tacConversation.recordChange();
									// If no connection comes back, iterate is false and continue
									// falls to the while test, ending the loop; otherwise it loops
									// again with the new connection.
									connection = HttpConnectionManager.getInstance().getConnection(currentMessage);
									if (connection == null) {
										// Couldn't get a connection
										Log.err("HTTPTransportJob", "Could not recreate connection");
										iterate = false;												
										tacConversation.markOffline();
										handleSocketFailure();
									}
									// Go around again with the new connection
									continue;
								} else {
									iterate = false;
									tacConversation.markOffline();
									handleSocketFailure();
								}
							} catch (Exception e){
								reportFailure(e);
								Log.err("HTTPTransportJob", e);
								tacConversation.markOffline();
								handleSocketFailure();
								iterate = false;
							} finally {
								// Disconnect happens only on leaving the loop, never between
								// attempts.
								if(iterate==false){
									if (connection != null) {
										connection.disconnect();
										Log.dev("HTTPTransportJob", "Finished Connection");
									}
								}		
							}
						} while (iterate);
						
					} else {
						// No connection at all: a relayed message is cancelled and its pending
						// reply completed so waiters are released.
						Log.dev("HTTPTransportJob", "Connection was NULL for sending currentMessage " + currentMessage.getType() + " to " + PeerManager.getInstance().getPeerName(currentMessage.getDestination()) );
						if(currentMessage.isRelayed()){
							//mark the currentMessage as failed
							currentMessage.setResult(Message.STATUS_CANCELLED);
						}
						PendingReplies.getInstance().complete(currentMessage);
						tacConversation.markOffline();
					}
				} catch (java.net.ConnectException ce) {
					reportFailure(ce);
					tacConversation.markOffline();
					handleNetworkFailure();
				} catch (java.net.NoRouteToHostException nrhe) {
					reportFailure(nrhe);
					tacConversation.markOffline();
					handleNetworkFailure();
				} catch (IOException e) {
					reportFailure(e);
					tacConversation.markOffline();
					handleSocketFailure();
				} catch (Exception e) {
					reportFailure(e);
					Log.err("HTTPTransportJob", e);
					tacConversation.markOffline();
					handleSocketFailure();
				}
			} else {
				Log.dev("HTTPTransportJob","NETWORKING OFF: Throwing away message "+currentMessage.getType());
			}
			// Both reset before the next message, so isStalled measures only the current message.
			currentMessage = null;
			busySince = -1;
		}
		running = false;
		Log.dev("HTTPTransportJob","Finished with thread "+Thread.currentThread().getName());
	}
	
	private void reportFailure(Exception e) {
		Log.err("HTTPTransportJob", e.toString() + " - currentMessage " + currentMessage.getType() + " to " + peerName());
	}
	
	/**
	 * Uses the peer's name when the message has a destination id, else the host of its destination
	 * location; any exception yields "UNKNOWN".
	 */
	private String peerName() {
		try {
			String peerId = currentMessage.getDestination();
			if (peerId != null && peerId.length() > 0) {
				return PeerManager.getInstance().getPeerName(peerId);
			} else {
				return currentMessage.getDestinationInfo().getHost();
			}
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}
	
	/**
	 * Same steps as handleNetworkFailure below; only the logged wording differs.
	 */
	private void handleSocketFailure() {
		if(currentMessage.getDestinationInfo()!=null)
			Log.err("HTTPTransportJob", "SocketFailure to " + currentMessage.getDestinationInfo().toString() +" failed.");
		if(currentMessage.isRelayed()){
			//mark the currentMessage as failed
			currentMessage.setResult(Message.STATUS_CANCELLED);
		}
		PendingReplies.getInstance().complete(currentMessage);
	}
	
	private void handleNetworkFailure() {
		if(currentMessage.getDestinationInfo()!=null)
			Log.err("HTTPTransportJob", "NetworkFailure to " + currentMessage.getDestinationInfo().toString() +" failed.");
		if(currentMessage.isRelayed()){
			//mark the currentMessage as failed
			currentMessage.setResult(Message.STATUS_CANCELLED);
		}
		PendingReplies.getInstance().complete(currentMessage);
	}
	
	/**
	 * Keyed by routing id, so a second message with the same id never adds a second queue slot. An
	 * acknowledged duplicate replaces the queued one and moves to the back: queue [A,B] plus a new
	 * A gives [B,A]. An unacknowledged duplicate is dropped.
	 */
	public synchronized void enqueue(HttpMessage m){
		String condensedMessageId = m.getRoutingId();
		if(messageOrder.contains(condensedMessageId)){
			// The id is in messageOrder but has no message, so the new message fills the slot
			// where the id already stands.
			if(!messageMap.containsKey(condensedMessageId)){
				Log.err("HTTPTransportJob", "Message: "+m.getType()+" not found in "+m.getDestination()+"'s transport job message queue.");
				messageMap.put(condensedMessageId, m);
			} else {
				if(m.isAcknowledged()==true){
					Log.dev("HTTPTransportJob", "Replacing message: "+m.getType()+" in "+m.getDestination()+"'s transport job message queue.");
					messageOrder.remove(condensedMessageId);
					messageOrder.add(condensedMessageId);
					messageMap.put(condensedMessageId, m);
				} else {
					Log.dev("HTTPTransportJob", "Discarding message: "+m.getType()+" in "+m.getDestination()+"'s transport job message queue.");
				}
			}
		} else {
			Log.dev("HTTPTransportJob", "Adding message: "+m.getType()+" to "+m.getDestination()+"'s transport job message queue.");
			messageOrder.add(condensedMessageId);
			// A relayed message's own connection gets a 30-second read timeout, the same value run
			// sets on outbound sockets; a failure here is logged and the message is still queued.
			if (m.isRelayed()) {
				if (m.getConnection()!=null) {
					try {
						Log.dev("HTTPTransportJob:sendMessage","Extending forward message read timeout from: "+m.getConnection().getSoTimeout()+" to 30 seconds." );
						m.getConnection().setSoTimeout(30000);							

					} catch (Exception e){
						Log.err("HTTPTransportJob:sendMessage:SettingForwardReadTimeout", e);
					}

				}
			}
			messageMap.put(condensedMessageId, m);
		}	
	}
	
	/**
	 * Becomes false only once run has emptied the queue.
	 */
	public boolean isRunning(){
		return running;
	}
	
	public static void setNetworkingEnabled(boolean enabled){
		networkingEnabled = enabled;
	}
	
	/**
	 * True once one message has been in progress for over 5 * 60 * 1000 = 300000 ms.
	 */
	public boolean isStalled(){
		return (busySince > 0 && (System.currentTimeMillis() - busySince) > (5 * 60 * 1000));
	}
}
