package unnamed;

public interface SpaceInfo
{
	public String getHostId();
	
	public String getName3();

	public String getHostId2();

	public String getSpaceId();

	public boolean isValid();

}
