package unnamed;

public interface SpaceInfo
{
	public String getOwnerId();
	
	public String getName3();

	public String getHostId();

	public String getSpaceId();

	public boolean isValid();

}
