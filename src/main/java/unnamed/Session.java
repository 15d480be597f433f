package unnamed;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.common.Log;

import java.util.Iterator;
import java.util.Vector;

/**
 * The current user: the person logged in on this peer, and the space
 * permissions granted through the policies of the local key store.
 */
public class Session
{
	private static final Session instance = new Session();

	private Session()
	{
	}

	public static Session getInstance()
	{
		return instance;
	}

	/**
	 * @return the id of the logged-in person, null when nobody is logged in
	 */
	public String getPersonId()
	{
		Account account = AccountManager.getInstance().getAccount();
		return (account != null) ? account.getPersonId() : null;
	}

	public String getUserId()
	{
		return getPersonId();
	}

	/**
	 * Grants a permission to a principal in the policy of the permission's space:
	 * the principal keeps the actions it holds and gains those of the permission.
	 */
	public void grantPermission(String principal, SpacePermission permission) throws PermissionException
	{
		PermissionPolicy policy = LocalKeyStore.getInstance().getPolicy(permission.getName());
		if (policy == null)
		{
			throw new PermissionException("No policy for space", permission);
		}

		synchronized (policy)
		{
			SpacePermission current = (SpacePermission)policy.permissionTable.get(principal);
			if (current == null)
			{
				policy.addPolicy(principal, permission);
			}
			else if (!current.implies(permission))
			{
				Vector actions = new Vector(current.actions);
				for (Iterator i = permission.actions.iterator(); i.hasNext();)
				{
					Object action = i.next();
					if (!actions.contains(action))
					{
						actions.add(action);
					}
				}
				policy.replacePolicy(principal, new SpaceActionPermission(permission.getName(), current.getCreatedTimeString(), actions.toString()));
			}
		}
	}

	/**
	 * Deletes the stored permissions of a space.
	 */
	public void deleteSpacePermissions(String spaceId)
	{
		PermissionPolicy policy = LocalKeyStore.getInstance().getPolicy(spaceId);
		if (policy != null)
		{
			policy.deletePermissions();
		}
		else
		{
			Log.err("Session", "No permission policy for space " + spaceId);
		}
	}
}
