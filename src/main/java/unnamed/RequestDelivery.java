package unnamed;

/**
 * Delivery of a request sent to another peer.
 */
public class RequestDelivery extends MessageFacade {

	public RequestDelivery(){
		super();
	}

}
