package unnamed;

/**
 * Delivery of a reply forwarded to its reply-to peer.
 */
public class RemoteReplyDelivery extends MessageFacade {

	public RemoteReplyDelivery(){
		super();
	}

}
