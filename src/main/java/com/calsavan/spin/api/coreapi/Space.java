package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.SpaceException;
import unnamed.SpaceNotFoundException;
import unnamed.LocalSpace;
import unnamed.UiNotifier;
import unnamed.SpinResourceManager;
import unnamed.Session;
import unnamed.SpaceManager;
import unnamed.SpaceArchive;
import unnamed.SpaceUpdateManager;

/**
 * Represents a Group Space
 * Typical usage:
 * <pre>
 * try {
 *     Space s = Space.createNewSpace("com.example.SharedSpace", "hello");
 * } catch (CreateSpaceException e) {
 *     //show exception messages
 * }
 * </pre>
 * To get an instance of an existing Space, use Space.getSpace(spaceID).
 */
public class Space implements ResourceContainer, Invitation {
    unnamed.Space coreSpace;
    private  String spaceID;
    private SpaceMetaData spaceMetaDataResource;
    private Thread coreSpaceSyncThread;
    private final Object coreSpaceSyncCreationLock = new Object();
    private static SoftReferenceHashtable spaceCache = new SoftReferenceHashtable();


    //the space added event is managed globally, so there is a static handle to it
    static SpaceAddedEvent spaceAddedEvent = new SpaceAddedEvent();
    ChildResourceAddedEvent childResourceAddedEvent = new ChildResourceAddedEvent(this);
    ResourceAddedEvent resourceAddedEvent = new ResourceAddedEvent(this);
    SpaceChangedEvent spaceChangedEvent = new SpaceChangedEvent(this);
    SpaceRemovedEvent spaceRemovedEvent = new SpaceRemovedEvent(this);
    SpaceJoinedEvent spaceJoinedEvent = new SpaceJoinedEvent(this);
    MemberAddedEvent memberAddedEvent = new MemberAddedEvent(this);
    MemberRemovedEvent memberRemovedEvent = new MemberRemovedEvent(this);

    static {
        // This runs when the class is loaded, before any static factory or lookup can run.
        CoreAPI.init() ;
    }

    /**
     * Creates a new space whose type name is the name of the given subclass of Space.
     *
     * @param spaceClass        the subclass of Space the new space belongs to
     * @param spaceName         the name to be given to the new space
     * @param owner             currently unused
     * @param persistent        see isPersistent()
     * @param spaceIsInviteOnly whether the space is invitation only
     * @return the resulting Space instance
     * @throws CreateSpaceException if space can't be created for some reason
     */
    protected static Space createNewSpace(Class spaceClass, String spaceName, Peer owner, boolean persistent, boolean  spaceIsInviteOnly) throws CreateSpaceException {
        // Only the class name is stored, so getClassFor() can load the class again by name.
        return Space.createNewSpace(spaceClass.getName(), spaceName, owner, persistent,  spaceIsInviteOnly);
    }

    /**
     * Creates a new persistent space (the standard factory method).
     *
     * @param typeName  the type name of the new space
     * @param spaceName the name to be set to this new space
     * @return the newly created Space instance.
     * @throws CreateSpaceException if the new space can't be created for some reason
     */
    public static Space createNewSpace(String typeName, String spaceName) throws CreateSpaceException {
        return createNewSpace(typeName, spaceName, null, true, false);
    }

    /**
     * Creates a new space with the given type name and title.
     *
     * @param typeName     the type name of the new space
     * @param spaceTitle   the title to be given to the new space
     * @param creator      currently unused
     * @param isPersistent see isPersistent()
     * @param isInviteOnly whether the space is invitation only
     * @return the resulting Space instance
     * @throws CreateSpaceException if space can't be created for some reason
     */
    public static Space createNewSpace(String typeName, String spaceTitle, Peer creator, boolean isPersistent, boolean isInviteOnly) throws CreateSpaceException {
        {

            try {
                // A null type still produces a leading '|', so the name is "|title".
                // getSpaceName() can then split the title out, and lookup falls back to the
                // generic Space.
                if(typeName == null) typeName = "";
                String newSpaceName = typeName + "|" + spaceTitle;
                LocalSpace localSpace = SpaceManager.getInstance().createSpace(newSpaceName, 2, isPersistent, isInviteOnly);

                // grant the current person access to the new space

                localSpace.join(Session.getInstance().getPersonId(), true);

                //wrap a new Space object around the space created above.

                return Space.getSpace(localSpace.getSpaceId());
            } catch (SpaceException e) {
                Log.err("coreAPI.Space", e);
                throw new CreateSpaceException(e);
            } catch (UnknownSpaceException e) {
                Log.err("coreAPI.Space", e);
                throw new CreateSpaceException(e);
            } catch(Exception e) {
                Log.err("coreAPI.Space", e);
                throw new CreateSpaceException(e);
            }
        }
    }

    /**
     * The events are disposed first so that this instance stops delivering notifications once it
     * is detached from its core space.
     */
    protected void disassociateWithCoreSpace() {
        childResourceAddedEvent.dispose();
        resourceAddedEvent.dispose();
        spaceChangedEvent.dispose();
        spaceRemovedEvent.dispose();
        memberAddedEvent.dispose();
        memberRemovedEvent.dispose();

        // The cache entry and coreSpace are cleared together under the cache lock. After this,
        // isAlive() is false and getSpace() for the same ID builds a new instance instead of
        // returning this one.
        synchronized (spaceCache) {
            Object removed = spaceCache.remove(getID());
            assert removed == this;
            coreSpace = null;
        }
    }


    /**
     * The life of this instance isn't necessarily tied to the life of the coreSpace, so
     * you should check to see if the coreSpace still exists.
     *
     * @return true if this space still exists.
     */
    public boolean isAlive() {
        return coreSpace != null;
    }


    public void remove() {
        SpaceManager.getInstance().removeSpace(getID());
    }

    /**
     * This always returns a usable class. A name without '|', a class that can't be found, a class
     * that isn't a Space, or a space the manager doesn't know all fall back to the generic Space.
     */
    private static Class getClassFor(String spaceID) {
        try {
            String spaceName = SpaceManager.getSpace(spaceID).getName();
            // The limit of 2 splits at the first '|' only, so a title that contains '|' stays
            // whole. For example, "T|a|b" gives type "T" and title "a|b".
            String[] parts=spaceName.split("\\|", 2);
            if(parts.length < 2) {
                //no class name info found - requesting generic Space instance
                Log.dev("coreAPI.Space", "Requesting generic Space");
                return Space.class;
            }
            try {
                // Passing false loads the class without running its static initializers. Only the
                // assignability check needs it at this point.
                Class theClass = Class.forName(parts[0], false, Space.class.getClassLoader());
                if(Space.class.isAssignableFrom(theClass)) {
                    return theClass;
                } else {
                    Log.err("coreAPI.Space", theClass.toString() + " is not an instanceof Space");
                    return Space.class;
                }
            } catch (ClassNotFoundException e) {
                Log.err("coreAPI.Space", "Could not find Space Class for name: '" + parts[0]+"'");
                return Space.class;
            }
        } catch (SpaceNotFoundException e) {
            return Space.class;
        }
    }

    /**
     * Given an id for a Space, return a Space instance for it.
     *
     * @param spaceID the ID for the Space
     * @return the Space instance
     * @throws UnknownSpaceException if it has been removed
     */
    public static Space getSpace(String spaceID) throws UnknownSpaceException {
        // A null or empty ID returns null instead of throwing, so callers must check for null as
        // well as catch UnknownSpaceException.
        if(spaceID==null) return null;
        if(spaceID.equalsIgnoreCase("")) return null;

        // The lookup, construction and insert all happen under the cache lock, so two threads
        // asking for the same ID get the same Space instance rather than two wrappers.
        synchronized (spaceCache) {
            Space result = (Space) spaceCache.get(spaceID);
            if(result != null) return result;

            // The subclass comes from the text before the first '|' in the core space name, so a
            // space created as "com.example.SharedSpace|hello" is rebuilt as a
            // com.example.SharedSpace. Every subclass therefore needs a public no-argument
            // constructor.
            Class theClass = getClassFor(spaceID);
            Constructor constructor;
            try {
                constructor = theClass.getConstructor(new Class[0]);
            } catch (NoSuchMethodException e) {
                assert false;
                throw new UnknownSpaceException(e);
            }
            try {
                result = (Space) constructor.newInstance(new Object[0]);
                try {
                    // The core space and ID are set only after the constructor has run, so a
                    // subclass constructor must not call getID() or use coreSpace.
                    result.coreSpace = SpaceManager.getSpace(spaceID);
                    result.spaceID = spaceID;;
                    assert !spaceCache.containsKey(result.getID());
                    spaceCache.put(result.getID(), result);
                    return result;
                } catch (SpaceNotFoundException e) {
                    Log.err("coreAPI.Space", e);
                    throw new UnknownSpaceException(e);
                }
            } catch (InstantiationException e) {
                assert false;
                throw new UnknownSpaceException(e);
            } catch (IllegalAccessException e) {
                assert false;
                throw new UnknownSpaceException(e);
            } catch (IllegalArgumentException e) {
                assert false;
                throw new UnknownSpaceException(e);
            } catch (InvocationTargetException e) {
                // A subclass constructor that throws is reported through its own exception, which
                // is expected to be an UnknownSpaceException.
                assert e.getTargetException() instanceof UnknownSpaceException;
                throw (UnknownSpaceException) e.getTargetException();
            }
        }
    }

    /**
     * Unlike getSpace(), this never creates an instance and never takes the cache lock. It returns
     * only a wrapper that is already cached, or null.
     */
    static Space getSpaceIfInUse(String spaceID) {
        if(spaceID==null) return null;
        if(spaceID.equalsIgnoreCase("")) return null;
        return (Space) spaceCache.get(spaceID);
    }

    /**
     * Get all Spaces of the given type.
     * @param filter the class the returned spaces must be instances of
     */
    public static ArrayList getSpaces(Class filter) {
        Vector v = SpaceManager.getInstance().getHostedSpaceIds();
        ArrayList result = new ArrayList(v.size());
        for(int i = 0; i < v.size();i++) {
            try {
                Space s = Space.getSpace(v.get(i).toString());
                // isInstance is false for null, so the result never holds null entries even when a
                // lookup fails.
                if(filter.isInstance(s)) {
                    result.add(s);
                }
            } catch (UnknownSpaceException e) {
                assert false : "non-existent space";
            }
        }
        return result;
    }

    /**
     * Gets all Spaces known to the SpaceManager.
     *
     * @return array of Space instances
     */
    public static Space[] getSpaces() {
        Vector vec = SpaceManager.getInstance().getHostedSpaceIds();
        // Entries stay null for IDs the manager lists but can't resolve. The array length always
        // equals the number of hosted IDs.
        Space spaces[] = new Space[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
            String spaceID = vec.get(i).toString();
            try {
                spaces[i] = Space.getSpace(spaceID);
            } catch (UnknownSpaceException e) {
                Log.err("coreAPI.Space", "SpaceManager.getAllPrivateSpaceIDs() returned a spaceID = " + spaceID + ", but SpaceManager.getSpace(" + spaceID + ") throws UnknownSpaceException");
                assert false : "non-existent space";
                spaces[i] = null;
            }
        }
        return spaces;
    }

    String createChildResource(String resourceName, String typeName, MetaDataWriter metaData) throws CreateResourceException {
        metaData = new MetaDataWriter(metaData);
        metaData.put("spaceid", getID());
        metaData.put("name", resourceName);
        metaData.put("type", typeName);
        try {
            SpaceManager.getInstance().updateMetaData(getID(), metaData.coreMetaData);
        } catch (Exception e) {
            throw new CreateResourceException(e);
        }
        // The "resourceid" entry is read back from the same core metadata passed to
        // updateMetaData. If it is absent after the update, the resource counts as not created.
        Object resourceIDobject = metaData.coreMetaData.get("resourceid");
        if(resourceIDobject == null) {
            throw new CreateResourceException(this);
        }
        return (String) resourceIDobject;
    }

    final Date getResourceAddedDate(Resource resource) {
        return coreSpace.getResourceDate(resource.getID());
    }
    final boolean isResourceArchived(Resource resource) {
        return coreSpace.isInQueue(resource.getID());
    }
    final long getBytesRetrieved(Resource resource) {
        return coreSpace.getDownloadQueue().getTransferProgress(resource.getID());
    }

    /**
     * Returns whether this Space is currently available.
     */
    public boolean isOnline() {
        return coreSpace.isSpaceAvailable();
    }

    /**
     * Get all resources within this Space.
     *
     * @return the resulting array of resources
     */
    public Resource[] getAllResources() {
        Vector vec = coreSpace.getResourceIds(null);
        Resource resources[] = new Resource[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
            String resourceID = vec.get(i).toString();
            try {
                resources[i] = Resource.getResource(resourceID);
            } catch (UnknownResourceException e) {
                assert false : "non-existent resource?";
                resources[i] = null;
            }
        }
        return resources;
    }

    public  Resource[] getAllResources(Class filterByMD) {
        MetaData metaData = new MetaData();
        SpinResourceManager.getInstance().loadSpaceResourcesByType(getID(), filterByMD.getName(), metaData);
        Vector vec = new Vector();
        metaData.getKeys(vec);
        Resource[] result = new Resource[vec.size()];
        for(int i = 0; i < vec.size(); i++) {
            try {
                result[i] = Resource.getResource(vec.get(i).toString());
            } catch (UnknownResourceException e) {
                assert false : "non-existent resource?";
                result[i] = null;
            }
        }
        return result;
    }

    /**
     * @return an array of all resources that aren't grouped inside another resource.
     */
    public Resource[] getChildResources() {
        // Pass one nulls out every resource that has a parent. Pass two counts what is left. Pass
        // three copies the rest into a packed array. For example, [a, b, c] where only b has a
        // parent becomes [a, null, c], giving an array of size 2.
        Vector vec = coreSpace.getResourceIds(null);
        for(int i = 0; i < vec.size(); i++) {
            unnamed.Resource coreResource = SpinResourceManager.getInstance().getResource(vec.get(i).toString());
            // A null parent ID and an empty parent ID both mean the resource sits directly in the
            // space.
            if(coreResource.getParentId() == null || coreResource.getParentId().length() == 0) continue;
            vec.set(i, null);
        }
        int size = 0;
        for (int i = 0; i < vec.size(); i++) {
            if(vec.get(i) != null) size++;
        }
        Resource resources[] = new Resource[size];
        for (int i = 0, j = 0; i < vec.size(); i++) {
            if(vec.get(i) == null) continue;
            try {
                // j only advances past slots that were kept, so the result has no gaps except
                // where a lookup failed and left null.
                resources[j] = Resource.getResource(vec.get(i).toString());
            } catch (UnknownResourceException e) {
                assert false : "non-existent resource?";
                resources[j] = null;
            }
            j++;
        }
        return resources;
    }

    public Resource[] getChildResources(Class filterByMD) {
        MetaData metaData = new MetaData();
        SpinResourceManager.getInstance().loadSpaceResourcesByType(getID(), filterByMD.getName(), metaData);
        Vector vec = new Vector();
        metaData.getKeys(vec);
        // This uses the same three-pass filtering as getChildResources(), but starts from the IDs
        // of resources of the given type.
        for(int i = 0; i < vec.size(); i++) {
            unnamed.Resource coreResource = SpinResourceManager.getInstance().getResource(vec.get(i).toString());
            if(coreResource.getParentId() == null || coreResource.getParentId().length() == 0) continue;
            vec.set(i, null);
        }
        int size = 0;
        for (int i = 0; i < vec.size(); i++) {
            if(vec.get(i) != null) size++;
        }
        Resource resources[] = new Resource[size];
        for (int i = 0, j = 0; i < vec.size(); i++) {
            if(vec.get(i) == null) continue;
            try {
                resources[j]=Resource.getResource(vec.get(i).toString());
            } catch (UnknownResourceException e) {
                assert false : "non-existent resource?";
                resources[j] = null;
            }
            j++;
        }
        return resources;
    }

    /**
     * Convenience method for when only expecting a single resource of that category, and
     * the method returns null if it isn't found.
     */
    public Resource getChildResource(Class filterByMD) {
        // When several resources match, the first one wins and the extra ones are only logged.
        Resource result[] = getChildResources(filterByMD);
        if(result.length > 1) {
            Log.err("coreAPI.Space", "Space(" + getID() + ").getChildResource(" + filterByMD.getName() + ") returned > 1 resources");
        }
        if(result.length > 0) return result[0];
        return null;
    }
    /**
     * @return the parent, which in the case of a Space is always null.
     */
    public ResourceContainer getParent() {
        return null;
    }


    public Space getSpace() {
        return this;
    }

    /**
     * Registers a listener for resources added as children of this space.
     */
    public void addChildResourceAddedListener(ResourceAddedListener l, boolean addExistingResAdded) {
        childResourceAddedEvent.add(l, addExistingResAdded);
    }

    public void removeChildResourceAddedListener(ResourceAddedListener l) {
        childResourceAddedEvent.remove(l);
    }

    /**
     * @return true if this person is a member of this space
     */
    public boolean isMember(Person p) {
        return coreSpace.isMember(p.getID());
    }

    public boolean isCurrentPersonMember() {
        return coreSpace.isMember(Session.getInstance().getPersonId());
    }

    public boolean isCurrentPersonOwner() {
        return coreSpace.getOwnerId().equals(Session.getInstance().getPersonId());
    }
    public boolean isLocal() {
        return coreSpace instanceof LocalSpace;
    }

    public boolean isInviteable() {
        return coreSpace.isPublic();
    }

    /**
     * Any space the current person hasn't joined is treated as an invitation.
     */
    public boolean isInvitation() {
        return !isCurrentPersonMember();
    }

    /**
     * Clears the updates of this space's metadata resource, then reports whether
     * the space has changed.
     *
     * @return true if the update manager reports changes within this space
     */
    public boolean hasChanged() {
        // Update marks on the metadata resource are cleared before the update manager is asked, so
        // metadata changes are discarded before the check.
        Resource mdRes = findMetaDataResource();
        if(mdRes != null) {
            mdRes.clearUpdatesForResourceAndChildren();
        }
        return (SpaceUpdateManager.getInstance().isParent(getID()));
    }

    /**
     * Clears updates including it children, its children, etc
     */
    public void clearUpdatesForChildren() {
        Resource[] children = getChildResources();
        for (int i = 0; i < children.length; i++){
            children[i].clearUpdatesForResourceAndChildren();
        }
    }

    /**
     * @return true if this space is persistent
     */
    public boolean isPersistent() {
        return coreSpace.isPersistent();
    }

    public void setPersistent(boolean persistent) {
        coreSpace.setOfflineMode(persistent);
    }

    /**
     * You can use the ID in preference to the Space if needs be as a
     * way to reference it in a way that doesn't prevent the GC.
     */
    public String getID() {
        // spaceID is still returned after the space is detached, so the ID stays usable after
        // removal.
        if(coreSpace != null) {
            assert coreSpace.getSpaceId().equals(spaceID);
        }
        return spaceID;
    }

    /**
     * Get the date on which this Space was created.
     *
     * @return the creation date, or null if it can't be read
     */
    public Date getCreationDate() {
        try {
            return coreSpace.getFirstVersionDate();
        } catch(Exception e) {
            Log.err("coreAPI.Space", e);
            return null;
        }
    }

    /**
     * The date of the most recent change to the space.
     *
     * @return the date of the last modified.
     */
    public Date getLastModifiedDate() {
        return coreSpace.getLatestVersionDate();
    }

    /**
     * The title is the text after the first '|'. A name without '|' gives an empty string.
     */
    public String getSpaceName() {
        String spaceNameFromClass = coreSpace.getName();
        String[] parts = spaceNameFromClass.split("\\|", 2);
        if(parts.length == 2) return parts[1];
        else return "";
    }

    public String getSpaceTypeName() {
        String spaceNameFromClass = coreSpace.getName();
        String[] parts = spaceNameFromClass.split("\\|", 2);
        if(parts.length == 2) return parts[0];
        else return "";
    }

    public void setSpaceName(String newSpaceName) {
        // The type prefix is rewritten to this instance's class name, so renaming a space also
        // fixes the class it is rebuilt as on the next lookup.
        coreSpace.setName(getClass().getName() + "|" + newSpaceName);
    }

    /**
     * @return array of the members of this space.
     */
    public Person[] getMembers() {
        // An Enumeration has no size, so the IDs are walked once to size the array and then
        // fetched again to fill it.
        Enumeration keys = coreSpace.getMemberIds();
        int size = 0;
        while (keys.hasMoreElements()) {
            keys.nextElement();
            size++;
        }
        Person[] sharedPersons = new Person[size];
        keys = coreSpace.getMemberIds();
        int i = 0;
        while (keys.hasMoreElements()) {
            try {
                sharedPersons[i] = Person.getPerson(keys.nextElement().toString());
            } catch (UnknownPersonException e) {
                Log.err("coreAPI.Space", e);
                assert false;
                sharedPersons[i] = null;
            }
            i++;
        }
        return sharedPersons;
    }

    /**
     * Get the Owner of the shared Space.
     *
     * @return the owner, or null if the owner is unknown
     */
    public Person getOwner() {
        try {

            return Person.getPerson(coreSpace.getOwnerId());
        } catch (UnknownPersonException e) {
            Log.err("coreAPI.Space", e);
            return null;
        }
    }



    /**
     * Get the peer hosting the shared Space.
     */
    public Peer getHostPeer()
    {
        return Peer.getPeer(coreSpace.getHostId());
    }
    public Person getHost()
    {
        return Peer.getPeer(coreSpace.getHostId()).getPerson();
    }

    /**
     * A string representation of the Space, including the title.
     *
     * @return the name and ID of the space
     */
    public String toString() {
        // After removal the name can't be read from the core space, so the object's default string
        // is used instead.
        if(coreSpace!=null)
            return getSpaceName() + '-' + getID();
        else
            return "(deleted space) " + super.toString();
    }

    /**
     * Invites the given person to the shared Space, unless it is the current person.
     */
    public void invite(Person person, String inviteStr) {
        // The comparison ignores case, so the current person is never sent an invitation to their
        // own space.
        String hostId = Session.getInstance().getPersonId();
        if (!hostId.equalsIgnoreCase(person.getID())) {
            String memberID = person.getID();
            coreSpace.inviteMember(hostId, memberID, inviteStr);
        }
    }


    /**
     * Adds the current Person to this Shared Space, checking the given
     * invitation key first if there is one.
     */
    public void joinSpace(String certificate) {
        try {
            // With a null certificate the key check is skipped and the join goes ahead directly.
            if(certificate != null) {

                if (!coreSpace.unencryptInviteKey(certificate))
                {
                    // A rejected key, an exception during the check, and a failed join all send
                    // the same coded message carrying this space's ID.
                    UiNotifier.getInstance().sendCodedMessage(-600, "0|" + getID());
                    return;
                }
            }

        } catch(Exception e)
        {
            UiNotifier.getInstance().sendCodedMessage(-600, "0|" + getID());
            return;
        }
        // Only the join runs on this daemon thread. The key check above runs synchronously, and a
        // failed join is reported through UiNotifier rather than to the caller.
        Thread joinThread = new Thread("Daemon: JoinSpace:" + getID()) {
            public void run() {
                try {
                    String pid = Session.getInstance().getPersonId();
                    if(!coreSpace.join(pid, true))
                    {
                        UiNotifier.getInstance().sendCodedMessage(-600, "0|" + getID());
                    }
                } catch (Exception e) {
                    Log.err("coreAPI.Space", "FATAL ERROR: JoinSpaceThread:run()");
                    Log.err("coreAPI.Space", e);
                }
            }
        };
        joinThread.setDaemon(true);
        joinThread.start();
    }

    /**
     * Returns the data stored previously with
     * {@link #modifyMetaData(MetaDataWriter)}.
     *
     * @return the stored metadata, or an empty MetaDataReader if none exists
     */
    public MetaDataReader getMetaData()   {
        // The metadata resource is cached once it is found. If none is found nothing is cached, so
        // later calls search again and pick up one created in the meantime.
        if(spaceMetaDataResource == null) {
            Resource mdr[] = getChildResources(SpaceMetaData.class);
            if(mdr.length == 0) return new MetaDataReader(null);
            spaceMetaDataResource = (SpaceMetaData) mdr[0];
        }
        return spaceMetaDataResource.getMetaData();
    }

    public SpaceMetaData findMetaDataResource() {
        if(spaceMetaDataResource == null) {
            Resource mdr[] = getChildResources(SpaceMetaData.class);
            if(mdr.length > 0) spaceMetaDataResource = (SpaceMetaData) mdr[0];
        }
        return spaceMetaDataResource;
    }

    /**
     * Stores the given metadata in this space's metadata resource, creating
     * that resource if it doesn't exist yet.
     */
    protected void modifyMetaData(MetaDataWriter payload) throws ModifyMetaDataException {
        // With no metadata resource yet, the payload goes into creating one. Otherwise the
        // existing resource is modified.
        if(spaceMetaDataResource == null) {
            Resource mdr[] = getChildResources(SpaceMetaData.class);
            if(mdr.length == 0) {
                try {
                    spaceMetaDataResource = SpaceMetaData.createNew(this, payload);
                } catch (CreateResourceException e) {
                    throw new ModifyMetaDataException(e);
                }
            } else {
                spaceMetaDataResource = (SpaceMetaData) mdr[0];
                spaceMetaDataResource.modifyMetaData(payload);
            }
        } else {
            spaceMetaDataResource.modifyMetaData(payload);
        }

        // Update marks on the metadata resource are cleared after every write.
        spaceMetaDataResource.clearUpdatesForResourceAndChildren();
    }

    /**
     * Remove the given Person from this shared Space.
     */

    public boolean removeMember(Person p)
    {
        return coreSpace.removeMember(Session.getInstance().getPersonId(), p.getID());
    }
    /**
     * Sends an invitation email to join a group.
     *
     */
    public void sendEmailInvite(String email, String invite) {
        coreSpace.sendEmailInvite(Session.getInstance().getPersonId(), email, invite);
    }
    //--  Event Listener Management  --


    /**
     * The space added event is static, so a listener stays registered until it is removed.
     */
    public static void addSpaceAddedListener(SpaceAddedListener l, boolean addExistingSpaceEvent) {
        Space.spaceAddedEvent.add(l, addExistingSpaceEvent);
    }

    public static void removeSpaceAddedListener(SpaceAddedListener l) {
        Space.spaceAddedEvent.remove(l);
    }

    /**
     * Listener for changes to this space. Remove it with
     * removeSpaceChangedListener when it is no longer needed.
     *
     * @param l SpaceChangedListener
     */
    public void addSpaceChangedListener(SpaceChangedListener l) {
        spaceChangedEvent.add(l);
    }

    public void removeSpaceChangedListener(SpaceChangedListener l) {
        spaceChangedEvent.remove(l);
    }

    /**
     * Listener for when the space is deleted and can no longer be used. If the
     * space has already been removed, the listener is called immediately.
     */
    public void addSpaceRemovedListener(SpaceRemovedListener l) {
        // A detached space has disposed its events and will never fire this one, so a late
        // listener is called at once instead.
        if(!isAlive()) {
            l.spaceRemoved(this);
        } else {
            spaceRemovedEvent.add(l);
        }
    }

    public void removeSpaceRemovedListener(SpaceRemovedListener l) {
        spaceRemovedEvent.remove(l);
    }
    /**
     * Listener that indicates the user has joined this Shared Space.
     *
     * @param l SpaceJoinedListener
     */

    public void addSpaceJoinedListener(SpaceJoinedListener l, boolean addExistingSpaceJoin) {
        spaceJoinedEvent.add(l, addExistingSpaceJoin);
    }

    public void removeSpaceJoinedListener(SpaceJoinedListener l) {
        spaceJoinedEvent.remove(l);
    }

    public void addMemberAddedListener(MemberAddedListener l, boolean addExistingMemberAdded) {
        memberAddedEvent.add(l, addExistingMemberAdded);
    }

    public void removeMemberAddedListener(MemberAddedListener l) {
        memberAddedEvent.remove(l);
    }

    public void addMemberRemovedListener(MemberRemovedListener l) {
        memberRemovedEvent.add(l);
    }

    public void removeMemberRemovedListener(MemberRemovedListener l) {
        memberRemovedEvent.remove(l);
    }



    /**
     * Listener for resources added to this space.
     */
    public void addResourceAddedListener(ResourceAddedListener l, boolean addExistingResourceAdded) {
        resourceAddedEvent.add(l, addExistingResourceAdded);
    }

    public void removeResourceAddedListener(ResourceAddedListener l) {
        resourceAddedEvent.remove(l);
    }

    public static int getTotalCurrentUploads() {
        return SpaceArchive.getUploadCount();
    }

    public static int getTotalCurrentDownloads() {
        return SpaceArchive.getDownloadCount();
    }

    public static Enumeration getCurrentUploadList() {
        return SpaceArchive.getUploadKeys();
    }

    public static Enumeration getCurrentDownloadList() {
        return SpaceArchive.getDownloadKeys();
    }

    /**
     * Synchronizes the core space on a daemon thread, unless a
     * synchronization is already running.
     */
    public void synchCoreSpace() {
        // The unlocked check avoids taking the lock while a sync is already running. The check is
        // repeated under the lock so that two callers can't both start a thread.
        if (coreSpaceSyncThread == null || !coreSpaceSyncThread.isAlive()) {
            synchronized (coreSpaceSyncCreationLock) {
                if (coreSpaceSyncThread == null || !coreSpaceSyncThread.isAlive()) {
                    coreSpaceSyncThread = new Thread() {
                        public void run() {
                            // The space may have been detached by the time the thread runs, so
                            // coreSpace is read again here.
                            if(coreSpace != null)
                                coreSpace.activate();
                        }
                    };
                    coreSpaceSyncThread.setDaemon(true);
                    coreSpaceSyncThread.start();
                }
            }
        }
    }

    final boolean removeResource(Resource resource) {
        return SpaceManager.getInstance().removeResource(getID(), resource.getID(), Session.getInstance().getPersonId());
    }
}
