// Stand-in for the Jetty 2/3 API (com.mortbay.HTTP.SunJsseListener), which is not served:
// only what TDServer calls, on top of Jetty 5 (org.mortbay.http.SocketListener) and the
// JDK's javax.net.ssl, as Jetty 5's SslListener does.
package com.mortbay.HTTP;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.mortbay.util.InetAddrPort;

/**
 * HTTPS listener: TLS with the key of the given KeyStore, or of the key
 * store file at the given path.
 */
public class SunJsseListener extends SocketListener {
	private KeyStore keyStore;
	private String keystore;
	private String password;
	private String keyPassword;

	public SunJsseListener(InetAddrPort address) {
		super(address);
		setDefaultScheme("https");
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	protected ServerSocket newServerSocket(InetAddrPort address, int acceptQueueSize) throws IOException {
		SSLServerSocketFactory factory;
		try {
			factory = createFactory();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw (IOException) new IOException("Could not set up TLS: " + e).initCause(e);
		}
		if (address == null) {
			return factory.createServerSocket(0, acceptQueueSize);
		}
		return factory.createServerSocket(address.getPort(), acceptQueueSize, address.getInetAddress());
	}

	protected SSLServerSocketFactory createFactory() throws Exception {
		KeyStore ks = keyStore;
		if (ks == null) {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(keystore);
			try {
				ks.load(in, password == null ? null : password.toCharArray());
			} finally {
				in.close();
			}
		}
		String keyPass = keyPassword != null ? keyPassword : password;
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(ks, keyPass == null ? null : keyPass.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context.getServerSocketFactory();
	}
}
