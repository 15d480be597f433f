package unnamed;

public interface SpaceInfo
{
	public String getHostId();
	
	public String getName3();

}
