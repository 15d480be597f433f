package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The local peer's keys: the private key of the peer's keystore (the file named
 * by system property JettyKS, password JettyPS, the keystore the peer's server
 * uses) and the permission policies of the spaces, by space id.
 */
public class LocalKeyStore {

	private static final LocalKeyStore instance = new LocalKeyStore();

	private final Hashtable policies = new Hashtable();
	private RSAPrivateKey privateKey;

	private LocalKeyStore() {
	}

	public static LocalKeyStore getInstance() {
		return instance;
	}

	/**
	 * Registers the permission policy of a space under the space id.
	 */
	public void registerPolicy(String spaceId, PermissionPolicy policy) {
		policies.put(spaceId, policy);
	}

	/**
	 * @return the permission policy registered for the space, or null
	 */
	public PermissionPolicy getPolicy(String spaceId) {
		return (PermissionPolicy) policies.get(spaceId);
	}

	/**
	 * @return the name messages are signed under (the local peer id, by which
	 * the receiver finds the certificate), or null when there is no private key
	 */
	public String getSignerName() {
		if (getPrivateKey() == null) {
			return null;
		}
		return LocalPeer.getInstance().getPeerId();
	}

	/**
	 * @return the RSA private key of the local keystore, or null if there is none
	 */
	public synchronized RSAPrivateKey getPrivateKey() {
		if (privateKey == null) {
			privateKey = loadPrivateKey();
		}
		return privateKey;
	}

	private RSAPrivateKey loadPrivateKey() {
		String path = System.getProperty("JettyKS");
		String password = System.getProperty("JettyPS");
		if (path == null) {
			Log.err("LocalKeyStore", "No keystore set (JettyKS)");
			return null;
		}
		char[] secret = (password != null) ? password.toCharArray() : null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(in, secret);
			for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = (String) aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					Key key = keyStore.getKey(alias, secret);
					if (key instanceof RSAPrivateKey) {
						return (RSAPrivateKey) key;
					}
				}
			}
			Log.err("LocalKeyStore", "No RSA private key in keystore " + path);
		} catch (Exception e) {
			Log.err("LocalKeyStore", e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) { }
		}
		return null;
	}
}
