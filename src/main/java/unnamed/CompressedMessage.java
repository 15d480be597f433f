/*
 * A Message subclass with a compressed flag; it can be built from another message through
 * copyFrom, and its replies keep this type and go back to the original source and sender.
 */
package unnamed;

public class CompressedMessage extends Message {

	public CompressedMessage() {
	}
		
	public CompressedMessage(Message m) {
		super(0);
		if (m != null) {
			this.copyFrom(m);
		}
	}
	
	public Message createReply() {
		Message m = new CompressedMessage();
		m.messageId = this.messageId;
	    m.destination = this.source;
	    m.replyTo = this.sender;
	    m.sender = LOCAL_LOCATION;
	    m.source = LOCAL_LOCATION;
	    m.request = false;
	    m.resolveDestinationInfo();
	    m.type = type;
	    return m;
	}
	
	public boolean isCompressed() {
	    return compressed;
	}
	
	public void markCompressed() {
	    compressed = true;
	}
	
	public void clearCompressed() {
	    compressed = false;
	}

}
