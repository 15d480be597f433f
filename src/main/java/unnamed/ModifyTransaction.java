package unnamed;

/**
 * This class extends Transaction by automatically setting the operation to MODIFY.
 */
public class ModifyTransaction extends Transaction
{
    /**
     * Creates a modify transaction that is marked as consumed.
     * 
     * @param objectId The objectId of the object to be modified.
     * @param space The space to modify the object in.
     */
    public ModifyTransaction (String objectId, String space)
    {
        // The operation is set after super() has run, so MODIFY is the final value whatever the
        // superclass constructor sets. Every constructor also marks the transaction consumed.
        super(objectId, space);
        markAsModify();
        consumed = true;
    }
    
    /**
     * Creates a modify transaction with the given transaction stamp. The transaction is marked as
     * consumed.
     *   
     * @param objectId The objectId of the object to be modified.
     * @param space The space to modify the object in.
     * @param transStamp The stamp the space gave this transaction.
     */
    public ModifyTransaction (String objectId, String space, String transStamp)
    {
        // Same steps as the two-argument form; only the stamp from the space is passed on.
        super(objectId, space, transStamp);
        markAsModify();
        consumed = true;
    }    
}
