package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Enumeration;

public class SpaceUpdateManager extends UpdateData
{
    private static SpaceUpdateManager instance;

    public static SpaceUpdateManager getInstance()
    {
        if (instance == null)
        {
            instance = new SpaceUpdateManager();
        }

        return instance;
    }

    public boolean isParent(String resId)
    {
        return parentById.containsValue(resId);
    }

    public boolean isTracked(String resId)
    {
        return parentById.containsValue(resId) || parentById.containsKey(resId);
    }

    public void removeUpdateChain(String resId)
    {
        if (parentById.containsKey(resId) && !parentById.containsValue(resId))
        {
            String latestId = (String)parentById.get(resId);

            removeAlert(resId, true);

            while (!(parentById.containsValue(latestId)))
            {
                String childId = latestId;
                latestId = (String)parentById.get(childId);

                if (latestId == null) break;
                removeAlert(childId, true);
            }
        }
    }

    public void removeUpdateTree(String resId)
    {
        if (parentById.containsValue(resId))
        {
            Enumeration keys = parentById.keys();

            while (keys.hasMoreElements() && parentById.containsValue(resId))
            {
                String childId = (String) keys.nextElement();
                String parentId = (String)parentById.get(childId);

                if ((parentId != null) && parentId.equalsIgnoreCase(resId))
                {
                    if (parentById.containsValue(childId))
                    {
                        removeUpdateTree(childId);
                    }
                    else
                    {
                        removeAlert(childId, true);
                    }
                }
            }
        }

        removeAlert(resId, true);
    }

        public void addParentUpdate (String resId, String parentId, String spaceId)
	{
		boolean rootFlag = false;
		
			// Without a parent, the space itself becomes the parent
			if ((parentId == null) || (parentId.length() < 1) || (parentId.equalsIgnoreCase("null")))
			{
					parentId = spaceId;
					rootFlag = true;
			}

                parentById.put (resId, parentId);
            
                addUpdate (resId, parentId);
                
		if (rootFlag)
                {
			UiNotifier.getInstance().sendNotice320(spaceId);

			return;
		}
		
		// Walk up the parents until a tracked resource or the space is reached
		do
		{
			if (parentById.containsKey(parentId))
			{
				return;
			}

			String childId = parentId;

			Resource parentCache = SpinResourceManager.getInstance().getResource(childId);

			if (parentCache == null)
			{
				return;
			}

			parentId = parentCache.getParentId();
			
			rootFlag = false;
			
			if ((parentId == null) || (parentId.length() < 1) || (parentId.equalsIgnoreCase("null")))
			{
				parentId = spaceId;
				rootFlag = true;
			}
			
			parentById.put (childId, parentId);
                        
                        addUpdate(childId, parentId);
                        
                        Resource resourceCache = SpinResourceManager.getInstance().getResource(childId);
                        
                        UiNotifier.getInstance().sendCommitTriple(spaceId, childId, resourceCache.getType());
		}
		while (!rootFlag);

                UiNotifier.getInstance().sendNotice320(spaceId);
	}
   
    private SpaceUpdateManager()
    {
    }

    // Removes the update record of a resource and notifies its parent space
    public void removeAlert(String resourceId, boolean parentOnly)
    {
        try
        {
            String parentId = (String)parentById.get(resourceId);
            parentById.remove(resourceId);
            
            deleteUpdate(resourceId);

            if (parentId != null && SpaceManager.getInstance().hasSpace(parentId))
            {
                UiNotifier.getInstance().sendNotice320(parentId);
            }

            if (parentOnly)
            {
                Resource resource = SpinResourceManager.getInstance().getResource(resourceId);
                String spaceId = SpaceManager.getInstance().getSpaceIdForResource(resourceId);

                if (resource != null)
                {
                    UiNotifier.getInstance().sendCommitTriple(spaceId, resourceId, resource.getType());
                }
            }
        }
        catch (Exception ex)
        {
            Log.err("SpaceUpdateManager", "Problems removing resource alert: " + resourceId);
            Log.err("SpaceUpdateManager", ex);
        }
    }
}
