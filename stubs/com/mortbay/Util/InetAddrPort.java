// Stand-in for the Jetty 2/3 API (com.mortbay.Util.InetAddrPort), which is not served:
// only what TDServer calls, on top of Jetty 5 (org.mortbay.util.InetAddrPort).
package com.mortbay.Util;

/**
 * An internet address and port to listen on.
 */
public class InetAddrPort extends org.mortbay.util.InetAddrPort {

	public InetAddrPort(int port) {
		super(port);
	}
}
