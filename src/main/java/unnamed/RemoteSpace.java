package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;
import com.calsavan.spin.api.common.TDProperties;

import java.util.Vector;

/**
* A space hosted on another peer.
*/
public class RemoteSpace extends Space
{
    protected Object syncLock = new Object();

    // Time at which last synchronize was sent by local peer
    protected long lastSyncTime = 0l;

    protected boolean hostSynced = false;

    private Object sendLock = new Object();

    private RemoteSpace()
    {
    }

    public RemoteSpace(String id)
        throws RemoteSpaceException, Exception
    {
        super(id);

        frozen = false;

        history = new RemoteSpaceTransactionManager(this);
        history.loadTransactions();
    }

    // -------------------------------------------------------------------------
    /**
    *    Creates and saves a new space and sets the state of this peer to
    *    Active.
    */
    public RemoteSpace(String spaceId, String name, String ownerId, String hostId, boolean openToEveryone)
    {
       
        this.spaceId = spaceId;
        this.name = name;

        this.hostId = hostId;
        this.ownerId = ownerId;

        latestIndex = 0;
        hostTimestamp = 0;

        persistent = TDProperties.getInstance().getBooleanProperty("spaces.autodownload.all");
        
        try
        {
            save();

            store = new SpinPermissionPolicy(this);
            store.load();

            if (openToEveryone)
            {
                store.addDefaultPermissions(1);
            }

            history = new RemoteSpaceTransactionManager(this);

            active = true;
        }
        catch (Exception ex)
        {
            Log.err("RemoteSpace", ex);
        }

        downloadQueue = new SpaceArchive(this);

        if (persistent) archiveResources();
    }

    public RemoteSpace(String spaceId, String name, String ownerId, String hostId, String inviteKey, boolean openToEveryone)
    {

        this.spaceId = spaceId;
        this.name = name;

        this.hostId = hostId;
        this.ownerId = ownerId;
        this.inviteKey = inviteKey;

        latestIndex = 0;
        hostTimestamp = 0;

        persistent = TDProperties.getInstance().getBooleanProperty("spaces.autodownload.all");
        
        try
        {
            save();

            store = new SpinPermissionPolicy(this);
            store.load();

            if (openToEveryone)
            {
                store.addDefaultPermissions(1);
            }

            history = new RemoteSpaceTransactionManager(this);

            active = true;
        }
        catch (Exception ex)
        {
            Log.err("RemoteSpace", ex);
        }

        downloadQueue = new SpaceArchive(this);

        if (persistent) archiveResources();
    }

    public boolean join(String id, boolean local)
    {
        invited = true;

        try
        {
            if ( !isSpaceAvailable())
            {

                Log.err("RemoteSpace", "WARNING: ATTEMPTED JOIN SPACE " + name + " - HOSTED ON DISCONNECTED PEER " + PeerManager.getInstance().getPeerName(hostId));

                return false;
            }

            if ( !refreshing)
            {

                refreshing = true;
                latestIndex = -1;

                SpaceJoinProcessor handler = new SpaceJoinProcessor();
                Object waitLock = handler.sendJoinRequest(this);

                try
                {
                    synchronized (waitLock)
                    {
                        // Attempt to wait for one minute
                        waitLock.wait(60000);
                    }
                }
                catch (Exception ex)
                {
                    Log.err("RemoteSpace", "Problem waiting for join reply");
                }

                refreshing = false;

                if (latestIndex >= 0)
                {

                    Log.dev("RemoteSpace", "Successfully joined " + name + " with timestamp: " + latestIndex);

                    UiNotifier.getInstance().sendCoded(600, "1|" + spaceId + "|" + getLatestIndex());

                    return true;
                }
                else
                {
                    Log.err("RemoteSpace", "FAILED TO JOIN SPACE " + name);

                    UiNotifier.getInstance().sendCoded(-600, "1|" + spaceId + "|" + getLatestIndex());

                    return false;
                }
            }

            Log.err("RemoteSpace", "ALREADY WAITING TO JOIN SPACE " + name);

            return false;
        }
        catch (Exception ex)
        {
            Log.err("RemoteSpace", ex);

            return false;
        }
    }

    public synchronized boolean addResource(String location, MetaData data)
    {
        try
        {
            Resource resource = SpinResourceManager.getInstance().createResource(location, data);

            if (resource.isBinary() && !downloadQueue.hasResource(resource.getResourceId()))
            {

                if ( !downloadQueue.cacheLocally(resource))
                {

                    SpinResourceManager.getInstance().deleteResource(resource.getResourceId());
                    return false;
                }
            }

            ConsumedTransaction tTrans = new ConsumedTransaction(resource.getResourceId(), spaceId);

            addResourceTx(tTrans, resource);

            return true;
        }
        catch (Exception ex)
        {
            Log.err("RemoteSpace", "Problem adding remote space resource");
            Log.err("RemoteSpace", ex);

            return false;
        }
    }

    public synchronized boolean deleteResource(String ownerId, String resourceId)
    {
        RemoveTransaction tTrans = new RemoveTransaction(resourceId, spaceId);

        removeResourceTx(tTrans);

        UiNotifier.getInstance().sendNotice320(spaceId);
        return true;
    }

    public synchronized boolean modifyResource(String issuerId, String resourceId, MetaData data)
    {
        Resource temp = SpinResourceManager.getInstance().getResource(resourceId);

        try
        {
            temp.update(data);
            UiNotifier.getInstance().sendCommitTriple(spaceId, temp.getResourceId(), temp.getType());
        }
        catch (Exception ex)
        {
            Log.err("RemoteSpace", ex);
            return false;
        }

        ModifyTransaction modTrans = new ModifyTransaction(resourceId, spaceId);

        modifyResourceTx(modTrans, data);

        return true;
    }

    public synchronized void sync()
    {
        try
        {
            SpaceManager.getInstance().removeHeartbeatSpace(spaceId);

            SpaceManager.getInstance().deleteSpace(spaceId);

            activate();
        }
        catch (Exception ex)
        {
            Log.err("RemoteSpace", ex);
        }
    }

    public boolean freeze(String issuerId)
    {
        SpaceFreezeMessageProcessor handler = new SpaceFreezeMessageProcessor();

        handler.addFreezeElement(this);

        return true;
    }

    public boolean thaw(String issuerId)
    {
        SpaceThawMessageProcessor handler = new SpaceThawMessageProcessor();

        handler.addThawElement(this);

        return true;
    }

    public boolean grantAccess(String list)
    {
        return true;
    }

    public boolean banMember(String issuerId, String memberId)
    {
        new SpaceBanMessageProcessor().banMember(memberId, this);

        return true;
    }

    public boolean inviteMember(String issuerId, String memberId, String inviteKey)
    {
        new SpaceInviteMessageProcessor().sendInvites(this, issuerId, memberId, inviteKey);

        return true;
    }

    public boolean isValid()
    {
        return false;
    }

    public void sendEmailInvite(String issuerId, String email, String password)
    {
        new SpaceEmailInviteMessageProcessor().sendInvite(email, password, this);
    }

    public boolean sendUpdate(String is)
    {
        store.setPermission(is, inviteable);

        return true;
    }

    // Sends a synchronize message when the hosting peer is available
    public boolean activate()
    {
        if (isSpaceAvailable())
        {

            Log.dev("RemoteSpace", "Waiting to send synchronize remote space message: " + name);

            synchronized (sendLock)
            {
                lastSyncTime = System.currentTimeMillis();

                SpaceSyncMessageProcessor tHandler = new SpaceSyncMessageProcessor();

                tHandler.sendSyncRequest(this);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    protected void setMode(boolean flag)
    {
        setInviteable(flag);
    }

    protected void storeInviteKey(String key)
    {
        if ((key != null) && (key.length() > 0))
        {
            setInviteKey(key);
        }
    }

    protected void updateFrozen(boolean state)
    {
        if (frozen != state)
        {
            frozen = state;

            UiNotifier.getInstance().sendNotice320(spaceId);
        }
    }

    protected void setLinkKey(String linkKey)
    {
        if (linkKey.length() < 1)
        {
            setClosed(false);

            if (label.length() > 0)
            {
                store.clearSubjectRights(label);
            }

            label = "";
        }
        else
        {
            setClosed(true);

            label = linkKey;
            store.setSubjectExecute(label);
        }
    }

    protected synchronized void onJoinResult(boolean successful, long timestamp)
    {
        if (successful)
        {
            Log.dev("RemoteSpace", "SUCCESFULLY JOINED SPACE " + name);

            latestIndex = timestamp;

            if ((inviteKey != null) && (inviteKey.length() > 0))
            {
                applyInviteKey();
            }

            if (persistent) archiveResources();
            SpaceManager.getInstance().addHeartbeatSpace(spaceId);

            if ((timestamp != hostTimestamp) || ((RemoteSpaceTransactionManager)history).hasPending())
            {
                Log.dev("RemoteSpace", "Synchronizing space on join due to new transactions");
                activate();
            }
        }
        else
        {
            latestIndex = -1;
            SpaceManager.getInstance().removeHeartbeatSpace(spaceId);
        }
    }

    // The invite key has been used to join: it is not needed any more
    protected void applyInviteKey()
    {
        invited = false;
        clearInviteKey();
    }

    // Changes the invite key of this space; true when it changed
    protected boolean updateProperties(String properties)
    {
        if ((properties == null) || properties.equals(inviteKey))
        {
            return false;
        }
        storeInviteKey(properties);
        return true;
    }

    protected Vector getMissingIds()
    {
        return ((RemoteSpaceTransactionManager)history).findMissingIds();
    }

    protected int processTransaction(Transaction trans, Person person)
    {
        return addMemberTx(trans, person);
    }

    protected int routeTransaction(Transaction trans)
        throws Exception
    {
        String testId = Session.getInstance().getPersonId();

        if ((testId != null) && trans.getObjectId().equalsIgnoreCase(testId) && trans.isAuthorized())
        {
            return applyTransaction(trans);
        }
        else
        {
            return removeMemberTx(trans);
        }
    }

    // Records a removal of an object this space does not hold; when the local
    // person was removed the local copy of the space is deleted
    protected int applyTransaction(Transaction trans)
    {
        int result = recordRemove(trans);

        String localId = Session.getInstance().getPersonId();

        // a removal older than the join (a member invited again replays it) keeps the copy
        if ((localId != null) && trans.getObjectId().equalsIgnoreCase(localId) && !precedesJoin(trans))
        {
            SpaceManager.getInstance().deleteSpace(spaceId);
        }

        return result;
    }

    // Whether the host numbered the transaction before the timestamp it joined this peer at
    private boolean precedesJoin(Transaction trans)
    {
        try
        {
            return Long.parseLong(trans.getTransNum()) < latestIndex;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    protected int processResource(Transaction trans, Resource resource)
    {
        return addResourceTx(trans, resource);
    }

    protected int processAndDownload(Transaction trans, Resource resource)
    {
        int index = modifyResourceTx(trans, resource.getMetaData());

        if (index > -1)
        {
            String resId = trans.getObjectId();

            Resource collect = SpinResourceManager.getInstance().getResource(resId);

            if (collect != null)
            {
                if (persistent)
                {
                    downloadQueue.queueResource(collect);
                }
                else
                {
                    Log.dev("RemoteSpace", "Space " + name + " not persistent - not dowloading " + collect.getName());
                }
            }    
        }

        return index;
    }

    protected int applyModify(Transaction trans)
    {
        return recordModify(trans);
    }

    protected int applyResourceRemoval(Transaction trans)
    {
        return removeResourceTx(trans);
    }

    public boolean removeMember(String issuerId, String memberId)
    {
        try
        {
            RemoveTransaction self = new RemoveTransaction(memberId, spaceId);

            String localId = Session.getInstance().getPersonId();

            if ((localId != null) && localId.equalsIgnoreCase(memberId))
            {
                removeMemberTx(self);

                UiNotifier.getInstance().sendNotice310(spaceId);
            }
            else
            {
                history.handleRemove(self);
            }

            return true;
        }
        catch (Exception ex)
        {
            Log.err("RemoteSpace", ex);
            return false;
        }
    }

    protected int dispatchTransaction(Transaction trans)
        throws Exception
    {
        String objectId = trans.getObjectId();

        if (isMember(objectId))
        {
            return routeTransaction(trans);
        }
        else if (canUseResource(objectId))
        {
            return applyResourceRemoval(trans);
        }
        return applyTransaction(trans);
    }

    protected int dispatchResource(Transaction trans)
    {
        String objectId = trans.getObjectId();

        if (isMember(objectId))
        {
            Person person = PersonManager.getInstance().getPerson(objectId);

            return addMemberTx(trans, person);
        }
        else if (canUseResource(objectId))
        {
            Resource entry = SpinResourceManager.getInstance().getResource(objectId);

            return addResourceTx(trans, entry);
        }

        return recordAdd(trans);
    }

    protected Transaction getPendingAdd(String transid)
    {
        return ((RemoteSpaceTransactionManager)history).getPendingAdd(transid);
    }

    protected Transaction getPendingRemoval(String transid)
    {
        return ((RemoteSpaceTransactionManager)history).getPendingRemoval(transid);
    }

    protected Vector getPendingAddIds()
    {
        return history.getPendingAddIds();
    }

    protected Vector getPendingRemoveIds()
    {
        return history.getPendingRemoveIds();
    }

    protected Vector getPendingModifyIds()
    {
        return history.getPendingModifyIds();
    }

    protected Transaction getPendingModify(String transid)
    {
        return ((RemoteSpaceTransactionManager)history).getPendingModify(transid);
    }

    protected String getInviteKey()
    {
        return inviteKey;
    }
}
