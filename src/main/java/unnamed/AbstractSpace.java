/*
 * Holds the state every space carries (ids, name, host, two timestamps, status flags, invite key
 * and label, plus Hashtable caches of resources, pending invites and members) and leaves validity,
 * membership and storage to subclasses. Getters read fields directly, and only name and hostId
 * have setters here, which change memory alone. save, load, sync and afterSave are the hooks a
 * subclass fills in to move this state to and from storage.
 */
package unnamed;

import com.calsavan.spin.api.common.TDProperties;

import java.util.Hashtable;

public abstract class AbstractSpace {
    protected boolean active;
    protected String spaceId;
    protected String ownerId;
    protected String name;
    protected String hostId;
    protected long hostTimestamp;
    protected long localTimestamp;
    /**
     * Read once per instance, at construction, from the boolean property space.autosync; a later
     * load from storage can overwrite it.
     */
    protected boolean persistent = TDProperties.getInstance().getBooleanProperty("space.autosync");
    protected boolean frozen = false;
    protected boolean inviteable = false;
    protected boolean closed = false;
    protected String inviteKey = "";
    protected String label = "";
    protected Hashtable resources = new Hashtable();
    protected Hashtable pendingInvites = new Hashtable();

    // cache of member ids and e-mail addresses for this space.
    protected Hashtable members = new Hashtable();

    // ============================================
    // Public Get Space Private Members
    // ============================================
    public String getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

	public void setName(String n) {
		name = n;
	}

    public String getSpaceId() {
        return spaceId;
    }


    public String getHostId() {
        return hostId;
    }

	public void setHostId(String h) {
		hostId = h;
	}

    public long getHostTimestamp() {
        return hostTimestamp;
    }

    public long getLocalTimestamp() {
        return localTimestamp;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getLabel() {
        return label;
    }

    public abstract boolean isValid();

    protected boolean isActive() {
        return active;
    }

	public abstract boolean isMember(String memberId);




	// =========================================================
    // Protected Space Internal Methods
    // =========================================================

    protected abstract void save();

    protected abstract void sync();

    protected abstract void load();

    /**
    * Save any additional rows that need to be added to different tables.
    */
    protected abstract void afterSave();
}
