package com.calsavan.util;

/**
 * An HTML utilities class
 *
 */
public class HTMLUtils {

    /**
     * Encodes a String for display in HTML by substituting the 
     * following characters:<ul>
     * <li>every second consecutive space ("&amp;nbsp;").
     * <li>double quotes ("&amp;quot;").
     * <li>ampersand ("&amp;amp;").
     * <li>left pointy bracket ("&amp;lt;").
     * <li>right pointy bracket ("&amp;gt;").
     * <li>newline ("&lt;br&gt;").
     * </ul>
     * Characters whose value is 160 or more are written as numeric
     * character references of the form &amp;#number;, where "number" is
     * the decimal value of the character.
     * For example, <code>HTMLUtils.encode("72ü¤");</code> returns
     * <code>"72&amp;#252;&amp;#164;"</code>.
     * 
     * @param s String to parse.
     * @return the resulting parsed string.
     */
    public static String encode( String s ) {
        // A null argument throws NullPointerException.
        StringBuffer sb = new StringBuffer( s.length() );
        boolean lastWasBlankChar = false;
        int len = s.length();
        char c;
        for (int i = 0; i < len; i++) {
            c = s.charAt(i);
            // Spaces alternate between a plain space and &nbsp;, so three spaces become " &nbsp;
            // ". Runs of spaces survive HTML whitespace collapsing and still allow line breaks.
            if (c == ' ' ) {
                if (lastWasBlankChar) {
                    lastWasBlankChar = false;
                    sb.append("&nbsp;");
                }else {
                    lastWasBlankChar = true;
                    sb.append(' ');
                }
            } else {
                lastWasBlankChar = false;

                if (c == '"')
                    sb.append("&quot;");
                else if (c == '&')
                    sb.append("&amp;");
                else if (c == '<')
                    sb.append("&lt;");
                else if (c == '>')
                    sb.append("&gt;");
                else if (c == '\n')
                    // Handle Newline
                    sb.append("<br>");
                else {
                    // ci is the UTF-16 code unit value, so 'ü' becomes "&#252;". A character
                    // outside the BMP is written as two references, one per surrogate. Controls
                    // other than '\n', such as tab, pass through unchanged.
                    int ci = 0xffff & c;
                    if (ci < 160 )
                        // below 160: appended unchanged
                        sb.append(c);
                    else {
                        // numeric character reference
                        sb.append("&#");
                        sb.append(new Integer(ci).toString());
                        sb.append(';' );
                    }
                }
            }
        }
        return sb.toString();
    }
}
