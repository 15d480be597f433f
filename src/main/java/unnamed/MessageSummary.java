package unnamed;

/**
 * Summary of a message.
 */
public class MessageSummary extends MessageFacade {
	
	public MessageSummary(Message message){
		super(message);
	}
	
	/**
	 * Needs setMessage before any getter is used.
	 */
	public MessageSummary(){
		super();
	}

}
