/*
 * Singleton facade for a client session. Each instance owns event hosts for QoS, updates, session
 * state and login info, while upload, download, cache, peer certificate and resource status hosts
 * are static and shared. The constructor wires an internal login-info listener that turns incoming
 * credentials into session-state events, so the login flow reaches SessionStateListener callers.
 * Class loading builds the single instance and then calls CoreAPI.init(). Other methods read
 * connection state, version, disk usage, brand and local peer details from lower layers, and build
 * servlet URLs routed through the configured directory host.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.TDProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.SpaceArchive;
import unnamed.LocalPeer;
import unnamed.Version;
import unnamed.ConnectionState;
import unnamed.PeerManager;

public class Session {
	QOSEvent qosEvent = new QOSEvent();

	UpdateEvent updateEvent = new UpdateEvent();

	SessionStateEvent sessionStateEvent = new SessionStateEvent();

	LoginInfoEvent loginInfoEvents = new LoginInfoEvent();

	static UploadProgressEvent uploadProgressEvent = new UploadProgressEvent();

	static DownloadProgressEvent downloadProgressEvent = new DownloadProgressEvent();

	static CacheProgressEvent cacheProgressEvent = new CacheProgressEvent();

	static PeerCertificateEvent peerCertificateEvent = new PeerCertificateEvent();

	static ResourceStatusEvent resourceStatusEvent = new ResourceStatusEvent();

	// Indicates the brand of this application
	// 1000 = SPINxpress (default)
	// 1100 = TOWER
	private static final int brand = Integer.parseInt(TDProperties.getInstance().getProperty("brand.spin", "1000"));

	public static final int TRIAL = 1;
	public static final int BETA = 2;
	public static final int PURCHASE = 3;
	public static final int SUBSCRIPTION = 4;
	public static final int SPINXPRESS = 1000;
	public static final int TOWER = 1100;

	private static Session session = new Session();

	static {
		// Static initializers run in textual order, so this runs after session is built and
		// CoreAPI.init() sees the singleton already in place.
		CoreAPI.init();
	}

	public static Session getInstance() {
		return session;
	}

	// held here: the event host keeps its listeners only weakly
	private LoginInfoListener loginInfoListener;

	/**
	 * Package-private, so outside callers obtain the instance through getInstance.
	 */
	Session() {
		loginInfoListener = new LoginInfoListener() {

			@Override
			public void loginInfo(String username, String password) {
				// A null or empty username means no account is known, so account setup is
				// requested instead of login.
				if (username == null || username.length() <= 0) {
					sessionStateEvent.fireAccountRequired();
				} else {
					boolean savePassword = false;
					// savePassword is true only for a non-empty password, e.g. ("user1", "")
					// becomes fireLoginRequired("user1", "", false).
					if (password != null && (password.length() > 0)) {
						savePassword = true;
					}
					sessionStateEvent.fireLoginRequired(username, password, savePassword);
				}
			}
		};
		loginInfoEvents.add(loginInfoListener);
	}

	public final void shutdownSpin() {
		// Spin.shutdown runs on its own named thread, so the calling thread returns at once
		// instead of blocking on shutdown.
		new Thread(new Runnable() {
			public void run() {
				Spin.shutdown();
			}
		}, "SPIN shutdown").start();
	}

	/**
	 * cleans up the QOS, session state and login info listeners
	 */
	void dispose() {
		// The static event hosts are shared by the class and are not disposed here.
		qosEvent.dispose();
		sessionStateEvent.dispose();
		loginInfoEvents.dispose();
	}

	public boolean isConnected() {
		// The connected flag is refreshed first, so the answer reflects the current state rather
		// than the last refresh.
		ConnectionState.refresh();
		return ConnectionState.connected;
	}

	public static String getSPINVersion() {
		return Version.getVersion();
	}

	/**
	 * @return the disk usage in bytes
	 */
	public static long getDiskUsageInBytes() {
		return SpaceArchive.getStoredBytes();
	}

	/**
	 * Read once at class load from brand.spin, defaulting to 1000; a non-numeric value makes
	 * Integer.parseInt throw during class initialization, so Session fails to load.
	 */
	public static int getBrand() {
		return brand;
	}

	public void addQOSListener(QOSListener listener) {
		qosEvent.add(listener);
	}

	public void removeQOSListener(QOSListener listener) {
		qosEvent.remove(listener);
	}

	public void addUpdateListener(UpdateListener listener) {
		updateEvent.add(listener);
	}

	public void removeUpdateListener(UpdateListener listener) {
		updateEvent.remove(listener);
	}

	public void addSessionStateListener(SessionStateListener listener) {
		sessionStateEvent.add(listener);
	}

	public void removeSessionStateListener(SessionStateListener listener) {
		sessionStateEvent.remove(listener);
	}

	public void addLoginInfoListener(LoginInfoListener listener) {
		loginInfoEvents.add(listener);
	}

	public void removeLoginInfoListener(LoginInfoListener listener) {
		loginInfoEvents.remove(listener);
	}

	public static void addUploadProgressListener(UploadProgressListener listener) {
		uploadProgressEvent.addProgressListener(listener);
	}

	public static void removeUploadProgressListener(UploadProgressListener listener) {
		uploadProgressEvent.removeProgressListener(listener);
	}

	public static void addDownloadProgressListener(DownloadProgressListener listener) {
		downloadProgressEvent.addProgressListener(listener);
	}

	public static void removeDownloadProgressListener(DownloadProgressListener listener) {
		downloadProgressEvent.removeProgressListener(listener);
	}

	public static void addCacheProgressListener(CacheProgressListener listener) {
		cacheProgressEvent.addProgressListener(listener);
	}

	public static void removeCacheProgressListener(CacheProgressListener listener) {
		cacheProgressEvent.removeProgressListener(listener);
	}

	public static void addPeerCertificateListener(PeerCertificateListener listener) {
		peerCertificateEvent.add(listener);
	}

	public static void removePeerCertificateListener(PeerCertificateListener listener) {
		peerCertificateEvent.remove(listener);
	}

	public static void addResourceStatusListener(ResourceStatusListener listener) {
		resourceStatusEvent.addStatusListener(listener);
	}

	public static void removeResourceStatusListener(ResourceStatusListener listener) {
		resourceStatusEvent.removeStatusListener(listener);
	}

	public static String getServletURL(String servletName) throws UnsupportedEncodingException {
		unnamed.Peer local = PeerManager.getInstance().getLocalPeer();
		String clientName = TDProperties.getInstance().getProperty("spin.directory");
		return "https://" + clientName + "/servlet/CRS?" + "PID=" + local.getPeerId() + "&URI="
				+ URLEncoder.encode("/servlet/" + servletName, "UTF-8");
	}

	public String getLocalPeerID() {
		unnamed.Peer local = LocalPeer.getInstance();
		return local.getPeerId();
	}

	public Peer getLocalPeer() {
		// Wraps the lower-level local peer in this package's Peer type.
		return Peer.getPeer(LocalPeer.getInstance());
	}

	/**
	 * The license type is the local peer's raw flags value.
	 */
	public int getLicenseType() {
		unnamed.Peer local = (unnamed.Peer) LocalPeer.getInstance();
		return local.getFlags();
	}
}
