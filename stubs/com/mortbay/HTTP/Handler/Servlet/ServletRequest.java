// Stand-in for the Jetty 2/3 API (com.mortbay.HTTP.Handler.Servlet.ServletRequest), which is not
// served: only what HttpMessage calls, on top of Jetty 5 and servlet-api 2.5.
package com.mortbay.HTTP.Handler.Servlet;

import java.net.Socket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request handed to the servlets of a HandlerContext, which also gives
 * the socket the request came in on.
 */
public class ServletRequest extends HttpServletRequestWrapper {

	/**
	 * Request attribute holding the socket of the request, set by
	 * com.mortbay.HTTP.SocketListener.
	 */
	public static final String SOCKET_ATTRIBUTE = "com.mortbay.HTTP.Socket";

	public ServletRequest(HttpServletRequest request) {
		super(request);
	}

	public Socket getRequestSocket() {
		return (Socket) getAttribute(SOCKET_ATTRIBUTE);
	}
}
