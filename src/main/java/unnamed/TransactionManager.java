package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TransactionManager keeps track of the transactions involving this space and the rule counts of its objects.
 */
public abstract class TransactionManager extends TransactionDatabase implements Runnable {

	/**
	 * These hold the same strings as the Transaction TYPE constants.
	 */
	public static final String ADD_OPERATION = "ADD";
	public static final String REMOVE_OPERATION = "REMOVE";
	public static final String MODIFY_OPERATION = "MODIFY";

		
	/**
	 * Time in milliseconds the timer waits before activating the space.
	 */
	public static final int TIMER_DELAY_MS = 500;	// .5 seconds
	
	protected Space space;
	protected boolean timerFlag;
	protected Thread timerThread;
	
	protected SpaceTransactionLock readLock;
	protected SpaceTransactionLock writeLock;
	
	protected boolean initialized = false;
	protected Object monitor = new Object();
	
	public TransactionManager(Space space) {
		// spaceId must be set here, because loadTransactions only logs an error when it is null.
		super.spaceId = space.getSpaceId();
		this.space = space;
		// getTransactionsSince uses readLock, while writers use writeLock; the two are distinct
		// lock instances.
		this.readLock = new SpaceTransactionLock();
		this.writeLock = new SpaceTransactionLock();
	}

	protected void acquireWriteLock() {
		writeLock.acquireWrite();
	}
	
	protected void releaseWriteLock() {
		writeLock.releaseWrite();
	}
	
	protected Vector getPendingAddIds() {
		return super.pendingAddIds;
	}
	
	protected Vector getPendingRemoveIds() {
		return pendingRemoveIds;
	}
	
	protected Vector getPendingModifyIds() {
		return pendingModifyIds;
	}
	
	protected long getStampCount() {
		// Every authorized transaction is expected in both maps. Differing sizes are logged, but
		// the stamp count is still returned.
		long a = super.idByStamp.size();
		long b = super.transactionsById.size();
		if (a != b) {
			Log.err("SpaceTransactions", "Authorized transaction mismatch: timestamps recorded " + a);
			Log.err("SpaceTransactions", "Authorized transaction mismatch: transactions recorded " + b);
		}
		return a;
	}

	/**
	 * Gets all AUTHORIZED spaceTrans with transactionStamps GREATER THAN OR EQUAL TO minTrans.
	 * 
	 * @param minTrans long Minimum id to include
	 * @return Vector of Transactions
	 */
	protected Vector getTransactionsSince(long minTrans) {
		Vector v = new Vector();
		try {
			readLock.acquireRead();
			Enumeration keys = super.idByStamp.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				// idByStamp includes AUTHORIZED transactions ONLY as pending transactions do not have a number assigned to them
				if (minTrans <= Long.parseLong(key)) {
					String transId = (String)super.idByStamp.get(key);
					if (super.transactionsById.containsKey(transId)) {
						v.add(super.transactionsById.get(transId));
					}
				}
			}
		} finally {
			readLock.releaseRead();
		}
		return v;
	}
	
	/**
	 * Retrieves an AUTHORIZED transaction using its transaction stamp.
	 * 
	 * @param stamp int
	 * @return Transaction
	 */
	protected Transaction getTransactionByStamp(int stamp) {
		// Stamps are looked up by their decimal text, so 42 becomes "42". A key stored with
		// leading zeros or spaces will not match.
		String index = Integer.toString(stamp);
		String id = (String)super.idByStamp.get(index);
		if (id != null) {
			return (Transaction)super.transactionsById.get(id);
		}
		return null;
	}
	
	/**
	 * Searches through the pending add and remove transactions and returns true if the transaction
	 * is in the list of pending transactions.  It returns false otherwise.
	 * 
	 * @param transId String
	 * @return boolean
	 */
	protected boolean hasPending(String transId) {
		if (super.pendingAdds.containsKey(transId) || super.pendingRemovals.containsKey(transId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Searches through the authorized transactions and returns true if the transaction is present.
	 * It returns false otherwise.
	 * 
	 * @param transId String
	 * @return boolean
	 */
	protected boolean hasAuthorized(String transId) {
		if (super.transactionsById.containsKey(transId)) {
			return true;
		}
		return false;
	}

	protected abstract int handleAdd(Transaction trans);
	protected abstract int handleRemove(Transaction trans);
	protected abstract int handleModify(Transaction trans);
	protected abstract void dropPending(String transId);
	
	/**
	 * Updates the transaction record in the database.
	 * 
	 * @param trans Transaction
	 */
	protected void updateTransactionSafely(Transaction trans) {
		try {
			updateTransaction(trans.getTransId(), trans.getTransNum(), trans.getStatus(), trans.getCommitDate());
		} catch (Exception e) {
			Log.err("SpaceTransactions", "Problem updating transaction");
			Log.err("SpaceTransactions", e);
		}
	}
	
	/**
	 * Records a transaction in the database.
	 * 
	 * @param trans Transaction
	 */
	protected void addTransaction(Transaction trans) throws  Exception {
		insertTransaction(trans);
	}
	
	/**
	 * Restarts the timer delay, starting the timer thread if it is not running.
	 */
	protected void startTimer() {
		// Clearing the flag makes run wait another full TIMER_DELAY_MS. Activation therefore comes
		// 500 to 1000 ms after the last call; for example, calls at 0 and 300 ms activate near
		// 1000 ms.
		timerFlag = false;
		// A new thread starts only when none is alive, so rapid calls share one timer.
		if (timerThread == null || !timerThread.isAlive()) {
			timerThread = new Thread(this, "TransactionManagerTimer for space " + super.spaceId);
			timerThread.start();
		}
	}
	
	/**
	 * Synchronized because wait requires holding this object's monitor.
	 */
	public synchronized void run() {
		try {
			while (!timerFlag) {
				timerFlag = true;
				wait(TIMER_DELAY_MS);
			}
			// Runs once on the timer thread, which then ends. The next startTimer starts a fresh
			// thread.
			space.activate();
		} catch (Exception e) {
			Log.err("SpaceTransactions", "Problem with timer: " + e.toString());
			Log.err("SpaceTransactions", e);
		}
	}
	
	/**
	 * If the rule count is 0, will allow adding new items to the space and will then increment the rule count for
	 * this object. Otherwise it returns false.
	 * 
	 * @return boolean
	 */
	protected boolean allowAdd(String id) {
		// An object not seen before starts at count 1. Counts move from 0 to 1 on add and from 1
		// to 0 on remove. Modify requires 1 and leaves it unchanged.
		if (!super.ruleCounts.containsKey(id)) {
			super.ruleCounts.put(id, new Integer(1));
			return true;
		}
		int count = ((Integer)super.ruleCounts.get(id)).intValue();
		if (count == 0) {
			count++;
			super.ruleCounts.put(id, new Integer(count));
			return true;
		} else {
			Log.err("SpaceTransactions", "Cannot add object " + id + " - rule exceeded " + count);
			return false;
		}
	}
	
	/**
	 * If the rule count is 1, will allow removing this item this space and will then decrement the rule count for
	 * this object. Otherwise it returns false.
	 * 
	 * @return boolean
	 */	
	protected boolean allowRemove(String id) {
		if (!super.ruleCounts.containsKey(id)) {
			Log.err("SpaceTransactions", "Cannot remove object " + id + " - no rule present");
			return false;
		}
		int count = ((Integer)super.ruleCounts.get(id)).intValue();
		if (count == 1) {
			count--;
			super.ruleCounts.put(id, new Integer(count));
			return true;
		} else {
			Log.err("SpaceTransactions", "Cannot remove object " + id + " - rule exceeded " + count);
			return false;
		}
	}

	/**
	 * If the rule count is 1, will allow modifying this item in this space without changing the rule count.
	 * Otherwise it returns false.
	 * 
	 * @return boolean
	 */	
	protected boolean allowModify(String id) {
		if (!super.ruleCounts.containsKey(id)) {
			Log.err("SpaceTransactions", "Cannot modify object " + id + " - no rule present");
			return false;
		}
		int count = ((Integer)super.ruleCounts.get(id)).intValue();
		if (count == 1) {
			return true;
		} else {
			Log.err("SpaceTransactions", "Cannot modify object " + id + " - rule exceeded " + count);
			return false;
		}
	}

	/**
	 * Gets the commit date of the object's transaction if present, else returns new Date()
	 * 
	 * @param objectId
	 * @return Date
	 */
	protected Date getCommitDate(String objectId) {
		Object gOb = super.transactionsByObject.get(objectId);
		if (gOb != null) {
			return ((Transaction)gOb).getCommitDate();
		} else {
			// Force current time
			return new Date();
		}
	}
	
	/**
	 * Returns the transaction stamp of the object's transaction, or -1 if there is none.
	 * @return int
	 */
	protected int getTransactionStamp(String obj) {
		try {
			Object gOb = super.transactionsByObject.get(obj);
			if (gOb == null) {
				return -1;
			} else {
				// Parsed as an int. A null number on a pending transaction, or a stamp beyond int
				// range, is caught and reported as -1, the same as having no transaction.
				return Integer.parseInt(((Transaction)gOb).getTransNum());
			}		
		} catch (Throwable t) {
			Log.err("SpaceTransactions", "Problems getting transaction stamp: " + t.getMessage());
			return -1;
		}
	}
}
