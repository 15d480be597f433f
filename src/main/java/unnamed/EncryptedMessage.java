/*
 * A Message subclass that records whether its payload is encrypted and carries the RSA-encrypted
 * key block, the signer name and the signature. It can be built from another message through
 * copyFrom, and its replies keep this type.
 */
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
	
	/**
	 * Returning an EncryptedMessage is what lets MessageSecurity cast the reply it builds for a
	 * failed request.
	 */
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
	    return encrypted;
	}
	
	public void markEncrypted() {
	    encrypted = true;
	}
	
	public void clearEncrypted() {
	    encrypted = false;
	}

	public void setEncryptedKey(String key) {
		this.encryptedKey = key;
	}

	public String getEncryptedKey() {
		return this.encryptedKey;
	}
	
	public String getSignature() {
		return this.signature;
	}

	public String getSigner() {
		return this.signer;
	}
	
	public void setSignerAndSignature(String signer, String signature) {
		this.signer = signer;
		this.signature = signature;
	}
}
