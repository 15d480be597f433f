package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class holds a remote communication endpoint address.  This consists
 * of an IP address and a port.
 */
public class Location {
    private InetAddress address;
    private int port;
	private InetAddress peerAddress;  // if peer and endpoint address are different
	/**
	 * Filled from the peerPort argument of the four-argument constructor; zero otherwise.
	 */
	private int localPort;

	/**
	 * Creates a communication endpoint from an address and a port.
	 */
    public Location(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

    /**
     * Endpoint plus a separate peer address and port, for when the two differ.
     */
    public Location(InetAddress address, int port, InetAddress peerAddress, int peerPort) {
		this.address = address;
		this.port = port;
		this.peerAddress = peerAddress;
		this.localPort = peerPort;
	}


	/**
	 * Creates a new location from the host and port numbers passed in.
	 * 
	 * @param host  the host address
	 * @param port  the port number on the host
	 */
	public Location(String host, int port) {
		try {
			address = InetAddress.getByName(host);
			this.port = port;
		} catch(UnknownHostException e) {			
			Log.err("Location:String,int", e.toString());
			try {
				 address = InetAddress.getByName("0.0.0.0");
				 this.port = port;
			} catch(Exception ex) {
				// this isn't likely
			}
		}	
	}

	/**
	 * Creates a location which wraps a host address of the form
	 * &lt;host&gt;:&lt;port&gt;.  
	 * 
	 * <h4>examples:</h4>
	 * <code>
	 * Location loc1 = new Location("192.168.0.15:9000");
	 * Location loc2 = new Location("mypc.example:8000");
	 * </code>
	 * 
	 * @param hostPort the message address
	 */
	public Location(String hostPort) {
		try {
			// Exactly two parts give host and port, and any other count takes the
			// spin.port.external property. A non-numeric port throws NumberFormatException, which
			// is not caught here.
			String[] parts = hostPort.split(":");
			address = InetAddress.getByName(parts[0]);
			
			if(parts.length == 2) 
				port = Integer.parseInt(parts[1]);
			else 
				port = TDProperties.getInstance().getIntProperty("spin.port.external");
	
		} catch(UnknownHostException e) {			
			Log.err("Location:String", e.toString());
			try {
				 address = InetAddress.getByName("0.0.0.0");
				 port = TDProperties.getInstance().getIntProperty("spin.port.external");
			} catch(Exception ex) {
				// this isn't likely
			}
		}			
	}
	
	/**
	 * Determines if one location is the same as this one.  This only compares
	 * by host address and port number;
	 * 
	 * @param other - the other location
	 * @return true if the locations match
	 */
	public boolean isSameAs(Location other) {
		// catch a null location
		if(other == null) {
			Log.dev("Location","null location!");
			return false;
		}

		// compare each piece
		return(getHostAddress().equals(other.getHostAddress()) && port == other.getPort());		
	}

	/**
	 * Determines if the string passed in matches this location's string form.
	 */
	public boolean matchesString(String value) {
		// Compares against the host:port form from toString, ignoring case; null or empty never
		// matches.
		if(value != null && value.length() > 0) 
			return toString().equalsIgnoreCase(value);
		else
			return false;
	}
	
	/**
	 * Retrieves the address as an InetAddress.
	 * @return an InetAddress instance
	 */
	public InetAddress getAddress() {
		return address;
	}


	public InetAddress getPeerAddress() {
		return peerAddress;
	}

	/**
	 * Retrieves the address as a string in numeric form.
	 * 
	 * @return a string such as 192.168.1.3
	 */
	public String getHostAddress() {
		return address.getHostAddress();
	}

	/**
	 * Retrieves the host name of the address (the numeric form if it has no name).
	 * 
	 * @return a string such as mypc.example
	 */
	public String getHost() {
		return address.getHostName();
	}

	/**
	 * Retrieves the peer address as a string in numeric form.
	 * 
	 * @return a string such as 192.168.1.3
	 */
	public String getPeerHostAddress() {
		// Throws NullPointerException when built without a peer address.
		return peerAddress.getHostAddress();
	}

	/**
	 * Returns the port number on this host.
	 * 
	 * @return the port number
	 */
	public int getPort() {
		return port;
	}
	
	public int getLocalPort() {
		return localPort;
	}

	public String toString() {
        try {
            return address.getHostAddress() + ":" + Integer.toString(port);
        }  catch(Exception e) {
            Log.err("Location:toString", "Problems creating location string: " + e.getMessage());
            return "0.0.0.0:" + TDProperties.getInstance().getIntProperty("spin.port.external");
        }
	}
}
