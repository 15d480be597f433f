package unnamed;

/**
 * Delivery of a message forwarded for another peer.
 */
public class ForwardDelivery extends MessageFacade {

	public ForwardDelivery(){
		super();
	}

}
