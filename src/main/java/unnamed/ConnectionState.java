package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Whether this session is connected: networking is enabled and the
 * directory service ("spin.directory") can be reached.
 */
public class ConnectionState {

	private static final int TIMEOUT_MS = 5000;

	public static boolean connected = false;

	public static synchronized void refresh() {
		boolean reachable = false;
		Location directory = TDProperties.getInstance().getLocationProperty("spin.directory");
		if (HttpTransportJob.networkingEnabled && directory != null) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(directory.getAddress(), directory.getPort()), TIMEOUT_MS);
				reachable = true;
			} catch (Exception e) {
				Log.dev("ConnectionState", "Directory not reachable: " + e.getMessage());
			} finally {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
		connected = reachable;
	}
}
