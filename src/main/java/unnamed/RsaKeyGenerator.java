package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSAKeyGenerator class generates a RSA keypair.  The method
 * {@link #startInit()} creates a thread which generates a pair of keys.
 * 
 */
public class RsaKeyGenerator {
 
	/** the algorithm that is used for generating keys */
	private static final String ALGORITHM = "RSA";

	/**
	 * Static, so a value loaded by any instance applies to every later one; the default is 2048.
	 */
	private static int bitStrength = 2048;
	
	/** the public key generated during the init method */
	private RSAPublicKey publicKey;
	
	/** the private key generated during the init method */
	private RSAPrivateKey privateKey;
	
	/**
	 * Generates a new RSA keypair.
	 */
	public RsaKeyGenerator() {
		super();
		loadBitStrength();
		generateKeys();
	}
	
	public RsaKeyGenerator(byte[] seed) {
		super();
		loadBitStrength();
		generateKeysFrom(seed);
	}

	public RsaKeyGenerator(String seed) {
		super();
		loadBitStrength();
		// getBytes uses the platform default charset, so a non-ASCII seed can give different keys
		// on different platforms.
		generateKeysFrom(seed.getBytes());
	}
	
	private void loadBitStrength() {
		// An unset property keeps the current value; an unparsable one is logged and ignored.
		String value = TDProperties.getInstance().getProperty("encryption.bitStrength");
		if(value != null) {
			try {
				bitStrength = Integer.parseInt(value);
			} catch(Exception e) {
				Log.err("RSAKeyGenerator", "Problems converting configurable bit strength to integer");
				Log.err("RSAKeyGenerator", e);
			}
		}		
	}

	/**
	 * If generation fails, both keys stay null and nothing is logged.
	 */
	private void generateKeys() {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
			keyGen.initialize(bitStrength,SecureRandomProvider.getSecureRandom());
			KeyPair keys = keyGen.generateKeyPair();
			publicKey = (RSAPublicKey) keys.getPublic();
			privateKey = (RSAPrivateKey) keys.getPrivate();			

		} catch(Exception e) {} // this is unlikely
	}
	
	private void generateKeysFrom(byte[] seed) {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
			// Setting the seed on SHA1PRNG before first use makes its output depend on the seed
			// alone, so equal seeds give equal key pairs. If the SUN provider is absent, this
			// throws and both keys stay null.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			random.setSeed(seed);
			keyGen.initialize(bitStrength, random);
			KeyPair keys = keyGen.generateKeyPair();
			publicKey = (RSAPublicKey) keys.getPublic();
			privateKey = (RSAPrivateKey) keys.getPrivate();			
	
		} catch(Exception e) {
			Log.err("RSAKeyGenerator", e);
		}
	}

	/**
	 * Retrieves the public RSA key.
	 * 
	 * @return a PublicKey instance
	 */
	public RSAPublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * Retrieves the private RSA key.
	 * 
	 * @return a PrivateKey instance
	 */
	public RSAPrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Creates a byte array represenation of a public key that
	 * can be passed around or stored for future use.
	 */
	public byte[] getEncodedPublicKey() {
		// X.509 form, which parsePublicKey reads back; throws NullPointerException when generation
		// failed.
		return publicKey.getEncoded();
	}

	/**
	 * Creates a byte array represenation of a private key that
	 * can be stored for future use.
	 */
	public byte[] getEncodedPrivateKey() {
		// PKCS#8 form, which parsePrivateKey reads back.
		return privateKey.getEncoded();
	}

	/**
	 * Constructs a public key given a byte array.
	 */
	public static RSAPublicKey parsePublicKey(byte[] bytes) {
		X509EncodedKeySpec keyData = new X509EncodedKeySpec(bytes);
		try {
			return (RSAPublicKey) KeyFactory.getInstance(ALGORITHM).generatePublic(keyData);
		} catch (Exception e) {
      Log.err("RSAKeyGenerator", e);
			// Returns null for bytes that are not a valid X.509 RSA key.
			return null;
		}
	}
	
	/**
	 * Convenience method to construct a private key object for a raw byte array.
	 * 
	 * @param bytes the byte array to be parsed
	 * @return a PrivateKey instance
	 */
	protected static RSAPrivateKey parsePrivateKey(byte[] bytes) {
		PKCS8EncodedKeySpec keyData = new PKCS8EncodedKeySpec(bytes);
		try {
			return (RSAPrivateKey) KeyFactory.getInstance(ALGORITHM).generatePrivate(keyData);
		} catch (Exception e) {
			// Returns null for invalid bytes, without logging.
			return null;
		}
	}
	
	/**
	 * Starts the key generation algorithm by creating a
	 * thread that will create the public and private keys.
	 */
	public static synchronized void startInit() {
		// Returns at once. The generator built on the thread is not kept, and its errors only
		// reach the log.
		new Thread("RSAKeyGenerator Init") {
			public void run() {
				try { 
					new RsaKeyGenerator();
				} catch(Exception e) {
					Log.err("RSAKeyGenerator", "FATAL ERROR: RSAKeyGenerator Init:run()");
					Log.err("RSAKeyGenerator", e);
					
				}
			}
		}.start();
	}

}
