/*
 * Encrypts bytes or text with an RSA public key by cutting the input into OAEP-sized blocks,
 * joining the fixed-size cipher blocks and returning hex. Decrypts by cutting hex-decoded
 * ciphertext into modulus-sized blocks and joining the plaintexts. The overloads accept keys as
 * hex text or encoded bytes and parse them through `RsaKeyGenerator`. The cipher and block sizes
 * are instance fields overwritten on each call, so concurrent calls on one instance interfere. Any
 * failure is logged and returns null.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class RsaEncryptionEngine {

    static {
        // This registers the provider that `Cipher.getInstance(..., "BC")` names below.
        Security.addProvider(new BouncyCastleProvider());
    }

    /** RSA with OAEP padding (SHA-1), which takes 42 bytes of each block. */
    private static final String TRANSFORMATION = "RSA/NONE/OAEPWithSHA1AndMGF1Padding";
    /**
     * OAEP with SHA-1 reserves 2·20+2 = 42 bytes of each modulus-sized block.
     */
    private static final int OAEP_OVERHEAD = 42;

    /** Holds a reference to the Cipher used to perform RSA encryption/decryption operations. */
    private Cipher cipher;

    /** Block size for a plaintext block of data. */
    private int plainBlockSize;

    /** Block size for a ciphertext block of data. */
    private int cipherBlockSize;

    public String encryptText(String plaintext, String encodedKeyText) {
        return (encryptText(plaintext.getBytes(), Hex.decode(encodedKeyText.getBytes())));
    }

    public String encryptText(String plaintext, byte[] keyBytes) {
        return encryptText(plaintext.getBytes(), keyBytes);
    }

    public String encryptText(byte[] plaintextBytes, String encodedKeyText) {
        return encryptText(plaintextBytes, Hex.decode(encodedKeyText.getBytes()));
    }

    public String encryptText(byte[] plaintextBytes, byte[] keyBytes) {
        java.security.interfaces.RSAPublicKey pubKey = RsaKeyGenerator.parsePublicKey(keyBytes);

        return encryptBlocks(plaintextBytes, pubKey);
    }

    public String encryptBlocks(byte[] plaintextBytes, java.security.interfaces.RSAPublicKey pubKey) {
        try {
            // `toByteArray` adds a sign byte when the modulus's top bit is set; for example, a
            // 1024-bit key gives 129 bytes, so blocks are 128 cipher bytes and 86 plain bytes.
            cipherBlockSize = pubKey.getModulus().toByteArray().length - 1;
            plainBlockSize = cipherBlockSize - OAEP_OVERHEAD;

            cipher = Cipher.getInstance(TRANSFORMATION, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey, SecureRandomProvider.getSecureRandom());

            int blockCount = 1;
            // For example, 200 input bytes with 86-byte blocks give ceil(2.33) = 3 blocks of 86,
            // 86 and 28 bytes, or 384 cipher bytes, which is 768 hex characters.
            if (plaintextBytes.length > plainBlockSize)
                blockCount = (int) Math.ceil(plaintextBytes.length / ((double) plainBlockSize));

            byte[] cipherBytes = new byte[blockCount * cipherBlockSize];
            for (int i = 0; i < blockCount; i++) {
                int thisBlockSize;
                // The first branch covers input shorter than one block; an input of exactly one
                // block falls to the last branch and is taken whole.
                if (plaintextBytes.length < plainBlockSize)
                    thisBlockSize = plaintextBytes.length;
                else if (plaintextBytes.length < ((i + 1) * plainBlockSize))
                    thisBlockSize = plaintextBytes.length - (i * plainBlockSize);
                else
                    thisBlockSize = plainBlockSize;

                byte[] thisBlockBytes = new byte[thisBlockSize];
                System.arraycopy(plaintextBytes, i * plainBlockSize, thisBlockBytes, 0, thisBlockSize);

                // An empty input makes this constructor throw, so empty plaintext ends in the
                // catch and returns null; an oversized value is only logged.
                BigInteger bi = new BigInteger(thisBlockBytes);
                if (bi.compareTo(pubKey.getModulus()) == 1) {
                    Log.err("RSAEncryptionEngine", "Problem - number is larger than mod");
                }

                byte[] thisCipherBlockBytes = cipher.doFinal(thisBlockBytes);

                // Each block lands at its fixed offset, so the decryptor can cut the ciphertext
                // back at the same boundaries.
                System.arraycopy(thisCipherBlockBytes, 0, cipherBytes, i * cipherBlockSize, thisCipherBlockBytes.length);
            }

            return (new String(Hex.encode(cipherBytes)));

        } catch(Exception e) {
            Log.err("RSAEncryptionEngine", e);
            return (null);
        }

    }


    /**
     * Decrypts encoded ciphertext with an encoded private key.
     */
    public byte[] decryptText(String ciphertext, String encodedKeyText) {
        return decryptText(Hex.decode(ciphertext.getBytes()), Hex.decode(encodedKeyText.getBytes()));
    }

    public byte[] decryptText(String ciphertext, byte[] keyBytes) {
        return decryptText(Hex.decode(ciphertext.getBytes()), keyBytes);
    }

    public byte[] decryptText(byte[] ciphertextBytes, String encodedKeyText) {
        return decryptText(ciphertextBytes, Hex.decode(encodedKeyText.getBytes()));
    }

    public byte[] decryptText(byte[] ciphertextBytes, byte[] keyBytes) {
        RSAPrivateKey privKey = RsaKeyGenerator.parsePrivateKey(keyBytes);

        return (decryptBlocks(ciphertextBytes, privKey));
    }

    public byte[] decryptText(String ciphertext, RSAPrivateKey privKey) {
        return decryptBlocks(Hex.decode(ciphertext.getBytes()), privKey);
    }

    public byte[] decryptBlocks(byte[] cipherBytes, RSAPrivateKey privKey) {
        try {
            // Here `plainBlockSize` holds the cipher block size, the modulus length in bytes,
            // because ciphertext is cut at that width.
            plainBlockSize = privKey.getModulus().toByteArray().length - 1;

            cipher = Cipher.getInstance(TRANSFORMATION, "BC");

            cipher.init(Cipher.DECRYPT_MODE, privKey);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int blockCount = 1;
            // The ciphertext length must be a whole multiple of the block size; a short tail makes
            // `arraycopy` throw, and the method returns null.
            if (cipherBytes.length > plainBlockSize)
                blockCount = (int) Math.ceil(cipherBytes.length / ((double) plainBlockSize));

            for (int i = 0; i < blockCount; i++) {
                byte[] thisBlockBytes = new byte[plainBlockSize];
                System.arraycopy(cipherBytes, i * plainBlockSize, thisBlockBytes, 0, plainBlockSize);

                // `doFinal` resets the cipher to its initialized state, so the same instance
                // decrypts each following block.
                byte[] decryptedBlockBytes = cipher.doFinal(thisBlockBytes);

                buf.write(decryptedBlockBytes);
            }

            return (buf.toByteArray());
        } catch (Exception e) {
            Log.err("RSAEncryptionEngine", e);
            return (null);
        }
    }
}
