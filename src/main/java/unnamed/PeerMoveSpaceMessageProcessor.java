package unnamed;

import com.calsavan.spin.api.common.Log;

import org.w3c.dom.Element;

/**
 * The PeerMoveSpaceMessageProcessor class implements a message listener
 * for a request to move a space to another peer.
 * 
 */
public class PeerMoveSpaceMessageProcessor extends PeerXmlProcessor {

	/** name of the message processor */
	public static final String NAME = "PeerMoveSpaceMessageProcessor";
	
	public void init() {}

	/**
	 * Handles a space move request by reading the space element and
	 * replying with a MOVE_SPACE element that holds its basic attributes.
	 */
	public Message process(Message msg) {		
		// Runs before currentElement, document and reply are used below.
		super.process(msg);

		// get the child of the mover element and extract the attributes
		XmlSpace space = new XmlSpace((Element) currentElement.getFirstChild());
		
		// see if this is a valid and accessible space
		if(space != null) {
			// setup the PEER element for the document
			createPeerElement();

			// setup the MOVE_SPACE element with the basics of the moved space
			Element moveSpaceEl = document.createElement("MOVE_SPACE");
			// processReply reads these attributes back under the same names.
			moveSpaceEl.setAttribute("SPACE_ID", space.getSpaceId());
			moveSpaceEl.setAttribute("SPACE_NAME", space.getName());
			moveSpaceEl.setAttribute("SPACE_OWNER_ID", space.getOwnerId());
			moveSpaceEl.setAttribute("SPACE_HOST_ID", space.getHostId());

			currentElement.appendChild(moveSpaceEl);
			
			// 1 is the only result that processReply treats as success.
			reply.setResult(1);
		} else
			reply.setResult(-1);

		// return back to the caller
		reply.setData(SpaceMessageInfo.serialize(document));

		return reply;
	}

	/**
	 * On success the moved space is registered as a remote space;
	 * any other result is logged.
	 */
	public void processReply(Message msg) {
		// Only result 1 registers the space; any other result is logged with the peer id.
		if(msg.getResult() == 1) {
			super.processReply(msg);

			String id = currentElement.getAttribute("SPACE_ID");
			String name = currentElement.getAttribute("SPACE_NAME");
			String ownerId = currentElement.getAttribute("SPACE_OWNER_ID");
			String hostId = currentElement.getAttribute("SPACE_HOST_ID");

			// Registration errors are logged and not rethrown.
			try {
				// register the moved space as a remote space
				SpaceManager.getInstance().addRemoteSpace(id, name, ownerId, hostId, false);
			} catch(Exception e) {
				Log.err("PeerMoveSpaceMessageProcessor", e);
			}
		} else
			Log.err("PeerMoveSpaceMessageProcessor", "Problems moving space to remote host " + peerId + " ERROR("  + msg.getResult() + ")");
	}
	
	/**
	 * Sends a space move to a remote host and waits up to three minutes for the reply.
	 * 
	 * @param targetPeerId - the peer that receives the space
	 * @param space - the space that will be moved
	 */
	public void sendMoveSpace(String targetPeerId, Space space) {
		
		// setup the PEER element for the document
		createPeerElement();
		
		// setup the MOVE_SPACE element with the space element and its peers
		Element moveSpaceEl = document.createElement("MOVE_SPACE");
		// The request carries the whole space element, while the reply carries only its
		// attributes.
		moveSpaceEl.appendChild(new XmlSpace(space).toXml(document));

		currentElement.appendChild(moveSpaceEl);		

		Message msg = new Message(targetPeerId, SpaceMessageInfo.serialize(document), NAME);
		PendingReply reply = MessageRouter.getInstance().sendAndWait(msg);
		synchronized(reply) {
			try {
				// Waits at most 1000 * 60 * 3 = 180000 ms, three minutes, or until the reply is
				// notified.
				reply.wait(1000 * 60 * 3);
			} catch(InterruptedException e) {
				Log.err("PeerMoveSpaceMessageProcessor", e);
			}
		}
	}	
}
