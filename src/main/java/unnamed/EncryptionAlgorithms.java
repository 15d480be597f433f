/*
 * Maps symmetric cipher ids to their block size and predicts how long a stream will be once it is
 * encrypted, before any encryption happens.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

public class EncryptionAlgorithms {
	
	public static final int AES_128  = 1;
	public static final int AES_192  = 2;
	public static final int AES_256  = 3;
	public static final int DES  = 10;
	public static final int DES_EDE3 = 20;
	public static final int BLOCK_16 = 16;
	public static final int BLOCK_8 = 8;
	
	public static final int ALGORITHMS[] = {AES_128,
		                                    AES_192,
		                                    AES_256,
		                                    DES,
		                                    DES_EDE3};
	
	/**
	 * Rounds up to the next whole block and adds one full block when the length is already a
	 * multiple: AES 20 gives 32, AES 32 gives 48, DES 0 gives 8. An unknown id logs an error and
	 * returns 0.
	 */
	public static long paddedLength(int algo, int length) {
		
		long paddedLength = 0;
		
		switch (algo) {
			case AES_128:
			case AES_192:
			case AES_256:
				{
					double x = length/16.0;
					paddedLength=(int) Math.ceil(x)*16;
					if (paddedLength == length) {
						paddedLength+=16;
					}
				}
				break;
			case DES:
			case DES_EDE3:
				{
					double x = length/8.0;
					paddedLength=(int) Math.ceil(x)*8;
					if (paddedLength == length) {
						paddedLength+=8;
					}
				}
				break;
			default:
				Log.err("SPIIndex", "Encryption algorithm Unknown.");
				break;
		}
		
		return paddedLength;
	}
	
	public static int defaultAlgorithm() {
		return AES_128;
	}
}
