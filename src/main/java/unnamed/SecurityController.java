package unnamed;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Brings up the session's security: tells the user interface what login is
 * needed (UI message 1100 with the stored account's email and saved password,
 * -1100 when there is no account), then waits until an account has been
 * logged in or created and hands it to the AccountManager.
 */
public class SecurityController {

	static boolean stopped = false;

	public static void startup() {
		SecureRandomProvider.seedRandomAsync();

		// loads the stored account; logs it in when its password is saved
		boolean accountStored = SecurityDialogBase.tryLoadAccount();
		if (SecurityDialogBase.isAccountAbsent()) {
			if (accountStored) {
				// login|email|password|end: the last field keeps an empty password in place
				UserInterfaceMessenger.sendUIMessage(UiNotifier.MSG_CODE_1100,
						"login|" + AccountData.getStoredEmail() + "|" + AccountData.getStoredPassword() + "|end");
			} else {
				UserInterfaceMessenger.sendUIMessage(UiNotifier.MSG_CODE_NEG_1100, "login");
			}
		}

		Account account = SecurityDialogBase.waitForAccount();
		if (account == null || stopped) {
			Log.dev("SecurityController", "No account logged in");
			return;
		}
		Log.dev("SecurityController", "Logged in: " + account.getEmail());
		AccountManager.getInstance().setAccount(account);
		loadPeerCertificate();
	}

	/**
	 * Hands the local peer the certificate of its keystore (system properties
	 * JettyKS, JettyPS) when there is one, checked against the trust store
	 * (system property truststore) when that is set: UI message 7000 then
	 * carries its dates.  Without a keystore the peer runs without a certificate.
	 */
	private static void loadPeerCertificate() {
		String path = System.getProperty("JettyKS");
		if (path == null || !new File(path).exists()) {
			Log.dev("SecurityController", "No peer keystore (JettyKS): no peer certificate");
			return;
		}
		try {
			String password = System.getProperty("JettyPS");
			KeyStore keyStore = KeyStore.getInstance("JKS");
			FileInputStream in = new FileInputStream(path);
			keyStore.load(in, password == null ? null : password.toCharArray());
			in.close();
			for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = (String) aliases.nextElement();
				if (!keyStore.isKeyEntry(alias))
					continue;
				Certificate[] chain = keyStore.getCertificateChain(alias);
				X509Certificate[] certificates = new X509Certificate[chain.length];
				System.arraycopy(chain, 0, certificates, 0, chain.length);
				if (System.getProperty("truststore") != null)
					new PeerX509TrustManager().checkServerTrusted(certificates, "RSA");
				LocalPeer.getInstance().setPeerCertificate(certificates[0]);
				return;
			}
			Log.err("SecurityController", "No key in peer keystore " + path);
		} catch (Exception e) {
			Log.err("SecurityController", "Peer certificate not loaded");
			Log.err("SecurityController", e);
		}
	}

	/**
	 * Releases a start-up still waiting for a login.
	 */
	public static void shutdown() {
		stopped = true;
		SecurityDialogBase.notifyWaiters();
	}
}
