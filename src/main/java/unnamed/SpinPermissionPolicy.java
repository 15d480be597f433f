/*
 * Keeps one object's permission table, keyed by principal id, and converts it to and from XML. The
 * grant and revoke methods share one pattern: a principal with no entry goes through addPolicy,
 * and one that already has an entry goes through replacePolicy. Either way the new value is a
 * permission built by a SpaceActionPermission factory for objectId. Writing produces one
 * PERMISSION element per table entry, with TARGET, SUBJECT and ACTIONS attributes, grouped under a
 * POLICY element. Reading walks the PERMISSION descendants of a POLICY element and either puts
 * each entry straight into permissionTable or sends it through addPolicy.
 */
package unnamed;

public class SpinPermissionPolicy extends PermissionPolicy {
    
    /**
     * These are the element and attribute names of one serialised permission; reading compares the
     * element name ignoring case, but attribute lookup by name is exact.
     */
    public static final String PERMISSION_TAG = "PERMISSION";
    public static final String TARGET_TAG = "TARGET";
    public static final String SUBJECT_TAG = "SUBJECT";
    public static final String ACTIONS_TAG = "ACTIONS";

    /**
     * Passes the space information to the parent policy, and any exception from that constructor
     * propagates to the caller.
     */
    protected SpinPermissionPolicy(SpaceInfo sc) throws Exception {
        super(sc);
    }
    
    /* adds owner permission for the owner, and for everyone when type is 1  */
    
    protected void addDefaultPermissions(int type) {
        // The owner grant is skipped when no owner is set, and any type other than 1 affects only
        // the owner entry.
        if (ownerId != null) {
            addPolicy(ownerId,
                      SpaceActionPermission.createOwnerPermission(objectId));
        }
        if (type == 1) {
            addPolicy("EVERYONE",
                      SpaceActionPermission.createOwnerPermission(objectId));
        }
    }
    
    /*  clears the rights of the owner, and of everyone when type is 1  */
    
    protected void removeDefaultPermissions(int type) {
        if (ownerId != null) {
            // Rights are cleared by writing an empty permission through clearSubjectRights, so the
            // owner and EVERYONE keys stay in the table.
            clearSubjectRights(ownerId);
        }
        if (type == 1) {
            clearSubjectRights("EVERYONE");
        }
    }
    
    // return an XML element suitable for persistent storage of the
    // permissions
    
    protected org.w3c.dom.Element createPermissionElement(String principalId) {
        if (principalId != null) {
            // Returns null when the id is null or has no stored policy; a stored policy of another
            // class makes this cast throw ClassCastException.
            SpacePermission p = (SpaceActionPermission)getPolicy(principalId);
            if (p != null) {
                // A fresh standalone document is made on every call and the returned element
                // belongs to it, so under DOM rules a caller must import or adopt it before
                // inserting it into another document.
                org.w3c.dom.Document document = new org.apache.xerces.dom.DocumentImpl();
                org.w3c.dom.Element permission = document.createElement(PERMISSION_TAG);
                permission.setAttribute(TARGET_TAG,objectId);
                permission.setAttribute(SUBJECT_TAG,principalId);
                permission.setAttribute(ACTIONS_TAG,p.getActions());
                return permission;
            }
        }
        return null;
    }

    /**
     * Creating the element in the caller's document lets it be appended there directly, which both
     * policy-element builders rely on.
     */
    protected org.w3c.dom.Element createPermissionElement(String principalId, 
                                                          org.w3c.dom.Document document) {
        if (principalId != null) {
            SpacePermission p = (SpaceActionPermission)getPolicy(principalId);
            if (p != null) {
                org.w3c.dom.Element permission = document.createElement(PERMISSION_TAG);
                permission.setAttribute(TARGET_TAG,objectId);
                permission.setAttribute(SUBJECT_TAG,principalId);
                permission.setAttribute(ACTIONS_TAG,p.getActions());
                return permission;
            }
        }
        return null;
    }

    /**
   * @return an array of strings that contains the principal ids
   */
    protected String[] getPrincipalIds() {
        java.util.Set s = permissionTable.keySet();
        String[] result = new String[0];
        // Passing a zero-length array makes toArray allocate a new String array sized to the key
        // set, so changing the result does not touch the table.
        return (String[])s.toArray(result);
    }
    
    // read the permissions from an XML element
    
    protected void readPermissionElement(org.w3c.dom.Element p) {
        // Elements with any other tag are ignored without error, and an absent attribute comes
        // back from getAttribute as an empty string, which is stored as it is.
        if (p.getTagName().equalsIgnoreCase(SpinPermissionPolicy.PERMISSION_TAG)) {
            String target = p.getAttribute(SpinPermissionPolicy.TARGET_TAG);
            String principal = p.getAttribute(SpinPermissionPolicy.SUBJECT_TAG);
            String actions = p.getAttribute(SpinPermissionPolicy.ACTIONS_TAG);
            // Writes straight into permissionTable, overwriting any entry for the same principal
            // without going through addPolicy; the target comes from the element, not from
            // objectId.
            permissionTable.put(principal,new SpaceActionPermission(target,actions));
        }
    }

    protected void addPermissionElement(org.w3c.dom.Element p) {
        if (p.getTagName().equalsIgnoreCase(SpinPermissionPolicy.PERMISSION_TAG)) {
            String target = p.getAttribute(SpinPermissionPolicy.TARGET_TAG);
            String principal = p.getAttribute(SpinPermissionPolicy.SUBJECT_TAG);
            String actions = p.getAttribute(SpinPermissionPolicy.ACTIONS_TAG);
            // Parses the element the same way as readPermissionElement, but adds the entry through
            // addPolicy instead of writing the table directly.
            addPolicy(principal,new SpaceActionPermission(target,actions));            
        }
    }
    
    protected void clear() {
        // Only re-grants the owner permission; nothing here removes the other entries.
        addPolicy(ownerId,
                  SpaceActionPermission.createOwnerPermission(objectId));
    }
    
    protected void load() {
        super.load();
    }
    
    protected void restorePermission(String personId, String date, String permissions) {
        // Builds the permission from the saved date and permission string and hands it to
        // storePolicy, not to addPolicy or replacePolicy.
        storePolicy(personId,new SpaceActionPermission(objectId,date,permissions));
    }

    /**
     * A new principal gets the member permission when pending is true and the resource-admin
     * permission otherwise. An existing entry is replaced the same way unless it equals the owner
     * permission, which is left alone. For example, calling this for the owner with pending true
     * keeps the owner grant instead of lowering it to member.
     */
    protected void setPermission(String principalId, boolean pending) {
        if (principalId != null) {
            if (!permissionTable.containsKey(principalId)) {
                if (pending) {
                    addPolicy(principalId,
                              SpaceActionPermission.createMemberPermission(objectId));
                }
                else
                {
                    addPolicy(principalId,
                              SpaceActionPermission.createResourceAdminPermission(objectId));
                }
            }
            else {
                // The owner check compares against a freshly built owner permission for this
                // object, so it relies on SpaceActionPermission.equals matching by value.
                if (!((SpaceActionPermission)permissionTable.get(principalId)).equals(
                    SpaceActionPermission.createOwnerPermission(objectId))) {
                    if (pending) {
                        replacePolicy(principalId,
                                      SpaceActionPermission.createMemberPermission(objectId));
                    }
                    else {
                        replacePolicy(principalId,
                                      SpaceActionPermission.createResourceAdminPermission(objectId));
                    }
                }
            }
        }
    }

    protected void setSubjectAccess(String principalId)
    {
        if (principalId != null) {
            // This is the add-or-replace pattern used by every set and clear method below:
            // addPolicy when the principal has no entry, replacePolicy when it does, and nothing
            // at all for a null id.
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createJoinInvitePermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createJoinInvitePermission(objectId));
            }
        }
    }

    /**
     * Revoking writes an empty permission instead of removing the key, so the principal is still
     * returned by getPrincipalIds and still written out in the XML.
     */
    protected void clearSubjectAccess(String principalId)
    {
        if (principalId != null) {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createEmptyPermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createEmptyPermission(objectId));
            }
        }
    }

    protected void setEveryoneAccess(boolean join)
    {
        // The shared EVERYONE principal always ends up with an entry: invite-member rights when
        // join is true, and an empty permission when it is false.
        String principalId = "EVERYONE";
        if (join) {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createInviteMemberPermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createInviteMemberPermission(objectId));
            }
        }
        else {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createEmptyPermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createEmptyPermission(objectId));
            }
        }
    }

    /**
     * Grants the admin permission through the same add-or-replace pattern.
     */
    protected void setSubjectFull(String principalId)
    {
        if (principalId != null) {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createAdminPermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createAdminPermission(objectId));
            }
        }
    }
    
    /**
     * Returns false only for a null id; otherwise it grants the invite-key permission and returns
     * true.
     */
    protected boolean setSubjectRead(String principalId)
    {
        if (principalId != null) {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createInviteKeyPermission(objectId));
            }
            else {
                replacePolicy(principalId,SpaceActionPermission.createInviteKeyPermission(objectId));
            }
        }
        else return false;
        return true;
    }

    /**
     * Same effect as clearSubjectAccess and clearSubjectRights: the principal is left holding an
     * empty permission.
     */
    protected void clearSubjectPermission(String principalId)
    {
        if (principalId != null) {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createEmptyPermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createEmptyPermission(objectId));
            }
        }
    }

    /**
     * Returns false only for a null id; otherwise it grants the link-key permission and returns
     * true.
     */
    protected boolean setSubjectExecute(String principalId)
    {
        if (principalId != null) {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createLinkKeyPermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createLinkKeyPermission(objectId));
            }
        }
        else return false;
        return true;
    }

    /**
     * removeDefaultPermissions calls this for the owner and, with type 1, for EVERYONE.
     */
    protected void clearSubjectRights(String principalId) {
        if (principalId != null) {
            if (!permissionTable.containsKey(principalId)) {
                addPolicy(principalId,
                          SpaceActionPermission.createEmptyPermission(objectId));
            }
            else {
                replacePolicy(principalId,
                              SpaceActionPermission.createEmptyPermission(objectId));
            }
        }
    }

    protected String findFirstImplyingSubject()
    {
        // Scans the keys in the table's enumeration order and returns the first principal whose
        // permission implies the link-key permission for objectId. With several matches the result
        // follows that order, and with none it returns an empty string.
        java.util.Enumeration e = permissionTable.keys();
        String principalId = "";
        SpaceActionPermission p = SpaceActionPermission.createLinkKeyPermission(objectId);
        while (e.hasMoreElements()) {
            principalId = (String)e.nextElement();
            if (((SpaceActionPermission)permissionTable.get(principalId)).implies(p)) return principalId;
        }
        return "";
    }

    protected org.w3c.dom.Element createPolicyElement()
    {
        // The POLICY element and its PERMISSION children are created in one new document, so
        // appendChild accepts each child; unlike createTargetPolicyElement, no TARGET_ID attribute
        // is set.
        org.w3c.dom.Document document = new org.apache.xerces.dom.DocumentImpl();
        java.util.Set s = permissionTable.keySet();

        org.w3c.dom.Element xmlPolicy = document.createElement("POLICY");
        String[] a = (String[])s.toArray(new String[0]);
        for (int i = 0; i < a.length; i ++)
        {
            xmlPolicy.appendChild(createPermissionElement(a[i],document));
        }
        return xmlPolicy;
    }
    
    protected org.w3c.dom.Element createTargetPolicyElement(
    org.w3c.dom.Document document) {
        
        java.util.Set s = permissionTable.keySet();
        org.w3c.dom.Element xmlPolicy = document.createElement("POLICY");
        // TARGET_ID records objectId on the POLICY element itself, alongside the TARGET attribute
        // that each child already carries.
        xmlPolicy.setAttribute("TARGET_ID",objectId);
        String[] a = (String[])s.toArray(new String[0]);   
        for (int i = 0; i < a.length; i ++) {
            xmlPolicy.appendChild(createPermissionElement(a[i],document));
        }      
        return xmlPolicy;   
    }
    

    protected void addPermissionsFromElement(org.w3c.dom.Element policy) {
        if (policy.getTagName().equalsIgnoreCase("POLICY")) {
            // getElementsByTagName finds PERMISSION elements at any depth below the root, in
            // document order, and matches the tag exactly, whereas the root check above ignores
            // case.
            org.w3c.dom.NodeList nl = 
            policy.getElementsByTagName(PERMISSION_TAG);
            for (int i = 0; i < nl.getLength(); i++) {
                addPermissionElement(((org.w3c.dom.Element)nl.item(i)));
            }
        }    
    }
    
    protected void readPermissionsFromElement(org.w3c.dom.Element policy) {
        // Walks the elements the same way as addPermissionsFromElement, but each entry is written
        // straight into permissionTable, so a later PERMISSION for the same principal overwrites
        // an earlier one.
        if (policy.getTagName().equalsIgnoreCase("POLICY")) {
            org.w3c.dom.NodeList nl = 
            policy.getElementsByTagName(PERMISSION_TAG);
            for (int i = 0; i < nl.getLength(); i++) {
                readPermissionElement(((org.w3c.dom.Element)nl.item(i)));
            }
        }
    }

    SpaceActionPermission getPermission(String id) {
        // Casts whatever getPolicy returns for the id to SpaceActionPermission.
        return (SpaceActionPermission)getPolicy(id);
    }
    
    public static void main(String[] args) {
       
    }
}
