/*
 * Stand-in for the HTTPClient library (package HTTPClient): only the classes
 * and members Spin calls, with the work handed to the JDK.
 */
package HTTPClient;

/**
 * Thrown when a response cannot be handled.
 */
public class ModuleException extends Exception {
	public ModuleException(String message) {
		super(message);
	}
}
