package com.calsavan.spin.api.common;

import java.io.ByteArrayOutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public class StringUtils {

    
    public final static String NEWLINE = "\r\n";
    
    
    /**
     * Two lowercase digits per byte, leading zeros kept, e.g. {0x01, (byte)0xAB} gives "ab01". An
     * empty array gives "".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer buf = new StringBuffer(bytes.length * 2);

        // build the hex string from the last byte to the first
        for(int bIdx = bytes.length - 1; bIdx >= 0; --bIdx) {
            int high = (bytes[bIdx] & 0xf0) >> 4;
            int low = (bytes[bIdx] & 0xf);

            if( high > 9) {
                high = (high - 10) + 'a';
            } else {
                high = high + '0';
            }
            buf.append((char) high);

            if( low > 9) {
                low = (low - 10) + 'a';
            } else {
                low = low + '0';
            }
            buf.append((char) low);
        }
        return buf.toString();
    }

    /*
     * Convert a Hex string into a byte[] (e.g., - Used to reconstitute a byte
     * array that was converted into a hex string with
     * "byteArrayToHexString(byte[] bytes)")
     * 
     * @param hexString String to convert to a byte array
     */
    public static byte[] hexStringToByteArray(String hexString) {
        // Inverse of byteArrayToHexString: the first digit pair fills the last byte, so "ab01"
        // gives {0x01, (byte)0xAB}. An odd length adds a byte whose low nibble is 0, e.g. "abc"
        // gives {(byte)0xC0, (byte)0xAB}.
        byte[] bytes;
        if(hexString.length() % 2 != 0) {
            bytes = new byte[hexString.length() / 2 + 1];
        } else {
            bytes = new byte[hexString.length() / 2];
        }
        for(int sIdx = 0, bIdx = bytes.length - 1; sIdx < hexString.length(); bIdx--) {
            int high = 0, low = '0';
            
            high = hexString.charAt(sIdx++);
            
            if(sIdx < hexString.length()) {
                low = hexString.charAt(sIdx++);
            }
            // The & 0xf also maps 'A'-'F' correctly, since 'a' - 'A' is 32. Other non-hex
            // characters are not rejected and become some nibble value.
            if( high > '9') {
                high = (high + 10 - 'a') & 0xf;
            } else {
                high = (high - '0') & 0xf;
            }
            high = high << 4;
            if( low > '9') {
                low = (low + 10 - 'a') & 0xf;
            } else {
                low = (low - '0') & 0xf;
            }
            bytes[bIdx] = (byte)((high | low)& 0xff);
        }
        return bytes;
    }

    /*
     * Replaces a character at the specified index of the input string.
     * 
     * @param input Input string.
     * 
     * @param pos Position of character to replace.
     * 
     * @param ch New character.
     * 
     * @return New string with updated value.
     */
    public static String replaceCharAt(String input, int pos, char ch) {
        StringBuffer buf = new StringBuffer(input);
        // Throws IndexOutOfBoundsException unless 0 <= pos < input.length().
        buf.setCharAt(pos, ch);
        return buf.toString();
    }

    /*
     * Removes all occurrences of the specified character.
     * 
     * @param input Input string.
     * 
     * @param ch Character to remove.
     * 
     * @return Filtered input string.
     */
    public static String removeChar(String input, char ch) {
        StringBuffer buf = new StringBuffer();
        int size = input.length();
        for(int idx = 0; idx < size; idx++) {
            if( input.charAt(idx) != ch) {
                buf.append(input.charAt(idx));
            }
        }
        return buf.toString();
    }

    /*
     * Replace all occurrences of the specified character within a string
     * 
     * @param input Input string.
     * 
     * @param ch Character to replace.
     * 
     * @param str Replacement text.
     * 
     * @return Filtered input string.
     */
    public static String replaceChar(String input, char ch, String str) {
   	 
        int size = input.length();
        StringBuffer buf = new StringBuffer();
        for(int idx = 0; idx < size; idx++) {
            if (input.charAt(idx) != ch) {
                buf.append(input.charAt(idx));
            } else {
                // An empty str removes ch; a null str appends the text "null".
                buf.append(str);      
            } 
        }
        
        return buf.toString();
    }

    /*
     * Removes newline characters from the input string.
     * 
     * @param input Input string.
     * 
     * @return Newline-filtered input string.
     */
    public static String removeNewlineChars(String input) {
        String output;
        output = removeChar(input, '\n');
        output = removeChar(output, '\r');
        return output;
    }

    /*
     * Removes tab characters from the input string.
     * 
     * @param input Input string.
     * 
     * @return Tab-filtered input string.
     */
    public static String removeTabChar(String input) {
        String output;
        output = removeChar(input, '\t');
        return output;
    }

    /*
     * Removes the character at the specified index of the input string.
     * 
     * @param input Input string.
     * 
     * @param pos Position of character to remove.
     * 
     * @return New string without the selected character.
     */
    public static String removeCharAt(String input, int pos) {
        // Throws StringIndexOutOfBoundsException unless 0 <= pos < input.length().
        return input.substring(0, pos) + input.substring(pos + 1);
    }

    /*
     * Characters that are invalid when used in a Win32 filename: \ / : * ? " < >
     * |
     */
    public static final char[] filenameSpecialCharacters = { '\\', '/', ':',
            '*', '?', '"', '<', '>', '|' };

    /*
     * Removes all invalid Win32 filename characters from the input string.
     * 
     * @param input Input string.
     * 
     * @return Input with Win32 filename characters removed.
     */
    public static String removeWin32FilenameSpecialCharacters(String input) {
        for(int i = 0; i < filenameSpecialCharacters.length; i++) {
            input = removeChar(input, filenameSpecialCharacters[i]);
        }
        return input;
    }

    /*
     * Convert an Xerces document to string.
     * 
     * @param doc Xerces document.
     * 
     * @return Document string representation.
     */
    public static String XMLtoString(Document doc) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputFormat format = new OutputFormat(doc);
        // Without doctype and XML declaration, only the serialized document element is returned;
        // nodes outside it are left out.
        format.setOmitDocumentType(true);
        format.setOmitXMLDeclaration(true);

        XMLSerializer serial = new XMLSerializer(baos, format);

        try {
            serial.asDOMSerializer();
            serial.serialize(doc.getDocumentElement());
            // Decoded with the same encoding the format used to write the bytes.
            return new String(baos.toByteArray(), format.getEncoding());
        } catch(Exception e) {
            System.out.println("Problem serializing doc");
            e.printStackTrace();
        }

        // null means serialization failed; the error was only printed.
        return null;

    }
  
}
