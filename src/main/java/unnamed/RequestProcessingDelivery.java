package unnamed;

/**
 * Local processing of a received request.
 */
public class RequestProcessingDelivery extends MessageFacade {

	public RequestProcessingDelivery(){
		super();
	}

}
