package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the in-memory state shared by the database and manager layers. Hashtable and Vector
 * synchronize single calls, but an update spanning several maps is not atomic. Hashtable rejects
 * null keys and values.
 */
public abstract class TransactionRegistry {
	
	public static final String ADD_TYPE = "ADD";
	public static final String REMOVE_TYPE = "REMOVE";
	public static final String MODIFY_TYPE = "MODIFY";
	/**
	 * Keeps track of object instances entered into the space, as a rule count per object id.
	 */
	protected Hashtable ruleCounts = new Hashtable();
	/**
	 * Index of all active and pending Transactions by objectId
	 */
	protected Hashtable transactionsByObject = new Hashtable();
	/**
	 * Hashtable of pending Transactions to add an update to the space.
	 */
	protected Hashtable pendingAdds = new Hashtable();
	/**
	 * Hashtable of pending Transactions to remove an object from the space.
	 */
	protected Hashtable pendingRemovals = new Hashtable();
	/**
	 * Map of space transactions by transaction id (not by object)
	 */
	protected Hashtable transactionsById = new Hashtable();
	/**
	 * Map of transId by transStamp
	 */
	protected Hashtable idByStamp = new Hashtable();
	/**
	 * Vector of all transaction IDs that correspond with a pending add request.
	 */
	protected Vector pendingAddIds = new Vector();
	/**
	 * Vector of all transaction IDs that correspond with a pending remove request.
	 */
	protected Vector pendingRemoveIds = new Vector();
	/**
	 * Hashtable of pending Transactions to modify an object in the space.
	 */
	protected Hashtable pendingModifies = new Hashtable();
	/**
	 * Vector of all transaction IDs that correspond with a pending modify request.
	 */
	protected Vector pendingModifyIds = new Vector();
	
	protected String spaceId;
	
	protected abstract void loadTransactions();
	protected abstract void insertTransaction(Transaction trans)
		throws Exception;
	protected abstract void updateTransaction(String transId, String transStamp, String status, Date commitDate);
}
