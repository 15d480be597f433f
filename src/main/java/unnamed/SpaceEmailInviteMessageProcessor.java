package unnamed;

import com.calsavan.spin.api.common.Log;

import org.w3c.dom.Element;

public class SpaceEmailInviteMessageProcessor extends SpaceMessageInfo {
    public static final String NAME = "SpaceEmailInviteMessageProcessor"; // name of this MessageProcessor

    public Message process(Message message) {

        super.process(message);

        try {
            //Load the Space
            loadSpaceFromXml();

            // sendInvite writes these attribute names; both sides must use the same names.
            String inviteIssuer = currentElement.getAttribute("ISSUER");
            String userEmail = currentElement.getAttribute("USER_EMAIL");
            String password = currentElement.getAttribute("PASSWORD");

            //Invite the user to the space by email
            space.sendEmailInvite(inviteIssuer, userEmail, password);

        }
        catch (SpaceNotFoundException e) {
            Log.err(NAME, message.getSource() + " requested an email invitation for unknown space - " + spaceName);
            // An unknown space gets ERROR_CODE. The outcome of sendEmailInvite is not checked, so
            // the reply is otherwise left as super.process set it.
            reply.setResult(ERROR_CODE);
        }

        return reply;

    }

    /**
     * Process reply indicates an error occurred sending an email invite
     * @param message
     */
    public void processReply(Message message) {
        // Every reply that reaches here is logged as a failure.
        Log.err(NAME, "Could not send email invite for to space - ERROR(" + message.getResult() + ")");

    }

    /**
     * Sends an email invitation to a space
     * @param userEmail  E-mail address of the invited user
     * @param password     The password to the space
     * @param space Domain representation of the space to invite to
     */
    protected void sendInvite(String userEmail, String password, Space space) {
        Log.dev(NAME, "Email invite requested");
        buildSpaceXml(space);

        String inviteIssuer = Session.getInstance().getPersonId();

        Element inviteElement = document.createElement("EMAIL_INVITE");
        inviteElement.setAttribute("ISSUER", inviteIssuer);
        inviteElement.setAttribute("USER_EMAIL", userEmail);
        inviteElement.setAttribute("PASSWORD", password);
        
        currentElement.appendChild(inviteElement);

        Message m = new Message(space.getHostId(), XmlMessageProcessor.serialize(document),
                                 NAME);
        // fetchPublicKey is called before dispatch here. The ban message, which carries no
        // password, skips this step.
        m.fetchPublicKey();

        Log.dev(NAME, "Email invite being sent");
        
        MessageRouter.getInstance().dispatch(m);
    }

}
