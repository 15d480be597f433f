package unnamed;

/**
 * Executes specified tasks asynchronously and returns immediately...
 */
public interface TaskExecutor
{
	/**
	 * Request for an asynchronous task to be executed sometime in the future.
	 * @param task a runnable to execute
	 * @param name the name that the job can be referenced/executed by.	 
	 */
	public void execute( Runnable task, String name );
}
