package com.calsavan.util;

import java.util.regex.Pattern;

/**
 * This class provides ability to test for valid
 * email addresses.
 *
 */
public class Mail {

    /**
	 * Tests to ensure that the supplied String represents a valid email address.
	 * 
	 * @param emailAddress address to be tested.
	 * @return true if so, false otherwise.
	 */
	public static boolean isValidEmail(String emailAddress) {
	    // "@{1}" matches a single '@', so exactly one '@' is required. "a@@b" splits into three
	    // parts and is rejected, and "a@" leaves one part.
	    String [] prefixAndDomain = emailAddress.split("@{1}");
	    if (prefixAndDomain == null || prefixAndDomain.length != 2)
	        return false;
	    if (!Pattern.matches("[^()<>,;:\\\"\\^\\[\\]*/\\s]+", prefixAndDomain[0]))
	        return false;
	    // The domain needs at least one dot. Only the first label and the last label are checked,
	    // and the last label needs two or more characters.
	    String [] hostDomains = prefixAndDomain[1].split("\\.{1}");
	    if (hostDomains == null || hostDomains.length < 2)
	        return false;
	    if (!Pattern.matches("[^()<>,;:\\\"\\^\\[\\]*/\\s]+", hostDomains[0]))
	        return false;
	    if (!Pattern.matches("[^()<>,;:\\\"\\^\\[\\]*/\\s]{2,}", hostDomains[hostDomains.length-1]))
	        return false;
	    return true;
	}
}
