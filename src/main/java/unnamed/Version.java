package unnamed;

import com.calsavan.spin.api.common.TDProperties;

/**
 * Provides checks and comparisons of version information.
 */
public class Version
{
	/**
	 * Read once at class load. A missing property leaves VERSION null, and every comparison then
	 * throws NullPointerException.
	 */
	private static final String VERSION = TDProperties.getInstance().getProperty("version.spin");
	
	/**
	 * Returns the current version.
	 * @return version of this module.
	 */
	public static final String getVersion() {
		return VERSION; 
	}
	
	/**
	 * Compares the major.minor (first and second) numbers of an input version
	 * with this version.
	 * @param version
	 * @return <code>true</code> if the major.minor numbers are the same.
	 */
	public final static boolean sameMajorMinor(String version) {
		return VERSION.substring(0, VERSION.lastIndexOf('.')).equalsIgnoreCase(version.substring(0, version.lastIndexOf('.')));
	}
	
	/**
	 * Compares the build number (last part) of an input version with this version.
	 * @param version
	 * @return <code>true</code> if the build numbers are the same.
	 */
	public final static boolean sameBuildNumber(String version) {
		// Compares what follows the last '.'. Without a '.' the whole string is compared.
		return VERSION.substring(VERSION.lastIndexOf('.') + 1).equalsIgnoreCase(version.substring(version.lastIndexOf('.') + 1));		
	}
	
	/**
	 * Checks if the input string, matches this class version.
	 * @param version
	 * @return <code>true</code> if the both strings match.
	 */
	public final static boolean sameVersion(String version) {
		return VERSION.equalsIgnoreCase(version);
	}
}
