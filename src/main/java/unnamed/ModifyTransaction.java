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
        super(objectId, space);
        markAsModify();
        consumed = true;
    }
    
    /**
     * Creates a modify transaction with the given transactionId. The transaction is marked as
     * consumed.
     *   
     * @param objectId The objectId of the object to be modified.
     * @param space The space to modify the object in.
     * @param transactionId The transaction to be associated with this transaction.
     */
    public ModifyTransaction (String objectId, String space, String transactionId)
    {
        super(objectId, space, transactionId);
        markAsModify();
        consumed = true;
    }    
}
