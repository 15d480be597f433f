package unnamed;

/**
 * Transport layer of SPIN. Sends messages through the HTTP transport handler
 * and passes received messages to the crypto layer.
 * <p>
 * This is a singleton class.
 *
 */
public class Transport
{
	/**
	 * Created when the class loads. Every caller shares this single HTTP transport.
	 */
	private static final Transport INSTANCE = new Transport();
	HttpTransport transport;
	
	/**
	 * HTTP transport as default.
	 */
	private Transport() {
		transport = new HttpTransport();
	}
	
	/**
	 * Gets the transport instances with the default transport handler.
	 * @return Transport instance.
	 */
	public static Transport getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Attempts to send the message using the selected transport handler.
	 * @param envelope
	 */
	public void send(EncryptedMessage envelope) {
		transport.send(envelope);
	}
	
	/**
	 * Process a transport request, and returns an envelope to reply back.
	 * @param envelope Incoming request.
	 * @return Response preformated and ready to send back.
	 */
	public EncryptedMessage retrieve(EncryptedMessage envelope) {
		// Requests go to MessageSecurity.processRequest, and the envelope it returns is the reply.
		return MessageSecurity.getInstance().processRequest(envelope);
	}
	
	public void remove(EncryptedMessage envelope) {
		// Called for received replies and for delivered messages.
		MessageSecurity.getInstance().processReply(envelope);
	}
	
	public ProtectedSocket checkRoute(Location dest) {
		return transport.checkRoute(dest);
	}
}
