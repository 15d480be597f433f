package unnamed;

/**
 * View of a message.
 */
public class MessageView extends MessageFacade {
	
	public MessageView(Message message){
		super(message);
	}
	
	/**
	 * Needs setMessage before any getter is used.
	 */
	public MessageView(){
		super();
	}

}
