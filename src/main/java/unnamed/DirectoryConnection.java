package unnamed;

import HTTPClient.HTTPConnection;

import java.io.IOException;

/**
 * A connection to the directory service at the given location, over HTTPS
 * when ssl is set.
 */
public class DirectoryConnection extends HTTPConnection {

	public DirectoryConnection(Location location, boolean ssl) throws IOException {
		super(ssl ? "https" : "http", location.getHostAddress(), location.getPort());
	}
}
