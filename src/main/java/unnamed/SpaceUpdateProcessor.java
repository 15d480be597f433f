/*
 * Exchanges space updates between peers. When sending, notifyPeersExcept builds the space's XML
 * once and keeps its root in rootElement. For each member's peer it copies that root into
 * peerDocument, adds the transactions that peer has not yet acknowledged, and dispatches the
 * result; listed peers can get a bare sync request instead. When receiving, process applies the
 * authorized transactions to the remote copy and answers with the new timestamp, or deletes the
 * space when the timestamp is negative. processReply stores that timestamp per peer, which sets
 * where the next change set starts, or removes the member after an ERROR_CODE reply.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Called to request a sync for remote peers.
 */
public class SpaceUpdateProcessor extends SpaceMessageInfo {
    public static final String LOG_TAG = "SpaceUpdateMessageProcessor";
    private Document peerDocument;
    private Element rootElement;

    public Message process(Message message) {
        // reply is not created in this method; it comes from the inherited process.
        super.process(message);

        try {
            // Runs before space and currentElement are read below. An unknown space throws
            // SpaceNotFoundException, which the catch handles.
            loadSpaceFromXml();

            Log.dev(LOG_TAG, "Received update message for space: " + this.space.getName() + " with current timestamp of " + this.space.getLocalTimestamp());

            // A negative timestamp deletes the local space. An equal timestamp means nothing is
            // applied, and the reply goes back as it is.
            long timestamp = Long.parseLong(currentElement.getAttribute("TIMESTAMP"));
            if (timestamp < 0) {
                Log.dev(LOG_TAG, "Remote space has been removed - remove this space");
                SpaceManager.getInstance().deleteSpace(this.space.getSpaceId());
            } else {
                // For example, a local timestamp of 5 and a received 8 applies the listed
                // transactions. The reply then carries result 1, the rebuilt space XML and a SYNC
                // element with the resulting local timestamp.
                if (this.space.getLocalTimestamp() != timestamp) {
                    NodeList transactions = currentElement.getElementsByTagName("TRANSACTION");
                    applyAuthoritativeTransactions(transactions, timestamp);
                    Log.dev(LOG_TAG, "Finished update space: " + this.space.getName() + " with current timestamp of " + this.space.getLocalTimestamp());
                    reply.setResult(1);

                    buildSpaceXml(this.space);
                    Element elem = document.createElement("SYNC");
                    elem.setAttribute("TIMESTAMP", Long.toString(this.space.getLocalTimestamp()));
                    elem.setAttribute("TIMESTAMP", Long.toString(this.space.getLocalTimestamp()));
                    currentElement.appendChild(elem);
                    reply.setData(XmlMessageProcessor.serialize(document));
                }
            }
        } catch (SpaceNotFoundException usx) {
            // An unknown space is answered with ERROR_CODE and the member XML, which processReply
            // on the sender uses to remove that member.
            Log.err(LOG_TAG, message.getSource() + " requested a sync on an unknown space - " + this.spaceName);
            reply.setResult(ERROR_CODE);
            buildMemberXml();
            reply.setData(XmlMessageProcessor.serialize(document));
        }

        return reply;
    }

    /**
     * A result of 1 records the peer's new timestamp, ERROR_CODE removes the named member from the
     * local space, and any other result is only logged.
     */
    public void processReply(Message message) {
        if (message.getResult() == 1) {
            super.processReply(message);
            try {
                loadSpaceFromXml();
                // The stored value is the index appendChanges starts from next time, so this peer
                // is sent only the transactions after it.
                Log.dev(LOG_TAG, "Remote peer " + message.getSource() + " updated his space to timestamp: " + currentElement.getAttribute("TIMESTAMP"));
                ((LocalSpace) this.space).peerTimestamps.put(message.getSource(), new Long(currentElement.getAttribute("TIMESTAMP")));
            } catch (SpaceNotFoundException usx) {
                Log.err(LOG_TAG, message.getSource() + " sync reply on an unknown space - " + this.spaceName);
            } catch (Throwable t) {
                Log.err(LOG_TAG, "Problems sychnronizing space " + this.spaceName + " from " + message.getSource());
                Log.err(LOG_TAG, t);
            }
        } else if (message.getResult() == ERROR_CODE) {
            super.processReply(message);
            try {
                // A missing space is ignored without a log; other failures, such as a space that
                // is not a LocalSpace, are logged.
                loadMemberFromXml();
                ((LocalSpace) this.space).removePerson(this.member);
            } catch (SpaceNotFoundException usx) {
            } catch (Exception e) {
                Log.err(LOG_TAG, e);
            }
        } else {
            Log.err(LOG_TAG, "Failure to synch remote peers space with update.");
        }
    }

    protected void notifyPeers(LocalSpace space, String peer) {
        this.notifyPeersExcept(space, peer, null);
    }

    /**
     * The member loop skips both the excluded peer and the space's own host id, matching them with
     * exact equals.
     */
    protected void notifyPeersExcept(LocalSpace space, String excludePeer, Iterator includePeers) {
        Vector exclusions = new Vector();
        if (excludePeer != null) {
            exclusions.add(excludePeer);
        }
        exclusions.add(space.getHostId());

        // The space XML is built once and its root kept in rootElement. Every peer document below
        // is a deep copy of it, so this must come before sendUpdate and sendSyncRequest.
        buildSpaceXml(space);
        this.rootElement = (Element) document.getFirstChild();

        // Each peer of each member with peers gets its own change set; members unknown to
        // PersonManager are skipped.
        for (Enumeration e = space.getMemberIds(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            Person person = PersonManager.getInstance().getPerson(key);
            if (person != null && person.hasPeers()) {
                for (Iterator personPeers = person.getPeers(); personPeers.hasNext(); ) {
                    String peerId = (String) personPeers.next();
                    if (!exclusions.contains(peerId)) {
                        sendUpdate(space, peerId);
                    }
                }
            }
        }

        // Extra peers get a sync request instead. Here only excludePeer is skipped, compared
        // without regard to case, and null entries are ignored.
        while (includePeers != null && includePeers.hasNext()) {
            String peer = (String) includePeers.next();
            if (peer != null && (excludePeer == null || !excludePeer.equalsIgnoreCase(peer))) {
                sendSyncRequest(peer);
            }
        }
    }

    /**
     * Failures are caught and logged, so one peer that fails does not stop the loop over the
     * others.
     */
    private void sendUpdate(LocalSpace space, String peerId) {
        try {
            sendChanges(space, peerId);
            // Addressed to the peer's processor named SpaceUpdateMessageProcessor; the routing id
            // is the class name, a colon and the space id.
            Message message = new Message(peerId, XmlMessageProcessor.serialize(this.peerDocument), "SpaceUpdateMessageProcessor");
            message.fetchPublicKey();
            message.markAcknowledged();
            message.createRoutingId(new StringBuffer().append(getClass().getName()).append(":").append(space.getSpaceId()).toString());

            MessageRouter.getInstance().dispatch(message);
        } catch (Throwable t) {
            Log.err(LOG_TAG, t);
        }
    }

    /**
     * Unlike sendUpdate, it does not fetch the public key and lets exceptions reach the caller.
     */
    private void sendSyncRequest(String peerId) {
        this.buildSyncDocument();

        Message message = new Message(peerId, XmlMessageProcessor.serialize(this.peerDocument), "SpaceUpdateMessageProcessor");
        message.markAcknowledged();
        message.createRoutingId(new StringBuffer().append(getClass().getName()).append(":").append(this.space.getSpaceId()).toString());

        MessageRouter.getInstance().dispatch(message);
    }

    /**
     * The copied root carries a SYNC element with the fixed TIMESTAMP -1000 and no transactions.
     */
    private void buildSyncDocument() {
        this.peerDocument = new DocumentImpl();
        Element root = (Element) this.peerDocument.importNode(rootElement, true);
        this.peerDocument.appendChild(root);

        Element elem = peerDocument.createElement("SYNC");
        elem.setAttribute("TIMESTAMP", "-1000");
        root.appendChild(elem);
    }

    /**
     * A peer with no recorded timestamp starts from 0, so it receives every transaction.
     */
    void sendChanges(LocalSpace space, String peerId) {
        Long lastUpdate = (Long) space.peerTimestamps.get(peerId);
        if (lastUpdate == null) {
            lastUpdate = new Long(0);
        }

        this.buildChangeDocument(lastUpdate.longValue(), space, peerId);
    }

    private void buildChangeDocument(long timestamp, LocalSpace space, String peerId) {
        // build a DOM document with core space elements and new transactions
        this.peerDocument = new DocumentImpl();

        Element root = (Element) peerDocument.importNode(this.rootElement, true);
        peerDocument.appendChild(root);

        Element elem = peerDocument.createElement("SYNC");
        elem.setAttribute("TIMESTAMP", Long.toString(space.getLocalTimestamp()));
        // With a local timestamp of 0 or less, the SYNC element carries no transactions.
        if (space.getLocalTimestamp() > 0) {
            appendChanges(timestamp, space, elem, peerId);
        }
        root.appendChild(elem);
    }

    /**
     * The local timestamp is used as the transaction count, so indices run from the peer's last
     * timestamp up to one below it. A peer at 3 with a local timestamp of 7 is sent transactions
     * 3, 4, 5 and 6, and a peer already at 7 is sent none.
     */
    private void appendChanges(long timestamp, LocalSpace space, Element elem, String peerId) {
        int size = (int) space.getLocalTimestamp();
        for (int i = (int) timestamp; i < size; i++) {
            Transaction t = space.getTransaction(i);
            Element transaction = t.toElement(this.peerDocument);
            // ADD and MODIFY carry the object as a child: the person's XML if the id is a known
            // person, otherwise the XML of a known resource. REMOVE and other types are sent
            // without a child.
            if (t.getType().equalsIgnoreCase("ADD") || t.getType().equalsIgnoreCase("MODIFY")) {
                String id = t.getObjectId();
                if (PersonManager.getInstance().containsPersonId(id)) {
                    Person person = PersonManager.getInstance().getPerson(id);
                    if (person != null) {
                        transaction.appendChild(person.toXml(this.peerDocument));
                    }
                } else if (SpinResourceManager.getInstance().hasResource(id)) {
                    Resource resource = SpinResourceManager.getInstance().getResource(id);
                    // A resource hosted by the receiving peer is left out of an ADD but included
                    // in a MODIFY; the host match ignores case.
                    if (resource != null && (!resource.getHostId().equalsIgnoreCase(peerId) || t.getType().equalsIgnoreCase("MODIFY"))) {
                        transaction.appendChild(resource.toXml(this.peerDocument));
                    } else if (resource == null) {
                        Log.dev(LOG_TAG, "Resource " + id + "not found");
                    }
                }
            }

            elem.appendChild(transaction);
        }
    }

    private void applyAuthoritativeTransactions(NodeList transactions, long timestamp) {
        try {
            RemoteSpace space = (RemoteSpace) this.space;
            // Every transaction is applied while holding the space's syncLock. Only AUTHORIZED
            // ones are used; the rest are skipped without a log.
            synchronized (space.syncLock) {
                for (int i = 0; i < transactions.getLength(); i++) {
                    Element elem = (Element) transactions.item(i);
                    Transaction trns = new Transaction(elem);

                    if (trns.getStatus().equalsIgnoreCase("AUTHORIZED")) {
                        if (trns.getType().equalsIgnoreCase("ADD")) {
                            if (elem.hasChildNodes()) {
                                // The object is read as the first child node, which is where
                                // appendChanges places it.
                                Element obj = (Element) elem.getFirstChild();
                                if (obj.getTagName().equalsIgnoreCase("RESOURCE")) {
                                    Resource res = new Resource(obj);
                                    if (space.processResource(trns, res) < 0) {
                                        Log.err(LOG_TAG, "Problem adding resource to remote space");
                                    }
                                } else if (obj.getTagName().equalsIgnoreCase("PERSON")) {
                                    Person person = new Person(obj);
                                    if (person == null) {
                                        Log.dev(LOG_TAG, "person object is null");
                                    }
                                    if (space.processTransaction(trns, person) < 0) {
                                        Log.err(LOG_TAG, "Problem adding member to remote space");
                                    }
                                } else {
                                    Log.err(LOG_TAG, "Space object of type " + obj.getTagName() + "not supported");
                                }
                            } else {
                                // An ADD without an object goes to dispatchResource, just as a
                                // MODIFY without one goes to applyModify below.
                                space.dispatchResource(trns);
                            }
                        } else if (trns.getType().equalsIgnoreCase("REMOVE")) {
                            try {
                                if (space.dispatchTransaction(trns) < 0) {
                                    Log.err(LOG_TAG, "Problem removing object from remote space");
                                }
                            } catch (Exception e) {
                                // A SpaceNotFoundException is rethrown to the outer catch, which
                                // ends the loop and skips the timestamp check and hostSynced.
                                // Other failures are logged, and the loop goes on.
                                if (e.getClass().isInstance(new SpaceNotFoundException())) {
                                    throw (SpaceNotFoundException) e;
                                }
                                Log.err(LOG_TAG, "Problem removing object during authoritative synchronization.");
                            }
                        } else if (trns.getType().equalsIgnoreCase("MODIFY")) {
                            if (elem.hasChildNodes()) {
                                Element obj = (Element) elem.getFirstChild();
                                if (obj.getTagName().equalsIgnoreCase("RESOURCE")) {
                                    Resource res = new Resource(obj);
                                    if (space.processAndDownload(trns, res) < 0) {
                                        Log.err(LOG_TAG, "Problem adding resource to remote space");
                                    }
                                } else {
                                    Log.err(LOG_TAG, "MODIFIED OBJECT WAS NOT RESOURCE");
                                }
                            } else {
                                space.applyModify(trns);
                            }
                        } else {
                            Log.err(LOG_TAG, "Transaction type " + trns.getType() + " not supported");
                        }
                    }
                }

                // If applying left the local timestamp equal to the sender's, that value is
                // recorded as the host timestamp; otherwise the space is activated. In both cases
                // hostSynced becomes true.
                if (space.getLocalTimestamp() == timestamp) {
                    space.setHostTimestamp(timestamp);
                } else {
                    Log.err(LOG_TAG, "FAILURE TO SYNCHRONIZE " + space.getName() + " SPACE ON UPDATE.");
                    space.activate();
                }
                space.hostSynced = true;
            }
        } catch (SpaceNotFoundException e1) {
            Log.dev(LOG_TAG, "UnknownSPaceException processing authroized transactions");
        }
    }
}
