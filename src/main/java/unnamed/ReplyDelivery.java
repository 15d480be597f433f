package unnamed;

/**
 * Delivery of a reply sent back to the peer that asked.
 */
public class ReplyDelivery extends MessageFacade {

	public ReplyDelivery(){
		super();
	}

}
