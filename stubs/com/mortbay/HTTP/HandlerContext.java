// Stand-in for the Jetty 2/3 API (com.mortbay.HTTP.HandlerContext), which is not served:
// only what TDServer calls, on top of Jetty 5 (org.mortbay.http.HttpContext and
// org.mortbay.jetty.servlet.ServletHandler).
package com.mortbay.HTTP;

import com.mortbay.HTTP.Handler.ResourceHandler;
import com.mortbay.HTTP.Handler.Servlet.ServletRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpHandler;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * A context of the server: its resource base, class path, handlers and
 * servlets. setResourceBase, addHandler and setClassPath are Jetty 5's. The
 * servlets get their requests as a ServletRequest, which gives the socket of
 * the request.
 */
public class HandlerContext extends HttpContext {
	private RequestServletHandler servletHandler;

	/**
	 * Serves the files under the resource base, or stops serving them.
	 */
	public synchronized void setServingResources(boolean serving) {
		HttpHandler handler = getHandler(org.mortbay.http.handler.ResourceHandler.class);
		if (serving && handler == null) {
			addHandler(new ResourceHandler());
		} else if (!serving && handler != null) {
			removeHandler(handler);
		}
	}

	/**
	 * Serves the servlet classes named after the given path, e.g. /servlet/*.
	 */
	public void setDynamicServletPathSpec(String pathSpec) {
		getServletHandler().setDynamicServletPathSpec(pathSpec);
	}

	/**
	 * Serves the named servlet class at the given path.
	 */
	public void addServlet(String name, String pathSpec, String className) {
		getServletHandler().addServlet(name, pathSpec, className);
	}

	private synchronized ServletHandler getServletHandler() {
		if (servletHandler == null) {
			servletHandler = new RequestServletHandler();
			// servlets come before the files
			addHandler(0, servletHandler);
		}
		return servletHandler;
	}

	private static class RequestServletHandler extends ServletHandler {
		protected void dispatch(String pathInContext, HttpServletRequest request, HttpServletResponse response,
				ServletHolder servletHolder, int type) throws ServletException, UnavailableException, IOException {
			super.dispatch(pathInContext, new ServletRequest(request), response, servletHolder, type);
		}
	}
}
