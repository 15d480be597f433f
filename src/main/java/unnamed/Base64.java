package unnamed;

import com.calsavan.spin.api.common.Log;

/**
 * Encodes and decodes the standard Base64 alphabet (A-Z, a-z, 0-9, '+', '/') with '=' padding,
 * working on byte arrays both ways.
 */
public final class Base64
{
  // CONSTANTS
  
  private static final int
    // A mask that can be used to cast a byte to an integer.
    BYTE_MASK = 0xFF,
    // Size of the BASE64 table
    BASE64_SIZE = 64,
    // The number of bits in a triplet group (3 bytes = 24 bits)
    GROUP_BITS = 24,
    // A bit shift to get byte 1, 2 or 3 from the group
    SHIFT_16 = 16,
    // The caracters that encode 6 bits 
    SIX_BITS = 6,
    // The number of bits in 4 bits (half a byte, nybble)
    NIBBLE_BITS = 4,
    // Byte with sign bit raised; 1000 0000
    SIGN_BIT_MASK = ~0x7F,
    // The number of bits in a byte
    BYTE_BITS = 8;
  // Characters to pad an incomplete triplet group with ('='), 0x3D   
  private static final byte
    PAD_CHAR = 0x3D; //(byte) '=';
  
  private static final boolean FLAG = false; 
  
  // The translation table from a Base64 encoded text to its decoded version.
  private static byte[] DECODE_TABLE = new byte[0xFF];
  
  // The translatiom table from a Base64 decoded text to its encoded version.
  private static byte[] ENCODE_TABLE = new byte[BASE64_SIZE];
  
  // Other properties
  private static Log log;
  
  static
  {
    // Every entry starts as -1 so that isBase64 rejects any byte outside the alphabet. The table
    // has 255 entries, indices 0 to 254.
    for (int i = 0; i < 0xFF; i++)
      DECODE_TABLE[i] = (byte) -1;
    // Range for capitals 0x41 to 0x5A, values 0 to 25
    for (int i = 0x5A; i >= 0x41; i--)
      DECODE_TABLE[i] = (byte) (i - 0x41);
    // Range for little letters 0x61 to 0x7A
    for (int i = 0x7A; i >= 0x61; i--)
      DECODE_TABLE[i] = (byte) (i - 0x61 + 26);
    // Rage for digits 0x30 to 0x39,
    // where '0' translates to decimal 52 -> hex 0x34
    for (int i = 0x39; i >= 0x30; i--)
      DECODE_TABLE[i] = (byte) (i - 0x30 + 52);
    //  '+' is 0x2B and translates to 0x3E
    DECODE_TABLE['+'] = 0x3E; 
    //  '/' is 0x2F and translates to 0x3F
    DECODE_TABLE['/'] = 0x3F; 
      
    // And now the encoding table.
    for (int i = 0x0; i <= 0x19; i++)
      ENCODE_TABLE[i] = (byte) ('A' + i);
    // Indices 26 to 51 map to 'a' to 'z'.
    for (int i = 0x1A, j = 0x00; i <= 0x33; i++, j++)
      ENCODE_TABLE[i] = (byte) ('a' + j);
    // Indices 52 to 61 map to '0' to '9'.
    for (int i = 0x34, j = 0x00; i <= 0x3D; i++, j++)
      ENCODE_TABLE[i] = (byte) ('0' + j);
    ENCODE_TABLE[0x3E] = '+';
    ENCODE_TABLE[0x3F] = '/';
  }
  
  /**
   * Tells if he string is a valid base-64 string.
   * @param s A valid string object.
   * @return True if the string is valid base-64, false
   * if otherwise.
   */
  public static boolean isBase64(String s)
  {
    // The bytes come from the platform default charset. An empty string gives false.
    return isBase64(s.getBytes());
  }
  
  /**
   * Tells if the byte is a valid base-64 encoded character. Note
   * it can only take a byte, to avoid any conversions reclaiming and
   * losing time and memory.
   * @param b The byte to check.
   * @return Returns true if it is a valid base-64 character,
   * it is, its included in the padding characters, false if otherwise.
   */
  public static boolean isBase64(byte b)
  {
    // Negative bytes are rejected before the table lookup, so only indices 0 to 127 are read. '='
    // is accepted at any position.
    return (b == PAD_CHAR || (b >= 0 && DECODE_TABLE[b] != -1));
  }
  
  /**
   * Tells if the array of bytes is a valid base64 string.
   * @param data An array of bytes that is to be check.
   * @return TRUE if it is a valid base-64, FALSE if otherwise.
   */
  public static boolean isBase64(byte[] data)
  {
    int l = data.length;
    
    // An empty array is not Base64. Only single bytes are checked here, not the length or where
    // the padding sits.
    if (l == 0)
      return false;
    
    for (int i = 0; i < l; i++)
      if (! isBase64(data[i]))
        return false;
    
    return true;
  } 
  
  /**
   * Encodes the array of bytes passed as argument into base-64 encoded data.
   * @param data An array of byte to encode.
   * @return Returns the encoded data as a text array of bytes.
   */
  public static byte[] encode(byte[] data)
  {
    int bitFlag = 0, byte1Pad = 0, byte2Pad = 0, byte3Pad = 0, j = 0,
      bit1 = 0, bit2 = 0, bit3 = 0, bit4 = 0, bit5 = 0, bit6 = 0,
      bit7 = 0, bit8 = 0;
    
    byte by1, by2, by3;
    
    int bitcount = (data.length * BYTE_BITS);
    int remain = bitcount % GROUP_BITS;// 0 or 8 or 16
    // how many full triplets?
    int triplets = (int) (bitcount / GROUP_BITS); 
    // Four output characters per three input bytes, rounded up. For example, 5 bytes are 40 bits:
    // one full triplet with 16 bits left, so 8 characters. Empty input gives an empty array.
    byte[] encoded = ((remain != 0) ? new byte[(triplets + 1) * 4] : new byte[triplets *4]);
    
    int i;
    for (i = 0; i < triplets; i++)
    {
      j = (i * 3);
      by1 = data[j];
      by2 = data[j + 1];
      by3 = data[j + 2];
      
      byte1Pad = (byte) (by2 & 0x0f);
      byte2Pad = (byte) (by1 & 0x03);
      
      j = (i * 4);
      // The shift is arithmetic, so a negative byte fills the top bits with ones. The XOR clears
      // the ones that land in the low byte, and the byte cast drops the rest. For example, 0x80 >>
      // 2 gives 0x20, as an unsigned shift would. The 4 and 6 bit shifts below work the same way.
      bit1 = ((by1 & SIGN_BIT_MASK) == 0 ? (byte) (by1 >> 2) :
                (byte) ((by1 >> 2) ^ 0xc0));
      bit2 = ((by2 & SIGN_BIT_MASK) == 0 ? (byte) (by2 >> 4) :
                (byte) ((by2 >> 4) ^ 0xf0));
      bit3 = ((by3 & SIGN_BIT_MASK) == 0 ? (byte) (by3 >> 6) :
                (byte) ((by3 >> 6) ^ 0xfc));
      encoded[j] = ENCODE_TABLE[bit1];
      j++;
      // Second character: the low 2 bits of the first byte above the high 4 bits of the second.
      encoded[j] = ENCODE_TABLE[bit2 | (byte2Pad << 4)];
      j++;
      // Third character: the low 4 bits of the second byte above the high 2 bits of the third.
      encoded[j] = ENCODE_TABLE[(byte1Pad << 2) | bit3];
      j++;
      encoded[j] = ENCODE_TABLE[(by3 & 0x3f)];
      bit1 = bit2 = bit3 = bit4 = byte1Pad = byte2Pad = 0;
    }
    
    j = (i * 3);
    bitFlag = (i * 4);
    // One leftover byte gives two characters and two pads. For example, 'M' (0x4D) encodes to
    // "TQ==".
    if (remain == BYTE_BITS) // 1 byte remaining (8 bits) ; 6+2 == 1 byte
    { 
      by1 = data[j];
      byte2Pad = (byte) (by1 & 0x03);
      bit1 = ((by1 & SIGN_BIT_MASK) == 0 ? 
                (byte) (by1 >> 2) : (byte) ((by1 >> 2) ^ 0xc0));
      encoded[bitFlag] = ENCODE_TABLE[bit1];
      bitFlag++;
      encoded[bitFlag] = ENCODE_TABLE[( byte2Pad << 4)];
      encoded[++bitFlag] = PAD_CHAR;
      encoded[++bitFlag] = PAD_CHAR;
    }
    else
    if (remain == 16) // 2 bytes remaining (16 bits)
    {
      // Two leftover bytes give three characters and one pad.
      by1 = data[j];
      by2 = data[j + 1];
      byte1Pad = (byte) (by2 & 0x0f);
      byte2Pad = (byte) (by1 & 0x03);
      bit1 = ((by1 & SIGN_BIT_MASK) == 0 ? 
                (byte) (by1 >> 2) : (byte) ((by1 >> 2) ^ 0xc0));
      bit2 = ((by2 & SIGN_BIT_MASK) == 0 ?
                (byte) (by2 >> 4) : (byte) ((by2 >> 4) ^ 0xf0));
      encoded[bitFlag] = ENCODE_TABLE[bit1];
      bitFlag++;
      encoded[bitFlag] = ENCODE_TABLE[bit2 | ( byte2Pad << 4)];
      encoded[++bitFlag] = ENCODE_TABLE[( byte1Pad << 2)];
      encoded[++bitFlag] = PAD_CHAR;
    }
    return encoded;
  }
  
  /**
   * Decodes the array of bytes passed as argument, into a
   * non base-64 representation.
   * @param encoded An array of base-64 encoded bytes to decode.
   * @return Returns the decoded data as a text array of bytes.
   */
  public static byte[] decode(byte encoded[])
  {
    int b, k = 0, j = 0, byt1 = 0, byt2 = 0, byt3 = 0,
      bit1 = 0, bit2 = 0, bit3 = 0, bit4 = 0, decSize = 0;
    
    // Characters past the last multiple of four are ignored. At least two bytes are needed, or the
    // padding checks index out of range.
    int at = encoded.length / 4;
    // padOne is true when the last two characters are "==", which leaves one byte in the last
    // group. padTwo alone leaves two bytes.
    boolean padOne = encoded[encoded.length - 2] == PAD_CHAR;
    boolean padTwo = encoded[encoded.length - 1] == PAD_CHAR;
    
    // How many decoded bytes?
    if (padOne)
      decSize = ((at - 1) * 3) + 1;
    else if (padTwo)
      decSize = ((at - 1) * 3) + 2;
    else
      decSize = at * 3;
    
    // The buffer has one byte beyond at * 3, so it is always longer than decSize and the result is
    // always copied into an exact-size array.
    byte decoded[] = new byte[at * 3 + 1];
    
    // Each base-64 string segment is 4 bytes..
    for (int i = 0; i < at; i++)
    {
      k = i * 4;
      
      byt2 = encoded[k + 2];
      byt3 = encoded[k + 3];
      // Just a decode operation using tables..
      bit1 = DECODE_TABLE[encoded[k]];
      bit2 = DECODE_TABLE[encoded[k + 1]];
      
      if (byt2 != PAD_CHAR && byt3 != PAD_CHAR)
      {
        bit3 = DECODE_TABLE[byt2];
        bit4 = DECODE_TABLE[byt3];
        // b1 from 6 bit to 8 bit
        decoded[j] = (byte) ((bit1 << 2) | (bit2 >> 4));
        // from b2 and b3 take four bits each.
        decoded[j + 1] = (byte) ((((bit2 & 0x0f) << 4) | ((bit3 >> 2) & 0xf)));
        // from b3:b4 complete a whole byte.
        decoded[j + 2] = (byte) (((bit3 << 6) | (bit4)));
      }
      // Two padding characters.
      else if (byt2 == PAD_CHAR)
      {
        // With two pads only the first byte is real. For example, "TQ==" gives (19 << 2) | (16 >>
        // 4) = 77, which is 0x4D.
        decoded[j] = (byte) ((bit1 << 2) | (bit2 >> 4));
        decoded[j + 1] = (byte) (((bit2 & 0x0f) << 4));
        decoded[j + 2] = (byte) 0; // Padding mark, 
      }
      // Only one padding character
      else if (byt3 == PAD_CHAR)
      {
        bit3 = DECODE_TABLE[byt2];
        decoded[j] = (byte) ((bit1 << 2 | bit2 >> 4));
        decoded[j + 1] = (byte) (((bit2 & 0x0f) << 4 | bit3 >> 2 & 0xf));
        decoded[j + 2] = (byte) ((bit3 << 6));
      }
      j += 3;
    }
    // Copy into an array of the exact decoded size when it differs.
    if (decSize == decoded.length)
    {
      return decoded;
    }
    else
    {
      byte[] exactDecoded = new byte[decSize];
      for (int z = 0; z < decSize; z++)
        exactDecoded[z] = decoded[z];
      return exactDecoded;
    }
  }
}
