package unnamed;

public class EncryptedMessage extends Message {
	
	public EncryptedMessage() {
	}
	
	public EncryptedMessage(Message m) {
		super(0);
		if (m != null) {
			this.copyFrom(m);
		}
	}
	
	public Message createReply() {
		Message m = new EncryptedMessage();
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
	
	public boolean isEncrypted() {
	    return local;
	}
	
	public void markEncrypted() {
	    local = true;
	}
	
	public void clearEncrypted() {
	    local = false;
	}

	public void setEncryptedKey(String key) {
		this.authToken = key;
	}

	public String getEncryptedKey() {
		return this.authToken;
	}
	
	public String getSignature() {
		return this.correlationId;
	}

	public String getSigner() {
		return this.tag;
	}
	
	public void setSignerAndSignature(String signer, String signature) {
		this.tag = signer;
		this.correlationId = signature;
	}
}
