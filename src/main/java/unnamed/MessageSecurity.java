/*
 * Encrypts outgoing messages and decrypts incoming ones, between MessageCompressor and Transport.
 * Each outbound message gets a fresh symmetric key derived from a random seed. The payload is
 * signed with the local private key and encrypted with that key, and the algorithm id plus seed
 * are RSA-encrypted with the receiver's public key. Inbound, the local private key recovers the
 * seed and the same key is rebuilt. The data is then decrypted, the signature checked and the
 * message passed on to MessageCompressor. A failure while handling a request becomes an error
 * reply; a failure while handling a reply stops it here.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Base64;

public class MessageSecurity {
	
	private static boolean enabled = true;
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * Read once when the class loads. When true, an encrypted stream keeps its original length
	 * instead of the padded one.
	 */
	protected static boolean userEncryption =
		TDProperties.getInstance().getBooleanProperty("userEncryption");
	
	private static final MessageSecurity INSTANCE = new MessageSecurity();

	private MessageSecurity() {
		
	}
	

	public static MessageSecurity getInstance() {
		return INSTANCE;
	}
	
	public void sendRequest(CompressedMessage cm) {
		EncryptedMessage request = wrap(cm);
		if (request != null) Transport.getInstance().send(request);
	}
	
	/**
	 * Error codes sent back are -4 when decryption fails or the reply cannot be encrypted, and -1
	 * when MessageCompressor or the router throws.
	 */
	public EncryptedMessage processRequest(EncryptedMessage request) {
		
		if (request.isEncrypted()) {
			try {
				decrypt(request);
			} catch (Exception e) {
				Log.err("MessageSecurityProcessor:processRequest", e.getMessage());
				EncryptedMessage response = (EncryptedMessage)request.createReply();
				response.setResult(-4);
				return response;
			}
		}
		
		Message o = null;
		try {
			o = MessageCompressor.getInstance().processRequest(new CompressedMessage(request));
		} catch (Exception e) {
			Log.err("MessageSecurityProcessor:processRequest", "Compression: " + e.getMessage());
			EncryptedMessage response = (EncryptedMessage)request.createReply();
			response.setResult(-1);
			return response;
		} 

		// The cast holds because MessageCompressor.processRequest returns a CompressedMessage.
		EncryptedMessage response = wrap((CompressedMessage)o);
		if (response == null) {
			response = (EncryptedMessage)request.createReply();
			response.setResult(-4);
		}
		return response;
	}
	
	public void processReply(EncryptedMessage response) {
		// A failure here is logged and the reply goes no further, so MessageRouter does not
		// complete its pending entry.
		if (response.isEncrypted() && response.getTotalLength()>0) {
			try {
				decrypt(response);
			} catch (Exception e) {
				Log.err("MessageSecurityProcessor:processReply", "Decryption: " + e.getMessage());
				return;
			}
		}
		
		try {
			MessageCompressor.getInstance().processReply(new CompressedMessage(response));
		} catch (Exception e) {
			Log.err("MessageSecurityProcessor:processReply", "Compression: " + e.getMessage());
			return;
		}
	}
	
	/**
	 * @return the message, encrypted when its receiver's key is loaded, or null
	 * when that encryption failed, so that it is not sent half encrypted
	 */
	private EncryptedMessage wrap(CompressedMessage cm) {
		EncryptedMessage em = new EncryptedMessage(cm);
		if (enabled && em.isKeyLoaded() && !encrypt(em)) return null;
		return em;
	}
	
	private boolean encrypt(EncryptedMessage em) {
		// With neither data nor stream, nothing is encrypted or flagged, yet returning true still
		// lets the message be sent.
		if (em.getDataLength() == 0 && em.getStreamLength() == 0) {
			return true;
		}
		byte[] seed = SeedGenerator.generateSeed();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int algo = EncryptionAlgorithms.defaultAlgorithm();
			SymmetricKeyGenerator sk = new SymmetricKeyGenerator(algo, seed);
			SecretKey key = sk.getKey();
			Log.dev("MessageSecurityProcessor:encrypt", em.getMessageId() + " - SecretKey generated");
			SymmetricEncryptionEngine sc = new SymmetricEncryptionEngine(algo, key);
			OutputStream encryptingOp = sc.encryptingOutputStream(bos);
			// Signing happens before encryption and covers the data as MessageCompressor left it.
			// That is the same form decrypt verifies, after decrypting and before inflating. A
			// signing error is logged and the data still goes out, unsigned.
			if (em.getDataLength() > 0) {
				String signerName = LocalKeyStore.getInstance().getSignerName();
				if( signerName != null ) {
					try {
						Signature signer = Signature.getInstance("SHA1WithRSAEncryption","BC");
						signer.initSign(LocalKeyStore.getInstance().getPrivateKey());
						signer.update(em.getData());
						byte[] realSig = signer.sign();
						em.setSignerAndSignature(signerName, new String(Base64.encode(realSig)));
					} catch (Exception e)  {
						Log.err("MessageSecurityProcessor", e);
					}

				}
				encryptingOp.write(em.getData());
				encryptingOp.close();
				em.setData(bos.toByteArray());
			}
			// The stream is only wrapped, so it is encrypted as it is read. Its declared length
			// becomes the padded size: 100 bytes under AES_128 becomes 112, unless userEncryption
			// keeps it at 100.
			InputStream iStream = em.getStream();
			if (iStream != null && em.getStreamLength() > 0) {
				InputStream encryptedSource = sc.encryptingInputStream(iStream);
				long length = 0;
				if (userEncryption) {
					length = em.getStreamLength();
				} else {
					length = EncryptionAlgorithms.paddedLength(algo, (int) em.getStreamLength());
				}
				em.setStream(encryptedSource, length);
			}
			// key block: algorithm id in the first byte, followed by the seed
			byte[] data = new byte[seed.length + 1];
			data[0] = (byte)(algo & 0xff);
			for(int i=1; i<data.length; i++) {
				data[i] = seed[i-1];
			}
			RSAPublicKey publicKey = em.getPublicKey();
			RsaEncryptionEngine rsa = new RsaEncryptionEngine();
			String encryptedKey = rsa.encryptBlocks(data, publicKey);
			// A null RSA result makes wrap return null, so the message is not sent rather than
			// sent without its key.
			if (encryptedKey == null) return false;
			
			em.setEncryptedKey(encryptedKey);
			em.markEncrypted();
			return true;
		} catch (IOException e) {
			Log.err("MessageSecurityProcessor", e);
		} catch (Exception e) {
			Log.err("MessageSecurityProcessor", e);
		}
		return false;
	}
	
	/**
	 * Does nothing unless the message carries an encrypted key, so a message without one passes
	 * through untouched. Every exception is logged and rethrown.
	 */
	private void decrypt(EncryptedMessage em) throws Exception {
		String encryptedKey = em.getEncryptedKey();	
		try {
			if (encryptedKey != null && encryptedKey.length() > 0) {
				RSAPrivateKey privatekey = LocalKeyStore.getInstance().getPrivateKey();
				if (privatekey == null) {
					throw new Exception("No private key found");
				}
				RsaEncryptionEngine rsa = new RsaEncryptionEngine();
				byte[] in = rsa.decryptText(encryptedKey, privatekey);
				// The algorithm id byte and the seed must rebuild exactly the key the sender
				// derived.
				byte algo = in[0];
				byte[] seed = new byte[in.length - 1];
				System.arraycopy(in, 1, seed, 0, seed.length);
	
				SymmetricKeyGenerator sk = new SymmetricKeyGenerator(algo, seed);
				SecretKey key = sk.getKey();
				Log.dev("MessageSecurityProcessor:decrypt", em.getMessageId() + " - SecretKey recovered");
				SymmetricEncryptionEngine sc = new SymmetricEncryptionEngine(algo, key);
				byte buffer[] = new byte[BUFFER_SIZE];
				int read = 0;
				if (em.getDataLength() > 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					InputStream is = new ByteArrayInputStream(em.getData());
					InputStream decryptingStream = sc.decryptingInputStream(is);
					// The whole payload is decrypted into memory in chunks of up to 1024 bytes,
					// yielding the thread after each chunk.
					while ((read = decryptingStream.read(buffer)) != -1) {
						bos.write(buffer, 0, read);
						Thread.currentThread().yield();
					}
					decryptingStream.close();
					bos.close();
					em.setData(bos.toByteArray()); 	
				}
				// As in encrypt, the stream is only wrapped and keeps the length the sender
				// declared.
				long length  = em.getStreamLength();
				if (length>0) {
					InputStream decryptingStream = sc.decryptingInputStream(em.getStream());
					em.setStream(decryptingStream, length);
				} else {
					em.setStream(null, 0);
				}
				em.clearEncrypted();
				try {
					String signer = em.getSigner();
					String sig = em.getSignature();
					// Verification runs only when the signer, the signature, the signer's Peer and
					// its public key are all present. A mismatch is rethrown as
					// SignatureException; other verification errors are only logged.
					if( signer != null && signer.length() > 0 && sig != null && sig.length() > 0 ) {
						Peer signerPeer = PeerManager.getInstance().getPeer(signer);
						if(  signerPeer != null ) {
							RSAPublicKey pk = signerPeer.getPublicKey();
							if( pk != null ) {
								Signature verifier = Signature.getInstance("SHA1WithRSAEncryption","BC");
								verifier.initVerify(pk);;
								verifier.update(em.getData());
								if( !verifier.verify(Base64.decode(sig.getBytes())) ) {
									throw new SignatureException("Message signature does not match");
								} else {
									Log.dev("MessageSecurityProcessor", "Signature OK for message " + em.getMessageId());
								}
							} else {
								Log.err("MessageSecurityProcessor", "Signers key null or not an RSAPublicKey");
							}
						}
					}
				} catch( SignatureException e ) {
					throw e;
				} catch( Exception e ) {
					Log.err("MessageSecurityProcessor", e);
				}
			}			
		} catch (IOException e) {
			Log.err("MessageSecurityProcessor", e);
			throw e;
		} catch (Exception e) {
			Log.err("MessageSecurityProcessor", e);
			throw e;

		}
	}
}
