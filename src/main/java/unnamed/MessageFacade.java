/*
 * Read-only facade over a Message, adding start and end timing from TimedRecord. Every getter
 * reads the wrapped message, so with the no-argument constructor setMessage must come first.
 */
package unnamed;

/**
 * Read-only facade over a message.
 */
public abstract class MessageFacade extends TimedRecord {
	private Message message;
	
	public MessageFacade(Message m){
		message = m;
	}
	
	public MessageFacade(){
		
	}
	
	public void setMessage(Message m){
		message = m;
	}
		
	public boolean isRequest() {
		return message.isRequest();
	}
	
	public boolean isReply() {
		return message.isReply();
	}
	
	/**
	 * True when the source and sender differ, ignoring case.
	 */
	public boolean isRemote() {
		return !message.getSource().equalsIgnoreCase(message.getSender());
	}

	public boolean isEncrypted(){
		return message.isEncrypted();
	}
	
	public boolean isValid() {
		return true;
	}
	
	public long getLength(){
		return message.getDataLength();
	}
	
	public long getStreamLength() {
		return message.getStreamLength();
	}
	
	public String getType() {
		return message.getType();
	}
	
	/**
	 * Returns the message's source, not its sender field.
	 */
	public String getSender() {
		return message.getSource();
	}
	
	/**
	 * Gives "N/A" when the message has no destination id.
	 */
	public String getTarget() {
		if(message.getDestination()!=null)
			return message.getDestination();
		else
			return "N/A";
	}
	
	public String getDestinationAddress(){
		if(message.getDestinationInfo()!=null)
			return message.getDestinationInfo().toString();
		else
			return "N/A";
	}
}
