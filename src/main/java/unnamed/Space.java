/*
 * Models one shared space on top of the database-backed base class, keeping the member, resource
 * and attribute tables in memory alongside a permission policy, a download/archive queue and a
 * transaction history. The id constructor loads the stored row, loads the policy, builds the queue
 * and derives the label and encrypted flag. Each *Tx method applies one history transaction: it
 * updates the database, the global resource or person registry, the in-memory tables and the UI
 * notifier, and returns the stamp from the history's handle call or -1. destroy tears everything
 * down in a fixed order and nulls the collaborators, so the object cannot be used afterwards.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;
import com.calsavan.spin.api.service.ResourceService;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class Space extends DatabaseSpace implements SpaceInfo
{
	public static final int MODE_PRIMARY = 1;
	public static final int MODE_SECONDARY = 2;
	protected boolean closed2 = false;
	public    Thread worker;
	/**
	 * Built only by the id constructor; it is null after destroy or when the protected no-argument
	 * constructor was used.
	 */
	protected SpaceArchive downloadQueue;
	protected Vector queuedResources = new Vector();
	/**
	 * Starts at -1 and is only read here, through getLatestIndex.
	 */
	protected long latestIndex = -1;
	protected boolean refreshing = false;
	protected boolean online = false;
	/**
	 * Permission policy for this space, loaded in the id constructor; listKeys tolerates it being
	 * null, which it is after destroy.
	 */
	protected SpinPermissionPolicy store;
	protected boolean keyEncrypted = false;
	protected boolean invited = false;
	/**
	 * Not assigned by these constructors, but the date getters and every Tx method dereference it
	 * without a null check, so it must be set before they run.
	 */
	protected TransactionManager history;
	protected SpaceTransactionLock lock = new SpaceTransactionLock();
	protected boolean attributesLoaded = false;
	
	/**
	 * Leaves spaceId, store and downloadQueue unset for subclasses that fill them another way.
	 */
	protected Space()
	{
		super();
	}
	
	public Space(String id) throws SpaceException, Exception
	{
		super();
		// spaceId is set first because load() and the policy built from this space come after it.
		spaceId = id;
		load();
		store = new SpinPermissionPolicy(this);
		store.load();
		this.downloadQueue = new SpaceArchive(this);
		// Any non-empty label marks the space encrypted; a null or empty label leaves the
		// encrypted flag as load() set it.
		label = store.findFirstImplyingSubject(); 
		if (label != null && label.length() > 0)
		{ 
			encrypted = true; 
		}
	}
	
	public abstract boolean join(String id, boolean local);
	
	public abstract boolean grantAccess(String userID);
	
	public abstract boolean inviteMember(String issuerId, String memberId, String inviteKey);
	
	public abstract boolean banMember(String issuerId, String memberId);
	
	public abstract boolean removeMember(String id, String name);
	
	public abstract boolean addResource(String id, MetaData data);
	
	public abstract boolean deleteResource(String ownerId, String resourceId);
	
	public abstract boolean modifyResource(String issuerId, String resourceId, MetaData data);
	
	public abstract boolean activate();
	
	public abstract boolean freeze(String issuerId);
	
	public abstract boolean thaw(String issuerId);
	
	public abstract void sendEmailInvite(String issuerId, String email, String password);
	
	
	public Date getCreatedDate()
	{
		// The creation time comes from the current user's own policy; a user with no policy gets
		// null.
		if (store.getPolicy(Session.getInstance().getUserId()) != null)
		{
			return new Date(store.getPolicy(Session.getInstance().getUserId()).getCreatedTime());
		}
		else 
		{ 
			return null; 
		}
	}
	
	public Date getFirstVersionDate()
	{
		// Stamp 0 is the first transaction in the history.
		if (history.getTransactionByStamp(0) != null)
		{
			return history.getTransactionByStamp(0).getCommitDate();
		}
		else
		{ 
			return null; 
		}
	}
	
	public Date getLatestVersionDate()
	{
		// localTimestamp counts versions, so the newest stamp is one below it: a timestamp of 5
		// looks up stamp 4.
		int i = (int) localTimestamp - 1;
		if (history.getTransactionByStamp(i) != null)
		{
			return history.getTransactionByStamp(i).getCommitDate();
		}
		else 
		{ 
			return null; 
		}
	}
	
	
	
	public void reloadSpace(String ownerId)
	{
		// Only restarts the queues when ownerId is a member key; otherwise nothing happens.
		if (members.containsKey(ownerId))
		{
			downloadQueue.startLocalSaveQueue();	
			downloadQueue.startResourceQueue();
		}
	}
	
	public long getLatestIndex() { return latestIndex; }
	
	public boolean isInQueue(String resId)
	{
		return downloadQueue.hasResource(resId);
	}
	
	public boolean isCurrentUserOwner()
	{
		try
		{
			// Compares the account person of the host peer with ownerId, ignoring case; any
			// exception along this chain makes the answer false.
			String id = PeerManager.getInstance().getPeer(hostId).getAccount().getPersonId();
			return (id.equalsIgnoreCase(ownerId));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public Enumeration listKeys() 
	{
		if (store != null)
		{
			return store.getKeys();
		}
		else
		{
			// An empty enumeration stands in for the keys when there is no policy.
			return new Hashtable().keys();
		}
	}

	public SpaceArchive getDownloadQueue() { return downloadQueue; }
	
	public void fillMetaData(MetaData data)
	{
		try
		{
			Enumeration enm = members.keys();
			String userID = Session.getInstance().getUserId();
			while (enm.hasMoreElements())
			{
				String id   = (String)enm.nextElement();
				String name = (String)members.get(id);
				// Copies id to name for every member except the current user, matching ids without
				// case and skipping empty names; an exception is logged and stops the copy
				// partway.
				if (!id.equalsIgnoreCase(userID) && name != null && name.length() > 0)
				{
					data.put(id, name);
				}
			}
		}
		catch (Exception e)
		{
			Log.err("Space", e);
		}
	}
	
	public Object getMemberTable() { return members; }

	public Enumeration getMemberIds() { return members.keys(); }

	public Vector getMemberList() 
	{ 
		// A new Vector of the member ids, so callers can change it without touching the table.
		return new Vector(members.keySet()); 
	}

	public Enumeration getMemberNames() { return members.elements(); }

	public synchronized Vector getResourceIds(String role) 
	{
		return new Vector(resources.keySet());
	}

	public synchronized Vector getResourceValues(String role)
	{ 
    	Vector result = new Vector();
    	Enumeration enm = resources.keys();
    	while (enm.hasMoreElements())
    	{
    		// Each value is the resource name stored by addResourceTx.
    		result.add((String)resources.get(enm.nextElement()));
    	}
		return result;
	}

	public String getOwnerId() { return ownerId; }

	public boolean isLocked() { return frozen; }

	public boolean isPublic() { return inviteable; }

	public boolean isEncrypted() { return encrypted; }

	protected abstract void updateFrozen(boolean flag);
	
	protected abstract void setMode(boolean flag);

	public boolean announceToAll()
	{
		boolean result = false;
		try
		{
			// True only when the EVERYONE policy implies resource admin permission; a missing
			// policy or any exception leaves false.
			result = store.getPolicy("EVERYONE").implies(
												  SpaceActionPermission.createResourceAdminPermission(spaceId));
		}
		catch (Exception e)
		{ }
		return result;
	}

	// Checks membership or an invite key held by the local person, then grants view permission
	public boolean validateMember(String id)
	{
		boolean result = false;
		// A null id is rejected before any lookup.
		if (id == null)
		{
			return result;
		}
		// An id is accepted if it is a member key, or if the space holds a non-empty invite key
		// and the id equals the local person id, ignoring case.
		boolean member = members.containsKey(id);
		boolean password = false;
		try
		{
			// A null inviteKey throws here and is treated as having no key.
			if (inviteKey.length() > 0)
			{
				// the invite key of a space is the one the local person holds
				password = id.equalsIgnoreCase(Session.getInstance().getPersonId());
			}
		}
		catch (Exception e)
		{ 
			password = false;
		}
		if (!(member || password))
		{
			return result;
		}
		try
		{
			// View permission is granted only after one of the two checks passed; a failure in the
			// grant returns false.
			Session.getInstance().grantPermission(id, 
												  SpaceActionPermission.createViewPermission(spaceId));
			result = true;
		}
		catch (Exception e)
		{ 
			result = false;
		}
		return result;
	}
	
	public boolean hasInviteKey()
	{
		try
		{
			// A null key throws and is reported as false.
			return inviteKey.length() > 0;
		}
		catch (Exception e)
		{ 
			return false;
		}
	}
	
	public boolean hasPendingInvite()
	{
		try
		{
			// A pending invite needs both a non-empty key and the invited flag.
			return inviteKey.length() > 0 && invited;
		}
		catch (Exception e)
		{ 
			Log.err("Space", e);
			return false; 
		}
	}
	
	public boolean hasAttribute(String label)
	{ return attributes.containsKey(label); }

	public boolean canUseResource(String resourceId)
	{
		// A resource is usable if this space holds it or the global resource manager knows it.
		return resources.containsKey(resourceId) || SpinResourceManager.getInstance().hasResource(resourceId);
	}
	
	public boolean hasResource(String id) { return resources.containsKey(id); }
	
	public Hashtable copyAttributes()
	{
		// A shallow copy: callers can change the table without affecting the space, but the values
		// are shared.
		return (Hashtable)attributes.clone();
	}
	
	public abstract void sync();
	
	protected void destroy()
	{
		try
		{
			// Resources are removed first, while the service and queue still exist; then the cache
			// dir, relations, members, permissions and history; then the row is deleted and the
			// references nulled, so later calls using them fail with NullPointerException.
			Vector names = getResourceIds();
			while (names.size() > 0)
			{
				try
				{
					// The id is taken off the list before removal, so a failing resource still
					// lets the loop reach its end.
					String id = (String)names.remove(0);
					removeResourceNow(id);
				}
				catch (Exception e)
				{ 
					Log.err("Space", "Problem removing resource from space NOW");
					Log.err("Space", e);
				}
			}
			downloadQueue.removeEmptyCacheDir();
			
			removeResourceRelations();
			
			removeMembers();
			
			Session.getInstance().deleteSpacePermissions(spaceId);
			
			history.clearSpaceTransactions(spaceId);
			
			// Both timestamps are pushed far below any real stamp once the history is cleared.
			localTimestamp = -1000;
			
			hostTimestamp = -1000;
						
			deleteSpace();
			
			downloadQueue = null;
			// Breaks the history's back reference to this space before dropping it.
			history.space = null;
			history = null;
			lock = null;
			store = null;
		}
		catch (Exception e)
		{ 
			Log.err("Space", e);
		}
	}
	
	protected void incrementVersion()
	{ 
		// Bumps and persists the host version, e.g. 7 becomes 8.
		++hostTimestamp;
		setHostTimestamp(hostTimestamp);
	}
	
	public void moveToHost(String newHostId)
	{
		// A null host id is ignored and the current host stays.
		if (newHostId != null)
		{
			Log.dev("Space", "Move succeeded - setting new hostID " + newHostId);
			updateHostId(newHostId);
		}
	}
	
	public void setOfflineMode(boolean flag)
	{
		// Going offline (true) persists and archives every resource; going online only withdraws
		// resources not marked forced.
		setPersistent(flag);
		if (!flag)
		{
			Enumeration enm = resources.keys();
			SpinResourceManager reg = SpinResourceManager.getInstance();
			while (enm.hasMoreElements())
			{
				try
				{
					String id = (String)enm.nextElement();
					Resource res = reg.getResource(id);
					if (!res.isForced())
					{
						res.markNotDone();
						downloadQueue.dequeueResource(res);
						downloadQueue.cancelRetrieval(res);
						// The UI message carries "spaceId|resourceId|type" under code 220; a
						// failure for one resource is logged and the loop continues.
						UserInterfaceMessenger.sendUIMessage(220,
								  				   			 this.getSpaceId() + "|" + id + "|" + res.getType());
					}
				}
				catch (Exception e)
				{ 
					Log.err("Space", "Problem attempting remove resource from download que: " + e.getMessage());
				}
			}
		}
		else
		{
			archiveResources();
		}
	}
	
	public void archiveResources()
	{
		try
		{
			// Nothing is queued unless the space is persistent.
			if (isPersistent())
			{
				Enumeration enm = resources.keys();
				SpinResourceManager reg = SpinResourceManager.getInstance();
				while (enm.hasMoreElements())
				{
					try
					{
						String id = (String)enm.nextElement();
						// The queue check keeps a resource from being queued twice.
						if (!downloadQueue.hasResource(id))
						{
							Resource res = reg.getResource(id);
							downloadQueue.queueResource(res);
						}
					}
					catch (Exception e)
					{ 
						Log.err("Space", "Problem attempting to que resource for archive");
					}
				}
			}
		}
		catch (Exception e)
		{ 
			Log.err("Space", e);
		}
	}
	
	
	
	// ********************************* 
	//  UPDATE METHODS FOR HISTORY
	// *********************************
	
	protected int addMemberTx(Transaction trans, Person user)
	{
		// Returns the history stamp for the add, or -1 for a null argument or an exception.
		int result = -1;
		try
		{
			if (trans != null && user != null)
			{
				String userName = user.getUsername();
				// The person is registered globally even if already a member.
				PersonManager.getInstance().addPerson(user);
				
				Log.dev("Space", "Attempting to add member: "+user.getUsername());
				if (!isMember(user.getPersonId()))
				{
					Log.dev("Space", "Adding member: "+user.getUsername());
					// The history is updated in both branches, so a repeat add still yields a
					// stamp.
					result = history.handleAdd(trans);
					addMember(user.getPersonId());
					// getMemberTable returns members, so this locks the same table other code
					// synchronizes on.
					synchronized (getMemberTable())
					{
						members.put(user.getPersonId(), userName);
						String localId = Session.getInstance().getUserId();
						// The UI is told of the new member (code 1200) only when it is not the
						// local user.
						if (localId != null && !localId.equalsIgnoreCase(user.getPersonId()))
						{
							UiNotifier.getInstance().sendCodedTriple(1200, 
																		  spaceId, user.getPersonId());
						}
					}
				}
				else	
				{
					Log.dev("Space", user.getUsername()+" is already a member!");
					result = history.handleAdd(trans);
				}
			}
			else
			{
				if (trans == null)
				{
					Log.err("Space", "Transaction object is null in addMember");
				}
				else if (user == null)
				{ 
					Log.err("Space", "Person object is null in addMember");
				}
			}
		}
		catch (Exception e)
		{ 
			Log.err("Space", e);
		}
		return result;
	}
	
	protected int recordRemove(Transaction trans)
	{
		int result = -1;
		if (trans != null)
		{
			// Only the history is updated; the tables are left alone.
			result = history.handleRemove(trans);
		}
		else
		{ 
			Log.err("Space", "Transaction object is null in removeMember");
		}
		return result;
	}
	
	protected int removeMemberTx(Transaction trans)
	{
		int result = -1;
		if (trans != null)
		{
			// A person unknown to the person manager is only recorded in the history; a known
			// person who is not a member gives -1 with nothing recorded.
			Person user = PersonManager.getInstance().getPerson(trans.getObjectId());
			if (user != null)
			{
				if (members.containsKey(user.getPersonId()))
				{
					// The member leaves the in-memory table and the UI is told (code 1210) before
					// the database removal, so a database failure still leaves it gone from memory
					// with a result of -1.
					members.remove(user.getPersonId());
					UiNotifier.getInstance().sendCodedTriple(1210, 
																  spaceId, user.getPersonId());
					boolean removed = super.removeMember(user.getPersonId());
					if (removed)
					{
						result = history.handleRemove(trans);
					}
					else
					{
						Log.err("Space", "Failure to remove member from database");
						Log.err("Space", "Member does not exist in the space member list");
					}
				}
				else 
				{
					Log.err("Space", "Member does not exist in the space member list");
				}
			}
			else
			{ 
				result = recordRemove(trans);
			}
		}
		else
		{
			Log.err("Space", "Transaction object is null in removeMember");
		}
		return result;
	}	
	
	// addResource
	protected int addResourceTx(Transaction trans, Resource res)
	{
		int result = -1;
		if (trans != null)
		{
			if (res != null)
			{
				// The resource is registered globally on every call, even when this space already
				// holds it.
				SpinResourceManager.getInstance().addResource(res);
				if (!resources.containsKey(res.getResourceId()))
				{
					// A new resource is recorded, stored, added to the table and announced; a
					// resource already present is only recorded in the history.
					result = history.handleAdd(trans);
					super.addResource(res);
					resources.put(res.getResourceId(), res.getName());
					try
					{
						SpaceUpdateManager.getInstance().addParentUpdate(res.getResourceId(), 
								 								   	res.getParentId(), 
								 								   	spaceId);
						UiNotifier.getInstance().sendAddTriple(spaceId, res.getResourceId(), 
							  										res.getType());
					}
					catch (Exception e)
					{
						// Parent update or UI failures are logged and do not change the result.
						Log.err("Space", e);
					}
				}
				else
				{
					result = history.handleAdd(trans);
				}
			}
			else
			{ 
				Log.err("Space", "resource is null in addResource");
			}
		}
		else
		{
			Log.err("Space", "Transaction object is null in addResource");
		}
		return result;
	}
	
	protected int modifyResourceTx(Transaction trans, MetaData data)
	{
		int result = -1;
		if (trans != null)
		{
			String id = trans.getObjectId();
			
			// The resource must be known to the global manager but need not belong to this space.
			if (SpinResourceManager.getInstance().hasResource(id))
			{
				Resource res = SpinResourceManager.getInstance().getResource(id);
				result = history.handleModify(trans);
				// The resource is updated and the commit announced only when the history accepted
				// the change with a positive stamp.
				if (result > 0)
				{
					try
					{
						res.update(data);
						UiNotifier.getInstance().sendCommitTriple(spaceId,
																	   res.getResourceId(), 
																	   res.getType());
						Log.dev("Space:modifyResource", "Updating resource information....");
					}
					catch (Exception e)
					{ 
						Log.err("Space", e);
					}
				}
			}
			else
			{ 
				// An unknown resource returns 0, set apart from -1 for a null transaction.
				result = 0;
				Log.err("Space:modifyResource", "Attempting to modify non-existent resource: "+id);
			}
		}
		else
		{
			Log.err("Space", "Transaction object is null in addResource");
		}
		return result;
	}
	
	protected int recordModify(Transaction trans)
	{
		int result = -1;
		if (trans != null)
		{ 
			result = history.handleModify(trans);
		}
		else
		{ 
			Log.err("Space", "Transaction object is null in addMember");
		}
		return result; 
	}
	
	protected int recordAdd(Transaction trans)
	{
		int result = -1;
		if (trans != null)
		{
			result = history.handleAdd(trans);
		}
		else
		{ 
			Log.err("Space", "Transaction object is null in addMember");
		}
		return result; 
	}
	
	protected int removeResourceTx(Transaction trans)
	{
		int result = -1;
		try
		{
			// A null transaction throws here and ends as -1 through the outer catch.
			String id = trans.getObjectId();
			Resource res = SpinResourceManager.getInstance().getResource(id);
			
			// A resource unknown globally is only recorded in the history.
			if (res != null)
			{
				Log.dev("Space", "REMOVING RESOURCE "+res.getName());
				
				if (resources.containsKey(id))
				{
					// With more than one resource in the space, the child resources owned by
					// others are deleted first through the abstract deleteResource.
					if (holdsOtherResources())
					{
						unlinkResourceAttributes(id);
					}
					
					boolean removed = false;
					try
					{
						ResourceService thisService = ServiceManager.getInstance().getService(res.getType());
						if (thisService != null)
						{
							MetaData data = new MetaData();
							SpinResourceManager.getInstance().fillResourceData(id, data);
							data.put("id", id);
							try
							{
								// The resource's service removes its own data first, given the
								// stored resource data plus its id under "id".
								thisService.removeResource(data);
							}
							catch (Throwable e)
							{
								Log.err("Space", "Problem removing resource from service "+res.getType());
								// A service failure aborts before the database removal and before
								// the history is updated.
								return -1;
							}
						}
					}
					catch (Exception e)
					{ 
						Log.err("Space", "Problem calling "+res.getType()+" service removing resource: "+id);
						Log.err("Space", e);
					}
					
					// Lookup errors in the service block are logged and removal continues here.
					removed = super.removeResource(id);
					
					if (removed)
					{
						// Only a successful database removal clears the global registry, archived
						// data, table entry and alert, and sends the UI remove notice.
						SpinResourceManager.getInstance().deleteResource(id);
						downloadQueue.removeArchivedData(id);
						resources.remove(id);
						SpaceUpdateManager.getInstance().removeAlert(id, false);
						UiNotifier.getInstance().sendRemoveTriple(spaceId, id, res.getType());
					}
				}
				
				// The history is updated even when the space does not hold the resource or the
				// database removal failed.
				result = history.handleRemove(trans);
			}
			else
			{
				result = recordRemove(trans);
			}
		}
		catch (Exception e)
		{ 
			Log.err("Space", e);
		}
		return result;
	}
	
	protected void removeResourceNow(String rid)
	{
		try
		{
			// Follows the same path as removeResourceTx but records no history, clears no alert
			// and unlinks no children.
			Resource res = SpinResourceManager.getInstance().getResource(rid);
			if (res != null)
			{				
				boolean removed = false;
				try
				{
					ResourceService thisService = ServiceManager.getInstance().getService(res.getType());
					if (thisService != null)
					{
						MetaData data = new MetaData();
						SpinResourceManager.getInstance().fillResourceData(rid, data);
						data.put("id", rid);
						try
						{
							thisService.removeResource(data);
						}
						catch (Throwable e)
						{
							Log.err("Space", "Problem removing resource NOW from service "+res.getType());
							return;
						}
					}
				}
				catch (Exception e)
				{ 
					Log.err("Space", "Problem calling "+res.getType()+" service removing resource: "+rid);
					Log.err("Space", e);
				}
				
				removed = super.removeResource(rid);
				
				if (removed)
				{
					SpinResourceManager.getInstance().deleteResource(rid);
					downloadQueue.removeArchivedData(rid);
					resources.remove(rid);
					UiNotifier.getInstance().sendRemoveTriple(spaceId, rid, res.getType());
				}
			}
		}
		catch (Exception e) 
		{ 
			Log.err("Space", "Problems removing resource NOW!");
			Log.err("Space", e);
		}
	}	
	
	protected void unlinkResourceAttributes(String rid)
	{
		// Maps each child resource id to its owner id; each pair is handed to deleteResource as
		// (owner, child).
		Hashtable attributes = SpinResourceManager.getInstance().getChildOwners(rid);
		Enumeration enm = attributes.keys();
		while (enm.hasMoreElements())
		{
			String id = (String)enm.nextElement();
			deleteResource((String)attributes.get(id), id);
		}
	}
	
	public boolean isSpaceAvailable()
	{
		try
		{
			// The space counts as available only while its host peer is online.
			return PeerManager.getInstance().isPeerOnline(hostId);
		}
		catch (Exception e)
		{ 
			Log.err("Space", "Problem checking to see if space is available.");
			return false;
		}
	}
	
	public long calculateUploadFitness()
	{
		long fitness = 0;
		long bandWidth = 0;
		Enumeration enm = members.keys();
		
		while (enm.hasMoreElements())
		{
			String id = (String)enm.nextElement();
			Person user = PersonManager.getInstance().getPerson(id);
			// Sums the upload bandwidth of every known peer of every member, skipping negative
			// values: peers at 100, -1 and 50 give 150.
			Iterator p = user.getPeers();
			
			while (p.hasNext())
			{
				Peer temp = PeerManager.getInstance().getPeer((String)p.next());
				if (temp != null)
				{
					bandWidth = temp.getUploadBandwidth();
					if (bandWidth > -1)
					{
						fitness += bandWidth;
					}
				}
			}
		}
		
		Log.dev("Space:"+name, "Upload fitness is "+fitness);
		
		return fitness;
	}
	
	// Removal of one resource takes its child resources along when the space holds others
	protected boolean holdsOtherResources()
	{
		// True when the space holds more than one resource.
		return resources.size() > 1;
	}
	
	// Starts the archive queues of a space the local person belongs to
	public void initialize()
	{
		// The queues are started before archiveResources queues into them.
		downloadQueue.startLocalSaveQueue();
		downloadQueue.startResourceQueue();
		archiveResources();
	}
	
	// Stops the heartbeat and the downloads of a space about to be deleted
	public void prepareRemoval()
	{
		// The space leaves the heartbeat first, then each known resource is dequeued and its
		// retrieval cancelled.
		SpaceManager.getInstance().removeHeartbeatSpace(spaceId);
		Enumeration enm = resources.keys();
		while (enm.hasMoreElements())
		{
			Resource res = SpinResourceManager.getInstance().getResource((String)enm.nextElement());
			if (res != null)
			{
				downloadQueue.dequeueResource(res);
				downloadQueue.cancelRetrieval(res);
			}
		}
	}
	
	// The local person, as the member holding this space's archive
	public String getMemberId() { return Session.getInstance().getPersonId(); }
	
	// Records a cached copy of a resource with a modify transaction, so the members learn of it
	public void addResourceRecord(ResourceRecord record)
	{
		String id = record.getResourceId();
		Resource res = SpinResourceManager.getInstance().getResource(id);
		// Only a resource both known globally and held by this space is recorded; its own metadata
		// is applied back through a modify transaction.
		if (res != null && resources.containsKey(id))
		{
			modifyResourceTx(new ModifyTransaction(id, spaceId), res.getMetaDataCopy());
		}
	}
	
	// The space title, URL encoded
	public String getEncodedName()
	{
		// Splits at the first bar at most and encodes the last part: "abc|My Space" gives
		// "My+Space", and a name with no bar is encoded whole.
		String[] parts = name.split("\\|", 2);
		try
		{
			return URLEncoder.encode(parts[parts.length - 1], "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// The unencoded title is returned if UTF-8 is not available.
			return parts[parts.length - 1];
		}
	}
	
	// Files added to a space are scanned for viruses on its host
	public boolean isVirusScanEnabled()
	{
		// True only when the local peer is the host of this space.
		return hostId != null && hostId.equalsIgnoreCase(PeerManager.getInstance().getLocalPeerId());
	}
	
	// A space with a link key can be opened through the thin client
	public boolean isThinClient()
	{
		// The same non-empty label test the constructor uses to set encrypted.
		return label != null && label.length() > 0;
	}
	
	public Date getResourceDate(String id) { return history.getCommitDate(id); }
	
	public int getResourceStamp(String id) { return history.getTransactionStamp(id); }
	
	/**
	 * Expects "ENCRYPTED#<hex>": the hex is decrypted with the password, the plaintext must start
	 * with that password, and the rest becomes the invite key, so plaintext "pw" + "KEY" with
	 * password "pw" leaves "KEY".
	 */
	public boolean unencryptInviteKey(String password)
	{	
		boolean success = false;
		
		try
		{
			if (inviteKey != null)
			{
				// An empty key or a missing second token makes nextToken throw, which ends as
				// false.
				StringTokenizer token = new StringTokenizer(inviteKey,"#");
				String encrypted = token.nextToken();
				if (encrypted != null && encrypted.equalsIgnoreCase("ENCRYPTED"))
				{
					encrypted = token.nextToken();
					if (encrypted != null)
					{
						String unencrypted=null;
						// The cipher named here is the one decryptHexWithPassword uses for the hex
						// text.
						SymmetricEncryptionEngine crypto = new SymmetricEncryptionEngine("AES/ECB/PKCS7Padding");
						unencrypted = new String(crypto.decryptHexWithPassword(encrypted, password));
						
						// A plaintext that does not start with the password fails and leaves the
						// key unchanged.
						if (unencrypted != null && unencrypted.startsWith(password))
						{
							String unencryptedKey = unencrypted.substring(password.length(),
																		  unencrypted.length());
							if (unencryptedKey != null)
							{
								Log.dev("Space","We have successfully unencrypted the invite key");
								inviteKey = unencryptedKey;
								success = true;
							}
							else 
							{
								Log.err("Space","UnencryptedKey is NULL");
							}
						}
						else
						{
							Log.err("Space","Validation of InviteKey Failed");
						}
					}
					else
					{
						Log.err("Space","No Encrypted InviteKey after ENCRYPTED#");
					}
				}
				else
				{
					// A key whose first token is not ENCRYPTED is taken as plain text and counts
					// as success.
					Log.dev("Space","InviteKey is already unencrypted");
					success = true;
				}
			}
			else
			{
				Log.err("Space","Cannot unencrypt InviteKey is NULL");
				// A null key also returns true, with an error logged.
				success = true;
			}
		}
		catch (Exception e)
		{
			Log.err("Space","Problems unencrypting inviteKey");
			Log.err("Space",e);
		}
		return success;
	}
}
