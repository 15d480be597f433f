/*
 * Checked exception that carries only the message the caller supplies.
 */
package unnamed;

public class SpaceException extends Exception {

	public SpaceException(String message) {
		super(message);
	}
}
