/*
 * Gives add, remove and modify transactions consecutive local numbers taken from the space's local
 * timestamp. Each handler reads the current stamp under the read lock and refuses it if
 * `idByStamp` already holds that stamp. If the transaction id was already authorized, the handler
 * returns the number stored on that earlier transaction. Otherwise the matching `allow` check and
 * `item.authorize` decide the outcome, and a success records the transaction, advances the
 * timestamp by one and indexes the transaction by id and by stamp. Every handler returns the stamp
 * as an int, or -1.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

public class LocalSpaceTransactionManager extends TransactionManager {

	public LocalSpaceTransactionManager(LocalSpace ls) { 
		super(ls);
	}	

	/**
	* Attempts to store the transaction in the Datastore
	*/			
	protected int handleAdd(Transaction item) {

		// The inherited timer starts for consumed items before any check, even when the
		// transaction is rejected afterwards.
		if(item.isConsumed()) {
			this.startTimer();
		}
		
		try {
			readLock.acquireRead();
			long tempTS = space.getLocalTimestamp();
			String tempTSStr = Long.toString(tempTS);
			String objectId = item.getObjectId();
			String transId = item.getTransId();				

			// A stamp that is already mapped means the timestamp was not advanced past an earlier
			// transaction, so this one is refused rather than given a duplicate number.
			if(idByStamp.containsKey(tempTSStr)) {
				Log.err("LocalSpaceTransactionManager","Transaction #" + tempTSStr + " has been used already");
				return -1;
			}
			
			// Resubmitting an authorized id is treated as a repeat and returns the number already
			// assigned instead of allocating a new one.
			if(idByStamp.containsValue(transId)) {
				Log.err("LocalSpaceTransactionManager","Transaction ID" + transId + " has already been authorized");
				Transaction tmpItem = (Transaction)transactionsById.get(transId);
				return Integer.parseInt(tmpItem.getTransNum());
			}
		
			// Short-circuit order means `authorize` is only called once `allowAdd` passes, so a
			// refused object leaves the item unauthorized.
			if(allowAdd(objectId) && item.authorize(tempTSStr)) {
				addTransaction(item);
				// For example, when stamp 41 is assigned, the space's timestamp becomes 42 for the
				// next transaction.
				space.setLocalTimestamp(tempTS+1);
			
				// Keeps track of latest transaction for add
				transactionsByObject.put(objectId, item);
			
				transactionsById.put(item.getTransId(), item); 				
				idByStamp.put(tempTSStr, item.getTransId());
				
				// A stamp above `Integer.MAX_VALUE` makes `parseInt` throw after the maps are
				// updated; the catch then logs the error and the method returns -1.
				return Integer.parseInt(tempTSStr);
			} else {
				Log.err("LocalSpaceTransactionManager",space.getName() + ":transaction "+item.getTransId()+" could not be authorized");						
				return -1;
			}
		} catch (Exception e) {
			Log.err("LocalSpaceTransactionManager" , "Could not commit transaction to datastore: " + e);	
			Log.err("LocalSpaceTransactionManager", e);			
		} finally {
			// The release runs on every path, including the early returns inside the try.
			readLock.releaseRead();
		}
		return -1;		
	}

	/**
	* Attempts to store the transaction in the Datastore
	*/	
	protected int handleRemove(Transaction item) {
		if (item == null) {
			Log.err("LocalSpaceTransactionManager" , "Null value detected");
			return -1;
		}
		
		if(item.isConsumed()) {
			this.startTimer();
		}			
		
		String objectId = item.getObjectId();
		String transId = item.getTransId();
		
		try {
			readLock.acquireRead();
			long tempTS = space.getLocalTimestamp();
			String tempTSStr = Long.toString(tempTS);

			if(idByStamp.containsKey(tempTSStr)) {
				Log.err("LocalSpaceTransactionManager","This transaction stamp " + tempTSStr + " already exists");
				return -1;
			}
				
			if(idByStamp.containsValue(transId)) {
				Log.err("LocalSpaceTransactionManager","Transaction ID" + transId + " has already been authorized");
				Transaction tmpItem = (Transaction)transactionsById.get(transId);
				return Integer.parseInt(tmpItem.getTransNum());
			}				
					
			// The same flow as `handleAdd`, except `allowRemove` is the gate and
			// `transactionsByObject` is left as is.
			if(allowRemove(objectId) && item.authorize(tempTSStr)) {
				
				addTransaction(item);
				space.setLocalTimestamp(tempTS+1);
				transactionsById.put(item.getTransId(), item);	
				idByStamp.put(tempTSStr, item.getTransId());
						
				return Integer.parseInt(tempTSStr);
				
			} else {
				Log.err("LocalSpaceTransactionManager",space.getName() +":transaction " +item.getTransId()+" could not be authorized");						
				return -1;
			}

		} catch (Exception e) {
			Log.err("LocalSpaceTransactionManager" , "Could not commit transaction to datastore: " + e);	
			Log.err("LocalSpaceTransactionManager", e);			
		} finally {
			readLock.releaseRead();
		}
		
		return -1;
	}	
	
	/**
	* Attempts to store the transaction in the Datastore
	* @return the transaction number, or -1 if the transaction could not be stored
	*/
	protected int handleModify(Transaction item) {
		if (item == null) {
			Log.err("LocalSpaceTransactionManager" , "Null value detected");
			return -1;
		}
		
		if(item.isConsumed()) {
			this.startTimer();
		}			
		
		String objectId = item.getObjectId();
		String transId = item.getTransId();
		
		try {
			readLock.acquireRead();
			long tempTS = space.getLocalTimestamp();
			String tempTSStr = Long.toString(tempTS);

			if(idByStamp.containsKey(tempTSStr)) {
				Log.err("LocalSpaceTransactionManager","This transaction stamp " + tempTSStr + " already exists");
				return -1;
			}
				
			if(idByStamp.containsValue(transId)) {
				Log.err("LocalSpaceTransactionManager","Transaction ID" + transId + " has already been authorized");
				Transaction tmpItem = (Transaction)transactionsById.get(transId);
				return Integer.parseInt(tmpItem.getTransNum());
			}				
					
			// The same flow as the remove handler, gated by `allowModify`.
			if(allowModify(objectId) && item.authorize(tempTSStr)) {
							
				addTransaction(item);
				space.setLocalTimestamp(tempTS+1);
				
				transactionsById.put(item.getTransId(), item);	
				idByStamp.put(tempTSStr, item.getTransId());
						
				return Integer.parseInt(tempTSStr);
			
			} else {
				Log.err("LocalSpaceTransactionManager",space.getName() +":transaction " +item.getTransId()+" could not be authorized");						
				return -1;
			}
			
		} catch (Exception e) {
			Log.err("LocalSpaceTransactionManager" , "Could not commit transaction to datastore: " + e);	
			Log.err("LocalSpaceTransactionManager", e);			
		} finally {
			readLock.releaseRead();
		}		
		return -1;
	}	

	/**
	 * This class keeps no pending transactions, so there is nothing to drop.
	 */
	protected void dropPending(String transId) {	}
}
