/*
 * Carries one message between peers: an id, peer ids for source, destination, sender and replyTo,
 * an in-memory data payload plus an optional InputStream with a declared length, the request/reply
 * flag, a result code, and flags for encryption, relaying, streaming and acknowledgement. Most
 * constructors set the local peer id as source and derive the id by MD5-hashing source, time and a
 * sequence number; when given a destination id they resolve a Location through PeerManager. The
 * data and stream setters keep dataLength, streamLength and totalSize in step. An optional
 * MessageFacade handler is told when the message is sent and done, then passed to
 * CallbackNotifier.
 */
package unnamed;

import java.io.InputStream;
import java.net.Socket;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 Message exchanged between peers.
 */
public class Message {
    public final static int STATUS_DENIED = -4;
    public final static int STATUS_UNKNOWN_DESTINATION = -3;
    public final static int STATUS_NO_RESPONSE = -2;
    public final static int STATUS_FAILED = -1;
    public final static int STATUS_OK = 0;
    /**
     * ResourceQueryProcessor sets and checks result 1, the same value.
     */
    public final static int STATUS_DONE = 1;
    public final static int STATUS_CANCELLED = -5;
    public final static int STATUS_ERROR = -1000;

    // convenience variable, used for marking local source and destination
    protected final static String LOCAL_LOCATION = LocalPeer.getInstance().getPeerId();

    /**
     * MD5 hex built in generateMessageId; createReply copies it, so a request and its reply carry
     * the same id.
     */
    protected String messageId;
    protected String source = "";
    protected String destination = "";
    protected String sender = "";
    /**
     * Set by createReply from the request's sender; stays null on other messages.
     */
    protected String replyTo;
    protected int dataLength = 0;
    protected long streamLength = 0;
    protected byte[] data;
    /**
     * Equals dataLength + streamLength after each constructor, setData and setStream.
     */
    protected long totalSize = 0;

    protected String type = "";
    protected int result = 0;
    protected boolean compressed = false;
    protected boolean request = true;
    protected Location destinationInfo;
    protected InputStream stream;
    /**
     * Always a ProtectedSocket, since setSocket wraps plain sockets.
     */
    protected ProtectedSocket connection;
    protected boolean encrypted = false;

    protected RSAPublicKey publicKey;
    protected String encryptedKey = "";
    protected String signature = "";
    protected String signer = "";
    protected Vector attachments = new Vector();
    protected boolean streaming = false;
    private boolean relayed = false;
    /**
     * True once fetchPublicKey has found a key; copied by copyFrom.
     */
    private boolean keyLoaded = false;
    /**
	 Message routing id, see createRoutingId.
	 */
    private String routingId = "";
    private boolean acknowledged = false;

    /**
	 Callback mechanism.
	 */
    private MessageFacade handler;

    /**
     * Source is set before generateMessageId because it is part of the hashed input.
     */
    public Message() {
        this.source = LOCAL_LOCATION;
        this.generateMessageId();
    }
    
    public Message(int aPeer) {
    }

    /**
	 Message constructor for data-only transfers to a local or remote peer destination id.
	 Message.request defaults to true.
	 */
    public Message(String destination, byte[] data, String type) {

        // Runs the default constructor first, so the id is generated with the local source.
        this();
        this.destination = destination;
        this.data = data;
        // data must be non-null, as data.length throws NullPointerException otherwise.
        this.dataLength = this.data.length;
        // No stream yet, so streamLength is 0 and totalSize equals dataLength.
        this.totalSize = this.dataLength + this.streamLength;

        this.type = type;
        // Needs destination already set; an unknown peer leaves destinationInfo null.
        this.resolveDestinationInfo();
    }

    /**
	 Message constructor for data-only transfers, using peer destination info.
	 */
    public Message(Location destination, byte[] data, String type) {
        this();
        this.data = data;
        this.dataLength = this.data.length;
        this.totalSize = this.dataLength + this.streamLength;
        this.type = type;
        // The destination string stays "", so isRemoteDestination returns false for messages built
        // this way.
        this.destinationInfo = destination;
    }

    /**
	 Constructor for data and attachments, using peer destination ID
	 */
    public Message(String destination, byte[] data, String type, Vector attachments) {
        this();
        this.destination = destination;
        this.data = data;
        this.dataLength = this.data.length;
        this.totalSize = this.dataLength + this.streamLength;
        this.type = type;
        this.resolveDestinationInfo();
        // Stores the caller's Vector reference in place of the default empty one.
        this.attachments = attachments;
    }

    /**
	 Constructor for data and attachments, using peer destination info
	 */
    public Message(Location destination, byte[] data, String type, Vector attachments) {
        this();
        this.data = data;
        this.dataLength = this.data.length;
        this.totalSize = this.dataLength + this.streamLength;
        this.type = type;
        this.destinationInfo = destination;
        this.attachments = attachments;
    }
    
    public Message(Message sourceMessage) {
        // Skips the default constructor, so no new id is generated and the source message's id is
        // kept.
        this.copyFrom(sourceMessage);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String hash) {
        this.messageId = hash;
    }

    /**
     * Also marks the message as streaming; with 100 data bytes and a 5000-byte stream, totalSize
     * becomes 5100.
     */
    public void setStream(InputStream aStream, long fileSize) {
        stream = aStream;
        streamLength = fileSize;
        totalSize = this.dataLength + this.streamLength;
        streaming = true;
    }

    public void setSocket(Socket socket) {

        if (socket instanceof ProtectedSocket) {
            connection = (ProtectedSocket) socket;
        } else {
            connection = new ProtectedSocket(socket);
        }

    }

    public void setData(byte[] data) {
        this.data = data;
        this.dataLength = this.data.length;
        this.totalSize = this.dataLength + this.streamLength;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Shallow copy: data, stream, connection and key refer to the same objects. Attachments,
     * totalSize and handler are not copied and keep their defaults in the new message.
     */
    protected void copyFrom(Message sourceMessage) {
        this.compressed = sourceMessage.compressed;
        this.stream = sourceMessage.stream;
        this.streamLength = sourceMessage.streamLength;
        this.destination = sourceMessage.destination;
        this.encrypted = sourceMessage.encrypted;
        this.request = sourceMessage.request;
        this.data = sourceMessage.data;
        this.messageId = sourceMessage.messageId;
        this.destinationInfo = sourceMessage.destinationInfo;
        this.dataLength = sourceMessage.dataLength;
        this.connection = sourceMessage.connection;
        this.result = sourceMessage.result;
        this.source = sourceMessage.source;
        this.type = sourceMessage.type;
        this.sender = sourceMessage.sender;
        this.publicKey = sourceMessage.publicKey;
        this.keyLoaded = sourceMessage.keyLoaded;
        this.replyTo = sourceMessage.replyTo;
        this.encryptedKey = sourceMessage.encryptedKey;
        this.streaming = sourceMessage.streaming;
        this.relayed = sourceMessage.relayed;
        this.signature = sourceMessage.signature;
        this.signer = sourceMessage.signer;
        this.routingId = sourceMessage.routingId;
        this.acknowledged = sourceMessage.acknowledged;
    }

    public String getSource() {
        return source;
    }


    public void setSource(String src) {
        this.source = src;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String aDestination) {
        this.destination = aDestination;
        // Re-resolves destinationInfo; if the new peer is unknown, the previous Location is kept.
        this.resolveDestinationInfo();
    }

    /**
     * A null callback throws NullPointerException; the handler is bound to this message.
     */
    public void setHandler(MessageFacade callback) {
        this.handler = callback;
        this.handler.setMessage(this);
    }

    public MessageFacade getHandler() {
        return handler;
    }


    public void signalSent() {
        if (this.handler != null) {
            this.handler.markStart();
        }
    }

    /**
     * markEnd runs before listeners are notified through releaseHandler; the handler reference is
     * kept afterwards.
     */
    public void signalDone() {
        if (this.handler != null) {
            this.handler.markEnd();
        }
        this.releaseHandler();
    }

    public void releaseHandler() {
        if (this.handler != null) {
            CallbackNotifier.notifyListeners(this.handler);
        }

    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
	 Sets the routing id, built from the source and the given string. When set, it is returned by
	 getRoutingId() instead of the message id.
	 * @param aString
	 */
    public void createRoutingId(String aString) {
        // With source "P1" and "X" the routing id is "P1:X".
        routingId = this.source + ":" + aString;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public long getStreamLength() {
        return this.streamLength;
    }

    /**
     * Computed from the two lengths on each call rather than read from totalSize.
     */
    public long getTotalLength() {
        return (this.dataLength + this.streamLength);
    }

    public InputStream getStream() {
        return this.stream;
    }

    public ProtectedSocket getConnection() {
        return this.connection;
    }


    public boolean isReply() {
        return (!this.request);
    }

    public boolean isRequest() {
        return this.request;
    }

    public void markRequest() {
        this.request = true;
    }

    public void markReply() {
        this.request = false;
    }

    public Location getDestinationInfo() {
        return destinationInfo;
    }

    public void setDestinationInfo(Location info) {
        this.destinationInfo = info;
    }

    public String getType() {
        return type;
    }

    public int getResult() {
        return result;
    }

    /**
     * Addresses the reply back to the request's source, remembers the request's sender as replyTo,
     * and sets local sender and source with request false. new Message() consumes one sequence
     * number for an id that is then replaced by the request's id.
     */
    public Message createReply() {
        Message reply = new Message();
        reply.messageId = this.messageId;
        reply.destination = this.source;
        reply.replyTo = this.sender;
        reply.sender = LOCAL_LOCATION;
        reply.source = LOCAL_LOCATION;
        reply.request = false;
        reply.resolveDestinationInfo();
        reply.type = this.type;
        return reply;
    }

    /**
     * Hashes source, time in milliseconds and sequence number as one string: source "P1", time
     * 1000 and number 7 give "P110007".
     */
    private void generateMessageId() {
        long currentTime = System.currentTimeMillis();
        int nextId = MessageIdSequence.nextId();

        messageId = HashGenerator.md5HashString(this.source + currentTime + nextId);
    }

    /**
     * A failed lookup leaves any earlier destinationInfo unchanged.
     */
    protected void resolveDestinationInfo() {
        if (destination != null) {
            Location info = PeerManager.getInstance().getPeerKey(destination);
            if (info != null) {
                this.destinationInfo = info;
            }
        }
    }

    /**
     * The peer's key is taken only when determineRoute() returns false; otherwise publicKey stays
     * as it was.
     */
    protected void loadPublicKey() {
        if (destination != null) {
            Peer siblingPeer = PeerManager.getInstance().getPeer(destination);
            if (siblingPeer != null) {
                if (!siblingPeer.determineRoute()) {
                    this.publicKey = siblingPeer.getPublicKey();
                }
            }
        }
    }

    public String toString() {
        if (this.request) {
            return "Request message: " + this.messageId + " destination " + this.destination;
        } else {
            return "Reply message: " + this.messageId + " destination " + this.destination;
        }
    }

    /**
     * Compares with the local peer id ignoring case; a null or empty destination counts as local.
     */
    public boolean isRemoteDestination() {
        if(this.destination != null && this.destination.length() > 0) {
            return !this.destination.equalsIgnoreCase(LOCAL_LOCATION);
        }
        return false;
    }
    
    /**
     * Compares source with sender ignoring case; a null or empty source gives false.
     */
    public boolean isRemoteSource() {
        if(this.source != null && this.source.length() > 0) {
            return !this.source.equalsIgnoreCase(this.sender);
        }
        return false;
    }

    /**
     * Also re-resolves destinationInfo from the current destination.
     */
    public void resetSender() {
        this.sender = LOCAL_LOCATION;
        this.resolveDestinationInfo();
    }

    public String getSender() {
        return this.sender;
    }

    public String getReplyTo() {
        return this.replyTo;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public void startStreaming() {
        this.streaming = true;
    }

    public void stopStreaming() {
        this.streaming = false;
    }

    /**
     * For a reply from createReply, destination is the request's source and replyTo its sender, so
     * this is true when the request came through a peer other than its source.
     */
    public boolean isReplyRemote() {
        if(this.replyTo != null && this.replyTo.length() > 0) {
            return !this.destination.equalsIgnoreCase(this.replyTo);
        }
        return false;
    }

    public boolean isRelayed() {
        return relayed;
    }

    public void markRelayed() {
        relayed = true;
    }

    /**
     * keyLoaded is set only if loadPublicKey found a key; a later failed load does not clear it.
     */
    public void fetchPublicKey() {
        this.loadPublicKey();
        if (this.publicKey != null) {
            this.keyLoaded = true;
        }

    }

    public boolean isKeyLoaded() {
        return this.keyLoaded;
    }

    public RSAPublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * A null or empty routing id falls back to the message id.
     */
    public String getRoutingId() {

        if (routingId == null || routingId.length() < 1) {
            return this.messageId;
        } else {
            return routingId;
        }
    }

    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    public void markAcknowledged() {
        this.acknowledged = true;
    }
}
