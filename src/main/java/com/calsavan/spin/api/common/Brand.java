/*
 * Returns the brand name and URL from a resource bundle loaded once at class initialization.
 */
package com.calsavan.spin.api.common;

import java.util.ResourceBundle;

public class Brand {
	
static ResourceBundle properties = ResourceBundle.getBundle("spin");
	
	public static String getName() {
		return properties.getString("name");
	}
	
	public static String getURL() {
		return properties.getString("URL");
	}
}
