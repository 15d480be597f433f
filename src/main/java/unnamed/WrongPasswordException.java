package unnamed;

/**
 * Thrown when a password cannot be verified against the stored account.
 */
public class WrongPasswordException extends Exception {
	public WrongPasswordException(String user) {
		super("Wrong password for " + user);
	}
}
