package unnamed;

/**
 * The RouteType class represents the various ways to get a message from a 
 * source peer to a destination peer.
 * 
 */
public class RouteType {
	
	/**
	 * A fixed set of instances; the private constructor means they can be compared with ==.
	 */
	public static final RouteType UNKNOWN = new RouteType("UNKNOWN");
	public static final RouteType DIRECT = new RouteType("DIRECT");
	public static final RouteType FLIP = new RouteType("FLIP");
	public static final RouteType FORWARD = new RouteType("FORWARD");
	
	private final String label;

	private RouteType(String label) {
		this.label = label;
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return label;
	}
}
