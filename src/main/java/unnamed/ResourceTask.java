/*
 * A base thread for archive work on one resource; subclasses define cancellation.
 */
package unnamed;

public abstract class ResourceTask extends Thread {
	
	SpaceArchive archive = null;
	Resource resource = null;
	
	public abstract void cancel();
	
	public final String getResourceId() {
		return resource.getResourceId();
	}
	
}
