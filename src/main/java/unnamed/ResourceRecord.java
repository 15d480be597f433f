package unnamed;

/**
 * Records that a space member holds an archived copy of a resource.
 */
public class ResourceRecord
{
    private String resourceId;

    private String memberId;

    public ResourceRecord( String resourceId, String memberId )
    {
        this.resourceId = resourceId;
        this.memberId = memberId;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public String getMemberId()
    {
        return memberId;
    }
}
