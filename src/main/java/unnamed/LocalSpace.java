package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;
import com.calsavan.util.HashGenerator;

import java.util.Hashtable;

/**
* A space hosted on this peer: it authorizes the transactions of its members
* and pushes its changes to their peers.
*/
public class LocalSpace extends Space
{
    // Last timestamp each member peer is known to hold (peer id -> Long)
    public Hashtable peerTimestamps = new Hashtable();

    /**
    *    Loads a space hosted on this peer from the database.
    */
    public LocalSpace(String id)
        throws SpaceException, Exception
    {
        super(id);

        history = new LocalSpaceTransactionManager(this);
        history.loadTransactions();

        active = true;
    }

    // -------------------------------------------------------------------------
    /**
    *    Creates and saves a new space owned by the current person and hosted
    *    on this peer. The type selects the default permissions (1: everyone).
    */
    public LocalSpace(String name, int type, boolean frozen)
        throws Exception
    {
        this.spaceId = HashGenerator.fastSHAStringHash(name + System.currentTimeMillis() + this.hashCode());
        this.name = name;

        this.ownerId = Session.getInstance().getPersonId();
        this.hostId = PeerManager.getInstance().getLocalPeerId();
        this.frozen = frozen;

        latestIndex = 0;
        localTimestamp = 0;
        hostTimestamp = 0;

        save();

        store = new SpinPermissionPolicy(this);
        store.load();
        store.addDefaultPermissions(type);

        history = new LocalSpaceTransactionManager(this);

        downloadQueue = new SpaceArchive(this);

        active = true;
    }

    // ---------------------------------------------------------------------
    // Permissions
    // ---------------------------------------------------------------------

    // Whether the policy of this space gives the person the action
    private boolean isAllowed(String subjectId, SpacePermission action)
    {
        if (subjectId == null)
        {
            return false;
        }

        SpacePermission permission = store.getPolicy(subjectId);

        return (permission != null) && permission.implies(action);
    }

    public boolean allowJoin(String id)
    {
        return isAllowed(id, SpaceActionPermission.createJoinPermission(spaceId));
    }

    // A member that may still join may send changes; a banned member may not
    public boolean allowModify(String memberId)
    {
        return allowJoin(memberId);
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    public boolean isInviteable()
    {
        return inviteable;
    }

    public boolean hasLinkKey()
    {
        return (label != null) && (label.length() > 0);
    }

    public String getLinkKey()
    {
        return label;
    }

    public boolean isValid()
    {
        return history != null;
    }

    // ---------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------

    // Grants a person access to this space, making it a member first
    public boolean join(String id, boolean local)
    {
        if ( !allowJoin(id))
        {
            Log.err("LocalSpace", "ACCESS TO SPACE " + name + " DENIED FOR " + id);

            return false;
        }

        if ( !isMember(id))
        {
            Person person = PersonManager.getInstance().getPerson(id);

            if ((person == null) || (addMemberTx(new ConsumedTransaction(id, spaceId), person) < 0))
            {
                Log.err("LocalSpace", "Problem adding member " + id + " to space " + name);

                return false;
            }
        }

        attributes.put(id, id);

        if (local)
        {
            UiNotifier.getInstance().sendCoded(600, "1|" + spaceId + "|" + localTimestamp);
        }

        return true;
    }

    public boolean grantAccess(String userID)
    {
        return validateMember(userID);
    }

    // Makes a person a member with an invite or link key held in the policy
    public boolean addMember(String key, Person person)
    {
        SpacePermission permission = (SpacePermission)store.permissionTable.get(key);

        if ((person == null) || (permission == null) ||
            !permission.implies(SpaceActionPermission.createAddMemberPermission(spaceId)))
        {
            return false;
        }

        return addMemberTx(new ConsumedTransaction(person.getPersonId(), spaceId), person) > -1;
    }

    // Bans a member: the policy keeps an empty permission for it
    public boolean banMember(String issuerId, String nomineeId)
    {
        if ( !isAllowed(issuerId, SpaceActionPermission.createDelMemberPermission(spaceId)))
        {
            Log.err("LocalSpace", issuerId + " MAY NOT BAN MEMBERS OF " + name);

            return false;
        }

        store.clearSubjectRights(nomineeId);
        attributes.remove(nomineeId);

        if (isMember(nomineeId))
        {
            removeMemberTx(new RemoveTransaction(nomineeId, spaceId));
        }

        return true;
    }

    public boolean removeMember(String issuerId, String memberId)
    {
        if ( !memberId.equalsIgnoreCase(issuerId) &&
             !isAllowed(issuerId, SpaceActionPermission.createDelMemberPermission(spaceId)))
        {
            return false;
        }

        attributes.remove(memberId);

        // removed by another: its rights go too, or its next sync would join it again
        if ( !memberId.equalsIgnoreCase(issuerId))
        {
            store.clearSubjectRights(memberId);
        }

        return removeMemberTx(new RemoveTransaction(memberId, spaceId)) > -1;
    }

    public void removePerson(Person person)
    {
        if (person == null)
        {
            return;
        }

        attributes.remove(person.getPersonId());

        if (isMember(person.getPersonId()))
        {
            removeMemberTx(new RemoveTransaction(person.getPersonId(), spaceId));
        }
    }

    // Invites a person with the given invite key, registered in the policy
    public boolean inviteMember(String issuerId, String memberId, String inviteKey)
    {
        if ( !isAllowed(issuerId, SpaceActionPermission.createInviteMemberPermission(spaceId)))
        {
            return false;
        }

        store.setSubjectRead(inviteKey);

        new SpaceInviteMessageProcessor().sendInvites(this, issuerId, memberId, inviteKey);

        return true;
    }

    // Sends an email invitation; the invite key is encrypted with the password
    public void sendEmailInvite(String issuerId, String email, String password)
    {
        if ( !isAllowed(issuerId, SpaceActionPermission.createInviteMemberPermission(spaceId)))
        {
            Log.err("LocalSpace", issuerId + " MAY NOT INVITE TO " + name);

            return;
        }

        try
        {
            String key = HashGenerator.fastSHAStringHash(spaceId + email + System.currentTimeMillis());

            store.setSubjectRead(key);

            String inviteKey = key;

            if ((password != null) && (password.length() > 0))
            {
                SymmetricEncryptionEngine crypto = new SymmetricEncryptionEngine("AES/ECB/PKCS7Padding");
                inviteKey = "ENCRYPTED#" + crypto.encryptWithPasswordToString((password + key).getBytes(), password);
            }

            boolean userInvite = PersonManager.getInstance().containsPerson(email);

            SpaceEmailInvitation invitation = new SpaceEmailInvitation(spaceId, issuerId, email, inviteKey, userInvite);

            // the invite itself, without a member: its recipient replays it (SpaceManager.processInvite)
            SpaceInviteMessageProcessor invite = new SpaceInviteMessageProcessor();
            invite.addInviteElement(this, issuerId, "", inviteKey);
            invitation.setAttachment(XmlMessageProcessor.serialize(invite.document));

            invitation.send();
        }
        catch (Exception ex)
        {
            Log.err("LocalSpace", "Problem sending email invite for space " + name);
            Log.err("LocalSpace", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Resources of the local person
    // ---------------------------------------------------------------------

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

            return addResourceTx(new ConsumedTransaction(resource.getResourceId(), spaceId), resource) > -1;
        }
        catch (Exception ex)
        {
            Log.err("LocalSpace", "Problem adding local space resource");
            Log.err("LocalSpace", ex);

            return false;
        }
    }

    public synchronized boolean deleteResource(String ownerId, String resourceId)
    {
        int result = removeResourceTx(new RemoveTransaction(resourceId, spaceId));

        UiNotifier.getInstance().sendNotice320(spaceId);

        return result > -1;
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
            Log.err("LocalSpace", ex);
            return false;
        }

        return modifyResourceTx(new ModifyTransaction(resourceId, spaceId), data) > -1;
    }

    // ---------------------------------------------------------------------
    // Changes sent by members in a sync
    // ---------------------------------------------------------------------

    public void startSync()
    {
        lock.acquireWrite();
    }

    public void finishSync()
    {
        lock.releaseWrite();
    }

    public Transaction getTransaction(int stamp)
    {
        return history.getTransactionByStamp(stamp);
    }

    public int addResourceChange(Transaction trans, String memberId, Resource resource)
    {
        if (frozen || !isAllowed(memberId, SpaceActionPermission.createAddResourcePermission(spaceId)))
        {
            return -1;
        }

        return addResourceTx(trans, resource);
    }

    public int modifyResourceChange(Transaction trans, String memberId, Resource resource)
    {
        if (frozen || !isAllowed(memberId, SpaceActionPermission.createAddResourcePermission(spaceId)))
        {
            return -1;
        }

        return modifyResourceTx(trans, resource.getMetaData());
    }

    public int addMemberChange(Transaction trans, String memberId, Person person)
    {
        if ( !isAllowed(memberId, SpaceActionPermission.createAddMemberPermission(spaceId)))
        {
            return -1;
        }

        return addMemberTx(trans, person);
    }

    // An added object sent without its data: one the host knows already
    public int processTransaction(Transaction trans, String memberId)
    {
        String objectId = trans.getObjectId();

        if (PersonManager.getInstance().containsPersonId(objectId))
        {
            return addMemberChange(trans, memberId, PersonManager.getInstance().getPerson(objectId));
        }
        else if (SpinResourceManager.getInstance().hasResource(objectId))
        {
            return addResourceChange(trans, memberId, SpinResourceManager.getInstance().getResource(objectId));
        }

        Log.err("LocalSpace", "Cannot find object " + objectId + " added to space " + name);

        return -1;
    }

    public int removeObject(Transaction trans, String memberId)
    {
        String objectId = trans.getObjectId();

        if (isMember(objectId))
        {
            if ( !objectId.equalsIgnoreCase(memberId) &&
                 !isAllowed(memberId, SpaceActionPermission.createDelMemberPermission(spaceId)))
            {
                return -1;
            }

            attributes.remove(objectId);

            if ( !objectId.equalsIgnoreCase(memberId))
            {
                store.clearSubjectRights(objectId);
            }

            return removeMemberTx(trans);
        }
        else if (hasResource(objectId))
        {
            if (frozen || !isAllowed(memberId, SpaceActionPermission.createDelResourcePermission(spaceId)))
            {
                return -1;
            }

            return removeResourceTx(trans);
        }

        Log.err("LocalSpace", "Cannot find object " + objectId + " removed from space " + name);

        return -1;
    }

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    // Pushes the new transactions to the member peers
    public boolean activate()
    {
        try
        {
            new SpaceUpdateProcessor().notifyPeers(this, null);

            return true;
        }
        catch (Exception ex)
        {
            Log.err("LocalSpace", ex);

            return false;
        }
    }

    // Deletes the space and tells the member peers to drop their copies
    public synchronized void sync()
    {
        try
        {
            SpaceManager.getInstance().deleteSpace(spaceId);

            activate();
        }
        catch (Exception ex)
        {
            Log.err("LocalSpace", ex);
        }
    }

    // Freeze, when the issuer may administer the members
    public boolean freeze(String issuerId)
    {
        if ( !isAllowed(issuerId, SpaceActionPermission.createDelMemberPermission(spaceId)))
        {
            return false;
        }

        updateFrozen(true);

        return true;
    }

    // Thaw, when the issuer may administer the members
    public boolean thaw(String issuerId)
    {
        if ( !isAllowed(issuerId, SpaceActionPermission.createDelMemberPermission(spaceId)))
        {
            return false;
        }

        updateFrozen(false);

        return true;
    }

    protected void setMode(boolean flag)
    {
        setInviteable(flag);
    }

    protected void updateFrozen(boolean state)
    {
        if (frozen != state)
        {
            setFrozen(state);

            UiNotifier.getInstance().sendNotice320(spaceId);
        }
    }
}
