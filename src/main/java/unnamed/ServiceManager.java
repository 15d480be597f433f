package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;
import com.calsavan.spin.api.service.ResourceService;

/**
 * Starts and stops the core services of a logged-in session: the local peer,
 * the peer server on its ports, the people and the spaces.
 */
public class ServiceManager {

	private static ServiceManager instance = null;
	private static final Object instanceLock = new Object();

	private ServiceManager() {
		LocalPeer local = LocalPeer.getInstance();
		Log.writeLocalPeerInfo(local);

		Log.dev("ServiceManager", "Starting peer server");
		if (!TDServer.startServer(local.getExternalPort(), local.getLocalPort(), null, null)) {
			Log.err("ServiceManager", "Peer server did not start");
		}
		// not reachable from outside (no public address, no port mapping): find a relay peer
		if (!local.hasEndpoint()) {
			local.startRelaySearch();
		}

		PeerManager.getInstance();
		PersonManager.getInstance();
		SpaceManager.getInstance();
		Log.dev("ServiceManager", "Core services started");

		// ask the version authority, when one is set, for an update of this version
		if (TDProperties.getInstance().getProperty("TDVersionAuthority") != null) {
			new SpinUpdateMessageProcessor().sendVersionCheck();
		}
	}

	/**
	 * Returns the services, starting them on first use.
	 */
	public static ServiceManager getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new ServiceManager();
				}
			}
		}
		return instance;
	}

	public void shutdownServices() {
		Log.dev("ServiceManager", "Stopping peer server");
		TDServer.stopServer();
		LocalPeer local = LocalPeer.getInstance();
		if (local != null) {
			local.shutdown();
		}
	}

	/**
	 * Returns the resource service handling resources of the given type, or
	 * null when the type has none: this build installs no resource services.
	 */
	public ResourceService getService(String type) {
		return null;
	}
}
