package unnamed;

import java.util.Hashtable;

/**
 * Holds one object's per-person permissions. load feeds each stored row to restorePermission.
 */
public abstract class PermissionHandler
{
	/** 
     * Object ID of the object this holds permissions for.
     */
	protected String objectId;

    protected String ownerId;
    
	protected Hashtable permissionTable;

	/**
	 * Clear the contents of this handler.
	 */
	protected abstract void clear();

	/**
	 * Load the permissions.
	 */
	protected abstract void load();
	
	protected abstract void restorePermission(String personId, String date, String permissions);
	
	protected abstract void putPermission(String personId, SpacePermission permission);

}
