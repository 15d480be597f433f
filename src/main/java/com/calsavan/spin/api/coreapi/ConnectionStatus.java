package com.calsavan.spin.api.coreapi;

/**
 * A fixed set of instances ordered by value: NOTCONNECTED 0 < CONNECTING 1 < RELAYED 2 < DIRECT 3.
 * Declaration order differs from this order.
 */
public class ConnectionStatus implements Comparable {

	/**
	 * denotes that no active information is about this contact is available
	 */
	public static final ConnectionStatus NOTCONNECTED = new ConnectionStatus(0);
	/**
	 * denotes that there is an active connection to this contact, but that
	 * connection is not a peer-to-peer connection
	 */
	public static final ConnectionStatus RELAYED = new ConnectionStatus(2);
	/**
	 * denotes that there is an active peer-to-peer connection to this contact
	 */
	public static final ConnectionStatus DIRECT = new ConnectionStatus(3);
	/**
	 * denotes that there is an active connection attempt to this contact
	 */
	public static final ConnectionStatus CONNECTING = new ConnectionStatus(1);

	private final int value;
	
	private ConnectionStatus(int i) {
		value = i;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	 
	public int compareTo(Object arg0) {
		ConnectionStatus other = (ConnectionStatus) arg0;
		// The values range from 0 to 3, so the subtraction cannot overflow. A non-ConnectionStatus
		// argument throws ClassCastException.
		return value - other.value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	 
	public boolean equals(Object obj) {
		if (!(obj instanceof ConnectionStatus)) return false;
		ConnectionStatus other = (ConnectionStatus) obj;
		return value == other.value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	 
	public int hashCode() {
		// Equal values give equal hashes, matching equals.
		return value;
	}
	
	public String toString() {
		return "ConnectionStatus "+value;
	}
}
