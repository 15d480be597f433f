package unnamed;

public class ConsumedTransaction extends Transaction
{

    public ConsumedTransaction(String serialNumber, String document)
    {
        super(serialNumber, document);
        markAsAdd();
        consumed = true;
    }

    public ConsumedTransaction(String docNumber, String adDate, String orNumber)
    {
        super(docNumber, adDate, orNumber);
        markAsAdd();
        consumed = true;
    }
}
