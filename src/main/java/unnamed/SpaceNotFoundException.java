package unnamed;

/**
 * Thrown when a space id names no space known to the space manager.
 */
public class SpaceNotFoundException extends SpaceException
{
	public SpaceNotFoundException()
	{
		super("Space not found");
	}
}
