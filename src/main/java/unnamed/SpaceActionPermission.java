/*
 * Builds permissions on a named space from comma-separated action names, and offers factories for
 * common role sets. The superclass constructor strips brackets and spaces and then calls
 * `addActions`, which appends each token to the inherited actions vector. Action sets are compared
 * with `containsAll`, so order does not matter. An empty string gives a permission with no
 * actions.
 */
package unnamed;

import java.util.StringTokenizer;

/**
* Class for basic actions permissions.
*/
public class SpaceActionPermission extends SpacePermission {
	
	protected static final String JOIN_ACTION = "JOIN";
	protected static final String VIEW_ACTION = "VIEW";
	
	protected static final String ADD_RESOURCE_ACTION = "ADD_RESOURCE";
	protected static final String DEL_RESOURCE_ACTION = "DEL_RESOURCE";	
	
	protected static final String INVITE_ACTION = "INVITE";
	protected static final String ADD_MEMBER_ACTION = "ADD_MEMBER";
	protected static final String DEL_MEMBER_ACTION = "DEL_MEMBER";
	
	protected static final String INVITE_KEY_ACTION = "INVITE_KEY";
	protected static final String LINK_KEY_ACTION = "LINK_KEY";	
	
	/**
	 * Holds the seven basic actions and leaves out INVITE_KEY and LINK_KEY.
	 */
	protected static final String ALL_ACTIONS = 
					JOIN_ACTION+","+ADD_RESOURCE_ACTION+","+DEL_RESOURCE_ACTION+","+VIEW_ACTION+","+INVITE_ACTION+","+ADD_MEMBER_ACTION+","+DEL_MEMBER_ACTION;

	protected static final String MEMBER_ADMIN_ACTIONS = 
					JOIN_ACTION+","+INVITE_ACTION+","+ADD_MEMBER_ACTION+","+DEL_MEMBER_ACTION;	
	
	protected static final String RESOURCE_ACTIONS = 
					JOIN_ACTION+","+ADD_RESOURCE_ACTION+","+DEL_RESOURCE_ACTION+","+VIEW_ACTION;	

	protected static final String RESOURCE_ADD_ACTIONS = 
					JOIN_ACTION+","+ADD_RESOURCE_ACTION+","+VIEW_ACTION;		
					
	protected static final String JOIN_INVITE_ACTIONS = 
					JOIN_ACTION+","+INVITE_ACTION;	

	protected static final String INVITE_MEMBER_ACTIONS = 
					INVITE_ACTION+","+ADD_MEMBER_ACTION;						
					
	public SpaceActionPermission(String name, String actionStr) { super(name, actionStr); }
	protected SpaceActionPermission(String name, String createdTime, String actionStr) { super(name, createdTime, actionStr); }

	/**
	 * This runs from the superclass constructor; `StringTokenizer` skips empty tokens, so "" or
	 * ",," add nothing, while a repeated name such as "JOIN,JOIN" is stored twice.
	 */
	protected void addActions(String actionString) {
		StringTokenizer tokenizer = new StringTokenizer(actionString,",");
	
		while(tokenizer.hasMoreTokens()) {
			String next = tokenizer.nextToken();			
			super.actions.add(next);	
		}
	}
	
	public static SpaceActionPermission createAddMemberPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, ADD_MEMBER_ACTION);
	}
	
	public static SpaceActionPermission createDelMemberPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, DEL_MEMBER_ACTION);
	}	
	
	public static SpaceActionPermission createJoinPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, JOIN_ACTION);
	}
	
	public static SpaceActionPermission createAddResourcePermission(String spaceName) {
		return new SpaceActionPermission(spaceName, ADD_RESOURCE_ACTION);
	}

	public static SpaceActionPermission createDelResourcePermission(String spaceName) {
		return new SpaceActionPermission(spaceName, DEL_RESOURCE_ACTION);
	}

	public static SpaceActionPermission createViewPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, VIEW_ACTION);
	}
	
	/**
	 * Owner and admin permissions are built from the same `ALL_ACTIONS` set and so compare equal
	 * for the same space.
	 */
	public static SpaceActionPermission createOwnerPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, ALL_ACTIONS);
	}
	
	public static SpaceActionPermission createAdminPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, ALL_ACTIONS);
	}
	
	public static SpaceActionPermission createResourceAdminPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, RESOURCE_ACTIONS);
	}	
	
	public static SpaceActionPermission createMemberPermission(String spaceName) {
		// This gives six actions: INVITE, ADD_MEMBER, JOIN, ADD_RESOURCE, DEL_RESOURCE and VIEW,
		// without DEL_MEMBER.
		return new SpaceActionPermission(spaceName, INVITE_ACTION+","+ADD_MEMBER_ACTION+","+RESOURCE_ACTIONS);
	}	
	
	public static SpaceActionPermission createJoinInvitePermission(String spaceName) {
		return new SpaceActionPermission(spaceName, JOIN_INVITE_ACTIONS);
	}

	public static SpaceActionPermission createInviteMemberPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, INVITE_MEMBER_ACTIONS);
	}

	public static SpaceActionPermission createInviteKeyPermission(String spaceName) {
		// The invite key set adds INVITE_KEY to INVITE and ADD_MEMBER, none of which the JOIN-free
		// sets above include together.
		return new SpaceActionPermission(spaceName, INVITE_ACTION+","+ADD_MEMBER_ACTION+","+INVITE_KEY_ACTION);
	}	
	
	public static SpaceActionPermission createLinkKeyPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, LINK_KEY_ACTION+","+ADD_MEMBER_ACTION);
	}	
	
	/**
	 * Despite the method's name, this set also grants ADD_RESOURCE alongside JOIN and VIEW.
	 */
	public static SpaceActionPermission createResourceViewPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, RESOURCE_ADD_ACTIONS);
	}	
	
	/**
	 * No tokens are added, so this permission implies only other permissions with empty action
	 * lists on the same space.
	 */
	public static SpaceActionPermission createEmptyPermission(String spaceName) {
		return new SpaceActionPermission(spaceName, "");
	}
	
	public static void main(String arg[]) {
	
		SpaceActionPermission sap = new SpaceActionPermission("space1", "JOIN");
		
	}
}
