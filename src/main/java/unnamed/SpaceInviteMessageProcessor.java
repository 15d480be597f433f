/*
 * Handles space invitations sent as XML messages in both directions. On the sending side,
 * sendInvites adds an INVITE element to the space XML, records the invite on the recipient and
 * sends one message to each of the recipient's peers. On the receiving side, process registers the
 * remote space, the member and the invite key, then answers with an INVITE reply that carries the
 * member and space ids, or with result -1. processReply reads that reply back and adds the space
 * to the member. Inherited fields (document, currentElement, reply, spaceId and the space data)
 * carry values from one step to the next, so each step reads what the one before it left there.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Used to invite other Spin users to devSpaces.
 */
public class SpaceInviteMessageProcessor extends SpaceMessageInfo {

    /**
     * Used as the processor name on outgoing messages and as the log tag.
     */
    public final static String PROCESSOR_NAME = "SpaceInviteMessageProcessor";

    /**
     * No state needs to be cleared.
     * 
     * @see MessageProcessor#clearState()
     */
    public void clearState() {
    // no op.
    }

    /*
     * Invite message:
     * <INVITE ISSUER="[issuer id]" MEMBER="[member id]" INVITE_KEY="[encrypted key]"/>
     * 
     * Reply:
     * <INVITE MEMBER="[member id]" SPACE="[space id]"/>
     */

    /**
     * @see MessageProcessor#process(Message)
     */

    public Message process(Message message) {
        // The inherited processing runs first, and the reply and currentElement used below come
        // from inherited state.
        super.process(message);

        try {
            loadSpaceFromXml();
        } catch (SpaceNotFoundException e) {
            // When the space is not found, the element's first child is used instead, and the
            // invite attributes are read from it.
            currentElement = (Element) currentElement.getFirstChild();
        }

        // Read before the reply is built, because currentElement is replaced when the reply
        // document is created.
        String memberId = currentElement.getAttribute("MEMBER");

        if (!registerInviteKey()) {
            reply.setResult(-1);
        } else {
            // send back member and space id
            createDocument();

            // The reply holds only MEMBER and SPACE, which are the two attributes processReply
            // reads back.
            currentElement = document.createElement("INVITE");
            currentElement.setAttribute("MEMBER", memberId);
            currentElement.setAttribute("SPACE", spaceId);
            document.appendChild(currentElement);

            reply.setData(serialize(document));
            // processReply treats 1 as success and -1 as failure, and logs any other value as
            // unknown.
            reply.setResult(1);
        }
        return reply;
    }

    /**
     * @see MessageProcessor#processReply(Message)
     */
    public void processReply(Message reply) {
        if (reply != null) {
            Log.dev(PROCESSOR_NAME, "Got invite reply");
            if (reply.getResult() == 1) {
                Log.dev(PROCESSOR_NAME, "Invite was success");
                try {
                    // Inside the try, so a failure in parsing, in the person lookup or in adding
                    // the space is logged and not thrown.
                    super.processReply(reply);
                    Person member = PersonManager.getInstance().getPerson(currentElement.getAttribute("MEMBER"));
                    String spaceId = currentElement.getAttribute("SPACE");
                    member.addSpace(spaceId);
                    Log.dev(PROCESSOR_NAME, "SUCCESSFULLY INVITED " + member.getUsername() + " to space "
                            + spaceId);
                } catch (Throwable t) {
                    Log.err(PROCESSOR_NAME, "Problems processing invite reply message.");
                }
            } else if (reply.getResult() == -1) {
                Log.err(PROCESSOR_NAME, "Failure to send space invite");
            } else {
                Log.err(PROCESSOR_NAME, "Unknown reply status " + reply.getResult() + " for invite.");
            }
        } else {
            Log.err(PROCESSOR_NAME, "message is null");
        }
    }

    /**
     * Invites a person to a space in the name of the local user.
     */
    public void sendInvite(String recipientId, String inviteKey, Space space) {
        // The local session's person id is used as the issuer.
        sendInvites(space, Session.getInstance().getPersonId(), recipientId, inviteKey);
    }

    public void sendInvites(Space space, String issuerId, String recipientId, String inviteKey) {
        // The document is built once, and the same serialized document goes to every peer.
        addInviteElement(space, issuerId, recipientId, inviteKey);

        Person recipient = PersonManager.getInstance().getPerson(recipientId);

        // update person's invite info
        recipient.addInvite(space.getSpaceId(), issuerId, inviteKey);

        // forward the invite to each of the person's peers
        for (Iterator i = recipient.getPeers(); i.hasNext();) {
            String currentPeer = (String)i.next();
            Message inviteMessage = new Message(currentPeer, serialize(document), PROCESSOR_NAME);
            inviteMessage.createRoutingId(getClass().getName() + ":" + space.getName());
            MessageRouter.getInstance().dispatch(inviteMessage);
        }
    }

    /**
     * Registers the invite key and member for the remote space.
     * 
     * @return always true.
     */
    private boolean registerInviteKey() {
        String issuer = currentElement.getAttribute("ISSUER");
        // A missing MEMBER attribute reads as an empty string, not null, so it is the length check
        // below that falls back to the session user id.
        String member = currentElement.getAttribute("MEMBER");

        // fall back to the local user
        if (member == null || member.length() <= 0) {
            member = Session.getInstance().getUserId();
        }

        String inviteKey = currentElement.getAttribute("INVITE_KEY");
        Log.dev(PROCESSOR_NAME, "Registering inviteKey for remote space: " + inviteKey);

        // The space id, name, owner and host come from the inherited space data loaded during
        // process.
        SpaceManager.getInstance().addRemoteSpaceWithInviteKey(spaceId, spaceName, owner.getPersonId(), host.getPeerId(), inviteKey, false);
        SpaceManager.getInstance().addMemberToSpace(spaceId, member);
        SpaceManager.getInstance().notifyRemoteSpaceUpdate(issuer, member, spaceId);
        return true;
    }

    /**
     * Appends the INVITE element under currentElement after buildSpaceXml has built the space
     * document, and returns that parent element, not the invite element.
     */
    public Element addInviteElement(Space space, String issuer, String recip, String inviteKey) {
        buildSpaceXml(space);
        Element inviteElement = document.createElement("INVITE");
        inviteElement.setAttribute("ISSUER", issuer);
        inviteElement.setAttribute("MEMBER", recip);
        inviteElement.setAttribute("INVITE_KEY", inviteKey);
        currentElement.appendChild(inviteElement);
        return currentElement;
    }
}
