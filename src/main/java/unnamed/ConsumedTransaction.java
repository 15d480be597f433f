/*
 * Transaction that both constructors mark as an add and flag as consumed once the superclass
 * constructor has run.
 */
package unnamed;

public class ConsumedTransaction extends Transaction
{

    public ConsumedTransaction(String objectId, String spaceId)
    {
        super(objectId, spaceId);
        markAsAdd();
        consumed = true;
    }

    public ConsumedTransaction(String objectId, String spaceId, String transStamp)
    {
        super(objectId, spaceId, transStamp);
        markAsAdd();
        consumed = true;
    }
}
