package unnamed;

/**
 * Local processing of a received reply.
 */
public class ProcessingDelivery extends MessageFacade {

	public ProcessingDelivery(){
		super();
	}

}
