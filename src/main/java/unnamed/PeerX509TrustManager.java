/*
 * Validates X.509 certificates against a JKS key store loaded in the constructor from the file
 * named by the "truststore" system property, and looks up public keys stored in it. The peer
 * checks and the single-certificate helpers build a PKIX path from the given certificates and
 * validate it against the store's trusted certificates as anchors, with revocation checking turned
 * off. The key store is the shared state that the checks and lookups read, so the constructor must
 * have loaded it first. Failures are logged; the trust-manager checks turn them into a bare
 * CertificateException, while the helpers return null or false.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class PeerX509TrustManager implements X509TrustManager {
	
	private KeyStore trustStore;
	private File trustStoreFile;
	
	public PeerX509TrustManager() {
    	try {
			trustStore = KeyStore.getInstance("JKS");
			// compare to incoming cert
			trustStoreFile = new File(System.getProperty("truststore"));
	    	trustStore.load(new FileInputStream(trustStoreFile), null);
    	} catch (Exception e) {
    		Log.err("PeerX509TrustManager", e);
    	}
}

	public X509Certificate[] getAcceptedIssuers() {
		throw new UnsupportedOperationException("Method getAcceptedIssuers() not yet implemented.");
	}

	/**
	 * Expects the peer's own certificate at index 0, followed by its issuers in order, since the
	 * generated path is walked in that order and the log lines read index 0.
	 */
	public void checkClientTrusted(X509Certificate[] certChain, String authType)
			throws CertificateException {
		
		Log.dev("PeerX509TrustManager", "Checking certificate for " + certChain[0].getSubjectDN().toString());
		Log.dev("PeerX509TrustManager", "Issued by " + certChain[0].getIssuerDN().toString());
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			CertPath trustedCertPath = certFactory.generateCertPath(Arrays.asList(certChain));
			// Building parameters from a key store throws if the store holds no trusted
			// certificate entries; that is caught below and reported as untrusted.
			PKIXParameters trustedParameters = new PKIXParameters(trustStore);
			// The default PKIX validator checks revocation and rejects paths for which it has no
			// CRL data, so this turns that check off.
			trustedParameters.setRevocationEnabled(false);
			validator.validate(trustedCertPath, trustedParameters);
		} catch (Exception e) {
			Log.err("PeerX509TrustManager", e);
			// Callers get a CertificateException with no message or cause, which is how an
			// X509TrustManager signals rejection; the cause is only logged.
			throw new CertificateException();
		}
	}

	/**
	 * Applies the same PKIX validation as checkClientTrusted to the server's chain; authType is
	 * not consulted in either check.
	 */
	public void checkServerTrusted(X509Certificate[] certChain, String authType)
			throws CertificateException {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			CertPath trustedCertPath = certFactory.generateCertPath(Arrays.asList(certChain));
			PKIXParameters trustedParameters = new PKIXParameters(trustStore);
			trustedParameters.setRevocationEnabled(false);
			validator.validate(trustedCertPath, trustedParameters);
		} catch (Exception e) {
			Log.err("PeerX509TrustManager", e);
			throw new CertificateException();
		}
	}
	
	
	/** Returns the public key of the trusted certificate stored under the given alias, or null */
	public PublicKey getKeyByAlias(String alias) {
		try {
			// An absent alias, or one holding a private-key entry, is not a certificate entry and
			// yields null.
			if(!trustStore.isCertificateEntry(alias)) return null;
			return trustStore.getCertificate(alias).getPublicKey();
		} catch (Exception e) {
			Log.err("PeerX509TrustManager", e);
			return null;
		}
	}
	
	/** Returns the public key of a stored certificate whose issuer and subject both equal the principal, or null */
	public PublicKey getPublicKeyByPrincipal(Principal principal) {
		try {
			X509Certificate certificate;
			Enumeration list = trustStore.aliases();
			while(list.hasMoreElements()) {
				String alias = (String)list.nextElement();
				// For a private-key entry getCertificate returns the first certificate of its
				// chain, so those entries are searched too.
				certificate = (X509Certificate)trustStore.getCertificate(alias);
				Principal certificateIssuer = certificate.getIssuerDN();
				Principal certificateSubject = certificate.getSubjectDN();
				// Only a self-issued certificate for the principal matches; one issued to the
				// principal by another issuer is skipped, and the first match in alias order wins.
				if(certificateIssuer.equals(principal) && certificateSubject.equals(principal)) {
					return certificate.getPublicKey();
				}
			}
		} catch (Exception e) {
			Log.err("PeerX509TrustManager", e);
		}
		return null;
	}
	
	private X509Certificate findCertificateBySubject(X500Principal subjectPrincipal) {
		try {
			X509Certificate certificate;
			Enumeration list = trustStore.aliases();
			while(list.hasMoreElements()) {
				String alias = (String)list.nextElement();
				certificate = (X509Certificate)trustStore.getCertificate(alias);
				// X500Principal equality compares canonical distinguished names, so spacing or
				// case differences in the names still match.
				if(!certificate.getSubjectX500Principal().equals(subjectPrincipal)) {
				    Log.dev("PeerX509TrustManager", "No MATCH");
					Log.dev("PeerX509TrustManager", certificate.getSubjectX500Principal() + "vs. " + subjectPrincipal);
					continue;
				}
				Log.dev("PeerX509TrustManager", "Found subject match for " + subjectPrincipal);
				if(certificate.getIssuerX500Principal().equals(subjectPrincipal)) Log.dev("PeerX509TrustManager", "Found issuer match for " + subjectPrincipal);
			}
		} catch (Exception e) {
			Log.err("PeerX509TrustManager", e);
		}
		return null;
	}
	
	/**
	 * The path holds only this certificate, so it passes only when a certificate in the store
	 * signed it directly; an issuer that is not itself in the store makes validation fail.
	 */
	public boolean isCertificateTrusted(X509Certificate certificate) {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			ArrayList list = new ArrayList();
			list.add(certificate);
			CertPath trustedCertPath = certFactory.generateCertPath(list);
			PKIXParameters trustedParameters = new PKIXParameters(trustStore);
			trustedParameters.setRevocationEnabled(false);
			validator.validate(trustedCertPath, trustedParameters);
		} catch (Exception e) {
			Log.err("PeerX509TrustManager", e.getMessage());
			return false;
		}
		return true;
	}
	/** Returns the trust anchor's certificate followed by the given certificate for trusted certificates, <br>
	 * or null for untrusted certificates*/
	public X509Certificate[] getTrustChain(X509Certificate certificate) {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			ArrayList list = new ArrayList();
			list.add(certificate);
			CertPath trustedCertPath = certFactory.generateCertPath(list);
			PKIXParameters trustedParameters = new PKIXParameters(trustStore);
			trustedParameters.setRevocationEnabled(false);
			PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)validator.validate(trustedCertPath, trustedParameters);
			// PKIX keeps the anchor outside the validated path, so the chain is rebuilt as anchor
			// then certificate; for example, a certificate signed by stored root R gives {R,
			// certificate}.
			return new X509Certificate[]{result.getTrustAnchor().getTrustedCert(), certificate};
		} catch (Exception e) {
			// return null for untrusted certificate
			Log.err("PeerX509TrustManager", e);
			return null;
		}
	}

}
