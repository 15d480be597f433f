package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SpaceManager extends SpaceManagerData {

    private static SpaceManager instance;
    private static final Object instanceLock = new Object();

    /**
     Heartbeat thread that reactivates monitored spaces whose last sync is too old.
     */
    private static SpaceHeartbeat heartbeat;


    /**
     * Runs on its own thread as soon as it is constructed. Each pass checks every monitored space,
     * then sleeps.
     */
    private class SpaceHeartbeat extends Thread {


        /** Multiplier for how long to sleep for.
         *  Multiplies the interval.
         */
        private int sleepMultiplier = 8;

        /** Multiplier for how long to wait before restarting a space.
         *  Multiplies the interval.
         */
        private int timeoutMultiplier = 16;

        /** Running flag.
         */
        private boolean running = true;

        /** Interval in milliseconds.
         */
        private int intervalMillis = 1 * 60 * 1000;

        private Vector monitoredSpaceIds = new Vector();


        {
            // Daemon, so a sleeping heartbeat does not keep the JVM alive.
            setDaemon(true);
            setName("Heartbeat monitor thread");
            // The field initializers above run first in textual order, so the id list exists
            // before the thread starts.
            this.start();
        }


        public void run() {
            try {
                while (running) {
                    // Sampled once per pass, so every space in a pass is measured against the same
                    // time.
                    long currentTime = System.currentTimeMillis();
                    String spaceId = null;
                    // The size is re-read on each iteration, so removals below shrink the bound.
                    for (int i = 0; i < monitoredSpaceIds.size(); i++) {
                        spaceId = (String)monitoredSpaceIds.get(i);
                        try {
                            RemoteSpace space =
                                (RemoteSpace)SpaceManager.getSpace(spaceId);
                            Log.dev("SpaceManagerl",
                                       "Heartbeat for space " +
                                       space.getName());
                            Log.dev("SpaceManagerl",
                                       "Current: " + currentTime +
                                       " last Sync: " + space.lastSyncTime);
                            // With the defaults the limit is 16 * 60,000 = 960,000 ms (16
                            // minutes), and a pass runs every 8 * 60,000 = 480,000 ms. A space is
                            // reactivated only if its last sync is more than 16 minutes old and it
                            // reports itself available.
                            if (currentTime - space.lastSyncTime >
                                    timeoutMultiplier * intervalMillis) {
                                if (space.isSpaceAvailable()) {
                                    space.activate();
                                }
                            }
                        } catch (SpaceNotFoundException ex) {
                            Log.err("SpaceManagerl",
                                           "REMOVING SPACE " + spaceId +
                                           " FROM HEARTBEAT MONITOR");
                            synchronized (this) {
                                // Stepping i back keeps the element that shifts into slot i from
                                // being skipped.
                                monitoredSpaceIds.remove(i--);
                            }
                        }
                    }
                    sleep(sleepMultiplier * intervalMillis);
                }
            } catch (Exception e) {
                Log.err("SpaceManagerl",
                           "FATAL ERROR: SpaceHeartbeat:run()");
                Log.err("SpaceManagerl", e);
            }
        }

        public synchronized void stopMonitoring() {
            // The loop tests the flag only at the top of a pass, so stopping takes effect after
            // the current sleep.
            running = false;
        }

        public synchronized void monitorSpace(String id) {
            // Each id is kept at most once.
            if (!monitoredSpaceIds.contains(id)) {
                monitoredSpaceIds.add(id);
            }
        }

        public synchronized void unmonitorSpace(String id) {
            if (monitoredSpaceIds.contains(id)) {
                monitoredSpaceIds.remove(id);
            }

        }
    }


    /** Construct this object as a singleton.
     *  @see getInstance
     */
    private SpaceManager() {
        // The heartbeat exists before any space is loaded, so addHeartbeatSpace has a target from
        // the first loaded space on.
        heartbeat = new SpaceHeartbeat();
        this.loadSpaces();
    }


    /** Return a single instance of this space collection.
     *  @return a reference to this object.
     */
    public static SpaceManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                // Checked again under the lock so that concurrent first callers build only one
                // manager.
                if (instance == null) {
                    instance = new SpaceManager();
                }
            }
        }
        return instance;
    }


    /** Retrieve a space by identification name.
     *  @param spaceName as <Code>String</Code>
     *  @return <code>Space</code>
     */
    public static Space getSpace(String spaceName) throws SpaceNotFoundException {
        // Null is reported as not found; Hashtable.containsKey(null) would throw
        // NullPointerException instead.
        if (spaceName == null) {
            throw new SpaceNotFoundException();
        }
        // Keys are space ids, as stored by createSpace, addRemoteSpace and loadSpaces.
        if (spaces.containsKey(spaceName)) {
            return (Space)spaces.get(spaceName);
        }
        else {
            throw new SpaceNotFoundException();
        }
    }


    /** Send a removal notice for every space hosted by the given peer.
     *
     *  @param peerId <code>String</code> peer identifier
     */
    public void removeSpacesOfPeer(String peerId) {
        Space space;
        // Only sends a 320 notice per matching space id; nothing is removed from the collection
        // here. Hosts are matched ignoring case, and a null peerId throws NullPointerException.
        Enumeration enumSpaces = spaces.keys();
        while (enumSpaces.hasMoreElements()) {
            String key = (String)enumSpaces.nextElement();
            space = (Space)spaces.get(key);
            if (peerId.equalsIgnoreCase(space.getHostId())) {
                UiNotifier.getInstance().sendNotice320(key);
            }
        }
    }

    /** Check whether the host peer of the space is online.
     */
    public boolean isPeerOnline(String spaceId) {
        // An unknown space id surfaces as NullPointerException inside the try and gives false.
        try {
            return PeerManager.getInstance().isPeerOnline(
                ( (Space) spaces.get(spaceId)).getHostId());
        } catch (Exception e) {
            Log.err("SpaceManagerl",
                           "Problem checking to see if space is available.");
            return false;
        }
    }



    /** Return true or false if this space collection contains a pre-existing
     *  space for this given id.
     *  @param id <Code>String</Code> unique id.
     *  @return <Code>boolean</Code> true of false if it contains this space.
     */
    public boolean hasSpace(String id) {
        return spaces.containsKey(id);
    }

    /** Create and place a space into the collection.
     *  @param name <Code>String</Code>
     *  @exception SpaceNameException thrown if the space name is already taken.
     */
    public LocalSpace createSpace(String name, int type, boolean persistent,
                                    boolean inviteable) throws SpaceException, Exception {

        if (spaces.containsKey(name)) {
            throw new SpaceException("Space name already taken");
        }

        String id = null;
        LocalSpace space = new LocalSpace(name, type, false);
        space.setInviteable(inviteable);
        space.setPersistent(persistent);
        // Stored under the id the space itself reports. The notice payload is "id|name".
        SpaceManagerData.spaces.put(space.getSpaceId(), space);
        UiNotifier.getInstance().sendNotice300(space.getSpaceId() + "|" +
            name);
        return space;
    }


    /** Validate that a peer is a member of a space.
     */
    public boolean hasMember(String peerId, String spaceId) {
        // An unknown space gives false.
        if (SpaceManagerData.spaces.containsKey(spaceId)) {
            return ( (Space) SpaceManagerData.spaces.get(spaceId)).validateMember(
                peerId);
        }
        return false;
    }


    /** Freeze a space in the name of the local person.
     */
    public void freezeSpace(String spaceId) {
        // Every failure is ignored without logging, including an unknown space and a failed
        // freeze.
        try {
            String peerId = Session.getInstance().getPersonId();
            Space space = getSpace(spaceId);
            space.freeze(peerId);
        } catch (Exception e) {}
    }


    /** Thaw a space in the name of the local person.
     */
    public void thawSpace(String spaceId) {
        // Every failure is ignored without logging, including an unknown space and a failed thaw.
        try {
            String peerId = Session.getInstance().getPersonId();
            Space space = getSpace(spaceId);
            space.thaw(peerId);
        } catch (Exception e) {}
    }


    /** Ban a member from a space in the name of the local person.
     *  @param memberId <code>String</code> member person id.
     *  @param spaceId <code>String</code> existing space identifier.
     */
    public void banMember(String memberId, String spaceId) {
        try {
            String localId = Session.getInstance().getPersonId();
            Space space = getSpace(spaceId);
            if (space == null) {
                return;
            }
            space.banMember(localId, memberId);
        } catch (SpaceNotFoundException ignored) {
        // unknown space: nothing to do
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
        }
    }


    /** Parse an invite attachment and hand it to the message processor.
     */
    public void processInvite(String attachment) {
        // A null payload does nothing. Otherwise the payload is routed to the processor named
        // below.
        Attachment partData = new Attachment(attachment);
        byte[] payload = partData.getData();
        if (payload != null) {
            try {
                Message message = new Message(new String(), payload,
                    "SpaceInviteMessageProcessor");
                MessageRouter.getInstance().processRequest(
                    message);
            } catch (Exception e) {
                Log.err("SpaceManagerl",
                               "Problem parsing invite attachment: " +
                               attachment);
                Log.err("SpaceManagerl", e);
            }
        }
    }


    /** Invite a person to this space with the given invite key.
     */
    public boolean inviteMember(String memberId, String inviteKey,
        String spaceId) {
        // Gives false for an unknown space or any failure; both are logged.
        try {
            String localId = Session.getInstance().getPersonId();
            Space space = getSpace(spaceId);
            if (space == null) {
                return false;
            }
            return space.inviteMember(localId, memberId, inviteKey);
        } catch (SpaceNotFoundException ignored) {
            Log.err("SpaceManagerl", ignored);
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
        }
        return false;
    }


    /** Update properties data on a space.
     * @param spaceId <code>String</code> unique space identifier.
     * @param metaData <code>MetaData</code> encapsulated properties object.
     */
    public void updateMetaData(String spaceId, MetaData metaData) {
        try {
            // Null is checked first because Hashtable.get(null) throws NullPointerException.
            if (spaceId == null) return;
            Space space = (Space)spaces.get(spaceId);
            if (space == null) return; // unknown space: nothing to update
            String localId = Session.getInstance().getPersonId();
            // The update is recorded as a resource added in the name of the local person.
            space.addResource(localId, metaData);
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
        }
    }


    /** Remove a resource from a space.
     * @param spaceId <code>String</code> unique space identifier.
     * @param resourceId <code>String</code> the resource to remove.
     * @param ownerId <code>String</code> the resource owner.
     * @return <code>boolean</code>
     */
    public boolean removeResource(String spaceId, String resourceId,
        String ownerId) {
        // An unknown space gives false.
        if (spaces.containsKey(spaceId)) {
            return ((Space)spaces.get(spaceId)).deleteResource(
                ownerId, resourceId);
        }
        else {
            return false;
        }
    }

    /** Update a meta-data entry on a space member or any other part of the
     * space that can have meta-data attached to it with a path.
     * @param spaceId <code>String</code> unique space identifier.
     * @param resourceId <code>String</code> the resource to update.
     * @param metaData <code>MetaData</code> encapsulated properties object.
     * @return <code>boolean</code>
     */
    public boolean updateSpaceMetaData(String spaceId, String resourceId,
        MetaData metaData) {
        if (spaces.containsKey(spaceId)) {
            return ((Space)spaces.get(spaceId)).modifyResource(
                Session.getInstance().getPersonId(), resourceId, metaData);
        }
        else {
            return false;
        }
    }

    /** If the resource is local, remove it from the space that
     * holds it, using the resource owner.
     * @param resourceId <code>String</code>
     */
    protected void handleResourceUpdate(String resourceId) {
        // The space id comes from the RESOURCES table, not from the in-memory collection.
        Resource res = SpinResourceManager.getInstance().getResource(
            resourceId);
        if (res.isLocal()) {
            // Removal is requested in the name of the resource owner, not the local person.
            String spaceId = getSpaceIdForResource(resourceId);
            removeResource(spaceId, resourceId, res.getOwnerId());
        }
    }


    /** Get the names of all announced spaces.
     *  @return <code>Vector</code>
     */
    public Vector getLocalSpaceNames() {
        // Takes every announced space, whether hosted locally or remotely.
        Vector names = new Vector();
        Space space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            space = (Space)elements.nextElement();
            if (space.announceToAll()) {
                names.add(space.getName());
            }
        }
        return names;
    }


    /** Get the identifiers of all announced spaces, whether local or remote.
     * @return <Code>Vector</Code> List of valid spaceIDs.
     */
    public Vector getLocalSpaceIds() {
        Vector ids = new Vector();
        Space space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            space = (Space)elements.nextElement();
            if (space.announceToAll()) {
                ids.add(space.getSpaceId());
            }
        }
        return ids;
    }


    /** Return the names of unannounced spaces the local peer is a member of.
     *  @return <code>Vector</code> space names as strings.
     */
    public Vector getHostedSpaceNames() {
        // Gives an empty Vector when no space matches and null on any failure, so callers must
        // handle both.
        try {
            String peerId = Session.getInstance().getPersonId();
            Vector names = new Vector();
            Space space;
            Enumeration elements = SpaceManagerData.spaces.elements();
            while (elements.hasMoreElements()) {
                space = (Space)elements.nextElement();
                if (!(space.announceToAll())) {
                    if (space.validateMember(peerId)) {
                        names.add(space.getName());
                    }
                }
            }
            return names;
        } catch (Exception e) {
        	Log.err("SpaceManagerl", e);
        }
        return null;
    }


    /** Return the ids of unannounced spaces the local peer is a member of.
     *  @return <code>Vector</code> spaceIds.
     */
    public Vector getHostedSpaceIds() {
        // Gives an empty Vector when no space matches and null on any failure, so callers must
        // handle both.
        try {
            Vector ids = new Vector();
            String peerId = Session.getInstance().getPersonId();
            Space space;

            Enumeration elements = SpaceManagerData.spaces.elements();
            while (elements.hasMoreElements()) {
                space = (Space)elements.nextElement();
                if (!(space.announceToAll())) {
                    if (space.validateMember(peerId)) {
                        ids.add(space.getSpaceId());
                    }
                }
            }
            return ids;
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
        }
        return null;
    }

    /** Helper method to ensure we keep the spaces hosted by some other
     * peer from being viewable as if they are hosted here.
     * @param space <code>Space</code>
     * @return <code>boolean</code>
     */
    public boolean isHostedLocally(Space space) {
        String peerId = PeerManager.getInstance().getLocalPeerId();
        // Hosts are compared ignoring case. A space with a null host id throws
        // NullPointerException here.
        return (space.getHostId().equalsIgnoreCase(peerId));
    }


    /**
     * Get names of announced spaces hosted by the local runtime.
     * @return <code>Vector</code> list of String names.
     */
    public Vector getOwnedSpaceNames() {
        Vector names = new Vector();
        Space space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            space = (Space)elements.nextElement();
            if (space.announceToAll() && isHostedLocally(space)) {
                names.add(space.getName());
            }
        }
        return names;
    }


    /**
     * Get space IDs hosted by the local runtime. Must have a publicly
     * broadcast attribute of true and must be hosted locally.
     * @return <code>Vector</code> list of String IDs.
     */
    public Vector getOwnedSpaceIds() {
        Vector ids = new Vector();
        Space space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            space = (Space)elements.nextElement();
            if (space.announceToAll() && isHostedLocally(space)) {
                ids.add(space.getSpaceId());
            }
        }
        return ids;
    }

    /**
     * Get all space names hosted by the local runtime. The
     * return value is not filtered by individual space properties.
     * @return <code>Vector</code> list of String names.
     */
    public Vector getAllOwnedSpaceNames() {
        Vector names = new Vector();
        Space space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            space = (Space)elements.nextElement();
            if (isHostedLocally(space)) {
                names.add(space.getName());
            }
        }
        return names;
    }


    /**
     * Get all space IDs hosted by the local runtime. The
     * return value is not filtered by individual space properties.
     * @return <code>Vector</code> list of String IDs.
     */
    public Vector getAllOwnedSpaceIds() {
        Vector ids = new Vector();
        Space space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            space = (Space)elements.nextElement();
            if (isHostedLocally(space)) {
                ids.add(space.getSpaceId());
            }
        }
        return ids;
    }

    /**
     * Get IDs of all spaces that are presently valid for use.
     * @return <code>Vector</code> list of String IDs.
     */
    public Vector getActiveSpaceIds() {
        Vector ids = new Vector();
        SpaceInfo space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            // Space is used through its SpaceInfo type; only isValid and getSpaceId are needed.
            space = (Space)elements.nextElement();
            if (space.isValid()) {
                ids.add(space.getSpaceId());
            }
        }
        return ids;
    }


    /**
     * Get all space names that may be hosted by <e>any</e> runtime.
     * This may return locally hosted spaces as well. The return value is not
     * filtered by individual space properties.
     * @return <code>Vector</code> list of String names.
     */
    public Vector getAllSpaceNames() {
        Vector names = new Vector();
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
            names.add( ( (Space) elements.nextElement()).getName());
        }
        return names;
    }


    /**
     * Get all space IDs that may be hosted by <e>any</e> runtime.
     * This may return locally hosted spaces as well. The return value is not
     * filtered by individual space properties.
     * @return <code>Vector</code> list of String IDs.
     */
    public Vector getAllSpaceIds() {
        Vector ids = new Vector();
        // Reads the keys, so these are exactly the ids the collection is indexed by.
        Enumeration keys = SpaceManagerData.spaces.keys();
        while (keys.hasMoreElements()) {
            ids.add(keys.nextElement());
        }
        return ids;
    }


    /** Retrieve a list of the peer IDs disclosed within the space.
    * @param spaceId <code>String</code>
    * @return <code>Vector</code> of peerID <Code>String</Code>s.
    * @see Space
    */
    public Vector getSpaceMemberIds(String spaceId) {
        // An unknown or null space id surfaces as NullPointerException inside the try. It is
        // logged and gives null.
        try {
            Space space = (Space)spaces.get(spaceId);
            String hostId = Session.getInstance().getPersonId();
            return space.getResourceValues(hostId);
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);				}
			return null;
		}


    /** Retrieve a list of the peer names disclosed within the space.
    * @param spaceId <code>String</code>
    * @return <code>Vector</code> of peer name through <Code>String</Code>s.
    * @see Space
    */
    public Vector getSpaceMemberNames(String spaceId) {
        // An unknown or null space id surfaces as NullPointerException inside the try. It is
        // logged and gives null.
        try {
            Space space = (Space)spaces.get(spaceId);
            String hostId = Session.getInstance().getPersonId();
            return space.getResourceIds(hostId);
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
        }
        return null;
    }


    /**
     * Get the space title. Returns an empty string if the space
     * does not exist.
     * @return <code>String</code>
     */
    public String getSpaceTitle(String spaceId) {
        // An unknown id gives an empty string. A null id makes Hashtable throw
        // NullPointerException, which is not caught.
        Space space = (Space)spaces.get(spaceId);
        if (space == null) {
            return "";
        }
        return space.getName();
    }


    /**
     * Get the id of the peer hosting the space. Returns an empty string
     * if the space does not exist.
     * @return <code>String</code> host id for space.
     */
    public String getSpaceHostId(String spaceId) {
        SpaceInfo space = (Space)spaces.get(spaceId);
        if (space == null) {
            return "";
        }
        return space.getHostId();
    }


    /** Get all spaceIds hosted by <i>any</i> peer.
     * @param peerId <code>String</code> peer identifier as string.
     * @return <code>Vector</code> list of spaceIds hosted by the peer id.
     */
    public Vector getSpaceIdsHostedBy(String peerId) {
        // A null peer is only logged. equalsIgnoreCase(null) is false, so the result is then an
        // empty Vector.
        if (peerId == null) {
            Log.err("SpaceManagerl",
                           "PeerID is null!");
        }
        Vector spaceIds = new Vector();
        Enumeration enumSpaces;
        SpaceInfo space;
        // Only getting the enumeration happens under the lock; iteration runs outside it.
        synchronized (this) {
            enumSpaces = spaces.elements();
        }
        while (enumSpaces.hasMoreElements()) {
            space = (Space)enumSpaces.nextElement();
            if ((space.getHostId()).equalsIgnoreCase(peerId)) {
                spaceIds.add(space.getSpaceId());
            }
        }
        return spaceIds;
    }


    /**
     * Pass the given peer identification to every space.
     */
    public void broadcastToSpaces(String peerId) {
        Space space;
        Enumeration elements = SpaceManagerData.spaces.elements();
        while (elements.hasMoreElements()) {
        	space = (Space)elements.nextElement();
            space.reloadSpace(peerId);
        }
    }


    /**
     * Sync this space for removal; it stays in the collection.
     * @param spaceId <code>String</code>
     */
    public void removeSpace(String spaceId) {
        // Syncs the space but leaves it in the collection; deleteSpace is what removes it.
        if (SpaceManagerData.spaces.containsKey(spaceId)) {
            Space space = ((Space)SpaceManagerData.spaces.get(spaceId));
            String name = space.getName();
            space.sync();
            Log.dev("SpaceManagerl",
                    "REMOVED SPACE " + name +
                    " FROM THE SPIN PLATFORM.");
        }
        else {
            Log.dev("SpaceManagerl",
                       "Cannot find space " + spaceId + " to remove");
	    }
		}


    /** Remove the space from the collection, destroy it and notify the removal.
     */
    public synchronized void deleteSpace(String spaceId) {
        if (SpaceManagerData.spaces.containsKey(spaceId)) {
            Space space = ( (Space) SpaceManagerData.spaces.get(spaceId));
            // Prepared while still reachable by id, then taken out of the collection before it is
            // destroyed. Lookups made after the remove get SpaceNotFoundException.
            space.prepareRemoval();
            SpaceManagerData.spaces.remove(spaceId);
            String name = space.getName();
            space.destroy();
            // The 310 notice carries only the space id.
            UiNotifier.getInstance().sendNotice310(spaceId);
            Log.dev("SpaceManagerl",
                       "REMOVED SPACE NOW " + name
                       + " FROM THE SPIN PLATFORM.");
        }
        else {
            Log.err("SpaceManagerl",
                           "FAILURE: CANNOT FIND SPACE " + spaceId +
                           " TO REMOVE.");
	    }
		}


    /** Remove the member from every valid space it belongs to.
     * @param member <code>String</code> unique member id.
     */
    public void updateSpacesForPeer(String member) {
        Space space;
        Enumeration enumEntries = SpaceManagerData.spaces.elements();
        while (enumEntries.hasMoreElements()) {
        	space = (Space)enumEntries.nextElement();
            // Only valid spaces are changed. The member is removed in the name of the space owner.
            if (space.isMember(member) && space.isValid()) {
                    // remove this peer.
                    space.removeMember(space.getOwnerId(), member);
                }
            }
        }


    /** Add a space hosted by a remote peer to the collection and announce it
     *  if the local person owns it or is a member of it.
     */
    public synchronized boolean addRemoteSpace(String spaceId, String name,
        String ownerId, String hostId, boolean openToEveryone) {
        try {
            // An id that is already known is left unchanged and still reported as success.
            if (spaces.containsKey(spaceId)) {
                return true;
            }
            RemoteSpace space = new RemoteSpace(spaceId, name, ownerId,
                hostId, openToEveryone);
            spaces.put(space.getSpaceId(), space);
            String localId = Session.getInstance().getPersonId();
            // Announced when the local person owns the space, compared ignoring case, or is a
            // member of it. Nothing is announced without a session person.
            if (localId != null && (localId.equalsIgnoreCase(ownerId) ||
                space.validateMember(localId))) {
                UiNotifier.getInstance().sendNotice300(spaceId + "|" +
                    name);
            }
            return true;
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
            return false;
        }
    }


    /** Add a space hosted by a remote peer to the collection, or pass the
     *  invite key to it if it is already known.
     */
    public synchronized boolean addRemoteSpaceWithInviteKey(String spaceId,
        String name, String ownerId, String hostId, String inviteKey,
        boolean openToEveryone) {
        try {
            if (spaces.containsKey(spaceId)) {
                Log.dev("SpaceManagerl",
                           "SpaceManager already contains space " + name);
                try {
                    ((RemoteSpace)getSpace(spaceId)).storeInviteKey(inviteKey);
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
            RemoteSpace space = new RemoteSpace(spaceId, name, ownerId,
                hostId, inviteKey, openToEveryone);
            spaces.put(space.getSpaceId(), space);
            String localId = Session.getInstance().getPersonId();
            // Unlike addRemoteSpace, ownership alone does not trigger the announcement.
            if (localId != null && space.validateMember(localId)) {
                UiNotifier.getInstance().sendNotice300(spaceId + "|" +
                    name);
            }
            return true;
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
            return false;
        }
    }


    /** Update the properties of a remote space and announce it if it
     *  changed and the local peer is a member. Always returns false.
     */
    public synchronized boolean updateRemoteSpace(String spaceId,
        String properties) {
        try {
            if (spaces.containsKey(spaceId)) {
                // A space that is not a RemoteSpace fails the cast; this is logged and gives
                // false.
                RemoteSpace space = (RemoteSpace)spaces.get(spaceId);
                if (space.updateProperties(properties)) {
                    String localId = Session.getInstance().getPersonId();
                    if (localId != null && space.validateMember(localId)) {
                        UiNotifier.getInstance().sendNotice300(spaceId +
                            "|" + space.getName());
                    }
                }
            }
            // Returns false on success as well, so the result carries no information.
            return false;
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
            return false;
        }
    }


    /** Update the security for local spaces.
     *  @param member Unique identifier.as <i>String</i>
     */
    public void updateLocalSpaces(String member) {
        Space space;
        Enumeration enumEntries = SpaceManagerData.spaces.elements();
        while (enumEntries.hasMoreElements()) {
        	space = (Space)enumEntries.nextElement();
            // Access is granted only on spaces hosted by the local peer.
            if (isHostedLocally(space)) {
                space.grantAccess(member);
            }
        }
    }


   /**
	* Put a locally hosted space into the collection, set the local peer's
	* access flag if it may join, and announce the space if the local peer
	* is a member.
 	*/
    protected void registerLocalSpace(LocalSpace space) {
    	try {
    		// A duplicate id is only logged; the put below still replaces the earlier entry.
    		if (spaces.containsKey(space.getSpaceId())) {
    			Log.err("SpaceManagerl",
    				"Space already in space manager " + space.getName());
    		}
    		spaces.put(space.getSpaceId(), space);
    		String peerId = Session.getInstance().getPersonId();
    		if (space.allowJoin(peerId)) {
    			space.join(peerId, true);
    		}
    		if (peerId != null) {
    			if (space.validateMember(peerId)) {
	                UiNotifier.getInstance().sendNotice300(space.getSpaceId() + "|" +
	                	space.getName());
    			}
    		}
    	}
    	catch (Exception e) {
     	Log.err("SpaceManagerl", e);
    	}
    }

    /**
     * Enumerate all spaces in the collection.
     * @return <code>Enumeration</code> of spaces.
     */
    public Enumeration getAllSpaces() {
    	// A live enumeration over the shared table, not a copy.
    	return SpaceManagerData.spaces.elements();
    }


    /** Join, on a background thread, the spaces hosted by the given peer
     *  that the local peer is a member of or has a pending invite for.
     *  @param peerId <code>String</code> unique peer identifier as string.
     */
    public void joinSpacesHostedByPeer(String peerId) {
        try {
            // Final so that the background Runnable below can capture it.
            final String localId = Session.getInstance().getPersonId();
            if (localId == null) {
                return;
            }
            Log.dev("SpaceManagerl",
                       "JOINING SPACES HOSTED BY PEER " + PeerManager.getInstance().getPeerName(peerId));

            if (peerId != null) {
                // The ids are captured now. A space removed before the Runnable runs ends in
                // SpaceNotFoundException, which is caught per space.
                final Vector peerSpaces = getSpaceIdsHostedBy(peerId);
                if (peerSpaces.size() > 0) {
                    Runnable r = new Runnable() {
                        public void run() {
                            Space space;
                            for (int i = 0; i < peerSpaces.size(); i++) {
                                try {
                                    space = SpaceManager.getSpace(
                                        (String)peerSpaces.get(i));
                                    // Joins when the local person is already a member or the space
                                    // has a pending invite.
                                    if ( (space.isMember(localId)) ||
                                        (space.hasPendingInvite())
                                       ) {
                                        space.join(localId, true);
                                    }
                                } catch (Throwable t) {
                                    Log.err("SpaceManagerl", t);
                                }
                            }
                        }
                    };
                    TransportThreadPoolManager.getInstance().execute(r,
                        "Join spaces for peer: " + peerId);
                    Log.dev("SpaceManagerl",
                               "Creating thread to join spaces for peer: " +
                               peerId);
                }
            }
        } catch (Exception e) {
            Log.err("SpaceManagerl",
                           "problem in SpaceManager.joinSpacesHostedByPeer()");
            Log.err("SpaceManagerl", e);
        }
    }


    /** Record an invited member of a space known to the collection.
     *  @param spaceId <code>String</code> existing space identifier.
     *  @param memberId <code>String</code> the invited person's id.
     */
    public void addMemberToSpace(String spaceId, String memberId) {
        try {
            Space space = getSpace(spaceId);
            // Records the space's invite key for the member, or an empty string when the space has
            // none. Only SpaceNotFoundException is caught here.
            space.pendingInvites.put(memberId, space.hasInviteKey() ? space.inviteKey : "");
        } catch (SpaceNotFoundException e) {
            Log.err("SpaceManagerl", "Cannot find space " + spaceId + " for invited member " + memberId);
        }
    }


    /** Add a space to the heartbeat monitor.
     */
    public void addHeartbeatSpace(String spaceId) {
        // heartbeat is set only by the constructor, so getInstance must have run before this call.
        heartbeat.monitorSpace(spaceId);
    }


    /** Remove a space from the heartbeat monitor.
     */
    public void removeHeartbeatSpace(String spaceId) {
        heartbeat.unmonitorSpace(spaceId);
    }


    /**
     Notify a remote site about a state update when the given peer is the local peer.
     @param spaceId Valid unique space identifier.
     @param peerId Peer ID receipient.
     @param data Additional information.
     */

    public void notifyRemoteSpaceUpdate(String spaceId, String peerId, String data) {
        try {
            String localId = Session.getInstance().getPersonId();
            if (localId == null) {
                return;
            }
            if (peerId == null) {
                return;
            }
            // Forwarded only when the target peer is the local person, compared ignoring case.
            if (localId.equalsIgnoreCase(peerId)) {
                UiNotifier.getInstance().sendPair(spaceId, data);
            }
        } catch (Exception e) {
            Log.err("SpaceManagerl", e);
        }
    }



}
