package unnamed;

import java.util.Hashtable;

/**
 * Keeps the quality of service records of the messages being sent, by
 * message id, and hands each finished record to the metrics of its peer.
 */
public class ConversationMap {
	private static final ConversationMap INSTANCE = new ConversationMap();

	private final Hashtable entries = new Hashtable();
	private final Hashtable metrics = new Hashtable();

	private ConversationMap() {
	}

	public static ConversationMap getInstance() {
		return INSTANCE;
	}

	public ConversationEntry findById(String messageId) {
		if (messageId == null) {
			return null;
		}
		return (ConversationEntry) entries.get(messageId);
	}

	public ConversationEntry addEntry(Message message) {
		ConversationEntry entry = new ConversationEntry(message);
		if (entry.getId() != null) {
			entries.put(entry.getId(), entry);
		}
		return entry;
	}

	/**
	 * Records a finished entry once in the metrics of its peer.
	 */
	void complete(ConversationEntry entry) {
		if (entry.getId() == null) {
			return;
		}
		synchronized (entries) {
			if (entries.get(entry.getId()) != entry) {
				return;
			}
			entries.remove(entry.getId());
		}

		String peerId = entry.getPeerId();
		if (peerId == null || peerId.length() == 0) {
			return;
		}
		PeerMetrics peerMetrics;
		synchronized (metrics) {
			peerMetrics = (PeerMetrics) metrics.get(peerId);
			if (peerMetrics == null) {
				peerMetrics = new PeerMetrics(peerId);
				metrics.put(peerId, peerMetrics);
			}
		}
		synchronized (peerMetrics) {
			peerMetrics.recordSession(entry);
		}
	}
}
