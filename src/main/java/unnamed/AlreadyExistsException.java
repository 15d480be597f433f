package unnamed;

/**
 * Used when hosting a space that already exists on this machines.
 * 
 */
public class AlreadyExistsException extends Exception {

    /**
     * Appended after the space name to build the exception message.
     */
    public static String suffix= " already exists on this machine";

	/**
	 * Creates a new AlreadyExistsException.
	 * 
	 * @param spaceName the name of the existing space
	 */
	public AlreadyExistsException(String spaceName) {
		super(spaceName + suffix);
	}
}
