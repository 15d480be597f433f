package unnamed;

/**
 * Delivers messages and processes received ones.
 *
 * @see Transport
 */
public interface TransportHandler
{

    /**
     * Handler must attempt to send the message to the destination field.
     */
    public void send(EncryptedMessage msg);

    /**
     * Processes a received message and returns the reply to send back.
     */
    public Message process(Message msg);

    /**
     * Completes the processing of a delivered message.
     */
    public void finish(Message msg);

    /**
     * Attempts to establish a direct connection into the destination.
     * 
     */
    public ProtectedSocket checkRoute(Location dest);
}
