package unnamed;

import com.calsavan.spin.api.common.MetaData;

/**
 * Base for resources whose fields are filled by subclass constructors or by load(); the
 * persistence steps are left abstract.
 */
public abstract class AbstractResource
{
    protected MetaData metaData;

    protected String name;
   
    protected String type;
 
    protected String resourceId;
  
    protected String hostId;
    
    protected String ownerId;
    
    protected String parentId;
  
    protected String spaceId;

    /**
     * Stays 0 until a "cachedsize" metadata value is parsed; Resource.isCached treats 0 as not
     * cached.
     */
    protected long cachedSize = 0;

    public AbstractResource()
    {
        metaData = new MetaData();
    }

    /**
     * The caller receives a separate MetaData, so adding or removing keys on it leaves this
     * resource's map as it is.
     */
    public MetaData getMetaDataCopy()
    {
        MetaData meta = new MetaData();
        meta.put( metaData );
        return meta;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getResourceId()
    {
        return resourceId;
    }
    
    public String getOwnerId()
    {
        return ownerId;
    }
    
    public String getHostId()
    {
        return hostId;
    }
    
    public String getParentId() 
    {
        return parentId;
    }
    /**
     * Returns the type of this resource
     * @return the type of this resource
     */
    public String getType() 
    {
        return type;
    }
    /**
     * Returns the spaceId that this resource belongs to
     * @return the spaceId that this resource belongs to
     */
    public String getSpaceId() 
    {
        return spaceId;
    }
    /**
     * Returns the cached size of this resource
     * @return the cached size of this resource
     */
    public long getCachedSize()
    {
    	return cachedSize;
    }
    
    public abstract void prepare();
    
    public abstract void finish();
    
    public abstract void store( MetaData meta );
   
    public abstract void load();
}
