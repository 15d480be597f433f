package unnamed;

/**
* Class RemoteSpaceException
*
*
*/
public class RemoteSpaceException
	extends Exception
{
	/**
	*	Public constructor
	*/
	public RemoteSpaceException()
	{
	}
}
