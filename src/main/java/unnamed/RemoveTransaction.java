package unnamed;

/**
 * This class extends Transaction by automatically setting the operation to REMOVE and marking
 * the transaction as consumed when it is created.
 */
public class RemoveTransaction extends Transaction
{
    /**
     * Creates a remove transaction that is marked as consumed.
     * 
     * @param objectId The objectId of the object to be modified.
     * @param space The space to modify the object in.
     */
    public RemoveTransaction (String objectId, String space)
    {
        // markAsRemove runs after super(), so REMOVE is the final operation whatever the
        // superclass constructor chose. Every constructor marks the transaction consumed.
        super(objectId, space);
       	markAsRemove();
        consumed = true;
    }
    
    /**
     * Creates a remove transaction with the given transaction stamp. The transaction is marked as
     * consumed.
     *   
     * @param objectId The objectId of the object to be modified.
     * @param space The space to modify the object in.
     * @param transStamp The stamp the space gave this transaction.
     */
    public RemoveTransaction (String objectId, String space, String transStamp)
    {
        // Same steps as the two-argument form; only the stamp the space gave is passed on.
        super(objectId, space, transStamp);
       	markAsRemove();
        consumed = true;
    }    
}
