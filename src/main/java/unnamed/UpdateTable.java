package unnamed;

import java.util.Hashtable;

public abstract class UpdateTable
{
    protected Hashtable parentById = new Hashtable();

    protected abstract void loadUpdates();
    
    protected abstract void addUpdate(String resourceId, String parentId);

    protected abstract void deleteUpdate(String resourceId);
    
    
}
