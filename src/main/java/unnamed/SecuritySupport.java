package unnamed;

import com.calsavan.spin.api.common.Log;

import java.security.Security;

/**
 * Takes down the security provider (BouncyCastle) that Spin installs at
 * start-up.
 */
public class SecuritySupport {

	public static void shutdown() {
		Security.removeProvider("BC");
		Log.dev("SecuritySupport", "Security provider removed");
	}
}
