package unnamed;

import org.w3c.dom.Element;

/**
 * Base class for XML messages that carry a PEER element: the id of the
 * sending peer, with the message's own elements as its children.
 */
public abstract class PeerXmlProcessor extends XmlMessageProcessor {

	// id of the peer that sent the message
	protected String peerId;

	public Message process(Message msg) {
	  super.process(msg);
	  loadPeerFromXml();
	  return msg;
	}

	public void processReply(Message replyMsg) {
	  super.processReply(replyMsg);
	  loadPeerFromXml();
	}

	protected void loadPeerFromXml() {
		if (super.currentElement == null) {
			return;
		}
		// Grab the sending peer's id from XML document
		peerId = super.currentElement.getAttribute(ID_ATTRIBUTE);
		// move to next element
		super.currentElement = (Element)super.currentElement.getFirstChild();
	}

	protected void createPeerElement() {
		// create document
		createDocument();
		// add root element with the local peer id
		super.currentElement = super.document.createElement(PEER_TAG);
		super.currentElement.setAttribute(ID_ATTRIBUTE, LocalPeer.getInstance().getPeerId());
		super.document.appendChild(super.currentElement);
	}
}
