package unnamed;

import com.calsavan.spin.api.common.Log;

/**
 * Sends a connect request to a peer. Used when a flipped connection is
 * requested from the sender of a message.
 */
public class PeerConnectProcessor extends PeerXmlProcessor
{
	public static final String PROCESSOR_NAME = "PeerConnectMessageProcessor";

	public Message process(Message msg)
	{
		super.process(msg);

		// Every connect request is answered with STATUS_OK.
		reply.setResult(Message.STATUS_OK);

		return reply;
	}

	public void processReply(Message msg)
	{
		// do nothing
	}

	public PendingReply connect(String dest)
	{
		createPeerElement();
		
		// Logging only: a failed peer lookup is swallowed so that the request is still sent.
		try {
			Log.dev(PROCESSOR_NAME, "Requested to get connection to " + dest  + 
					" @ "+ PeerManager.getInstance().getPeer(dest).getEndpoint());
		} catch (Throwable t) {
		}
		
		Message msg = new Message(dest, XmlMessageProcessor.serialize(document), PROCESSOR_NAME);
		return MessageRouter.getInstance().sendAndWait(msg);
	}
}
