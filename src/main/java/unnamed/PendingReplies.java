/*
 * Keeps a table from message id to PendingReply, so a thread that sent a message can wait for the
 * answer. register adds an entry; complete removes it, stores the result and wakes the waiters.
 */
package unnamed;

import java.util.Hashtable;

public class PendingReplies {

	private Hashtable pending;
	
	private static final PendingReplies INSTANCE = new PendingReplies();
	
	private PendingReplies() {
		pending = new Hashtable();
	}
	
	public static PendingReplies getInstance() {
		return INSTANCE;
	}

	public synchronized PendingReply register(Message message) {
		PendingReply pr = new PendingReply();
		// Registering the same id twice replaces the earlier PendingReply.
		pending.put(message.getMessageId(), pr);
		return pr;
	}
	
	public synchronized PendingReply registerWithData(Message message, Object data) {
		PendingReply pr = new PendingReply(data);
		pending.put(message.getMessageId(), pr);
		return pr;
	}

	public synchronized PendingReply find(Message message) {
		if (pending.containsKey(message.getMessageId())) {
			return (PendingReply)pending.get(message.getMessageId());
		}
		return null;
	}

	public synchronized void complete(Message message) {
		PendingReply pr = (PendingReply)pending.remove(message.getMessageId());
		// An id never registered, or already completed, is ignored. The result is set under the
		// reply's own lock, so threads waiting on it see it done.
		if (pr != null) {
			synchronized (pr) {
				pr.setResult(message.getResult());
				pr.notifyAll();
			}	
		}
	}
}
