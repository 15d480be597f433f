/*
 * Creates one symmetric key at construction, choosing the algorithm by name or by numeric key
 * type. The random source is either the shared `SecureRandomProvider` or a SUN SHA1PRNG seeded
 * with caller bytes before first use; seeded that way, the generator's output depends only on the
 * seed. The key is held in one field and read through the getters. A failed generation leaves the
 * key null, so the getters and `printKeyDetails` then throw `NullPointerException`.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.StringUtils;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SymmetricKeyGenerator {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}	

	private SecretKey key;	
	
	public static final String AES_ALGORITHM = "AES";
	public static final String DES_ALGORITHM = "DES";
	public static final String DES_EDE3_CBC_ALGORITHM = "DES-EDE3/CBC";
	public static final String IDEA_ALGORITHM = "IDEA";
	public static final String CAST5_ALGORITHM = "CAST5";
	public static final String BLOWFISH_ALGORITHM = "BLOWFISH";
	
	public static final int KEY_SIZE_128 = 128;
	public static final int KEY_SIZE_192 = 192;
	public static final int KEY_SIZE_256 = 256;	
	
	/**
	 * Names match without regard to case, and `keyLengthBits` applies only to AES. An unknown name
	 * falls back to AES at the given length.
	 */
	public SymmetricKeyGenerator(String algorithm, int keyLengthBits) {
		if(algorithm.compareToIgnoreCase(AES_ALGORITHM)==0)
			generateAesKey(keyLengthBits);
		else if(algorithm.compareToIgnoreCase(DES_ALGORITHM)==0)
			generateDesKey();
		else if(algorithm.compareToIgnoreCase(DES_EDE3_CBC_ALGORITHM)==0)
			generateDesEde3Key();
		else if(isOtherDeclared(algorithm))
			generateKey(algorithm, null);
		else
			generateAesKey(keyLengthBits);		
	}	
	
	/**
	 * Without a length, AES and unknown names both give a 256-bit AES key.
	 */
	public SymmetricKeyGenerator(String algorithm) {
		if(algorithm.compareToIgnoreCase(AES_ALGORITHM)==0)
			generateAesKey(KEY_SIZE_256);
		else if(algorithm.compareToIgnoreCase(DES_ALGORITHM)==0)
			generateDesKey();
		else if(algorithm.compareToIgnoreCase(DES_EDE3_CBC_ALGORITHM)==0)
			generateDesEde3Key();
		else if(isOtherDeclared(algorithm))
			generateKey(algorithm, null);
		else
			generateAesKey(KEY_SIZE_256);
	}

	/*
	seedStr is a string of characters used to generate the key
	*/
	public SymmetricKeyGenerator(String algorithm, String seedStr) {
		// The seed string becomes bytes in the platform default charset, so the same text can give
		// different seed bytes, and so different keys, under different default encodings.
		if(algorithm.compareToIgnoreCase(AES_ALGORITHM)==0)
			generateSeededAesKey(KEY_SIZE_256, seedStr.getBytes());
		else if(algorithm.compareToIgnoreCase(DES_ALGORITHM)==0)
			generateSeededDesKey(seedStr.getBytes());
		else if(algorithm.compareToIgnoreCase(DES_EDE3_CBC_ALGORITHM)==0)
			generateSeededDesEde3Key(seedStr.getBytes());
		else if(isOtherDeclared(algorithm))
			generateKey(algorithm, seedStr.getBytes());
		else
			generateSeededAesKey(KEY_SIZE_256, seedStr.getBytes());
	}
	
	/*
	seedValue is a byte array used to generate the key
	*/
	public SymmetricKeyGenerator(String algorithm, byte[] seedValue) {
		if(algorithm.compareToIgnoreCase(AES_ALGORITHM)==0)
			generateSeededAesKey(KEY_SIZE_256, seedValue);
		else if(algorithm.compareToIgnoreCase(DES_ALGORITHM)==0)
			generateSeededDesKey(seedValue);
		else if(algorithm.compareToIgnoreCase(DES_EDE3_CBC_ALGORITHM)==0)
			generateSeededDesEde3Key(seedValue);
		else if(isOtherDeclared(algorithm))
			generateKey(algorithm, seedValue);
		else
			generateSeededAesKey(KEY_SIZE_256, seedValue);
	}	

	/*
	keyType 3, 2 and 1 select 256, 192 and 128 bit AES, 10 selects DES and 20 DES-EDE3
	*/
	public SymmetricKeyGenerator(int keyType, byte[] seedValue) {
		// An unrecognized key type falls back to 256-bit AES.
		if(keyType==EncryptionAlgorithms.AES_256)
			generateSeededAesKey(KEY_SIZE_256, seedValue);
		else if(keyType==EncryptionAlgorithms.AES_192)
			generateSeededAesKey(KEY_SIZE_192, seedValue);
		else if(keyType==EncryptionAlgorithms.AES_128)
			generateSeededAesKey(KEY_SIZE_128, seedValue);
		else if(keyType==EncryptionAlgorithms.DES)
			generateSeededDesKey(seedValue);
		else if(keyType==EncryptionAlgorithms.DES_EDE3)
			generateSeededDesEde3Key(seedValue);
		else
			generateSeededAesKey(KEY_SIZE_256, seedValue);
	}
	
	/* This method generates an AES key of the specified key size (in bits). */
	public void generateAesKey(int keysize) {
		try{				
			KeyGenerator key_gen = KeyGenerator.getInstance("AES", "BC");
            // A size the provider rejects throws here; the trace is printed and the key stays
            // unset.
            key_gen.init(keysize, SecureRandomProvider.getSecureRandom());
            key = key_gen.generateKey();

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Failures here are neither logged nor printed, so a bad size or seed leaves the key unset
	 * without notice.
	 */
	public void generateSeededAesKey(int keysize, byte[] seedValue) {
		try{				
			KeyGenerator key_gen = KeyGenerator.getInstance("AES", "BC");
			
			SecureRandom random = new SecureRandom();
			
			random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			random.setSeed(seedValue);
			
			Log.dev("SymmetricKeyGenerator:generateAESKey","SecureRandom seeded");
			
			random = new SecureRandom();
			random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			random.setSeed(seedValue);
			
			// The generator draws its key material from the seeded instance, so equal seeds and
			// sizes give equal keys.
			key_gen.init(keysize, random);
            key = key_gen.generateKey();

		} catch (Exception e){
		}
	}	
	
	public void generateDesKey() {
		try{				
			KeyGenerator key_gen = KeyGenerator.getInstance("DES", "BC");
            // DES has a fixed key size, so only the random source is supplied.
            key_gen.init(SecureRandomProvider.getSecureRandom());
            key = key_gen.generateKey();

		} catch (Exception e){
			Log.err("SymmetricKeyGenerator", e);
		}
	}
	
	public void generateSeededDesKey(byte[] seedValue) {
		try{				
			KeyGenerator key_gen = KeyGenerator.getInstance("DES", "BC");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			random.setSeed(seedValue);
            key_gen.init(random);
            key = key_gen.generateKey();

		} catch (Exception e){
			Log.err("SymmetricKeyGenerator", e);
		}
	}	
	

	public void generateDesEde3Key() {
		try{				
			// The JCA name is "DESede"; the DES-EDE3/CBC constant is only used to match the
			// caller's name.
			KeyGenerator key_gen = KeyGenerator.getInstance("DESede", "BC");
            key_gen.init(SecureRandomProvider.getSecureRandom());
            key = key_gen.generateKey();

		} catch (Exception e){
			Log.err("SymmetricKeyGenerator", e);
		}
	}

	public void generateSeededDesEde3Key(byte[] seedValue) {
		try{				
			KeyGenerator key_gen = KeyGenerator.getInstance("DESede", "BC");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			random.setSeed(seedValue);
            key_gen.init(random);
            key = key_gen.generateKey();

		} catch (Exception e){
			Log.err("SymmetricKeyGenerator", e);
		}
	}		
	
	/* This method generates a key of the provider's default size for IDEA, CAST5 or BLOWFISH, seeded when a seed is given. */
	public void generateKey(String algorithm, byte[] seedValue) {
		try{
			KeyGenerator key_gen = KeyGenerator.getInstance(algorithm, "BC");
			SecureRandom random = SecureRandomProvider.getSecureRandom();
			// A null seed keeps the shared random, so the key is not reproducible.
			if(seedValue != null) {
				random = SecureRandom.getInstance("SHA1PRNG", "SUN");
				random.setSeed(seedValue);
			}
            key_gen.init(random);
            key = key_gen.generateKey();

		} catch (Exception e){
			Log.err("SymmetricKeyGenerator", e);
		}
	}

	/**
	 * This recognizes IDEA, CAST5 and BLOWFISH without regard to case, and those names get the
	 * provider's default key size.
	 */
	private static boolean isOtherDeclared(String algorithm) {
		return algorithm.equalsIgnoreCase(IDEA_ALGORITHM) || algorithm.equalsIgnoreCase(CAST5_ALGORITHM)
			|| algorithm.equalsIgnoreCase(BLOWFISH_ALGORITHM);
	}

	/* This method prints out the key details to the console */	
	public void printKeyDetails() {
		System.out.println("Secret key encoding is: " + key.getFormat());
		// The length printed is in bytes, for example 32 for a 256-bit AES key.
		System.out.println("Key size is " + key.getEncoded().length);
		System.out.println("Key: " + StringUtils.byteArrayToHexString(key.getEncoded()));
	}
	
    /* This method takes the key bytes and converts them to a hex string  */
	public String getKeyHex(){
		return StringUtils.byteArrayToHexString(key.getEncoded());
	}
	
    /* This method returns the key bytes   */
	public byte[] getKeyBytes(){
		return key.getEncoded();
	}
	
    /* This method returns the key   */
	public SecretKey getKey(){
		return key;
	}	
	
}
