/*
 * Base for one space's permission set. It keeps a SpacePermission per peer and registers itself
 * with LocalKeyStore under the space id. Owner, object id and table are inherited fields set here.
 * Some update methods also push the change into PolicyData; others touch only the local table.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class PermissionPolicy extends PolicyData {
    private LocalKeyStore registry;

    protected PermissionPolicy(SpaceInfo config)
        throws Exception {
        registry = LocalKeyStore.getInstance();
        ownerId = config.getOwnerId();
        objectId = config.getSpaceId();
        permissionTable = new Hashtable();
        // Registration happens inside the constructor, before any subclass constructor body runs.
        register();
    }

    private void register() {
        registry.registerPolicy(objectId, this);
    }

    protected void addPolicy(String peerId, SpacePermission p) {
        permissionTable.put(peerId, p);
        super.addPermission(peerId, p.getCreatedTimeString(), p.getActions());
    }

    /**
     * Unlike addPolicy and replacePolicy, putPermission and storePolicy change only the table, not
     * PolicyData.
     */
    protected void putPermission(String peerId, SpacePermission p) {
        permissionTable.put(peerId, p);
    }

    protected void replacePolicy(String peerId, SpacePermission p) {
        permissionTable.remove(peerId);
        permissionTable.put(peerId, p);
        super.modifyPermission(peerId, p.getCreatedTimeString(), p.getActions());
    }

    /**
     * Expects exactly three non-empty fields split on ';'. "a;b;c" gives three tokens, and
     * "a;;b;c" also gives three since empty fields are skipped. "a;b" logs an error and returns
     * null.
     */
    protected String[] parsePermission(String permission) {
        String tokens[] = null;
        StringTokenizer st = new StringTokenizer(permission, ";");
        if (st.countTokens() != 3) {
            Log.err("Policy", "problem with permssion");
        } else {
            tokens = new String[3];
            tokens[0] = st.nextToken();
            tokens[1] = st.nextToken();
            tokens[2] = st.nextToken();
        }
        return tokens;
    }

    protected void storePolicy(String peerId, SpacePermission p) {
        permissionTable.put(peerId, p);
    }

    /**
     * A peer without its own entry falls back to the EVERYONE entry, and otherwise gets null.
     */
    protected SpacePermission getPolicy(String peerId) {
        if (permissionTable.containsKey(peerId))
            return (SpacePermission)permissionTable.get(peerId);
        if (permissionTable.containsKey("EVERYONE"))
            return (SpacePermission)permissionTable.get("EVERYONE");
        else
            return null;
    }

    public Enumeration getKeys() {
        return permissionTable.keys();
    }

    public boolean isOwner(String peerId) {
        return ownerId.equals(peerId);
    }

    public String getDescription() {
        return null;
    }
}
