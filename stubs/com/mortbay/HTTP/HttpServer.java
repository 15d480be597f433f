// Stand-in for the Jetty 2/3 API (com.mortbay.HTTP.HttpServer), which is not served:
// only what TDServer calls, on top of Jetty 5 (org.mortbay.http.HttpServer).
package com.mortbay.HTTP;

/**
 * The HTTP server: listeners accept the connections, contexts handle the
 * requests. isStarted, start and addListener are Jetty 5's.
 */
public class HttpServer extends org.mortbay.http.HttpServer {

	/**
	 * Adds a context for the given virtual host (null for any) and path.
	 */
	public HandlerContext addContext(String host, String contextPath) {
		return (HandlerContext) super.addContext(host, contextPath.replace('\\', '/'));
	}

	/**
	 * Stops the server if it runs, else what did start of it (a failed start),
	 * and frees it.
	 */
	public void destroy() {
		try {
			if (isStarted()) {
				stop();
			} else {
				doStop();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		super.destroy();
	}

	protected org.mortbay.http.HttpContext newHttpContext() {
		return new HandlerContext();
	}
}
