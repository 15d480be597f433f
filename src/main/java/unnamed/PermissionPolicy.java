package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class PermissionPolicy extends PolicyBase {
    private LocalKeyStore registry;

    protected PermissionPolicy(PolicyConfig config)
        throws Exception {
        registry = LocalKeyStore.getInstance();
        hostId = config.getHostId();
        name = config.getPolicyName();
        policies = new Hashtable();
        register();
    }

    private void register() {
        registry.registerPolicy(name, this);
    }

    protected void addPolicy(String peerId, Permission p) {
        policies.put(peerId, p);
        super.addPermission(peerId, p.getCreatedTimeString(), p.getActions());
    }

    protected void putPolicy(String peerId, Permission p) {
        policies.put(peerId, p);
    }

    protected void replacePolicy(String peerId, Permission p) {
        policies.remove(peerId);
        policies.put(peerId, p);
        super.modifyPermission(peerId, p.getCreatedTimeString(), p.getActions());
    }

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

    protected void storePolicy(String peerId, Permission p) {
        policies.put(peerId, p);
    }

    protected Permission getPolicy(String peerId) {
        if (policies.containsKey(peerId))
            return (Permission)policies.get(peerId);
        if (policies.containsKey("EVERYONE"))
            return (Permission)policies.get("EVERYONE");
        else
            return null;
    }

    public Enumeration getKeys() {
        return policies.keys();
    }

    public boolean isOwner(String peerId) {
        return hostId.equals(peerId);
    }

    public String getDescription() {
        return null;
    }
}
