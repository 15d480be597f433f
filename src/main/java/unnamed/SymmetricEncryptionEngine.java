/*
 * Wraps a JCE Cipher from the Bouncy Castle provider ("BC") for AES, DES and triple DES in ECB
 * mode with PKCS7 padding. A constructor picks the cipher by name (ignoring case), by index into
 * ALGORITHMS or by type code, and may set the instance key from hex, raw bytes or a SecretKey.
 * Each encrypt, decrypt or stream call re-initializes the one cipher with the instance key, or
 * else the static defaultKey. A stream returned earlier therefore shares cipher state with later
 * calls on the same engine. The password methods derive an AES key on each call instead.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class SymmetricEncryptionEngine
{
	private SecretKey key;
	private Cipher cipher;
	/**
	 * Shared by every instance and used only when an instance has no key of its own; it is read at
	 * call time, so setDefaultKey also affects engines already built.
	 */
	private static SecretKey defaultKey;
	public static final String PROVIDER = "BC";
	public static final String AES_ECB_PKCS7_ALGORITHM = "AES/ECB/PKCS7Padding";
	public static final String AES_ALGORITHM = "AES";
	public static final String DES_ECB_PKCS7_ALGORITHM = "DES/ECB/PKCS7Padding";
	public static final String DES_EDE3_ECB_PKCS7_ALGORITHM = "DES-EDE3/ECB/PKCS7Padding";
	public static final String IDEA_ALGORITHM = "IDEA";
	public static final String CAST5_ALGORITHM = "CAST5";
	public static final String BLOWFISH_ALGORITHM = "BLOWFISH";
	/**
	 * The int constructor indexes this array: 0 and 1 give AES with and without the explicit mode,
	 * 2 gives DES and 3 gives triple DES. Indices 4 to 6 reach the unknown-type branch and throw,
	 * and any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static String[] ALGORITHMS = new String[] { AES_ECB_PKCS7_ALGORITHM, AES_ALGORITHM, DES_ECB_PKCS7_ALGORITHM, DES_EDE3_ECB_PKCS7_ALGORITHM, IDEA_ALGORITHM, CAST5_ALGORITHM, BLOWFISH_ALGORITHM };

	/**
	 * Registers the provider when the class loads, so that the "BC" lookups in the init methods
	 * resolve. Security.addProvider returns -1 and changes nothing if a provider of the same name
	 * is already installed, so the repeat in the hex constructor adds no second copy.
	 */
	static
	{
		Security.addProvider( new BouncyCastleProvider() );
	}

	public SymmetricEncryptionEngine( String cipherAlgorithm, String keyHex ) throws Exception
	{
		Security.addProvider( new BouncyCastleProvider() );

		// The constructors that take a key accept only the three padded names; plain "AES" with a
		// key lands in the throwing branch.
		if ( cipherAlgorithm.compareToIgnoreCase( AES_ECB_PKCS7_ALGORITHM ) == 0 )
		{
			setAesKey( StringUtils.hexStringToByteArray( keyHex ) );
			initAesCipher();
		}
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_ECB_PKCS7_ALGORITHM ) == 0 )
		{
			setDesKey( StringUtils.hexStringToByteArray( keyHex ) );
			initDesCipher();
		}
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_EDE3_ECB_PKCS7_ALGORITHM ) == 0 )
		{
			setDesEde3Key( StringUtils.hexStringToByteArray( keyHex ) );
			initDesEde3Cipher();
		}
		else
		{
			Log.err( "SymmetricEncryptionEngine", "Unknown cipher type " + cipherAlgorithm );
			throw new Exception( "Unknown cipher type " + cipherAlgorithm );
		}
	}

	public SymmetricEncryptionEngine( String cipherAlgorithm, byte[] theKey ) throws Exception
	{
		if ( cipherAlgorithm.compareToIgnoreCase( AES_ECB_PKCS7_ALGORITHM ) == 0 )
		{
			setAesKey( theKey );
			initAesCipher();
		}
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_ECB_PKCS7_ALGORITHM ) == 0 )
		{
			setDesKey( theKey );
			initDesCipher();
		}
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_EDE3_ECB_PKCS7_ALGORITHM ) == 0 )
		{
			setDesEde3Key( theKey );
			initDesEde3Cipher();
		}
		else
		{
			Log.err( "SymmetricEncryptionEngine", "Unknown cipher type " + cipherAlgorithm );
			throw new Exception( "Unknown cipher type " + cipherAlgorithm );
		}
	}

	/**
	 * The key is stored before the name is checked, but an unknown name still throws, so no engine
	 * is produced.
	 */
	public SymmetricEncryptionEngine( String cipherAlgorithm, SecretKey theKey ) throws Exception
	{
		key = theKey;
		if ( cipherAlgorithm.compareToIgnoreCase( AES_ECB_PKCS7_ALGORITHM ) == 0 )
			initAesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_ECB_PKCS7_ALGORITHM ) == 0 )
			initDesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_EDE3_ECB_PKCS7_ALGORITHM ) == 0 )
			initDesEde3Cipher();
		else
		{
			Log.err( "SymmetricEncryptionEngine", "Unknown cipher type " + cipherAlgorithm );
			throw new Exception( "Unknown cipher type " + cipherAlgorithm );
		}
	}

	/**
	 * No key is set here, so every operation falls back on defaultKey and throws if that is unset
	 * too.
	 */
	public SymmetricEncryptionEngine( String cipherAlgorithm ) throws Exception
	{
		if ( cipherAlgorithm.compareToIgnoreCase( AES_ECB_PKCS7_ALGORITHM ) == 0 )
			initAesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( AES_ALGORITHM ) == 0 )
			initPlainAesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_ECB_PKCS7_ALGORITHM ) == 0 )
			initDesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_EDE3_ECB_PKCS7_ALGORITHM ) == 0 )
			initDesEde3Cipher();
		else
		{
			Log.err( "SymmetricEncryptionEngine", "Unknown cipher type " + cipherAlgorithm );
			throw new Exception( "Unknown cipher type " + cipherAlgorithm );
		}
	}

	/**
	 * Example: typeNumber 1 picks "AES" and so initPlainAesCipher.
	 */
	public SymmetricEncryptionEngine( int typeNumber ) throws Exception
	{
		String cipherAlgorithm = ALGORITHMS[typeNumber];
		if ( cipherAlgorithm.compareToIgnoreCase( AES_ECB_PKCS7_ALGORITHM ) == 0 )
			initAesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( AES_ALGORITHM ) == 0 )
			initPlainAesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_ECB_PKCS7_ALGORITHM ) == 0 )
			initDesCipher();
		else if ( cipherAlgorithm.compareToIgnoreCase( DES_EDE3_ECB_PKCS7_ALGORITHM ) == 0 )
			initDesEde3Cipher();
		else
		{
			Log.err( "SymmetricEncryptionEngine", "Unknown cipher type " + cipherAlgorithm );
			throw new Exception( "Unknown cipher type " + cipherAlgorithm );
		}
	}

	// type codes 1 to 3 select AES, 10 selects DES and 20 selects triple DES
	public SymmetricEncryptionEngine( int type, SecretKey theKey ) throws Exception
	{
		// All three AES codes build the same cipher; under JCE the key's length decides which AES
		// variant runs.
		if ( type == EncryptionAlgorithms.AES_128 || type == EncryptionAlgorithms.AES_192 || type == EncryptionAlgorithms.AES_256 )
		{
			initAesCipher();
		}
		else if ( type == EncryptionAlgorithms.DES )
		{
			initDesCipher();
		}
		else if ( type == EncryptionAlgorithms.DES_EDE3 )
		{
			initDesEde3Cipher();
		}
		else
		{
			Log.err( "SymmetricEncryptionEngine", "Unknown cipher type " + type );
			throw new Exception( "Unknown cipher type " + type );
		}

		key = theKey;
	}

	public static void setDefaultKey( String passHex )
	{
		// Derives an AES key from passHex through SymmetricKeyGenerator and stores it for every
		// engine that has no key of its own.
		SymmetricKeyGenerator keyHolder = new SymmetricKeyGenerator( "AES", passHex );
		defaultKey = keyHolder.getKey();
	}

	private void initAesCipher() throws Exception
	{
		try
		{
			cipher = Cipher.getInstance( AES_ECB_PKCS7_ALGORITHM, PROVIDER );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
			throw e;
		}
	}

	private void initPlainAesCipher() throws Exception
	{
		try
		{
			cipher = Cipher.getInstance( AES_ALGORITHM, PROVIDER );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
		}
	}

	private void initDesCipher() throws Exception
	{
		try
		{
			cipher = Cipher.getInstance( DES_ECB_PKCS7_ALGORITHM, PROVIDER );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
			throw e;
		}
	}

	private void initDesEde3Cipher() throws Exception
	{
		try
		{
			cipher = Cipher.getInstance( "DESede/ECB/PKCS7Padding", PROVIDER ); // the provider's name for DES-EDE3
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
			throw e;
		}
	}

	private void setAesKey( byte[] keyBytes ) throws Exception
	{
		try
		{
			// SecretKeySpec rejects only a null or empty array; a key of the wrong length shows up
			// later as an error from cipher.init.
			key = new SecretKeySpec( keyBytes, AES_ECB_PKCS7_ALGORITHM );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
			throw e;
		}
	}

	private void setDesKey( byte[] keyBytes ) throws Exception
	{
		try
		{
			key = new SecretKeySpec( keyBytes, DES_ECB_PKCS7_ALGORITHM );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
			throw e;
		}
	}

	private void setDesEde3Key( byte[] keyBytes ) throws Exception
	{
		try
		{
			key = new SecretKeySpec( keyBytes, DES_EDE3_ECB_PKCS7_ALGORITHM );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
			throw e;
		}
	}

	/*------------------------------------------------------------*/
	public byte[] encryptWithPassword( byte[] plainText, String password ) throws Exception
	{
		// The password methods ignore both the instance key and defaultKey, deriving a fresh AES
		// key from the password on every call and leaving it in the cipher afterwards.
		SymmetricKeyGenerator keyHolder = new SymmetricKeyGenerator( "AES", password );

		cipher.init( Cipher.ENCRYPT_MODE, keyHolder.getKey() );
		byte[] cipherText = cipher.doFinal( plainText );

		return cipherText;
	}

	public String encryptWithPasswordToString( byte[] plainText, String password ) throws Exception
	{
		SymmetricKeyGenerator keyHolder = new SymmetricKeyGenerator( "AES", password );

		cipher.init( Cipher.ENCRYPT_MODE, keyHolder.getKey() );
		byte[] cipherText = cipher.doFinal( plainText );

		// Hex doubles the length: with AES's 16-byte blocks, a 5-byte input pads to 16 bytes and
		// gives 32 hex characters, while a 16-byte input gains a whole pad block and gives 64.
		return new String( Hex.encode( cipherText ) );
	}

	public byte[] decryptHexWithPassword( String cipherTextHex, String password ) throws Exception
	{
		SymmetricKeyGenerator keyHolder = new SymmetricKeyGenerator( "AES", password );

		cipher.init( Cipher.DECRYPT_MODE, keyHolder.getKey() );
		// The string must be the hex form from encryptWithPasswordToString, used with the same
		// password and cipher.
		byte[] dec = Hex.decode( cipherTextHex.getBytes() );
		byte[] plainText = cipher.doFinal( dec );

		return plainText;
	}

	public byte[] decryptWithPassword( byte[] cipherText, String password ) throws Exception
	{
		SymmetricKeyGenerator keyHolder = new SymmetricKeyGenerator( "AES", password );

		cipher.init( Cipher.DECRYPT_MODE, keyHolder.getKey() );
		byte[] plainText = cipher.doFinal( cipherText );

		return plainText;
	}

	/*------------------------------------------------------------*/
	public byte[] encrypt( byte[] plainText ) throws Exception
	{
		// Key precedence is the instance key, then defaultKey; with neither set, the method throws
		// before the cipher is touched.
		if ( key != null )
			cipher.init( Cipher.ENCRYPT_MODE, key );
		else if ( defaultKey != null )
			cipher.init( Cipher.ENCRYPT_MODE, defaultKey );
		else
		{
			throw new Exception( "Encryption Cipher is not initialized!" );
		}

		// PKCS7 always adds 1 to a full block of padding, so the output is the input rounded up
		// past the next block boundary; for DES's 8-byte blocks, 8 bytes become 16.
		byte[] cipherText = cipher.doFinal( plainText );

		return cipherText;
	}

	public byte[] decryptHex( String cipherTextHex ) throws Exception
	{
		if ( key != null )
			cipher.init( Cipher.DECRYPT_MODE, key );
		else if ( defaultKey != null )
			cipher.init( Cipher.DECRYPT_MODE, defaultKey );
		else
		{
			throw new Exception( "Encryption Cipher is not initialized!" );
		}

		byte[] dec = Hex.decode( cipherTextHex.getBytes() );
		// With a wrong key, doFinal usually fails on the padding check rather than returning
		// garbage.
		byte[] plainText = cipher.doFinal( dec );

		return plainText;
	}

	public byte[] decrypt( byte[] cipherText ) throws Exception
	{
		if ( key != null )
			cipher.init( Cipher.DECRYPT_MODE, key );
		else if ( defaultKey != null )
			cipher.init( Cipher.DECRYPT_MODE, defaultKey );
		else
		{
			throw new Exception( "Encryption Cipher is not initialized!" );
		}

		byte[] plainText = cipher.doFinal( cipherText );

		return plainText;
	}

	/*------------------------------------------------------------*/
	public OutputStream encryptingOutputStream( OutputStream os )
	{
		// The catch logs and the finally returns cos, so the caller gets null when no key is set
		// or init fails. CipherOutputStream writes the final padded block only on close.
		CipherOutputStream cos = null;

		try
		{
			if ( key != null )
				cipher.init( Cipher.ENCRYPT_MODE, key );
			else if ( defaultKey != null )
				cipher.init( Cipher.ENCRYPT_MODE, defaultKey );
			else
			{
				throw new Exception( "Encryption Cipher is not initialized!" );
			}

			cos = new CipherOutputStream( os, cipher );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
		}
		finally
		{
			return cos;
		}
	}

	/**
	 * Bytes written to the returned stream are treated as ciphertext, and their plaintext goes to
	 * os.
	 */
	public OutputStream decryptingOutputStream( OutputStream os )
	{
		CipherOutputStream cos = null;

		try
		{
			if ( key != null )
				cipher.init( Cipher.DECRYPT_MODE, key );
			else if ( defaultKey != null )
				cipher.init( Cipher.DECRYPT_MODE, defaultKey );
			else
			{
				throw new Exception( "Encryption Cipher is not initialized!" );
			}

			cos = new CipherOutputStream( os, cipher );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
		}
		finally
		{
			return cos;
		}
	}

	/*------------------------------------------------------------*/
	public InputStream encryptingInputStream( InputStream is )
	{
		// Reading from the returned stream yields the ciphertext of what is supplies.
		CipherInputStream cis = null;

		try
		{
			if ( key != null )
				cipher.init( Cipher.ENCRYPT_MODE, key );
			else if ( defaultKey != null )
				cipher.init( Cipher.ENCRYPT_MODE, defaultKey );
			else
			{
				throw new Exception( "Encryption Cipher is not initialized!" );
			}

			cis = new CipherInputStream( is, cipher );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
		}
		finally
		{
			return cis;
		}
	}

	public InputStream decryptingInputStream( InputStream is ) throws Exception
	{
		// The return in finally runs after the catch, so this method also ends by returning cis,
		// which is null if setup failed.
		CipherInputStream cis = null;

		try
		{
			if ( key != null )
				cipher.init( Cipher.DECRYPT_MODE, key );
			else if ( defaultKey != null )
				cipher.init( Cipher.DECRYPT_MODE, defaultKey );
			else
			{
				throw new Exception( "Encryption Cipher is not initialized!" );
			}

			cis = new CipherInputStream( is, cipher );
		}
		catch ( Exception e )
		{
			Log.err( "SymmetricEncryptionEngine", e );
			throw e;
		}
		finally
		{
			return cis;
		}
	}
} // end SymmetricEncryptionEngine

/*- The end -*/
