package com.calsavan.util;

/**
 * This class provides convenience methods around Apps.
 *
 */
public class Platform {
	public static boolean isMac() {
		// Treats the presence of the mrj.version system property as the sign of a Mac runtime.
		return System.getProperty("mrj.version") != null;
	}
}
