/*
 * Carries a request to ban a member from a space. banMember runs on the requesting side: it writes
 * a BAN element naming the local person as ISSUER and the nominee as MEMBER, then dispatches it to
 * the space host. On the host, process reads those two attributes and calls space.banMember,
 * setting -1 if that refuses, or ERROR_CODE if the space is unknown. processReply only logs the
 * result.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import org.w3c.dom.Element;

public class SpaceBanMessageProcessor extends SpaceMessageInfo {
    public static final String NAME = "SpaceBanMessageProcessor"; // name of this MessageProcessor
    
    public void onInit() {
        
    }

    public Message process(Message message) {
        super.process(message);

        //Load the space
        try {
            loadSpaceFromXml();
            // These attribute names must match the ones banMember writes.
            String banIssuer = currentElement.getAttribute("ISSUER");
            String banNominee = currentElement.getAttribute("MEMBER");

            //Ban them from the space
            if (!space.banMember(banIssuer, banNominee)) {
                // When the ban succeeds, this method leaves the reply result unchanged.
                reply.setResult(-1);
            }
        }
        catch (SpaceNotFoundException e) {
            Log.err(NAME, message.getSource() + " requested a ban on an unknown space - " + spaceName);
            reply.setResult(ERROR_CODE);
        }

        return reply;

    }


    public void processReply(Message message) {
        Log.err(NAME, "Could not ban member from space - ERROR(" + message.getResult() + ")");

    }

    protected void banMember(String banNominee, Space space) {
        // buildSpaceXml has to run first, because it sets the document and currentElement that the
        // BAN element is added to.
        buildSpaceXml(space);

        String banIssuer = Session.getInstance().getPersonId();

        Element banElement = document.createElement("BAN");
        banElement.setAttribute("ISSUER", banIssuer);
        banElement.setAttribute("MEMBER", banNominee);

        currentElement.appendChild(banElement);

        Message m = new Message(space.getHostId(), XmlMessageProcessor.serialize(document),
                                 NAME);
        MessageRouter.getInstance().dispatch(m);
    }

}
