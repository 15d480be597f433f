package unnamed;

import com.calsavan.spin.api.common.Log;

public class EncryptionAlgorithms {
	
	public static final int ALGO_1  = 1;
	public static final int ALGO_2  = 2;
	public static final int ALGO_3  = 3;
	public static final int ALGO_10  = 10;
	public static final int ALGO_20 = 20;
	public static final int BLOCK_16 = 16;
	public static final int BLOCK_8 = 8;
	
	public static final int ALGORITHMS[] = {ALGO_1,
		                                    ALGO_2,
		                                    ALGO_3,
		                                    ALGO_10,
		                                    ALGO_20};
	
	public static long paddedLength(int algo, int length) {
		
		long paddedLength = 0;
		
		switch (algo) {
			case ALGO_1:
			case ALGO_2:
			case ALGO_3:
				{
					double x = length/16.0;
					paddedLength=new Double(Math.ceil(x)).intValue()*16;
					if (paddedLength == length) {
						paddedLength+=16;
					}
				}
				break;
			case ALGO_10:
			case ALGO_20:
				{
					double x = length/8.0;
					paddedLength=new Double(Math.ceil(x)).intValue()*8;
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
		return ALGO_1;
	}
}
