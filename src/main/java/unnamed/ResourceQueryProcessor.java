/*
 * Answers and follows up queries for a binary resource in a space's download queue. process checks
 * that the resource is known, binary and in the queue, then replies with a RESOURCE root holding a
 * RETRIEVE child that echoes RESULT_DESTINATION, with result 1; otherwise the reply carries an
 * error code or its default result. processReply acts only on result 1: it reports the pending
 * retrieve result to the UI as message 1310 and, if the resource is neither done nor in the queue,
 * marks it done and starts a retrieve through ResourceRetrieveMessageProcessor.
 * createRetrieveMessage builds a RETRIEVE query with person id, result destination and resume
 * offset, sends it and waits for the pending reply.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import org.w3c.dom.Element;

public class ResourceQueryProcessor extends ResourceMessageProcessor {
    public static final String LOG_TAG = "ResourceQueryMessageProcessor";
    protected static final int ERROR_RESOURCE_DENIED = -4000;

    public void onInit() {
    }

    public Message process(Message message) {
        // Sets request and reply, loads resourceId and spaceId, and leaves currentElement on the
        // root's first child.
        super.process(message);
	
        Resource resource = SpinResourceManager.getInstance().getResource(resourceId);

        try {
            // An unknown spaceId lands in the catch below with ERROR_PROCESSING.
            Space space = SpaceManager.getInstance().getSpace(spaceId);
            SpaceArchive queue = space.getDownloadQueue();
            // A known resource that is in the queue but not binary falls through to the plain
            // return, keeping the reply's default result 0.
            if((resource == null) || (!resource.isBinary()) || (!queue.hasResource(resourceId))) {
                if(resource == null) {
                    reply.setResult(ERROR_UNKNOWN_RESOURCE);
                    return reply;
                }

                if(!queue.hasResource(resourceId)) {
                    reply.setResult(ERROR_RESOURCE_DENIED);
                    return reply;
                }

                return reply;
            }

            // Read before createResourceElement, which replaces both document and currentElement.
            String resultDestination = currentElement.getAttribute("RESULT_DESTINATION");
            this.createResourceElement(resourceId, spaceId);
            Element retrieveElement = document.createElement("RETRIEVE");
            retrieveElement.setAttribute("RESULT_DESTINATION", resultDestination);
            currentElement.appendChild(retrieveElement);
            reply.setData(XmlMessageProcessor.serialize(document));
            // Result 1 is the value processReply requires before acting.
            reply.setResult(1);

            return reply;
        }
        catch(SpaceNotFoundException e) {
            Log.err("ResourceQueryMessageProcessor", message.getSource() + " requested resource from unknown space - " + spaceId);
            reply.setResult(ERROR_PROCESSING);
            return reply;
        }
    }

    public void processReply(Message message) {
        // Replies with any other result, including error codes, are ignored.
        if(message.getResult() != 1) {
            return;
        }
	
        Resource resource = null;
        try {
            super.processReply(message);
            resource = SpinResourceManager.getInstance().getResource(resourceId);
            Space space = SpaceManager.getInstance().getSpace(spaceId);
            SpaceArchive queue = space.getDownloadQueue();
	    
            String resultDestination = currentElement.getAttribute("RESULT_DESTINATION");
            // The pending entry for this message holds the person id as its data.
            PendingReply retrieveResult = PendingReplies.getInstance().find(message);
            String personId = (String) retrieveResult.getData();
            PersonManager.getInstance().getPerson(personId);
            if(retrieveResult.getResult() == 1) {
                // UI payload is resourceId|personId|flag|code, e.g. "r1|p1|true|0"; on failure the
                // flag is false and the code is the pending result.
                UserInterfaceMessenger.sendUIMessage(1310, "" + resourceId + '|' + personId + '|' + "true" + '|' + "0");
            }
            else {
                UserInterfaceMessenger.sendUIMessage(1310, "" + resourceId + '|' + personId + '|' + "false" + '|' + retrieveResult.getResult());
            }

            // Marking done before the request means a later reply for the same resource only logs.
            if(!((resource.done)) && !queue.hasResource(resource.getResourceId())) {
                resource.markDone();
                new ResourceRetrieveMessageProcessor().requestResource(resource, spaceId, resultDestination, message.getSource());
            }
            else {
            	if(!resource.done) {
                    Log.dev("ResourceQueryMessageProcessor", "archive already has resource " + resource.getName());
                }
            	else {
		    Log.dev("ResourceQueryMessageProcessor", "Resource retrieving " + resource.getName());
                }
            }
        }
        catch(Exception e) {
            Log.err(LOG_TAG, "Problems processing resource retrieve query reply.");
        }
    }
    
    protected PendingReply createRetrieveMessage(Resource resource,
                                                      String targetSpaceId,
                                                      String resultDestination,
                                                      String destination) {
        try {
            Space space = SpaceManager.getInstance().getSpace(targetSpaceId);
            SpaceArchive queue = space.getDownloadQueue();
	    
            // An ongoing transfer of this resource returns null without sending anything.
            if(SpaceArchive.isTransferring(resource.getResourceId())) {
                Log.err("ResourceQueryMessageProcessor", "WARNING: YOU ARE ALREADY ATTEMPTING TO DOWNLOAD THE RESOURCE " + resource.getName());
                return null;
            }
	    
            this.createResourceElement(resource.getResourceId(), targetSpaceId);
            String personId = Session.getInstance().getUserId();
            // a space hosted by this peer is sent its own id as the person id
            if(space.getHostId().equalsIgnoreCase(PeerManager.getInstance().getLocalPeerId())) {
                personId = targetSpaceId;
            }

            Element retrieveElement = document.createElement("RETRIEVE");
            retrieveElement.setAttribute("PERSON_ID", personId);
            retrieveElement.setAttribute("RESULT_DESTINATION", resultDestination);
            // Resume offset is the size the queue already holds for the resource, e.g. 0 for a new
            // download.
            retrieveElement.setAttribute("RESUME_MARK", Long.toString(queue.getArchivedSize(resource)));
            currentElement.appendChild(retrieveElement);

            Message retrieveMessage = new Message(destination, XmlMessageProcessor.serialize(document), "ResourceQueryMessageProcessor");
            // With the source prefix from createRoutingId this reads source:class name:resourceId;
            // getClass() gives the runtime class.
            retrieveMessage.createRoutingId(this.getClass().getName() + ":" + resource.getResourceId());

            // Returns the PendingReply from sendAndWait, or null through the catch on any
            // exception.
            return MessageRouter.getInstance().sendAndWait(retrieveMessage);
        }
        catch(Exception e) {
            Log.err("ResourceQueryMessageProcessor", "Problems creating retrieve message for resource: " + resource.getName());
            return null;
        }
    }
}
