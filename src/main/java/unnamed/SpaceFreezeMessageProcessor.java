package unnamed;

import com.calsavan.spin.api.common.Log;

import org.w3c.dom.Element;

/**
 * The SpaceFreezeMessageProcessor class implements a message listener
 * for a request to freeze a space on this PC.
 * 
 */
public class SpaceFreezeMessageProcessor extends SpaceMessageInfo {

	/** name of the message processor */
	public static final String NAME = "SpaceFreezeMessageProcessor";
	
	/** reply code for an unsuccessful freeze */
	public static final int FAILED_CODE = -1;
	
	public void init() {}

	/**
	 * Handles a freeze request by locating the local space and checking
	 * whether the issuer may freeze it.
	 */
	public Message process(Message msg) {		
		// Runs before currentElement is read below.
		super.process(msg);
		
		// see if this is a valid and accessible space
		try {			
			loadSpaceFromXml();

			// is a freeze authorized by the admin from this machine	
			String freezeIssuerId = currentElement.getAttribute("ISSUER");
			// Only a refused freeze sets FAILED_CODE and attaches the document; success leaves the
			// reply as it was before this call.
			if(space.freeze(freezeIssuerId) == false) {
				reply.setResult(FAILED_CODE);
				reply.setData(SpaceMessageInfo.serialize(document));
			}
		} catch(SpaceNotFoundException e) {
			
			// this machine does not contain the requested space
			Log.err("SpaceFreezeMessageProcessor", msg.getSource() + " requested to freeze unknown space - " + spaceName);
			// An unknown space gives ERROR_CODE with no data attached.
			reply.setResult(ERROR_CODE);	
		}
		

		// return back to the caller
		return reply;
	}

	/**
	 * Any reply that reaches here is logged as a failed freeze.
	 */
	public void processReply(Message msg) {
		Log.err("SpaceFreezeMessageProcessor", "Could not freeze " + spaceName + " ERROR(" + msg.getResult() + ")");
	}

	/**
	 * Adds a FREEZE element to the space document and sends it to the space host.
	 * 
	 * @param space - the space to freeze
	 */
	protected void addFreezeElement(Space space) {
	
		// the document/space must be built before adding a freeze element
		buildSpaceXml(space);

		// get my id which is the ISSUER of the freeze
		String myId = Session.getInstance().getPersonId();

		// create the freeze element
		Element freezeEl = document.createElement("FREEZE");
		// process reads this ISSUER attribute to decide whether the freeze is allowed.
		freezeEl.setAttribute("ISSUER", myId);

		currentElement.appendChild(freezeEl);

		// build the space freeze message
		Message freezeMsg = new Message(space.getHostId(), SpaceMessageInfo.serialize(document), SpaceFreezeMessageProcessor.NAME);

		// send it to the space host
		MessageRouter.getInstance().dispatch(freezeMsg);
	}
}
