package unnamed;

import java.math.BigInteger;
import java.util.Random;

public class SeedGenerator {
    private static long counter = System.currentTimeMillis();

    public static byte[] generateSeed() {
        counter++;
        long totalMemory = Runtime.getRuntime().totalMemory();
        Random
                random = new Random(counter * totalMemory);
        return new BigInteger(128, random).toString().getBytes();
    }
}
