/*
 * Minimal read-only view of a space's identity, host, owner and validity.
 */
package unnamed;

public interface SpaceInfo
{
	public String getOwnerId();
	
	public String getHostId();

	public String getSpaceId();

	public boolean isValid();

}
