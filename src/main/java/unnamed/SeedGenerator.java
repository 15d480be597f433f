/*
 * Produces seed bytes: the decimal digits of a 128-bit random number.
 */
package unnamed;

import java.math.BigInteger;

public class SeedGenerator {

    public static byte[] generateSeed() {
        return new BigInteger(128, SecureRandomProvider.getSecureRandom()).toString().getBytes();
    }
}
