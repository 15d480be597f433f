package unnamed;

import com.calsavan.spin.api.common.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles requests of persons joining a space and the replies to them.
 */
public class SpaceJoinProcessor extends SpaceMessageInfo {
    public static final String LOG_TAG = "SpaceJoinMessageProcessor";
    protected String memberId;
    protected String inviteKey;

    public void prepare() {
    }

    /**
     * Host side of a join: records the requester's timestamp, checks the MEMBER element and builds
     * the JOIN reply.
     */
    public Message process(Message message) {
        super.process(message);

        try {
            loadSpaceFromXml();

            this.inviteKey = currentElement.getAttribute("INVITE_KEY");
            String time = currentElement.getAttribute("TIMESTAMP");
            long timestamp = 0;
            // A missing or empty TIMESTAMP is stored as 0 for the requesting peer.
            if (time != null && time.length() > 0) {
                timestamp = new Long(time).longValue();
            }

            ((LocalSpace) this.space).peerTimestamps.put(request.getSource(), new Long(timestamp));

            // The first child of the join element must be MEMBER. Any other tag gets result -2
            // with no JOIN response built.
            currentElement = (Element) currentElement.getFirstChild();
            if (currentElement.getTagName().equalsIgnoreCase("MEMBER")) {
                this.memberId = currentElement.getAttribute("ID");
                reply.fetchPublicKey();
                this.buildJoinResponse((LocalSpace) this.space);
                reply.setResult(1);
            } else {
                reply.setResult(-2);
            }
            // The document is serialized into the reply on both the accepted and rejected paths.
            reply.setData(XmlMessageProcessor.serialize(document));
        } catch (SpaceNotFoundException usx) {
            Log.err(LOG_TAG, message.getSource() + " requested a join on an unknown space - " + this.spaceName);
            reply.setResult(ERROR_CODE);
        }

        return reply;
    }

    /**
     * Requester side: applies the host's JOIN reply when the result is 1. Otherwise it logs the
     * failure and may drop the local space.
     */
    public void processReply(Message message) {
        if (message.getResult() == 1) {
            try {
                super.processReply(message);

                loadSpaceFromXml();

                String access = currentElement.getAttribute("ACCESS");
                String timestamp = currentElement.getAttribute("TIMESTAMP");
                String frozen = currentElement.getAttribute("FROZEN");
                // FROZEN and INVITEABLE are applied only when present. DOM getAttribute returns an
                // empty string for a missing attribute.
                if (frozen.length() > 0) {
                    this.space.setFrozen(new Boolean(frozen).booleanValue());
                }

                String open = currentElement.getAttribute("INVITEABLE");
                if (open.length() > 0) {
                    this.space.setInviteable(new Boolean(open).booleanValue());
                }

                String linkKey = currentElement.getAttribute("LINK_KEY");
                // getAttribute never returns null, so this always runs and stores an empty link
                // key when none was sent.
                if (linkKey != null) {
                    ((RemoteSpace) this.space).setLinkKey(linkKey);
                }

                // A missing TIMESTAMP is treated as 0 so that Long.parseLong does not throw.
                if (timestamp == null || timestamp.length() == 0) {
                    timestamp = "0";
                } 

                if (access.equalsIgnoreCase("ALLOWED")) {
                    ((RemoteSpace) this.space).onJoinResult(true, Long.parseLong(timestamp));

                    NodeList policies = currentElement.getElementsByTagName("POLICY");
                    // Permissions are read only when exactly one POLICY element is present. The
                    // host omits it when granting rights fails.
                    if (policies.getLength() == 1) {
                        this.space.store.readPermissionsFromElement((Element) policies.item(0));
                    }
                } else {
                    Log.err(LOG_TAG, "Access to space - " + this.spaceName + " DENIED!");
                    ((RemoteSpace) this.space).onJoinResult(false, 0);

                    // On a denied join, the local copy of the space is removed.
                    SpaceManager.getInstance().deleteSpace(this.space.getSpaceId());
                }
                
                // clear the stored invite key
                String storedKey = ((RemoteSpace) this.space).getInviteKey();
                // The stored invite key is cleared after either outcome, so it can be presented
                // only once.
                if (storedKey != null && storedKey.length() > 0) {
                    ((RemoteSpace) this.space).storeInviteKey("");
                }
            } catch (SpaceNotFoundException usx) {
                Log.err(LOG_TAG, message.getSource() + " join reply on an unknown space - " + this.spaceName);
            } 
        } else {
            // On failure, the space comes from the pending reply's data, which sendJoinRequest
            // attached through sendWithData.
            this.space = (Space) PendingReplies.getInstance().find(message).getData();
            Log.err(LOG_TAG, "Problems joining " + this.space.getName() + " ERROR(" + message.getResult() + ")");

            if (message.getResult() == ERROR_CODE) {
                // remote peer does not know the space - delete it
                SpaceManager.getInstance().deleteSpace(this.space.getSpaceId());
            }
        }
    }

    /**
     * Sends a JOIN carrying the invite key, the local timestamp and a MEMBER element that wraps
     * the local person's XML.
     */
    protected Object sendJoinRequest(RemoteSpace space) {
        buildSpaceXml(space);

        String lid = Session.getInstance().getPersonId();
        Person person = PersonManager.getInstance().getPerson(lid);

        Element mElem = document.createElement("MEMBER");
        mElem.setAttribute("ID", lid);
        mElem.appendChild(document.importNode(person.newXmlElement(), true));

        Element joinElem = document.createElement("JOIN");
        joinElem.setAttribute("INVITE_KEY", space.getInviteKey());
        joinElem.setAttribute("TIMESTAMP", Long.toString(space.getLocalTimestamp()));
        joinElem.appendChild(mElem);

        currentElement.appendChild(joinElem);

        // The processor name matches LOG_TAG and is the same name this class's replies are handled
        // under.
        Message join = new Message(space.getHostId(), XmlMessageProcessor.serialize(document), "SpaceJoinMessageProcessor");
        // The routing id is the class name plus the space id, e.g.
        // "unnamed.SpaceJoinProcessor:s42".
        join.createRoutingId(new StringBuffer().append(this.getClass().getName()).append(":").append(space.getSpaceId()).toString());

        return MessageRouter.getInstance().sendWithData(join, space);
    }

    private void buildJoinResponse(LocalSpace space) {
        // The member ID and person element are captured before buildSpaceXml. The JOIN element is
        // then appended to the element left current after that call.
        String id = currentElement.getAttribute("ID");
        Element pElem = (Element) currentElement.getFirstChild();

        buildSpaceXml(space);

        Element joinElem = document.createElement("JOIN");
        joinElem.setAttribute("FROZEN", new Boolean(space.isFrozen()).toString());
        joinElem.setAttribute("INVITEABLE", new Boolean(space.isInviteable()).toString());
        if (space.hasLinkKey()) {
            joinElem.setAttribute("LINK_KEY", space.getLinkKey());
        }

        joinElem.setAttribute("TIMESTAMP", Long.toString(space.getLocalTimestamp()));

        if (pElem.getTagName().equalsIgnoreCase("PERSON")) {
            Person person = new Person(pElem);
            PersonManager.getInstance().addPerson(person);

            // remove the invite key from the invite list
            if (this.inviteKey.length() > 0) {
                // With a non-empty invite key, permission is set only when addMember reports a new
                // member. The invite key's subject rights are cleared either way.
                if (space.addMember(this.inviteKey, person)) {
                    // add new member to the list
                    space.store.setPermission(person.getPersonId(), space.isInviteable());
                }

                space.store.clearSubjectRights(this.inviteKey);
            }

            // ACCESS reflects the result of space.join for the member ID.
            if (space.join(id, false)) {
                joinElem.setAttribute("ACCESS", "ALLOWED");

                try {
                    // grant the new member rights within this space
                    Session.getInstance().grantPermission(person.getPersonId(), SpaceActionPermission.createAdminPermission(space.getSpaceId()));
                    // Any failure in granting rights is ignored. The reply is still ALLOWED, but
                    // it carries no POLICY element.
                    joinElem.appendChild(space.store.createTargetPolicyElement(document));
                } catch (Exception e) {
                }
            } else {
                joinElem.setAttribute("ACCESS", "DENIED");
            } 
        } else {
            Log.err(LOG_TAG, "FAILURE: No person Element in message - " + request);
            joinElem.setAttribute("ACCESS", "DENIED");
            reply.setResult(-2);
        } 
        currentElement.appendChild(joinElem);
    }
}
