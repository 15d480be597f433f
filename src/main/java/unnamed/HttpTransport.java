package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Hashtable;

/**
 * The Http transport is responsible for delivering messages thru a simple http
 * connection.
 * 
 */
public class HttpTransport implements TransportHandler
{

    /**
     * Tells the receiver of a reply to register the connection as a flipped
     * connection.
     */
    public static final String DIRECT_FLIP = "DFLIP";

    /**
     * Asks a relay peer for a flipped connection back to the origin.
     */
    public static final String ORIGIN_FLIP = "OFLIP";

    /**
     * A route should be established from the destination.
     */
    public static final String REQUEST_FLIP = "RFLIP";

    /**
     * Allows the flipped connection to be closed.
     */
    public static final String CLOSE_FLIP = "CFLIP";

    /**
     * No tact should be attempted during the internal processing of the message.
     */
    public static final String NO_FLIP = "NFLIP";

    /**
     * Allow relay processing.
     */
    public static boolean relayEnabled = false;

    /**
     * Holds one sender job per destination, keyed by destination id. It is static, so all
     * HttpTransport instances share it.
     */
    private static final Hashtable activeSenders = new Hashtable();

    /**
     * Normal transportation mechanism. Delivery of the message to the
     * destination, unless the source and the destination are the same.
     */
    public void send(EncryptedMessage envelope)
    {
        HttpMessage msg = new HttpMessage(envelope);
        msg.resetSender();

        // The tact is set before the message is queued or a job is started for it.
        prepareFlip(msg);

        // Messages whose source equals the destination, ignoring case, are dropped without being
        // sent.
        if (!msg.getSource().equalsIgnoreCase(msg.getDestination()))
        {
            if (msg.isRequest())
                msg.setHandler(new RequestDelivery());
            else
                msg.setHandler(new ReplyDelivery());

            dispatch(msg);
        }
    }
    
	/**
	 * Sends a message to its destination. Streaming messages get their own
	 * worker job; other messages are queued on the running sender thread of
	 * the destination, or a new sender thread is started.
	 */
	private synchronized void dispatch(HttpMessage msg)
	{
		String dest = msg.getDestination();
		
		HttpTransportJob actual = ((HttpTransportJob)activeSenders.get(dest));
		// A stalled job is only logged. Messages are still queued on it for as long as it reports
		// running.
		if (actual != null && actual.isStalled())
			Log.err("HTTPTransport:transportMessage", "WARNING: transport job has " +
				"stalled to " + dest);
		
		// Streaming messages always get their own job. They are never queued behind other messages
		// and are never stored in activeSenders.
		if (msg.isStreaming())
			TransportThreadPoolManager.getInstance().execute(new HttpTransportJob(msg), "Data message for peer: " + dest);
		else
		{
			if (actual != null && actual.isRunning()) 
				actual.enqueue(msg);
			else
			{
				// A finished or missing job is replaced, so the map holds at most one job per
				// destination.
				actual = new HttpTransportJob(msg);
				activeSenders.put(dest, actual);
				TransportThreadPoolManager.getInstance().execute(actual, "Message Thread for " + dest);
			}
		}
	}

    
    /**
	 * Sets the transport action of a message that has not been relayed: a
	 * flip request when the destination is reachable, no flip when relay is
	 * disabled, or an origin flip towards a relay peer without a flipped
	 * connection.
	 */
	private void prepareFlip(HttpMessage msg)
	{
		// Relayed messages keep the tact they already have.
		if (msg.isRelayed())
			return;
		
		if (HttpConnectionManager.getInstance().isReachable(msg.getDestination(), false))
		{
			Log.dev("HTTPTransport", "Requesting flipped connection from " + 
					PeerManager.getInstance().getPeerName(msg.getDestination()));
			msg.setTact(REQUEST_FLIP);
		}
		else if (!relayEnabled)
			msg.setTact(NO_FLIP);
		else
		{  				
			// With relay on, the tact changes only when the destination is a relay peer without a
			// connection. Otherwise it is left as it is.
			String relayPeer = msg.getDestination();
			if (!LocalPeer.getInstance().isRelayPeer(relayPeer))
				return;
			
			if (!HttpConnectionManager.getInstance().isConnected(relayPeer)) {
				Log.dev("HTTPTransport", "Asking for a origin flip to relay");
				msg.setTact(ORIGIN_FLIP);
			}
		}
	}
	
	/**
	 * Forwards a request addressed to another peer. Streaming messages are
	 * sent on a separate thread that is waited for; other messages are
	 * dispatched and the reply is awaited for up to 30 seconds.
	 * 
	 * @return the reply to send back to the sender.
	 */
	private HttpMessage forwardRequest(HttpMessage msg)
	{
		String dest = msg.getDestination();
		// The sender is read before resetSender and markRelayed run, because the blank reply goes
		// back to it.
		String origin = msg.getSender();
		HttpMessage forwarded;
		msg.resetSender();
		msg.markRelayed();
		
		Log.dev("HTTPTransport", "Forwarding request to " + dest);

		ConversationMap.getInstance().addEntry(msg);
		if (msg.getStreamLength() > 0)
		{
			Thread t = new Thread(new HttpTransportJob(msg), "Forward: " + msg.toString());
			t.start();

			try {
				// Blocks the forwarding thread until the streaming job ends. An interrupt or other
				// exception is only logged.
				t.join();
			} catch (Exception ex) {
				Log.err("HTTPTransport", ex);
			}
		}
		else
		{
			// Registered before dispatch, so the pending reply exists when the answer arrives.
			PendingReply rf = PendingReplies.getInstance().register(msg);
			dispatch(msg);
			
			synchronized (rf) {
				try {
					// Waits at most 30 s, then carries on whether or not a reply came.
					rf.wait(30000L);
				} catch (InterruptedException ex) {
					Log.err("HTTPTransport", ex);
				}
			}
		}
	
		// A cancelled forward resets the relay between source and destination and answers with a
		// cancelled reply. Anything else gets a blank reply to the origin.
		if (msg.getResult() == Message.STATUS_CANCELLED)
		{
			Peer.forceRelayReset(msg.getSource(), msg.getDestination());
			forwarded = 
				(HttpMessage) msg.createReply();
			forwarded.setResult(Message.STATUS_CANCELLED);
		}
		else
			forwarded = createMessageTo(origin);
		
		return forwarded;
	}

	/**
	 * Forwards a reply to its destination and returns a new message addressed
	 * to the reply-to peer.
	 */
	private HttpMessage forwardReply(HttpMessage msg)
	{
		Log.dev("HTTPTransport", "Forwarding reply to " + msg.getDestination());

		HttpMessage forwarded = createMessageTo(msg.getReplyTo());
		msg.resetSender();
		msg.markRelayed();
		
		ConversationMap.getInstance().addEntry(msg);
		dispatch(msg);

		return forwarded;
	}
	
	private HttpMessage createMessageTo(String dest)
	{
		HttpMessage reply = new HttpMessage();
		
		reply.setDestination(dest);
		reply.resetSender();
		reply.markReply();
		
		return reply;
	}

	/**
	 * Process a received http message. Messages for another peer are
	 * forwarded, others are handled locally. Returns the reply to send back.
	 */
	public Message process(Message msg)
	{
		HttpMessage input = (HttpMessage) msg;
		HttpMessage reply = null;

		if (input.getSource().equalsIgnoreCase(
				PeerManager.getInstance().getLocalPeerId()))
		{ // Messages whose source is the local peer are ignored.
			// Nothing is sent back.
			return null;
		}
		
		if (input.isRemoteDestination())
		{ // Forward the request
			input.setHandler(new ForwardDelivery());
			reply = forwardRequest(input);
			postProcessRequest(input);
			
			manageFlip(input, reply);
		}
		else {
			if (input.isReply())
			{
				msg.setHandler(new ProcessingDelivery());
				// Streaming replies are handled on the calling thread before the reply is
				// returned. Other replies run on a daemon thread, so the returned reply does not
				// wait for them.
				if (input.getStreamLength() > 0)
				{
					msg.signalSent();
					Transport.getInstance().remove(new EncryptedMessage(input));
					msg.signalDone();
				}
				else
				{ // non-streaming replies are processed on a daemon thread.
					new Thread()
					{
						HttpMessage replyMessage;
						
						{
							replyMessage = input;
							setDaemon(true);
							setName("Process reply Thread for message " + replyMessage.getMessageId());
						}
						
						public void run() {
							replyMessage.signalSent();
							Transport.getInstance().remove(new EncryptedMessage(replyMessage));
							replyMessage.signalDone();
						}
					}.start();
				}
				reply = createMessageTo(input.getSender());
			}
			else {
				msg.setHandler(new RequestProcessingDelivery());
				msg.signalSent();
				reply = new HttpMessage(Transport.getInstance().retrieve(new EncryptedMessage(input)));
				msg.signalDone();
			}
			
			// Runs after the local handling. manageFlip may then mark the reply with DIRECT_FLIP.
			postProcessRequest(input);
			manageFlip(input, reply);
			
			// A reply with a remote reply-to is dispatched, and a new message to the reply-to peer
			// is returned in its place.
			if (reply.isReplyRemote())
			{ // If has a reply destination, we need an alternative route.
				reply.setHandler(new RemoteReplyDelivery());
				reply = forwardReply(reply);
			}
			else
				reply.setHandler(new ReplyDelivery());
		}
		return reply;
	}

	/**
	 * Passes a delivered message to the transport layer for removal, then
	 * handles its transport action.
	 */
	public void finish(Message msg)
	{
		msg.setHandler(new ProcessingDelivery());
		HttpMessage http = (HttpMessage) msg;

		msg.signalSent();
		Transport.getInstance().remove(new EncryptedMessage(http));
		msg.signalDone();

		postProcessReply(http);
	}

	/**
	 * Registers the connection of the message as a flipped connection with the
	 * flip manager when the message carries a direct flip.
	 */
	private void postProcessReply(HttpMessage msg)
	{
		String localTact = msg.getTact();

		// A null or empty tact means no action.
		if (localTact == null || localTact.length() <= 0)
			return;

		if (localTact.equalsIgnoreCase(HttpTransport.DIRECT_FLIP))
		{
			Log.dev("HTTPTransport:postProcessReply", "Managing new flipped connection to " +
				PeerManager.getInstance().getPeerName(msg.getSender()));

			HttpConnectionManager.getInstance().addConnection(msg.getSender(), msg.getConnection());
			serveFlipped(msg.getSender(), msg.getConnection());
		}
	}

	/**
	 * Serves, with the peer server, the requests the peer sends back over the
	 * connection we opened to it (the flipped connection), until it is closed.
	 */
	private void serveFlipped(final String peer, final ProtectedSocket socket)
	{
		Thread server = new Thread("Flipped connection from " + peer)
		{
			public void run()
			{
				socket.releaseNotifyLock();
				// held while served: our own keep-alive and sends don't write into it
				PeerHttpConnection held = HttpConnectionManager.getInstance().checkOutControlConnection(peer);
				try {
					TDServer.handleConnection(socket);
				} catch (Exception ex) {
					Log.err("HTTPTransport", "Flipped connection from " + peer + ": " + ex);
				}
				Log.dev("HTTPTransport", "Flipped connection from " + peer + " ended");
				if (held != null) {
					socket.markDisconnected();
					held.disconnect();
					HttpConnectionManager.getInstance().deactivate(peer);
				}
				// Runs whatever ended the connection, including an exception.
				if (peer.equalsIgnoreCase(LocalPeer.getInstance().getRelayId())) {
					// our relay is gone: look for one again
					LocalPeer.getInstance().clearRelayId();
					LocalPeer.getInstance().startRelaySearch();
				}
			}
		};
		server.setDaemon(true);
		server.start();
	}

	/**
	 * Triggers actions based on the operation to do: asks the sender for a
	 * flipped connection, or allows a flipped connection to be closed.
	 */
	private void postProcessRequest(HttpMessage msg)
	{
		String localTact = msg.getTact();

		if (localTact == null || localTact.length() <= 0){
			return;
		}

		if (localTact.equalsIgnoreCase(HttpTransport.REQUEST_FLIP))
		{
			Log.dev("HTTPTransport:postProcessRequest",
				"Request flipped connection to " +
					PeerManager.getInstance().getPeerName(msg.getSource()));
			
			// Ask the sender for a connection back.
        	PeerConnectProcessor peerConnectProcessor = new PeerConnectProcessor();
			peerConnectProcessor.connect(msg.getSender());
		}
		else if (localTact.equalsIgnoreCase(HttpTransport.CLOSE_FLIP))
		{
			Log.dev("HTTPTransport:postProcessRequest",
				"Close flipped connection to " +
					PeerManager.getInstance().getPeerName(msg.getSource()));
			
			// The flipped connection is no longer needed, allow it to be closed.
			msg.getConnection().allowClose();
		}
	}

	/**
	 * Adds the connection of the message to the connection pool when an
	 * origin flip was asked for or the sender is reachable, and marks the
	 * reply with a direct flip when needed.
	 */
	private void manageFlip(HttpMessage msg, HttpMessage reply)
	{
		// NO_FLIP keeps the connection out of the pool.
		if (HttpTransport.NO_FLIP.equalsIgnoreCase(msg.getTact()))
			return;

		if (HttpTransport.ORIGIN_FLIP.equalsIgnoreCase(msg.getTact()) || 
				HttpConnectionManager.getInstance().isReachable(msg.getSender(), true))
		{
			Log.dev("HTTPTransport",
				"Need flipped connection from " +
					PeerManager.getInstance().getPeerName(msg.getSender()));

			HttpConnectionManager.getInstance().addConnection(msg.getSender(), msg.getConnection());

			// DIRECT_FLIP is set only when isCloseOnClose is false.
			if (!msg.getConnection().isCloseOnClose())
			{
				reply.setTact(HttpTransport.DIRECT_FLIP);
			}
		}
	}

	/**
	 * Enables relay processing.
	 */
	public static void enableRelay() {
		// relayEnabled is static and shared by all instances.
		relayEnabled = true;
	}
	
	/**
	 * Disables relay processing.
	 */
	public static void disableRelay() {
		relayEnabled = false;
	}
	
	/**
	 * Attempts to open a connection to the address and port of the
	 * destination, up to three times with growing timeouts.
	 * 
	 * @param dest Peer description to check.
	 * @return The status of the connection. If null, the connection was not
	 * established, otherwise, a connection has been accepted.
	 */
	public ProtectedSocket checkRoute(Location dest)
	{
		// This method will never throw exceptions.
		
		int retry = 0;

		while (retry < 3)
		{
			try
			{
				// retry is incremented before use, so the timeouts are 1001, 2001 and 3001 ms. The
				// method returns null after the third failure.
				return new ProtectedSocket(dest.getAddress(), 
						dest.getPort(), true, 1000 * ++retry + 1);
			}
			catch (Exception ex) {
				Log.err("HTTPTransport", "routcheck " + ex.getMessage());
			}
		}
		
		return null;
	}
}
