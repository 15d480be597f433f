package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Vector;

/**
 *  Class RemoteSpaceTransactionManager
 */
public class RemoteSpaceTransactionManager extends TransactionManager
{
    public RemoteSpaceTransactionManager(RemoteSpace space)
    {
        super(space);
    }

    public void loadTransactions()
    {
        super.loadTransactions();

        space.setLocalTimestamp(getStampCount());
    }

    public boolean hasPending()
    {
            return !(pendingAddIds.isEmpty()) || !(pendingModifyIds.isEmpty()) || !(pendingRemoveIds.isEmpty());
    }

    protected Transaction getPendingAdd(String transId)
    {
        return (Transaction) pendingAdds.get(transId);
    }

    protected Transaction getPendingRemoval(String key)
    {
        return (Transaction) pendingRemovals.get(key);
    }

    protected int handleAdd(Transaction trans)
    {
        if (trans.isConsumed() && trans.isPending())
        {
            try
            {
                addTransaction(trans);
            }
            catch (Exception ex)
            {
                Log.err("RemoteSpaceTransactionManager", ex);

                return -1;
            }

            pendingAdds.put(trans.getTransId(), trans);
            transactionsByObject.put(trans.getObjectId(), trans);

            pendingAddIds.add(trans.getTransId());

            startTimer();

            return 0;
        }

        if (!(trans.isAuthorized()))
        {
            Log.err("RemoteSpaceTransactionManager", "Transaction is not authorized!");

            return -1;
        }

        try
		{	
            readLock.acquireRead();
	    
	    String indexString = trans.getTransNum();
	    String key = trans.getObjectId();
	    String transid = trans.getTransId();
			 
	    if (idByStamp.containsKey(indexString))
    	    {
        	Log.err ("RemoteSpaceTransactionManager", "Transaction #" + indexString + " has been used already");

        	return -1;
		  
    	    }
            else if (idByStamp.containsValue(transid))
            {
                Log.err ("RemoteSpaceTransactionManager", "Transaction ID" + transid + " has already been recorded");

                Transaction temp = (Transaction) transactionsById.get(transid);
                return Integer.parseInt(temp.getTransNum());
            }
		  
    	    if (allowAdd(key) == false)
    	    {
          	return -1;
    	    } 
	    
	    if (removeExisting(trans))
	    {
	    	updateTransactionSafely(trans);

	    }
	    else
	    {
                addTransaction(trans);
	    }

    	    transactionsById.put(transid, trans);
    	    transactionsByObject.put(key, trans);
    	    idByStamp.put(indexString, transid);

	    space.setLocalTimestamp(idByStamp.size());

	    return Integer.parseInt(indexString);
        }
        catch (Exception ex)
        {
            Log.err ("RemoteSpaceTransactionManager", "Could not commit transaction to datastore: "+ ex);
            Log.err ("RemoteSpaceTransactionManager", ex);
            return -1; 
        }
        finally
        {
            readLock.releaseRead();
        }
    }

	protected Vector findMissingIds()
	{
		Vector tVector = new Vector();
		
		if (space.getLocalTimestamp() > 0)
		{
			String tString;

			for (int i = 0; i < idByStamp.keySet().size(); i++)
			{
				tString = Integer.toString(i);
				
				if (!(idByStamp.containsKey(tString))) tVector.add(tString);
			}

			return tVector;
		}
		else return tVector;
	}
    
    protected void dropPending (String transId)
    {
        try
        {
            readLock.acquireRead();
            
            if (pendingAdds.containsKey(transId))
            {
                pendingAddIds.remove(transId);
                pendingAdds.remove(transId);
            }
            else if (pendingRemovals.containsKey(transId))
            {
                pendingRemoveIds.remove(transId);
                pendingRemovals.remove(transId);
            }
            else if (pendingModifies.containsKey(transId))
            {
                pendingModifyIds.remove(transId);
                pendingModifies.remove(transId);
            }
            deleteTransaction(transId);
        }
        catch ( Exception ex )
	{
	    Log.err ("RemoteSpaceTransactionManager", ex);
        }
	finally
        {
            readLock.releaseRead();
        }
    }
    
    private boolean removeExisting(Transaction trans)
    {
	String index = trans.getTransId();
	
	if (pendingAdds.containsKey(index))
	{
	    pendingAddIds.remove(index);
	    pendingAdds.remove(index);
		    
	    return true;
	}
	else if (pendingRemovals.containsKey(index))
	{
	    pendingRemoveIds.remove(index);
	    pendingRemovals.remove(index);
		    
	    return true;
	}
	else if (pendingModifies.containsKey(index))
	{
	    pendingModifyIds.remove(index);
	    pendingModifies.remove(index);
		    
	    return true;
	}
	else return false;
    }

    protected int handleModify(Transaction trans)
    {
	// Make sure we haven't been dealt a null
	if (trans == null)
	   {
           Log.err ( "RemoteSpaceTransactionManager", "Null value detected" );
        	
        	return -1;
	    }

        if (trans.isConsumed() && trans.isPending())
        {
            try
            {
                addTransaction(trans);
            }
            catch (Exception ex)
            {
                Log.err("RemoteSpaceTransactionManager", ex);

                return -1;
            }

            pendingModifies.put(trans.getTransId(), trans);

            pendingModifyIds.add(trans.getTransId());

            startTimer();

            return 0;
        }

    	String key = trans.getObjectId();
	String transid = trans.getTransId();
	String indexString = trans.getTransNum();

        try
        {
            readLock.acquireRead();
			 
	    if (idByStamp.containsKey(indexString))
    	    {
                Log.err ("RemoteSpaceTransactionManager", "Transaction #" + indexString + " has been used already");
        	
                return -1;
		  
    	    }
            else if (idByStamp.containsValue(transid))
            {
                Log.err ("RemoteSpaceTransactionManager", "Transaction ID" + transid + " has already been recorded");

        	Transaction temp = (Transaction) transactionsById.get(transid);

        	return Integer.parseInt(temp.getTransNum());
            }
    	    
	    if (allowModify(key) == false)
            {
                return -1;
            }
	    
	    if (removeExisting(trans))
	    {
	    	updateTransactionSafely(trans);
		    
	    }
	    else
	    {
            	addTransaction(trans);
	    }
		    
    	    transactionsById.put(transid, trans);
    	    idByStamp.put(indexString, transid);
	    space.setLocalTimestamp(idByStamp.size());

	    return Integer.parseInt(indexString);
        }
        catch ( Exception ex )
        {
        	Log.err ("RemoteSpaceTransactionManager", "Could not commit transaction to datastore: "+ ex );
        	Log.err("RemoteSpaceTransactionManager", ex);
        	return -1; 
        }
        finally
        {
        	readLock.releaseRead();
        }
    }

    protected Transaction getPendingModify(String key)
    {
        return (Transaction)pendingModifies.get(key);
    }

    protected int handleRemove(Transaction trans)
    {
		 
		// Make sure we haven't been dealt a null
		if ( trans == null )
		{
		   Log.err ( "RemoteSpaceTransactionManager", "Null value detected" );
		   
		   return -1;
		}

        if (trans.isConsumed() && trans.isPending())
        {
            try
            {
                addTransaction(trans);
            }
            catch (Exception ex)
            {
                Log.err("RemoteSpaceTransactionManager", ex);

                return -1;
            }

            pendingRemovals.put(trans.getTransId(), trans);

            pendingRemoveIds.add(trans.getTransId());

            startTimer();

            return 0;
        }

        String key = trans.getObjectId();
	String transid = trans.getTransId();
	String indexString = trans.getTransNum();

        try
        {
            readLock.acquireRead();
			 
	    	if (idByStamp.containsKey(indexString))
    	    {
                Log.err("RemoteSpaceTransactionManager", "Transaction #" + indexString + " has been used already");
        	
                return -1;
		  
    	    }
    	    else if (idByStamp.containsValue(transid))
    	    {
                Log.err("RemoteSpaceTransactionManager", "Transaction ID" + transid + " has already been recorded");

        	Transaction temp = (Transaction)transactionsById.get(transid);
        	
        	return Integer.parseInt(temp.getTransNum());
            }
    	    
	    if (allowRemove(key) == false)
            {
                return -1;
            }
	    
	    if (removeExisting(trans))
	    {
            	updateTransactionSafely(trans);
		    
	    }
	    else
	    {
            	addTransaction(trans);
	    }
		    
    	    transactionsById.put(transid, trans);
    	    idByStamp.put(indexString, transid);
	    space.setLocalTimestamp(idByStamp.size());

	    return Integer.parseInt(indexString);
        }
        catch ( Exception ex )
        {
        	Log.err("RemoteSpaceTransactionManager", "Could not commit transaction to datastore: "+ ex );
        	Log.err("RemoteSpaceTransactionManager", ex);
               return -1; 
        }
        finally
        {
            readLock.releaseRead();
        }
    }
}
