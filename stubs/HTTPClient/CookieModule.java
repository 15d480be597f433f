/*
 * Stand-in for the HTTPClient library (package HTTPClient): only the classes
 * and members Spin calls, with the work handed to the JDK.
 */
package HTTPClient;

/**
 * Cookie handling.  This stand-in never stores or sends cookies, so every
 * policy handler (including none, null) already has its effect.
 */
public class CookieModule {
	private static Object policyHandler;

	public static Object setCookiePolicyHandler(Object handler) {
		Object old = policyHandler;
		policyHandler = handler;
		return old;
	}
}
