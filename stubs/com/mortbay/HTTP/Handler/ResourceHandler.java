// Stand-in for the Jetty 2/3 API (com.mortbay.HTTP.Handler.ResourceHandler), which is not served:
// only what TDServer calls, on top of Jetty 5 (org.mortbay.http.handler.ResourceHandler).
package com.mortbay.HTTP.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the files under the resource base of its context.
 */
public class ResourceHandler extends org.mortbay.http.handler.ResourceHandler {

	public void setDelAllowed(boolean allowed) {
		allowMethod("DELETE", allowed);
	}

	public void setPutAllowed(boolean allowed) {
		allowMethod("PUT", allowed);
	}

	private void allowMethod(String method, boolean allowed) {
		List methods = new ArrayList(Arrays.asList(getAllowedMethods()));
		methods.remove(method);
		if (allowed) {
			methods.add(method);
		}
		setAllowedMethods((String[]) methods.toArray(new String[methods.size()]));
	}
}
