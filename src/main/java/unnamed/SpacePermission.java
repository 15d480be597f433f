package unnamed;

import com.calsavan.spin.api.common.StringUtils;

import java.security.Permission;
import java.util.Vector;

/**
 *Dynamic permissions for spaces
 *
 */

/*

New Java permissions:

JOIN = join
ADD_MEMBER = add members
ADD_RESOURCE = add resources
DEL_MEMBER = delete members
DEL_RESOURCE = delete resources

*/


public abstract class SpacePermission extends Permission {	
	
	private long createdTime;
	
	protected Vector actions;
	
	public static final String EVERYONE_NAME = "EVERYONE";
	
	/*******************************************
	*
	* Instantiators
	*
	*******************************************/
	public SpacePermission(String name, String actionStr) { 
		super(name);
		createdTime = System.currentTimeMillis();
		actions = new Vector();
		// addActions is a subclass method called from this constructor, so it runs before subclass
		// field initializers and must only use actions, which is created first.
		addActions(normalizeActions(actionStr));
	}
	
	protected SpacePermission(String name, String createdTime, String actionStr) { 
		super(name);
		this.actions = new Vector();
		// createdTime must parse as a long, as produced by getCreatedTimeString; otherwise
		// NumberFormatException is thrown.
		this.createdTime = Long.parseLong(createdTime);
		addActions(normalizeActions(actionStr));
	}		
	
	/*******************************************
	*
	* Symbol normalization ie. [a,b,c,d]
	*
	*******************************************/	
	private String normalizeActions(String actionStr) {
		// Removing '[', ']' and spaces lets getActions output be passed back in: "[JOIN, VIEW]"
		// becomes "JOIN,VIEW".
		return StringUtils.removeChar(
				StringUtils.removeChar(
						StringUtils.removeChar(actionStr, '['),	']'),' ');				
	}
	
	/*******************************************
	*
	* Methods implemented by subclass
	*
	*******************************************/	
	
	protected abstract void addActions(String actions);
	
	
	
	/*******************************************
	*
	* Object overrides
	*
	*******************************************/	
	public int hashCode() {
		// Depends on action order, which matches equals comparing the getActions strings.
		return this.getName().hashCode()+actions.hashCode();
	}

	public boolean equals(Object object) {
		
		// Check if the Object passed is null
		if (object == null) return false;
		
		// Check if the Objects are of the same class
		if (!this.getClass().equals(object.getClass())) return false;
		
		// createdTime is left out, so permissions created at different times can still be equal.
		SpacePermission perm = (SpacePermission)object;		

		// If the space and the actions are the same, return true
		return this.getName().equals(perm.getName()) && this.getActions().equals(perm.getActions());

	}
	
	public boolean implies(Permission p) {
	
		// p must be a SpacePermission or the cast throws ClassCastException; unlike equals, action
		// order and duplicates are ignored here.
		return getName().equals(p.getName()) && actions.containsAll(((SpacePermission)p).actions);
	}	
	
	public String getActions()
	{
		return actions.toString();
	}

	public String getCreatedTimeString() {
		return String.valueOf(createdTime);
	}
	
	public long getCreatedTime() {
		return createdTime;
	}
	
	/**
	 * Format is createdTime;[A, B], e.g. 1000;[JOIN, VIEW].
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(createdTime);
		buf.append(';');
		buf.append(actions.toString());
		return buf.toString();
	}
	
	/*******************************************
	*
	* Placeholder checks
	*
	*******************************************/	
	
	public boolean isActionAllowed(String tmpAllowedAction) {
		// These checks ignore their argument and always return fixed results.
		return true;
	}
	
	public boolean isTargetAllowed(String tmpAllowedSpaceName) {
		return true;
	}	
	
	public boolean conflictsWith(SpacePermission perm) {
		return false;
	}	
	
	/*******************************************
	*
	* Standard main method
	*
	*******************************************/
	public static void main(String arg[]) {}
}
