package unnamed;

/**
 * Thrown when the stored account cannot be loaded.
 */
public class AccountNotFoundException extends Exception {
	public AccountNotFoundException(String user) {
		super("Account not found: " + user);
	}
}
