/*
 * Finds a processor for each message by its type string, and starts outbound messages down the
 * compression and encryption chain. Outbound calls hand the message to MessageCompressor, and some
 * first register a PendingReply. Inbound requests and replies arrive here after decryption and
 * inflation. Each one gets a fresh processor instance for its type and completes any matching
 * PendingReply. The processor table is filled once, in the private constructor.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Hashtable;

public class MessageRouter {
	
	private Hashtable processors;
	
	private static final MessageRouter INSTANCE = new MessageRouter();
	
	private MessageRouter() {
		// Keys are type strings and values are Class objects; each processor is created here only
		// to get its class.
		processors = new Hashtable();
		processors.put("PeerMoveSpaceMessageProcessor", new PeerMoveSpaceMessageProcessor().getClass());
		processors.put("PeerConnectMessageProcessor", new PeerConnectProcessor().getClass());
		processors.put("ResourceQueryMessageProcessor", new ResourceQueryProcessor().getClass());
		processors.put("ResourceRetrieveMessageProcessor", new ResourceRetrieveMessageProcessor().getClass());
		processors.put("SpaceBanMessageProcessor", new SpaceBanMessageProcessor().getClass());
		processors.put("SpaceEmailInviteMessageProcessor", new SpaceEmailInviteMessageProcessor().getClass());
		processors.put("SpaceFreezeMessageProcessor", new SpaceFreezeMessageProcessor().getClass());
		processors.put("SpaceInviteMessageProcessor", new SpaceInviteMessageProcessor().getClass());
		processors.put("SpaceInviteRequestMessageProcessor", new SpaceEmailInviteMessageProcessor().getClass());
		processors.put("SpaceJoinMessageProcessor", new SpaceJoinProcessor().getClass());
		processors.put("SpaceSyncMessageProcessor", new SpaceSyncMessageProcessor().getClass());
		processors.put("SpaceThawMessageProcessor", new SpaceThawMessageProcessor().getClass());
		processors.put("SpaceUpdateMessageProcessor", new SpaceUpdateProcessor().getClass());
		processors.put("SpinUpdateMessageProcessor", new SpinUpdateMessageProcessor().getClass());
	}
	
	public static MessageRouter getInstance() {
		return INSTANCE;
	}
	
	public void dispatch(Message message) {
		MessageCompressor.getInstance().compressAndSend(message);
	}
	
	public PendingReply sendAndWait(Message message) {
		// Registering before sending means a reply that comes back quickly still finds its pending
		// entry.
		PendingReply pending = PendingReplies.getInstance().register(message);
		MessageCompressor.getInstance().compressAndSend(message);
		return pending;
	}
		
	public PendingReply sendWithData(Message message, Object data) {
		PendingReply pending = PendingReplies.getInstance().registerWithData(message, data);
		MessageCompressor.getInstance().compressAndSend(message);
		return pending;
	}

	public Message processRequest(Message request) {
		MessageProcessor processor = findProcessor(request.getType());
		Log.dev("MessageRouter:processRequest", "Processing: " + request.getType() + " from " + request.getSource());
		if (processor != null) {
			// A message flagged as a reply that comes in through this path goes to the processor's
			// processReply, completes its pending entry and gets an empty Message back.
			if (request.isRequest()) 
				return processor.process(request);
			processor.processReply(request);
			PendingReplies.getInstance().complete(request);
			return new Message();
		}
		// When no processor matches the type, the sender gets a default reply built from the
		// request.
		return request.createReply();
	}

	public void processReply(Message reply) {
		MessageProcessor processor = findProcessor(reply.getType());
		if (processor != null) {
			// The processor sees only replies whose result differs from STATUS_OK. Every reply,
			// with or without a processor, then completes its pending entry.
			if (reply.getResult() != Message.STATUS_OK) {
				Log.dev("MessageRouter:processReply", "Processing: " + reply.getType() + " from " + reply.getSource());
				processor.processReply(reply);
			}
		}
		PendingReplies.getInstance().complete(reply);
	}

	/**
	 * Creates a new processor for each lookup through its no-argument constructor. A null or
	 * unknown type, or a failed instantiation, gives null.
	 */
	private MessageProcessor findProcessor(String type) {
        try {
            if (type != null && processors.containsKey(type)) {
                Class processorClass = (Class)processors.get(type);
                MessageProcessor processor = (MessageProcessor)processorClass.newInstance();
                return processor;
            }
            return null;
        } catch (Exception e1) {
        	Log.err("MessageRouter", e1);
        	return null;
        }
    }
}
