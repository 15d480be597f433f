package unnamed;

import java.util.Date;

/**
 * Quality of service record of one message sent to a peer: when it was
 * queued, when its sending started, when it ended and how, the route it took
 * and how many connections it needed. Once the sending ends (online or
 * offline) the record goes to the metrics of the peer.
 */
public class ConversationEntry {
	private final String id;
	private final String peerId;
	private final Date createdAt;
	private Date refreshedAt;
	private Date statusChangedAt;
	private RouteType status = RouteType.UNKNOWN;
	private int changeCount = 1;
	private boolean online = false;
	private boolean offline = false;

	public ConversationEntry(Message message) {
		id = message.getMessageId();
		peerId = message.getDestination();
		createdAt = new Date();
		refreshedAt = createdAt;
		statusChangedAt = createdAt;
	}

	public String getId() {
		return id;
	}

	public String getPeerId() {
		return peerId;
	}

	/**
	 * The sending of the message starts.
	 */
	public void markRefreshed() {
		refreshedAt = new Date();
	}

	/**
	 * The message reached the peer.
	 */
	public void markOnline() {
		online = true;
		offline = false;
		statusChangedAt = new Date();
		ConversationMap.getInstance().complete(this);
	}

	/**
	 * The message could not be sent to the peer.
	 */
	public void markOffline() {
		online = false;
		offline = true;
		statusChangedAt = new Date();
		ConversationMap.getInstance().complete(this);
	}

	/**
	 * Sets the route used to send the message.
	 */
	public void setStatus(RouteType status) {
		this.status = status;
	}

	/**
	 * The message is sent again on a new connection.
	 */
	public void recordChange() {
		changeCount++;
	}

	public boolean isOnline() {
		return online;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getRefreshedAt() {
		return refreshedAt;
	}

	public Date getStatusChangedAt() {
		return statusChangedAt;
	}

	/**
	 * @return the number of connections the message needed, 1 at least.
	 */
	public int getChangeCount() {
		return changeCount;
	}

	/**
	 * @return true when the message reached the peer over a direct route.
	 */
	public boolean isReady() {
		return online && status == RouteType.DIRECT;
	}

	/**
	 * @return true when the message could not be sent.
	 */
	public boolean isFailed() {
		return offline;
	}

	/**
	 * @return true while the sending has not ended.
	 */
	public boolean isBusy() {
		return !online && !offline;
	}
}
