package unnamed;

public abstract class ResourceTask extends Thread {
	
	SpaceArchive space = null;
	SpaceResource resource = null;
	
	public abstract void cancel();
	
	public final String getResourceId() {
		return resource.getId();
	}
	
}
