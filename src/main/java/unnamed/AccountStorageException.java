package unnamed;

/**
 * Thrown when the account cannot be stored.
 */
public class AccountStorageException extends Exception {
	public AccountStorageException(String message) {
		super(message);
	}
}
