package unnamed;

import com.calsavan.spin.api.common.Log;

import org.w3c.dom.Element;

/**
 * The SpaceThawMessageProcessor class implements a message listener
 * for a request to thaw a space on this PC.
 * 
 */
public class SpaceThawMessageProcessor extends SpaceMessageInfo {

	/** name of the message processor */
	public static final String NAME = "SpaceThawMessageProcessor";
	
	public void init() {}

	/**
	 * Handles a thaw request by locating the local space and checking
	 * whether the issuer may thaw it.
	 */
	public Message process(Message msg) {		
		// Runs before currentElement is read below.
		super.process(msg);
		
		// see if this is a valid and accessible space
		try {			
			loadSpaceFromXml();

			// is a thaw authorized by the admin from this machine	
			String thawIssuerId = currentElement.getAttribute("ISSUER");
			// Reuses the freeze processor's failure code, so both refusals are reported the same
			// way.
			if(space.thaw(thawIssuerId) == false) {
				reply.setResult(SpaceFreezeMessageProcessor.FAILED_CODE);
				reply.setData(SpaceMessageInfo.serialize(document));
			}
		} catch(SpaceNotFoundException e) {
			
			// this machine does not contain the requested space
			Log.err("SpaceThawMessageProcessor", msg.getSource() + " requested thaw on an unknown space - " + spaceName);
			// An unknown space gives ERROR_CODE with no data attached.
			reply.setResult(ERROR_CODE);	
		}

		// return back to the caller
		return reply;
	}

	/**
	 * Any reply that reaches here is logged as a failed thaw.
	 */
	public void processReply(Message msg) {
		Log.err("SpaceThawMessageProcessor", "Could not thaw the requested space - ERROR(" + msg.getResult() + ")");
	}

	/**
	 * Adds a THAW element to the space document and sends it to the space host.
	 * 
	 * @param space - the space to thaw
	 */
	protected void addThawElement(Space space) {
	
		// the document/space must be built before adding a thaw element
		buildSpaceXml(space);

		// get my id which is the ISSUER of the thaw
		String myId = Session.getInstance().getPersonId();

		// create the thaw element
		Element thawEl = document.createElement("THAW");
		// process reads this ISSUER attribute to decide whether the thaw is allowed.
		thawEl.setAttribute("ISSUER", myId);

		currentElement.appendChild(thawEl);

		// build the space thaw message
		Message thawMsg = new Message(space.getHostId(), SpaceMessageInfo.serialize(document), SpaceThawMessageProcessor.NAME);

		// send it to the space host
		MessageRouter.getInstance().dispatch(thawMsg);
	}
}
